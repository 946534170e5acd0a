/*
 * Renders one lesson section as a vertical page of item views and forwards their events to a
 * single CourseLearnPageViewCallback. setLessonSection clears the body and builds one item view
 * per LessonSectionItem, choosing the view class by the item's type code. It connects each item's
 * own callback to the matching page callback, then appends a zero-height bottom spacer and, unless
 * mSurfaceView is already set, a zero-size SurfaceView. On the first changed layout of a section,
 * onLayout compares the laid-out height with the height from setPageHeight and posts any shortfall
 * through a Handler, which grows either the spacer or the audio response item. setStoreCourse and
 * setOnTouchListener are read while items are built, so they must be called before
 * setLessonSection.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.model.view.LessonImageItem;
import com.syrarel.leitea.model.view.LessonLEIAudioItem;
import com.syrarel.leitea.model.view.LessonLEIPlainImageItem;
import com.syrarel.leitea.model.view.LessonLEIPracticeItem;
import com.syrarel.leitea.model.view.LessonLEIRolePlayItem;
import com.syrarel.leitea.model.view.LessonLEIVideoItem;
import com.syrarel.leitea.model.view.LessonNoteTextItem;
import com.syrarel.leitea.model.view.LessonOptionTestItem;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.model.view.LessonSectionItem;
import com.syrarel.leitea.model.view.LessonStatementTestItem;
import com.syrarel.leitea.model.view.LessonVideoItem;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.leitea.util.StyleUtil;

import java.util.ArrayList;

public class CourseLearnPageView extends LinearLayout{
	private Context mContext;
	
	/**
	 * Becomes true when the zero-size SurfaceView is added at the end of setLessonSection, or when
	 * a role-play item is built. It is cleared only in createViews, so this instance adds at most
	 * one such SurfaceView.
	 */
	private boolean mSurfaceView;
	/**
	 * Height in pixels that the page must at least fill, set by setPageHeight. While it stays 0,
	 * onLayout never pads, because a laid-out height is never below zero.
	 */
	private int mPageHeight;
	/**
	 * Limits the bottom padding to one check per section: setLessonSection clears it, and the
	 * first onLayout with changed set marks it, whether or not padding was needed.
	 */
	private boolean mPageHeightAdjusted;
	/**
	 * True while the audio response item reports a touch in progress; read through
	 * isHandleGesuture and cleared when that touch finishes or turns the page.
	 */
	private boolean mHandleGesuture;

	private TextView mHeadTextView;
	private TextView mTitleTextView;
	
	private LinearLayout mBodyLinearLayout;
	
	private CourseLearnPageViewCallback mCourseLearnPageViewCallback;

	
	/**
	 * Zero-height spacer placed after the items of each section; its height becomes the padding
	 * posted by onLayout when the section has no audio response item.
	 */
	private View mPageBottomView;
	
	/**
	 * Applies the padding computed in onLayout, receiving the pixel amount in arg1.
	 */
	private Handler mBottomHeightHandler;
	
	private String mLessonTitle;
	private LessonSection mLessonSection;
	/**
	 * Listener passed to setOnTouchListener, kept so it can also be set on each item view and on
	 * the bottom spacer when a section is built.
	 */
	private View.OnTouchListener mOnTouchListener;
	/**
	 * Audio response item of the current section, or null; when present it takes the bottom
	 * padding in place of the spacer. Cleared at the start of every setLessonSection.
	 */
	private CourseLearnPageLEIAudioResponseItemView mCourseLearnPageAudioResponseItemView;
	
	private StoreCourse mStoreCourse;
	
	/**
	 * Lesson chosen by setStoreCourse and handed to the audio response item when it is built.
	 */
	private Lesson mLesson;
	
	/**
	 * The page's only outward channel for what its items report: transcripts, role-play steps,
	 * practice and test submissions, audio and video playback, recording, image selection,
	 * glossary keys, note confirmation and page-turn requests.
	 */
	public interface CourseLearnPageViewCallback { 
		
		public void onShowCourseTranscript(CourseLearnPageView courseLearnPageNoteItemView, String transcript);
		
		public void onShowCourseLEIRolePlayTranscript(CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView, LessonLEIRolePlayItem lessonLEIRolePlayItem);
		
		public void onSelectCourseLEIRolePlaySpeaker(CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView, LessonLEIRolePlayItem lessonLEIRolePlayItem, int position);
		
		public void onCheckCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView, LessonLEIRolePlayItem lessonLEIRolePlayItem);
		
		public void onRedoCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView, LessonLEIRolePlayItem lessonLEIRolePlayItem);
		
		public void onFinishCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView, LessonLEIRolePlayItem lessonLEIRolePlayItem);
		
		public void onFinishCourseLEIRolePlayChecking(CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView, LessonLEIRolePlayItem lessonLEIRolePlayItem);
		
		public void onSubmitCourseLEIPractice(CourseLearnPageView courseLearnPageView, LessonLEIPracticeItem lessonLEIPracticeItem);
		
		public void onRecordCourseLEIAudio(CourseLearnPageItemView courseLearnPageItemView, boolean recordFinished);
		
		public void onPlayCourseVideo(CourseLearnPageItemView courseLearnPageItemView, String videoUrlString, int videoSurfaceViewType);
		
		public void onPlayCourseLEIAudio(CourseLearnPageItemView courseLearnPageItemView, boolean playFinished);
		
		public void onPlayCourseLEIVideo(CourseLearnPageItemView courseLearnPageItemView, boolean playFinished);
		
		public void onSubmitCourseOptionTest(CourseLearnPageView courseLearnPageNoteItemView, LessonOptionTestItem lessonOptionTestItem);
		
		public void onSubmitCourseStatementTest(CourseLearnPageView courseLearnPageNoteItemView, LessonStatementTestItem lessonStatementTestItem);
		
		public void onSelectCourseImage(CourseLearnPageView courseLearnPageNoteItemView, String image);
		
		public void onClickCourseGlossary(CourseLearnPageView courseLearnPageNoteItemView, String glossary);
		
		public void onConfirmCourseNote(CourseLearnPageView courseLearnPageNoteItemView, LessonNoteTextItem lessonNoteTextItem);
		
		public void onRequestCourseTurnPage(CourseLearnPageItemView courseLearnPageItemView, boolean turnToNextPage);
	}

	public CourseLearnPageView(Context context) {
		super(context);
		createViews(context);
	}
	public CourseLearnPageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);		
		createViews(context);
	}
	/**
	 * Shared by both constructors. It inflates the page layout into this view, looks up the head,
	 * title and body views, and installs the body touch listener and the padding handler. Every
	 * other method uses mBodyLinearLayout, so this must run first.
	 */
	private void createViews(Context context){
		mContext = context;
		mSurfaceView = false;
		LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		factory.inflate(R.layout.courselearnpageview, this);
		mHeadTextView = (TextView)findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView)findViewById(R.id.course_title_textview);
		mBodyLinearLayout = (LinearLayout)findViewById(R.id.course_body_layout);
		// Lets the body itself hold focus in touch mode.
		mBodyLinearLayout.setFocusableInTouchMode(true);
		mBodyLinearLayout.setFocusable(true);
		mBodyLinearLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// A touch on the body ends note editing and hides the soft keyboard
				CourseLearnPageNoteItemView courseLearnPageNoteItemView = (CourseLearnPageNoteItemView)mBodyLinearLayout.findViewWithTag("CourseLearnPageNoteItemView");
        		if(courseLearnPageNoteItemView != null && courseLearnPageNoteItemView.isNoteEditing()){
        			courseLearnPageNoteItemView.stopNoteEdit();
        			
        			InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
        			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        		}
        		// Returning true consumes every touch that reaches the body itself, whether or not
        		// a note was being edited.
        		return true;
			}
		});
		
		// Handler() binds to the looper of the thread that runs createViews, so the height change
		// runs as a later message on that thread instead of inside onLayout.
		mBottomHeightHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// arg1 is the shortfall from onLayout. With an audio response item on the page,
				// that item's direction view takes the height and the spacer stays at zero.
				// Without one, arg1 of 300 makes the spacer 300 pixels tall.
				if(mCourseLearnPageAudioResponseItemView != null){
					mCourseLearnPageAudioResponseItemView.adjustDirectionViewHeight(msg.arg1);
				}else{
					LinearLayout.LayoutParams pageBottomViewLayoutParam = (LinearLayout.LayoutParams)mPageBottomView.getLayoutParams();
	        		pageBottomViewLayoutParam.height = msg.arg1;
	        		mPageBottomView.setLayoutParams(pageBottomViewLayoutParam);
				}
			}
		};
	}
	/**
	 * Takes effect at the next section's first changed layout, because onLayout checks the height
	 * only once per section.
	 */
	public void setPageHeight(int pageHeight){
		mPageHeight = pageHeight;
	}
	
	/**
	 * This method, stopNoteEdit and isNoteEditing all find the note item by the tag set in
	 * setLessonSection. With no note item in the section, they do nothing or report false.
	 */
	public void startNoteEdit(){
		CourseLearnPageNoteItemView courseLearnPageNoteItemView = (CourseLearnPageNoteItemView)mBodyLinearLayout.findViewWithTag("CourseLearnPageNoteItemView");
		if(courseLearnPageNoteItemView != null){
			courseLearnPageNoteItemView.startNoteEdit();
		}
	}
	public void stopNoteEdit(){
		CourseLearnPageNoteItemView courseLearnPageNoteItemView = (CourseLearnPageNoteItemView)mBodyLinearLayout.findViewWithTag("CourseLearnPageNoteItemView");
		if(courseLearnPageNoteItemView != null){
			courseLearnPageNoteItemView.stopNoteEdit();
		}
	}
	public boolean isNoteEditing(){
		CourseLearnPageNoteItemView courseLearnPageNoteItemView = (CourseLearnPageNoteItemView)mBodyLinearLayout.findViewWithTag("CourseLearnPageNoteItemView");
		if(courseLearnPageNoteItemView != null){
			return courseLearnPageNoteItemView.isNoteEditing();
		}else{
			return false;
		}
	}
	
	/**
	 * Rebuilds the body for a new section. Old item views are removed and the audio response
	 * reference and padding flag are reset, so nothing from the previous section receives padding.
	 * A type code not listed in the switch produces no view and the item is skipped. Item-specific
	 * callbacks are attached inside each case, while layout params, the touch listener and the
	 * glossary callback are applied after the switch to every item that got a view.
	 */
	public void setLessonSection(String lessonTitle, LessonSection lessonSection){
		mBodyLinearLayout.removeAllViews();
		mCourseLearnPageAudioResponseItemView = null;
		mLessonTitle = lessonTitle;
		mLessonSection = lessonSection;
		
		mHeadTextView.setText(mLessonTitle);
		mTitleTextView.setText(mLessonSection.getTitle());
		ArrayList<LessonSectionItem> lessonSectionItems = mLessonSection.getItems();
		CourseLearnPageItemView courseLearnPageItemView = null;
		mPageHeightAdjusted =false;
		for(LessonSectionItem lessonSectionItem: lessonSectionItems){
			// Cleared on each pass so a skipped type cannot reuse the previous item's view.
			courseLearnPageItemView = null;
			switch(lessonSectionItem.getType()){
				case 0: {
					LogUtil.err("note");
					courseLearnPageItemView = new CourseLearnPageNoteItemView(mContext);
					// This tag is how startNoteEdit, stopNoteEdit, isNoteEditing and the body
					// touch listener find the note item later.
					courseLearnPageItemView.setTag("CourseLearnPageNoteItemView");
					((CourseLearnPageNoteItemView)courseLearnPageItemView).setCourseLearnPageNoteItemViewCallback(new CourseLearnPageNoteItemView.CourseLearnPageNoteItemViewCallback() {
						
						@Override
						public void onCourseLearnPageNoteConfirmed(CourseLearnPageNoteItemView courseLearnPageNoteItemView) {
							if(mCourseLearnPageViewCallback != null){
								// Forwards the confirmed note's own LessonNoteTextItem, read back
								// from the item view, and drops the event when no page callback is
								// set.
								mCourseLearnPageViewCallback.onConfirmCourseNote(CourseLearnPageView.this, (LessonNoteTextItem)courseLearnPageNoteItemView.getLessonSectionItem());
							}
						}
					});
					break;
				}
				case 1: {
					courseLearnPageItemView = new CourseLearnPagePlainTextItemView(mContext);
					
					break;
				}
				case 3: {
					courseLearnPageItemView = new CourseLearnPageExampleItemView(mContext);
					
					break;
				}
				case 4: {
					courseLearnPageItemView = new CourseLearnPageDidYouKnowItemView(mContext);
					break;
				}
				case 5: {
					courseLearnPageItemView = new CourseLearnPageRememberItemView(mContext);
					break;
				}
				case 6: {
					courseLearnPageItemView = new CourseLearnPageImportantItemView(mContext);
					break;
				}
				case 2: {
					courseLearnPageItemView = new CourseLearnPageThinkItemView(mContext);
					((CourseLearnPageThinkItemView)courseLearnPageItemView).setOnAnswerClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Each click flips the answer between shown and hidden.
							CourseLearnPageThinkItemView courseLearnPageThinkItemView = (CourseLearnPageThinkItemView)view;
							if(courseLearnPageThinkItemView.isAnswerDisplayed()){
								courseLearnPageThinkItemView.setAnswerDisplay(false);
							}else{
								courseLearnPageThinkItemView.setAnswerDisplay(true);
							}
						}
					});
					break;
				}
				case 7: {
					courseLearnPageItemView = new CourseLearnPageImageItemView(mContext);
					((CourseLearnPageImageItemView)courseLearnPageItemView).setCourseLearnPageImageItemViewCallback(new CourseLearnPageImageItemView.CourseLearnPageImageItemViewCallback() {
							
						@Override
						public void onCourseLearnPageImageSelected(
								CourseLearnPageImageItemView courseLearnPageImageItemView) {
							if(mCourseLearnPageViewCallback != null){
								LessonImageItem lessonImageItem = (LessonImageItem)courseLearnPageImageItemView.getLessonSectionItem();
								mCourseLearnPageViewCallback.onSelectCourseImage(CourseLearnPageView.this, lessonImageItem.getImage());
							}
						}
					});
					break;
				}
				case 8: {
					courseLearnPageItemView = new CourseLearnPageVideoItemView(mContext);
					courseLearnPageItemView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							if(mCourseLearnPageViewCallback != null){
								CourseLearnPageVideoItemView courseLearnPageItemView = (CourseLearnPageVideoItemView)view;
								LessonVideoItem lessonVideoItem = (LessonVideoItem)courseLearnPageItemView.getLessonSectionItem();
								// Passes 0 as the third argument, while the LEI video and
								// role-play items pass the index they report.
								mCourseLearnPageViewCallback.onPlayCourseVideo((CourseLearnPageItemView)view, lessonVideoItem.getVideo(), 0);
							}
						}
					});
					break;
				}
				case 10: {
					courseLearnPageItemView = new CourseLearnPageTestOptionItemView(mContext);
					((CourseLearnPageTestOptionItemView)courseLearnPageItemView).setCourseLearnPageTestOptionItemViewCallback(new CourseLearnPageTestOptionItemView.CourseLearnPageTestOptionItemViewCallback() {
						
						@Override
						public void onCourseLearnPageTestSubmited(CourseLearnPageTestOptionItemView courseLearnPageTestOptionItemView) {
							if(mCourseLearnPageViewCallback != null){
								LessonOptionTestItem lessonOptionTestItem = (LessonOptionTestItem)courseLearnPageTestOptionItemView.getLessonSectionItem();
								mCourseLearnPageViewCallback.onSubmitCourseOptionTest(CourseLearnPageView.this, lessonOptionTestItem);
							}
						}
					});
					break;
				}
				case 11: {
					courseLearnPageItemView = new CourseLearnPageTestStatementItemView(mContext);
					((CourseLearnPageTestStatementItemView)courseLearnPageItemView).setCourseLearnPageTestStatementItemViewCallback(new CourseLearnPageTestStatementItemView.CourseLearnPageTestStatementItemViewCallback() {
						
						@Override
						public void onCourseLearnPageTestSubmited(CourseLearnPageTestStatementItemView courseLearnPageTestStatementItemView) { 
							if(mCourseLearnPageViewCallback != null){
								LessonStatementTestItem lessonStatementTestItem = (LessonStatementTestItem)courseLearnPageTestStatementItemView.getLessonSectionItem();
								mCourseLearnPageViewCallback.onSubmitCourseStatementTest(CourseLearnPageView.this, lessonStatementTestItem);
							}
						}
					});
					break;
				}
				case 16: {
					courseLearnPageItemView = new CourseLearnPageLEIPlainTextItemView(mContext);
					
					break;
				}
				
				case 17: {
					courseLearnPageItemView = new CourseLearnPageLEIAudioResponseItemView(mContext);
					// The audio response item receives the store course, section and lesson at
					// build time. setStoreCourse must therefore run before setLessonSection for
					// this item to see them; mLessonSection was already assigned above.
					courseLearnPageItemView.setmStoreCourse(mStoreCourse);
					courseLearnPageItemView.setmLessonSection(mLessonSection);
					courseLearnPageItemView.setLesson(mLesson);
					((CourseLearnPageLEIAudioResponseItemView)courseLearnPageItemView).setCourseLearnPageLEIAudioResponseItemViewCallback(new CourseLearnPageLEIAudioResponseItemView.CourseLearnPageLEIAudioResponseItemViewCallback() {
						
						@Override
						public void onCourseLearnPageLEIAudioResponseItemViewTouchStarted(CourseLearnPageLEIAudioResponseItemView courseLearnPageLEIAudioResponseItemView) {
							// This and the next listener bracket a touch on the item, so
							// isHandleGesuture is true only between them.
							mHandleGesuture = true;
						}
						
						@Override
						public void onCourseLearnPageLEIAudioResponseItemViewTouchFinished(CourseLearnPageLEIAudioResponseItemView courseLearnPageLEIAudioResponseItemView) {
							mHandleGesuture = false;
						}
						
						@Override
						public void onCourseLearnPageLEIAudioResponseItemViewTouchPageFinished(CourseLearnPageLEIAudioResponseItemView courseLearnPageLEIAudioResponseItemView) {
							// Passes true for turnToNextPage and clears the gesture flag.
							mCourseLearnPageViewCallback.onRequestCourseTurnPage(courseLearnPageLEIAudioResponseItemView, true);
							mHandleGesuture = false;
						}
						
						@Override
						public void onCourseLearnPageLEIAudioResponseItemViewTouchPageStarted(CourseLearnPageLEIAudioResponseItemView courseLearnPageLEIAudioResponseItemView) {
							// Passes false for turnToNextPage, asking for the previous page, and
							// also clears the gesture flag.
							mCourseLearnPageViewCallback.onRequestCourseTurnPage(courseLearnPageLEIAudioResponseItemView, false);
							mHandleGesuture = false;
						}
						
						@Override
						public void onCourseLearnPageLEIAudioResponseItemViewRecordStarted(CourseLearnPageLEIAudioResponseItemView courseLearnPageLEIAudioResponseItemView) {
							// Like most listeners below, this calls mCourseLearnPageViewCallback
							// without testing it, so setCourseLearnPageViewCallback must have been
							// called before the item reports events.
							mCourseLearnPageViewCallback.onRecordCourseLEIAudio(courseLearnPageLEIAudioResponseItemView, true);
						}
						
						@Override
						public void onCourseLearnPageLEIAudioResponseItemViewRecordFinished(CourseLearnPageLEIAudioResponseItemView courseLearnPageLEIAudioResponseItemView) {
							mCourseLearnPageViewCallback.onRecordCourseLEIAudio(courseLearnPageLEIAudioResponseItemView, false);
						}

						@Override
						public void onCourseLearnPageLEIAudioResponseItemViewPlayStarted(
								CourseLearnPageLEIAudioResponseItemView courseLearnPageLEIAudioResponseItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIAudio(courseLearnPageLEIAudioResponseItemView, true);
						}

						@Override
						public void onCourseLearnPageLEIAudioResponseItemViewPlayFinished(
								CourseLearnPageLEIAudioResponseItemView courseLearnPageLEIAudioResponseItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIAudio(courseLearnPageLEIAudioResponseItemView, false);
						}
					});
					
					// Kept so the padding handler can give the bottom shortfall to this item. If a
					// section holds several audio response items, the last one built is kept.
					mCourseLearnPageAudioResponseItemView = (CourseLearnPageLEIAudioResponseItemView)courseLearnPageItemView;
					break;
				}
				case 18: {
					courseLearnPageItemView = new CourseLearnPageLEIAudioItemView(mContext);
					((CourseLearnPageLEIAudioItemView)courseLearnPageItemView).setCourseLearnPageLEIAudioItemViewCallback(new CourseLearnPageLEIAudioItemView.CourseLearnPageLEIAudioItemViewCallback() {
						
						@Override
						public void onCourseLearnPageLEIAudioItemViewTranscriptClicked(
								CourseLearnPageLEIAudioItemView courseLearnPageLEIAudioItemView) {
							LessonLEIAudioItem lessonLEIAudioItem = (LessonLEIAudioItem)courseLearnPageLEIAudioItemView.getLessonSectionItem();
							// The transcript comes from the item's own LessonLEIAudioItem, read
							// back from the view that raised the event.
							mCourseLearnPageViewCallback.onShowCourseTranscript(CourseLearnPageView.this, lessonLEIAudioItem.getTranscript());
						}

						@Override
						public void onCourseLearnPageLEIAudioItemViewPlayStarted(
								CourseLearnPageLEIAudioItemView courseLearnPageLEIAudioItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIAudio(courseLearnPageLEIAudioItemView, true);
						}

						@Override
						public void onCourseLearnPageLEIAudioItemViewPlayFinished(
								CourseLearnPageLEIAudioItemView courseLearnPageLEIAudioItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIAudio(courseLearnPageLEIAudioItemView, false);
						}
					});
					
					break;
				}
				case 19: {
					courseLearnPageItemView = new CourseLearnPageLEIVideoItemView(mContext);
					((CourseLearnPageLEIVideoItemView)courseLearnPageItemView).setCourseLearnPageLEIVideoItemViewCallback(new CourseLearnPageLEIVideoItemView.CourseLearnPageLEIVideoItemViewCallback() {
						
						@Override
						public void onCourseLearnPageLEIVideoItemViewTranscriptClicked(
								CourseLearnPageLEIVideoItemView courseLearnPageLEIVideoItemView) {
							LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem)courseLearnPageLEIVideoItemView.getLessonSectionItem();
							mCourseLearnPageViewCallback.onShowCourseTranscript(CourseLearnPageView.this, lessonLEIVideoItem.getTranscript());
						}

						@Override
						public void onCourseLearnPageLEIVideoItemViewPlayStarted(
								CourseLearnPageLEIVideoItemView courseLearnPageLEIVideoItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIVideo(courseLearnPageLEIVideoItemView, true);
						}

						@Override
						public void onCourseLearnPageLEIVideoItemViewPlayFinished(
								CourseLearnPageLEIVideoItemView courseLearnPageLEIVideoItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIVideo(courseLearnPageLEIVideoItemView, false);
						}

						@Override
						public void onCourseLearnPageLEIVideoItemViewPlayRequested(
								CourseLearnPageLEIVideoItemView courseLearnPageLEIVideoItemView, int index) {
							if(mCourseLearnPageViewCallback != null){
								LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem)courseLearnPageLEIVideoItemView.getLessonSectionItem();
								// The index reported by the item becomes the third argument of
								// onPlayCourseVideo.
								mCourseLearnPageViewCallback.onPlayCourseVideo(courseLearnPageLEIVideoItemView, lessonLEIVideoItem.getVideo(), index);
							}
						}
					});
					break;
				}
				case 20: {
					courseLearnPageItemView = new CourseLearnPageLEIPracticeItemView(mContext);
					((CourseLearnPageLEIPracticeItemView)courseLearnPageItemView).setCourseLearnPageLEIPracticeItemViewCallback(new CourseLearnPageLEIPracticeItemView.CourseLearnPageLEIPracticeItemViewCallback() {
						
						@Override
						public void onCourseLearnPageLEIPracticeItemViewSubmitClicked(
								CourseLearnPageLEIPracticeItemView courseLearnPageLEIPracticeItemView) {
							LessonLEIPracticeItem lessonLEIPracticeItem = (LessonLEIPracticeItem)courseLearnPageLEIPracticeItemView.getLessonSectionItem();
							mCourseLearnPageViewCallback.onSubmitCourseLEIPractice(CourseLearnPageView.this, lessonLEIPracticeItem);
						}

						@Override
						public void onCourseLearnPageLEIPracticeItemViewPlayStarted(
								CourseLearnPageLEIPracticeItemView courseLearnPageLEIPracticeItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIAudio(courseLearnPageLEIPracticeItemView, true);
						}

						@Override
						public void onCourseLearnPageLEIPracticeItemViewPlayFinished(
								CourseLearnPageLEIPracticeItemView courseLearnPageLEIPracticeItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIAudio(courseLearnPageLEIPracticeItemView, false);
						}
					});
					break;
				}
				case 21: {
					courseLearnPageItemView = new CourseLearnPageLEIRolePlayItemView(mContext);
					((CourseLearnPageLEIRolePlayItemView)courseLearnPageItemView).setCourseLearnPageLEIRolePlayItemViewCallback(new CourseLearnPageLEIRolePlayItemView.CourseLearnPageLEIRolePlayItemViewCallback() {
						
						@Override
						public void onCourseLearnPageLEIRolePlayItemViewTranscriptClicked(
								CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView) {
							// Each role-play listener passes the item view together with its
							// LessonLEIRolePlayItem, so the receiver can act on both.
							mCourseLearnPageViewCallback.onShowCourseLEIRolePlayTranscript(courseLearnPageLEIRolePlayItemView, (LessonLEIRolePlayItem)courseLearnPageLEIRolePlayItemView.getLessonSectionItem());
						}

						@Override
						public void onCourseLearnPageLEIRolePlayItemViewRoleClicked(
								CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView, int role) {
							// The role number reported by the item is passed on as the position
							// argument.
							mCourseLearnPageViewCallback.onSelectCourseLEIRolePlaySpeaker(courseLearnPageLEIRolePlayItemView, (LessonLEIRolePlayItem)courseLearnPageLEIRolePlayItemView.getLessonSectionItem(), role);
						}

						@Override
						public void onCourseLearnPageLEIRolePlayItemViewCheckVoiceClicked(
								CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView) {
							mCourseLearnPageViewCallback.onCheckCourseLEIRolePlayRecording(courseLearnPageLEIRolePlayItemView, (LessonLEIRolePlayItem)courseLearnPageLEIRolePlayItemView.getLessonSectionItem());
						}
						
						@Override
						public void onCourseLearnPageLEIRolePlayItemViewCheckTryClicked(
								CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView) {
							mCourseLearnPageViewCallback.onRedoCourseLEIRolePlayRecording(courseLearnPageLEIRolePlayItemView, (LessonLEIRolePlayItem)courseLearnPageLEIRolePlayItemView.getLessonSectionItem());
						}

						@Override
						public void onCourseLearnPageLEIRolePlayItemViewRecordingFinished(
								CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView) {
							mCourseLearnPageViewCallback.onFinishCourseLEIRolePlayRecording(courseLearnPageLEIRolePlayItemView, (LessonLEIRolePlayItem)courseLearnPageLEIRolePlayItemView.getLessonSectionItem());
						}

						@Override
						public void onCourseLearnPageLEIRolePlayItemViewCheckingFinished(
								CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView) {
							mCourseLearnPageViewCallback.onFinishCourseLEIRolePlayChecking(courseLearnPageLEIRolePlayItemView, (LessonLEIRolePlayItem)courseLearnPageLEIRolePlayItemView.getLessonSectionItem());
						}

						@Override
						public void onCourseLearnPageLEIRolePlayItemViewVideoStarted(
								CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIVideo(courseLearnPageLEIRolePlayItemView, true);
						}

						@Override
						public void onCourseLearnPageLEIRolePlayItemViewVideoFinished(
								CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIVideo(courseLearnPageLEIRolePlayItemView, false);
						}

						@Override
						public void onCourseLearnPageLEIRolePlayItemViewVideoRequested(
								CourseLearnPageLEIRolePlayItemView courseLearnPageLEIRolePlayItemView, int index) {
							if(mCourseLearnPageViewCallback != null){
								LessonLEIRolePlayItem lessonLEIRolePlayItem = (LessonLEIRolePlayItem)courseLearnPageLEIRolePlayItemView.getLessonSectionItem();
								mCourseLearnPageViewCallback.onPlayCourseVideo(courseLearnPageLEIRolePlayItemView, lessonLEIRolePlayItem.getVideo(), index);
							}
						}
					});
					// Setting the flag here stops the end of setLessonSection from appending the
					// zero-size SurfaceView for this section.
					if(mSurfaceView == false){
						mSurfaceView = true;						
					}
					break;
				}
				case 22: {
					courseLearnPageItemView = new CourseLearnPageLEIAudioTextItemView(mContext);
					((CourseLearnPageLEIAudioTextItemView)courseLearnPageItemView).setCourseLearnPageLEIAudioTextItemViewCallback(new CourseLearnPageLEIAudioTextItemView.CourseLearnPageLEIAudioTextItemViewCallback() {
						
						@Override
						public void onCourseLearnPageLEIAudioTextItemViewPlayStarted(
								CourseLearnPageLEIAudioTextItemView courseLearnPageLEIAudioTextItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIAudio(courseLearnPageLEIAudioTextItemView, true);
						}

						@Override
						public void onCourseLearnPageLEIAudioTextItemViewPlayFinished(
								CourseLearnPageLEIAudioTextItemView courseLearnPageLEIAudioTextItemView) {
							mCourseLearnPageViewCallback.onPlayCourseLEIAudio(courseLearnPageLEIAudioTextItemView, false);
						}
					});
					break;
					
				}
				case 23: {
					courseLearnPageItemView = new CourseLearnPageLEIReadingItemView(mContext);
					break;
				}
				case 24: {
					courseLearnPageItemView = new CourseLearnPageLEIPlainImageItemView(mContext);
					((CourseLearnPageLEIPlainImageItemView)courseLearnPageItemView).setCourseLearnPageLEIPlainImageItemViewCallback(new CourseLearnPageLEIPlainImageItemView.CourseLearnPageLEIPlainImageItemViewCallback() {
						
						@Override
						public void onCourseLearnPageImageSelected(
								CourseLearnPageLEIPlainImageItemView courseLearnPageLEIPlainImageItemView) {
							if(mCourseLearnPageViewCallback != null){
								LessonLEIPlainImageItem lessonLEIPlainImageItem = (LessonLEIPlainImageItem)courseLearnPageLEIPlainImageItemView.getLessonSectionItem();
								mCourseLearnPageViewCallback.onSelectCourseImage(CourseLearnPageView.this, lessonLEIPlainImageItem.getImage());
							}
							
						}
					});
					break;
				}
				default: {
					break;
				}
			}
			// Shared setup for every created item: full width, height fitted to content, and a
			// bottom margin from StyleUtil.getLearnPageSpacing() that separates consecutive items.
			if(courseLearnPageItemView != null){
				courseLearnPageItemView.setLessonSectionItem(lessonSectionItem);
				LinearLayout.LayoutParams courseLearnPageItemViewlayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				courseLearnPageItemViewlayoutParam.setMargins(0, 0, 0, StyleUtil.getLearnPageSpacing());
				courseLearnPageItemView.setLayoutParams(courseLearnPageItemViewlayoutParam);
				mBodyLinearLayout.addView(courseLearnPageItemView);
				// Uses the listener stored at this moment, so a later setOnTouchListener call does
				// not reach items that are already built.
				courseLearnPageItemView.setOnTouchListener(mOnTouchListener);
				
				// Every item's glossary taps arrive here with their key id and go to
				// onClickCourseGlossary; they are dropped when no page callback is set.
				courseLearnPageItemView.setCourseLearnPageItemViewCallback(new CourseLearnPageItemView.CourseLearnPageItemViewCallback() {
					@Override
					public void onClickGlossary(
							CourseLearnPageItemView courseLearnPageItemView,
							String keyId) {
						if(mCourseLearnPageViewCallback != null){
							mCourseLearnPageViewCallback.onClickCourseGlossary(CourseLearnPageView.this, keyId);
						}
					}
				});
			}
		}
		
		// Added after all items so any padding lands below the content; it starts at zero height,
		// and only the handler changes it.
		mPageBottomView = new View(mContext);
		LinearLayout.LayoutParams pageBottomViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
		pageBottomViewLayoutParam.setMargins(0, 0, 0, 0);
		mPageBottomView.setLayoutParams(pageBottomViewLayoutParam);
		mBodyLinearLayout.addView(mPageBottomView);
		mPageBottomView.setOnTouchListener(mOnTouchListener);
		// Adds a SurfaceView with zero width and height and a transparent background, so it takes
		// no visible space. It is skipped once the flag is set, including for any section
		// containing a role-play item.
		if(mSurfaceView == false){
			mSurfaceView = true;
			SurfaceView videoSurfaceView = new SurfaceView(mContext);
			LinearLayout.LayoutParams topVideoSurfaceViewParam = new LinearLayout.LayoutParams(0, 0);
			videoSurfaceView.setLayoutParams(topVideoSurfaceViewParam);
			videoSurfaceView.setBackgroundColor(Color.TRANSPARENT);
			mBodyLinearLayout.addView(videoSurfaceView);
		}
	}
	
	public void setCourseLearnPageViewCallback(CourseLearnPageViewCallback courseLearnPageViewCallback){
		mCourseLearnPageViewCallback = courseLearnPageViewCallback; 
	}
	
	/**
	 * Keeps the listener for the item views and spacer of sections built later, and still installs
	 * it on the page itself.
	 */
	@Override
	public void setOnTouchListener(android.view.View.OnTouchListener l) {
		mOnTouchListener = l;
		super.setOnTouchListener(l);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(changed && !mPageHeightAdjusted){
			mPageHeightAdjusted = true;
			
			// Pad the page bottom so the content fills at least the page height
			if(b - t < mPageHeight){
				Message message = Message.obtain();
				message.arg1 = mPageHeight + t - b;
				mBottomHeightHandler.sendMessage(message);
			}
		}
	}
	
	/**
	 * Lets a parent see whether the audio response item is handling the current touch. It is true
	 * only between that item's touch start and its touch finish or page-turn report.
	 */
	public boolean isHandleGesuture(){
		return mHandleGesuture;
	}
	
	public StoreCourse getStoreCourse() {
		return mStoreCourse;
	}
	/**
	 * Picks the lesson at mLessonPosition from the course's lesson list, for the audio response
	 * item. With a null course, the previous mLesson stays while the course field becomes null. A
	 * non-null course needs mLessonPosition to be a valid index of that list.
	 */
	public void setStoreCourse(StoreCourse mStoreCourse,int mLessonPosition) {
		if(mStoreCourse!=null){
			mLesson = (Lesson) mStoreCourse.getCourse().getLessons().get(mLessonPosition);
		}
		// The parameter shadows the field, hence the explicit this.
		this.mStoreCourse = mStoreCourse;
	}
}
