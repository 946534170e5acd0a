/*
 * Shows one test section as a page: a header with the lesson title, the section title, one item
 * view per supported item, and a bottom spacer that pads the page to the height given by
 * setPageHeight. setTestSection rebuilds the body and clears the adjustment flag. The next layout
 * that changes bounds compares the content height with the page height and, if the content is
 * shorter, posts the missing height to a Handler that resizes the spacer. The touch listener is
 * handed to each child built in setTestSection, so setOnTouchListener must come before
 * setTestSection for the children to receive it.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.entity.TestSection;
import com.syrarel.leitea.entity.TestSectionItem;
import com.syrarel.leitea.util.StyleUtil;

import java.util.ArrayList;

public class CourseLearnTestPageView extends LinearLayout {

	public interface CourseLearnTestPageViewCallback {
		void onSubmitCourseLearnTest(CourseLearnTestPageView view);
	}

	private Context mContext;
	private TextView mHeadTextView;
	private TextView mTitleTextView;
	private String mLessonTitle;
	private TestSection mTestSection;
	private LinearLayout mBodyLinearLayout;
	private View.OnTouchListener mOnTouchListener;
	private Handler mBottomHeightHandler;
	private boolean mPageHeightAdjusted;
	private int mPageHeight;
	private View mPageBottomView;

	public CourseLearnTestPageView(Context context) {
		super(context);
		createViews(context);
	}

	public CourseLearnTestPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createViews(context);
	}

	private void createViews(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.courselearntestpageview, this);
		mBodyLinearLayout = (LinearLayout) findViewById(R.id.course_test_body_layout);

		mHeadTextView = (TextView)findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView)findViewById(R.id.course_title_textview);

		// 在主线程中调整底部留白高度
		mBottomHeightHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				LinearLayout.LayoutParams pageBottomViewLayoutParam = (LinearLayout.LayoutParams) mPageBottomView
						.getLayoutParams();
				pageBottomViewLayoutParam.height = msg.arg1;
				mPageBottomView.setLayoutParams(pageBottomViewLayoutParam);
			}
		};
	}

	public void setTestSection(String lessonTitle, TestSection testSection) {
		mBodyLinearLayout.removeAllViews();
		mTestSection = testSection;
		mLessonTitle = lessonTitle;

		mHeadTextView.setText(mLessonTitle);
		mTitleTextView.setText(mTestSection.getTitle());

		ArrayList<TestSectionItem> testSectionItems = mTestSection.getItems();
		// Cleared so the first changed layout after new content re-measures the page and resizes
		// the spacer once.
		mPageHeightAdjusted = false;
		for (TestSectionItem testSectionItem : testSectionItems) {
			CourseLearnTestPageItemView courseLearnTestPageItemView = null;
			// Only type 0 has a view; items of any other type are skipped and add nothing to the
			// body.
			switch (testSectionItem.getType()) {
			case 0:
				courseLearnTestPageItemView = new CourseLearnTestPageOptionItemView(
						mContext);
				break;
			}

			if (courseLearnTestPageItemView != null) {
				courseLearnTestPageItemView.setTestSectionItem(testSectionItem,
						false);

				LinearLayout.LayoutParams courseLearnTestPageItemViewLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				courseLearnTestPageItemViewLayoutParam.setMargins(0, 0, 0,
						StyleUtil.getLearnPageSpacing());
				courseLearnTestPageItemView
						.setLayoutParams(courseLearnTestPageItemViewLayoutParam);
				mBodyLinearLayout.addView(courseLearnTestPageItemView);
				courseLearnTestPageItemView.setOnTouchListener(mOnTouchListener);
			}
		}

		// The spacer starts at zero height and is appended last, so any padding lands below the
		// items.
		mPageBottomView = new View(mContext);
		LinearLayout.LayoutParams pageBottomViewLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		pageBottomViewLayoutParam.setMargins(0, 0, 0, 0);
		mPageBottomView.setLayoutParams(pageBottomViewLayoutParam);

		mBodyLinearLayout.addView(mPageBottomView);
		
		mPageBottomView.setOnTouchListener(mOnTouchListener);
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener listenerl) {
		// Kept so that views created later in setTestSection get the same listener.
		mOnTouchListener = listenerl;
		super.setOnTouchListener(listenerl);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (changed && !mPageHeightAdjusted) {
			mPageHeightAdjusted = true;
			// Pads only when the content is shorter; for example, a page height of 1000 with
			// bounds 700 tall sends 300, while taller content leaves the spacer at zero.
			if (b - t < mPageHeight) {
				Message message = Message.obtain();
				message.arg1 = mPageHeight + t - b;
				mBottomHeightHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Must be set before layout; with the default of zero, no padding is ever added.
	 */
	public void setPageHeight(int pageHeight) {
		mPageHeight = pageHeight;
	}
}
