/*
 * Shows one lesson section's transcript with tappable glossary terms and a slide-up panel that
 * explains the chosen term. onCreate reads the course, lesson and section positions and the
 * transcript text from the launching intent, resolves the lesson and section through the course
 * manager, and fills the heading, title and styled transcript views. The transcript view reports a
 * highlighted term through a callback, which looks the term up in the course glossary and shows
 * its content. Touching the panel slides it back down. The course is kept in a field so the
 * callback can reach the glossary after onCreate returns.
 */
package com.syrarel.leitea.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Glossary;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;
import com.syrarel.leitea.view.HightlightTextView;

import java.util.ArrayList;

/**
 * {@link CourseLearnTranscriptActivity} displays the transcript and glossary view.
 */
public class CourseLearnTranscriptActivity extends BaseActivity {

	private TextView mHeadTextView;
	private TextView mTitleTextView;
	private HightlightTextView mTranscriptDetailTextView;

	
	private RelativeLayout mGlossaryViewLayout;
	private TextView mGlossaryTextView;
	
	
	private StoreCourse mStoreCourse;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.courselearntranscriptactivity);

        Intent i = getIntent();
        
        // All three positions default to -1 when an extra is missing, and a lesson or section
        // index of -1 makes the ArrayList lookups below throw, so launchers must pass every extra.
        int courseH = i.getIntExtra("GenericActivityCoursePositionInt", -1);
        int lessonI = i.getIntExtra("GenericActivityCourseLessonPositionInt", -1);
        int sectionJ =i.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
       
        // Stored in a field rather than a local because the glossary callback reads its glossaries
        // long after onCreate.
        mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(courseH);
        
        Lesson less = mStoreCourse.getCourse().getLessons().get(lessonI); 
        ArrayList<LessonSection> sections = less.getSections();
        LessonSection se = sections.get(sectionJ);

        // The displayed text comes straight from the intent; the resolved section supplies only
        // its title.
        String transcriptContent = i.getStringExtra("CourseLearnTranscriptActivityContentString");
     
        mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);
		mHeadTextView.setText(less.getTitle());
		mTitleTextView.setText(se.getTitle());
        
        mTranscriptDetailTextView = (HightlightTextView) findViewById(R.id.course_learn_transcript_detail_textview);
        
        mTranscriptDetailTextView.setUnderlineColor(Color.rgb(243, 223, 153));
        // Passes twice the learn-page text size, converted by dip2Pixel, as added spacing and 0 as
        // the multiplier, so spacing follows the configured text size.
        mTranscriptDetailTextView.setLineSpacing(MetrisUtil.dip2Pixel(this, StyleUtil.getLearnPageTextSize()) * 2, 0);
        mTranscriptDetailTextView.setTextColor(StyleUtil.getLearnPageTextColor());  
        mTranscriptDetailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
        
        mTranscriptDetailTextView.setText(transcriptContent);
        mTranscriptDetailTextView.setHightlightTextViewCallback(new HightlightTextView.HightlightTextViewCallback() {
			
			@Override
			public void onGlossaryHighlighted(HightlightTextView view, String glossary) {
				ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
				for (Glossary glossaryItem : glossaries) {
					if (glossaryItem.getName() != null && glossaryItem.getName().equals(glossary)) {
						showGlossaryView(true , glossaryItem.getContent());
						break;
					}
				}
			}
		});
        
        /***** Glossary views *****/
		mGlossaryViewLayout = (RelativeLayout) findViewById(R.id.course_learn_glossary_view_layout);
		mGlossaryTextView = (TextView) findViewById(R.id.course_learn_glossary_title_textview);
		
		// For click anything else to dismiss the Glossary view
		mGlossaryViewLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideGlossaryView(true);
				}
				return true;
			}
		});
	}
	@Override
	protected void findView() {
		
	}
	/**************** Glossary view  ****************/

	// True for with animation, false for without animation.
	private void showGlossaryView(boolean animated, String glossaryText) {

		// The text is replaced before the visibility check, so tapping another term while the
		// panel is up swaps its content without replaying the slide-up.
		mGlossaryTextView.setText(glossaryText);
		
		if (mGlossaryViewLayout.getVisibility() != View.VISIBLE) {
			if (animated) {
				// Made visible before starting the animation so the slide-up plays on a view that
				// is drawn.
				mGlossaryViewLayout.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				mGlossaryViewLayout.startAnimation(fadeInAnimation);
				
			} else {
				mGlossaryViewLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	// Return true if Glossary view is already shown up.
	private boolean isGlossaryViewShown() {
		// A view still carrying an animation counts as shown, e.g. during the slide-down, which
		// keeps it VISIBLE until onAnimationEnd.
		return (mGlossaryViewLayout.getVisibility() == View.VISIBLE) 
				|| (mGlossaryViewLayout.getAnimation() != null); // The layout may still be running its animation when this is called.
	}

	// True for with animation, false for without animation.
	private void hideGlossaryView(boolean animated) {
		if (mGlossaryViewLayout.getVisibility() == View.VISIBLE) {
			if (animated) {
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// GONE is set only when the slide-down finishes; setting it before
						// startAnimation would make the panel vanish with no visible motion.
						mGlossaryViewLayout.setVisibility(View.GONE);
						
					}
				});
				mGlossaryViewLayout.startAnimation(fadeOutAnimation);
				
			} else {
				mGlossaryViewLayout.setVisibility(View.GONE);
			}
		}
	}
}
