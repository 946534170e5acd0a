/*
 * Lets the user write a comment on a stored course, or a reply to an existing comment, and send it
 * to the server. The course comes from the course manager by the position passed in the intent.
 * Whether a parcelled Comment extra is present decides both the title and whether the request is a
 * create or a reply. Sending shows a fading progress overlay; the comment manager's callback hides
 * it, and on success returns the new comment as the activity result and finishes. Input is capped
 * at 500 characters, and the text box gets a simulated tap shortly after creation.
 */
package com.syrarel.leitea.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Comment;
import com.syrarel.leitea.manager.CommentManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 发布课程评论界面
 */
public class CommentComposeActivity extends BaseActivity {

	private TextView mHeadTextView;
	private TextView mTitleTextView;

	private EditText mCommentComposeEditText;
	private TextView mCommentSendTextView;
	
	private ProgressBar mMainProgressBar;
	private RelativeLayout mMainProgressBarLayout;

	/**
	 * Position of the course in the manager's stored-course list, or -1 when the intent carries
	 * none.
	 */
	private int mStoreCoursePosition;
	private StoreCourse mStoreCourse;

	/**
	 * Null when creating a new comment; otherwise the comment being replied to.
	 */
	private Comment mComment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.commentcomposeactivity);

		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);

		mCommentComposeEditText = (EditText) findViewById(R.id.comment_compose_edittext);
		mCommentComposeEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 超过500字时去掉多出的输入字符
				if (s.toString().length() > 500) {
					String text = s.toString();
					int end = start + count;
					// Removes the excess from the tail of the span just inserted. Example: with
					// 498 characters, pasting 5 at 498 gives length 503, end 503 and excess 3, so
					// cut is 500; this keeps the first 500 characters with the cursor at 500.
					// setText re-enters this listener, but at 500 characters the length check
					// fails and it stops.
					int cut = Math.max(0, end - (text.length() - 500));
					mCommentComposeEditText.setText(text.substring(0, cut) + text.substring(end));
					mCommentComposeEditText.setSelection(cut);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
		
		mCommentSendTextView = (TextView) findViewById(R.id.comment_send_textview);
		mCommentSendTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				String comment = mCommentComposeEditText.getText().toString();
				// After trimming, a blank or whitespace-only comment sends nothing and shows no
				// progress.
				comment = comment.trim();
				if(comment.length() > 0){
					showProgressView();
					// No comment object means a new comment on the course; otherwise it is a reply
					// to mComment's id. Both requests use the course's id and report to the same
					// callback.
					if(mComment == null){
						ManagerFactory.managerFactory().commentManager().requestCreateComment(mStoreCourse.getCourse().getId(), comment, mCommentManagerCallback);					
					}else{
						Map<String, Object> commentmap = new HashMap<String, Object>();
						String coursetitle = mStoreCourse.getTitle();
						// Before sending a reply, a log entry is written with a fixed operation
						// type, the course title and id, the current time and the comment text.
						commentmap.put("operationType", 17);
						commentmap.put("operationContent", "发布课程评论");
						commentmap.put("title", coursetitle);
						commentmap.put("courseID", mStoreCourse.getId());
						commentmap.put("operationDate", Calendar.getInstance().getTime());
						//评论的内容
						commentmap.put("comment", comment);
						LogUtil.writeLog(commentmap);
						ManagerFactory.managerFactory().commentManager().requestReplyComment(mStoreCourse.getCourse().getId(), mComment.getId(), comment, mCommentManagerCallback);
					}
				}
			}
		});
		// 获取课程信息
		Intent intent = getIntent();
		mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);
		mComment = (Comment) intent.getParcelableExtra("CommentComposeActivityCommentObject");
		// 获取课程对象
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);

		// 设定UI
		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		// Uses the same null test as the send button, so the title always matches the request that
		// will be sent.
		if(mComment == null){
			mTitleTextView.setText(R.string.comment_compose_create_activity_title);			
		}else{
			mTitleTextView.setText(R.string.comment_compose_reply_activity_title);
		}

		// 延时模拟点击输入框
		Handler handler = new Handler();
		// After 200 ms, a down event and an up event at (0,0) are dispatched to the edit text,
		// acting as a user tap on it.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mCommentComposeEditText.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0));
				mCommentComposeEditText.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}
	
	@Override
	protected void findView() {

	}

	// 进度view的显示
	private class ProgressViewAnimationListener implements Animation.AnimationListener {

		/**
		 * True for a fade-in listener, false for a fade-out one.
		 */
		boolean mIsShow;

		ProgressViewAnimationListener(boolean isShow) {
			mIsShow = isShow;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Hiding takes effect only when the fade-out ends, so the overlay stays visible while
			// it fades. Showing takes effect at the start, so the fade-in is visible.
			if (!mIsShow) {
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mIsShow) {
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);

			}
		}

	}

	private void showProgressView() {
		// Stops any running fade first, then fades in only if the overlay is INVISIBLE, so
		// repeated calls while it is visible do nothing.
		mMainProgressBarLayout.clearAnimation();
		if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
			// 显示进度条
			Animation rotateAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			rotateAnimation.setAnimationListener(new ProgressViewAnimationListener(true));
			mMainProgressBarLayout.startAnimation(rotateAnimation);
		}
	}

	private void hideProgressView() {
		mMainProgressBarLayout.clearAnimation();
		// Fades out only if the overlay is VISIBLE; the actual visibility change happens in the
		// listener's onAnimationEnd.
		if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
			// 隐藏进度条
			Animation rotateAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			rotateAnimation.setAnimationListener(new ProgressViewAnimationListener(false));
			mMainProgressBarLayout.startAnimation(rotateAnimation);
		}
	}

	/**
	 * 回调监听器
	 */
	private CommentManager.CommentManagerCallback mCommentManagerCallback = new CommentManager.CommentManagerCallback() {

		// 获取课程评论数通知
		@Override
		public void onCommentsCountRequestFinish(int commentCount) {

		}

		// 获取课程评论数失败
		@Override
		public void onCommentsCountRequestFail(String errorResult) {

		}

		// 获取课程评论通知
		@Override
		public void onCommentsRequestFinish(ArrayList<Comment> comments, int commentCount) {

		}

		// 获取课程评论失败
		@Override
		public void onCommentsRequestFail(String errorResult) {

		}

		// 发表评论通知
		@Override
		public void onCommentCreateRequestFinish(Comment comment) {
			// Returns the server's comment to the caller under the same extra key used to receive
			// the reply target, then closes the screen.
			Intent intent = new Intent();
			intent.putExtra("CommentComposeActivityCommentObject", comment);
			setResult(RESULT_OK, intent);
			
			hideProgressView();
			
			finish();
		}

		// 发表评论失败
		@Override
		public void onCommentCreateRequestFail(String errorResult) {
			
			// On failure only the overlay is removed; the typed text stays so the user can send
			// again.
			hideProgressView();
		}

		// 删除评论通知
		@Override
		public void onCommentDeleteRequestFinish(String commentId) {

		}

		// 删除评论失败
		@Override
		public void onCommentDeleteRequestFail(String errorResult) {

		}

		// 获取评论回复通知
		@Override
		public void onCommentsReplyRequestFinish(ArrayList<Comment> comments) {

		}

		// 获取评论回复失败
		@Override
		public void onCommentsReplyRequestFail(String errorResult) {

		}

		// 发表评论回复通知
		@Override
		public void onCommentReplyRequestFinish(Comment comment) {
			// Same hand-back as the create case, carrying the reply comment instead.
			Intent intent = new Intent();
			intent.putExtra("CommentComposeActivityCommentObject", comment);
			setResult(RESULT_OK, intent);
			
			hideProgressView();
			
			finish();
		}

		// 发表评论回复失败
		@Override
		public void onCommentReplyRequestFail(String errorResult) {
			
			// As with a failed create, the text is kept for another attempt.
			hideProgressView();
		}

		// 获取个人评论列表通知
		@Override
		public void onCommentsUserRequestFinish(ArrayList<Comment> comments) {

		}

		// 获取个人评论列表失败
		@Override
		public void onCommentsUserRequestFail(String errorResult) {

		}
	};
}
