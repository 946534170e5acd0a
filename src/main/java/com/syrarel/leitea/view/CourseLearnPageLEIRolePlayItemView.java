/*
 * Runs a role-play exercise: it shows the speakers' names, a video area with a cover image, and a
 * bottom frame holding four panels (speaker picker, recording, check buttons, replay), of which
 * setStage keeps one visible. In the recording stage, performRecordingStep walks the item's dialog
 * lines using the shared counter mRecordingStep. Lines of the chosen speaker are recorded from the
 * microphone for their set duration, and other lines play their video. The recorder timer or the
 * video's completion then calls the next step. In the replay stage, performCheckingStep walks the
 * same lines again, playing back the recordings and the other speakers' videos. User actions and
 * finished sequences are reported through the callback interface, and a full-screen hand-off is
 * coordinated through mVideoPlayerSwitching and mVideoPlayerPosition.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonLEIRolePlayDialog;
import com.syrarel.leitea.model.view.LessonLEIRolePlayItem;
import com.syrarel.leitea.util.ApplicationUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CourseLearnPageLEIRolePlayItemView extends CourseLearnPageLEIItemView
{
	/**
	 * Stage codes stored in mStage: 0 shows the speaker picker, 1 runs the record-or-listen
	 * sequence, 2 shows the replay and retry buttons, and 3 replays the whole dialog. The
	 * completion listeners and handlers compare mStage against these codes to decide which
	 * sequence to advance.
	 */
	public static int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING = 0;
	public static int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING = 1;
	public static int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_CHECKING = 2;
	public static int COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING = 3;
	/**
	 * Receiver for user actions and sequence events. It may be null, and each call site in this
	 * class checks for null before calling it.
	 */
	private CourseLearnPageLEIRolePlayItemViewCallback mCallback;
	private View mSelectingView;
	private View mRecordingView;
	private ImageView mRecordingSeakingImageView;
	private TextView mRecordingSpeakingScriptTextView;
	private TextView mRecordingSpeakingIndicatorTextView;
	private View mCheckingView;
	private ImageView mPlayImageView;
	private View mPlayingView;
	/**
	 * Current stage, set to the selecting code at the end of layout building. Because setStage
	 * ignores a stage equal to the current one, a first setStage(SELECTING) after layout does
	 * nothing.
	 */
	private int mStage;
	/**
	 * Created on the first entry into the recording stage and reused after that. Its single
	 * message starts the first recording step after a delay.
	 */
	private Handler mRecordingLaunchHandler;
	/**
	 * Index of the next dialog line to handle. The recording and replay sequences both use it, and
	 * each of them resets it to 0 when its stage begins. It is incremented right after a line's
	 * media is started, so during line k it already holds k+1.
	 */
	private int mRecordingStep;
	private MediaPlayer mAudioPlayer;
	private MediaRecorder mAudioRecorder;
	/**
	 * One-shot timer that ends the current recording after the line's duration. It exists only
	 * while mAudioRecorder is non-null.
	 */
	private Handler mAudioRecorderHandler;
	private SurfaceView mVideoSurfaceView;
	private ImageButton mFullscreenPlayButton;
	private ImageButton mVideoImageButton;
	private MediaPlayer mVideoPlayer; 
	/**
	 * Position in milliseconds to seek to when the video is next prepared; -1 means play from the
	 * start. resumeVideoPlaying sets it, onPrepared uses it once and clears it, and
	 * stopAudioRecording also clears it.
	 */
	private int mVideoPlayerPosition;
	/**
	 * True while playback is being handed to or taken back from a full-screen player. While it is
	 * set, stopVideoPlaying releases the player at once without the fade or the finished callback,
	 * and onPrepared skips hiding the cover button. Each of these paths resets the flag to false.
	 */
	private boolean mVideoPlayerSwitching;
	
	public CourseLearnPageLEIRolePlayItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public CourseLearnPageLEIRolePlayItemView(Context context)
	{
		super(context);
	}
	
	@Override
	public void onSectionItemLayout()
	{
		// Builds the whole view tree from the item returned by getLessonSectionItem, which must be
		// a LessonLEIRolePlayItem because it is cast without a check.
		setOrientation(VERTICAL);
		
		// 设置标题文本（即，演讲者名字文本）
		LessonLEIRolePlayItem lessonLEIRolePlayItem = (LessonLEIRolePlayItem)this.getLessonSectionItem();
		ArrayList<String> speakerNames = lessonLEIRolePlayItem.getSpeakerNames();
		// One title line per speaker name. The first line gets top spacing, the last gets a bottom
		// margin, and the ones in between get only side margins. With a single speaker, index 0
		// matches the first branch, so that line gets top spacing and no bottom margin.
		for (int index = 0; index < speakerNames.size(); ++index)
		{
			String speakerName = speakerNames.get(index);
			TextView speakerNameTextView = new TextView(mContext);
			// The speaker name is passed twice, so the format string may use it in two places.
			speakerNameTextView.setText(String.format(getResources().getString(R.string.course_learn_page_lei_role_play_title), speakerName, speakerName));
			speakerNameTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			LinearLayout.LayoutParams speakerNameTextViewParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			if (index == 0)
				speakerNameTextViewParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageMargin(), 0);
			else if (index == speakerNames.size() - 1)
				speakerNameTextViewParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
			else
				speakerNameTextViewParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
	    speakerNameTextView.setLayoutParams(speakerNameTextViewParam);
			speakerNameTextView.setTextColor(StyleUtil.getLearnPageTextColor());
			speakerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			addView(speakerNameTextView);			
		}
		
		// 添加角色扮演视图布局
		LinearLayout lessonLEIRolePlayViewLayout = new LinearLayout(mContext);
		lessonLEIRolePlayViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lessonLEIRolePlayViewLayoutParam = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		lessonLEIRolePlayViewLayoutParam.setMargins(0, StyleUtil.getLearnPageSpacing(), 0, StyleUtil.getLearnPageSpacing());
		lessonLEIRolePlayViewLayout.setLayoutParams(lessonLEIRolePlayViewLayoutParam);
		addView(lessonLEIRolePlayViewLayout);
		
		// 添加演讲视频图片
		LinearLayout videoViewLayout = new LinearLayout(mContext);
		videoViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams videoViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		videoViewLayout.setLayoutParams(videoViewLayoutParam);
		videoViewLayout.setBackgroundResource(R.drawable.lei_video_view_background);
		lessonLEIRolePlayViewLayout.addView(videoViewLayout);
		
		// 添加空白区域
		TextView spacingLeftView = new TextView(mContext);
		// The weight-1 spacers on the left and right split the spare width equally, which centres
		// the wrap-content video column between them.
		LinearLayout.LayoutParams spacingLeftViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
		spacingLeftViewLayoutParam.weight = 1;
    spacingLeftView.setLayoutParams(spacingLeftViewLayoutParam);
		videoViewLayout.addView(spacingLeftView);
		LinearLayout middleVideoViewLayout = new LinearLayout(mContext);
		middleVideoViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams middleVideoViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		middleVideoViewLayoutParam.setMargins(0, 0, 0, 0);
		middleVideoViewLayout.setLayoutParams(middleVideoViewLayoutParam);				
		videoViewLayout.addView(middleVideoViewLayout);
		// The right spacer is a RelativeLayout so that the full-screen button can be pinned to its
		// bottom edge.
		RelativeLayout spacingRightView = new RelativeLayout(mContext);
		LinearLayout.LayoutParams spacingRightViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
		spacingRightViewLayoutParam.weight = 1;
		spacingRightView.setLayoutParams(spacingRightViewLayoutParam);
		videoViewLayout.addView(spacingRightView);
		mFullscreenPlayButton = new ImageButton(mContext);
		RelativeLayout.LayoutParams fullscreenButtonParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    fullscreenButtonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
    fullscreenButtonParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 10), 0, 0);
    mFullscreenPlayButton.setLayoutParams(fullscreenButtonParam);
    mFullscreenPlayButton.setBackgroundColor(0);
    mFullscreenPlayButton.setImageResource(R.drawable.course_learn_video_fullscreen);
    // The full-screen button starts hidden.
    mFullscreenPlayButton.setVisibility(View.GONE);
    spacingRightView.addView(mFullscreenPlayButton);
    mFullscreenPlayButton.setOnClickListener(new View.OnClickListener()
    {
  		@Override
  		public void onClick(View view)
  		{
  			// 停止视频播放，并通知回调函数
  			int videoPlayerPosition = mVideoPlayer.getCurrentPosition();
  			mVideoPlayerSwitching = true;
  			stopVideoPlaying();
  			if (mCallback != null)
  				mCallback.onCourseLearnPageLEIRolePlayItemViewVideoRequested(CourseLearnPageLEIRolePlayItemView.this, videoPlayerPosition);
  		}
    });
		// 加载视频预览图片
		Bitmap bitmap = processVideoImage(lessonLEIRolePlayItem.getCover());
		FrameLayout topVideoViewLayout = new FrameLayout(mContext);
		LinearLayout.LayoutParams topVideoViewLayoutParam = new LinearLayout.LayoutParams(getVideoImageViewParamsWidth(), getVideoImageViewParamsHeight());
		topVideoViewLayoutParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 8), 0, 3);
		topVideoViewLayout.setLayoutParams(topVideoViewLayoutParam);
		middleVideoViewLayout.addView(topVideoViewLayout);
		ImageView topVideoBackgroundImageView = new ImageView(mContext);
		FrameLayout.LayoutParams topVideoBackgroundImageViewParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		topVideoBackgroundImageView.setLayoutParams(topVideoBackgroundImageViewParam);
		topVideoBackgroundImageView.setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
		topVideoViewLayout.addView(topVideoBackgroundImageView);
		mVideoSurfaceView = new SurfaceView(mContext);
		FrameLayout.LayoutParams topVideoSurfaceViewParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// The surface uses the same 5/8/5/14 pixel insets as the cover button at the later layout
		// step, so the cover exactly covers the area where the video draws.
		topVideoSurfaceViewParam.setMargins(5, 8, 5, 14);
		topVideoSurfaceViewParam.gravity = Gravity.CENTER;
		mVideoSurfaceView.setLayoutParams(topVideoSurfaceViewParam);
		// Push-buffers surface type, which the platform's older MediaPlayer video output uses.
		mVideoSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mVideoSurfaceView.setBackgroundColor(0);
		// The callbacks are empty. The player is bound to this surface through setDisplay in
		// startVideoPlaying, not here.
		mVideoSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
			@Override
			public void surfaceCreated(SurfaceHolder holder) {}
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {}
    });
		// A tap stops the video only in the selecting stage. In the other stages the video is one
		// line of a running sequence, and its completion advances that sequence.
		mVideoSurfaceView.setOnClickListener(new OnClickListener()
		{
  		@Override
  		public void onClick(View view)
  		{
  			// 停止视频播放
  			if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING)
  			{
  				if (isVideoPlaying() == true)
  					stopVideoPlaying();
  			}
  		} 	
		});
		topVideoViewLayout.addView(mVideoSurfaceView);
		mVideoImageButton = new ImageButton(mContext);
		FrameLayout.LayoutParams videoImageButtonLayoutParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		videoImageButtonLayoutParam.setMargins(5, 8, 5, 14);
		videoImageButtonLayoutParam.gravity = Gravity.CENTER;
		mVideoImageButton.setLayoutParams(videoImageButtonLayoutParam);
		// The play icon is drawn over the cover bitmap, which is set as the button's background.
		mVideoImageButton.setImageResource(R.drawable.course_learn_video_play);
		if (bitmap != null)
			mVideoImageButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
		else
			mVideoImageButton.setBackgroundColor(0);
		topVideoViewLayout.addView(mVideoImageButton);
    mVideoImageButton.setOnClickListener(new OnClickListener()
    {
  		@Override
  		public void onClick(View view)
  		{
  			// 加载视频并进行播放
  			if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING)
  			{
  				LessonLEIRolePlayItem lessonLEIRolePlayItem = (LessonLEIRolePlayItem)CourseLearnPageLEIRolePlayItemView.this.getLessonSectionItem();
    			startVideoPlaying(lessonLEIRolePlayItem.getVideo());
  			}
  		} 	
		});

		// 添加底部视图（选择、录音、检查和播放）
		FrameLayout bottomViewLayout = new FrameLayout(mContext);
		// A height of 0 with weight 1 makes the bottom frame take all the vertical space left
		// below the title lines and the video row.
		LinearLayout.LayoutParams bottomViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
		bottomViewLayoutParam.weight = 1;
		bottomViewLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin() + getVideoImageViewParamsAdjust(), StyleUtil.getLearnPageMargin(), 0);
		bottomViewLayout.setLayoutParams(bottomViewLayoutParam);
		addView(bottomViewLayout);
		
		// 添加选择视图（演讲者选择图片）
		LinearLayout speakerImageViewLayout = new LinearLayout(mContext);
		speakerImageViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams speakerImageViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		speakerImageViewLayout.setLayoutParams(speakerImageViewLayoutParam);
		// The four panels are stacked in one FrameLayout. Only the selecting panel starts visible,
		// because the other three are set to GONE when they are added.
		bottomViewLayout.addView(speakerImageViewLayout);
		mSelectingView = speakerImageViewLayout;
		ArrayList<String> speakerImages = lessonLEIRolePlayItem.getSpeakerImages();
		// The loop places a weight-1 spacer before each image and one more after the last, so the
		// images are evenly spaced. For example, two images give spacer, A, spacer, B, spacer.
		// With no images, no spacer is added.
		for (int index = 0; index < speakerImages.size(); ++index)
		{
			// 添加空白区域
			TextView spacingTextView = new TextView(mContext);
			LinearLayout.LayoutParams spacingTextViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
			spacingTextViewLayoutParam.weight = 1;
			spacingTextView.setLayoutParams(spacingTextViewLayoutParam);
			speakerImageViewLayout.addView(spacingTextView);
			// 加载演讲者角色图片
			LinearLayout speakerImageButtonLayout = new LinearLayout(mContext);
			speakerImageButtonLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams speakerImageButtonLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			speakerImageButtonLayout.setLayoutParams(speakerImageButtonLayoutParam);
			speakerImageViewLayout.addView(speakerImageButtonLayout);
			ImageButton speakerImageButton = new ImageButton(mContext);
			LinearLayout.LayoutParams speakerImageButtonParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			speakerImageButton.setLayoutParams(speakerImageButtonParam);
			// BitmapFactory.decodeFile returns null for a file it cannot decode, and then the
			// button shows no image.
			speakerImageButton.setImageBitmap(BitmapFactory.decodeFile(speakerImages.get(index)));
			speakerImageButtonLayout.addView(speakerImageButton);
			// The tag stores the role index, so the click handler can report which button was
			// tapped.
			speakerImageButton.setTag(index);
			speakerImageButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// 停止视频播放
					if (isVideoPlaying() == true)
						stopVideoPlaying();
					// 通知回调函数角色被点击
					else if (mCallback != null)
					{
						Integer indexObject = (Integer)view.getTag();
						mCallback.onCourseLearnPageLEIRolePlayItemViewRoleClicked(CourseLearnPageLEIRolePlayItemView.this, indexObject);
					}
				}
			});
			// 添加演讲者名字文本
			TextView speakerTextView = new TextView(mContext);
			LinearLayout.LayoutParams speakerTextViewParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			speakerTextViewParam.gravity = Gravity.CENTER;
			speakerTextView.setLayoutParams(speakerTextViewParam);
			// Speaker names are indexed by image position, so the names list must be at least as
			// long as the images list, or get throws.
			speakerTextView.setText(speakerNames.get(index));
			speakerTextView.setGravity(Gravity.CENTER);
			speakerTextView.setTextColor(StyleUtil.getLearnPageTextColor());
			speakerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			speakerImageButtonLayout.addView(speakerTextView);
			// 添加空白区域
			if (index == speakerImages.size() - 1)
			{
				spacingTextView = new TextView(mContext);
				spacingTextViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
				spacingTextViewLayoutParam.weight = 1;
				spacingTextView.setLayoutParams(spacingTextViewLayoutParam);
				speakerImageViewLayout.addView(spacingTextView);
			}
		}
		
		// 添加录音视图
		LinearLayout speakingViewLayout = new LinearLayout(mContext);
		speakingViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams speakingViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		speakingViewLayout.setLayoutParams(speakingViewLayoutParam);
		bottomViewLayout.addView(speakingViewLayout);
		speakingViewLayout.setVisibility(View.GONE);
		mRecordingView = speakingViewLayout;
		
		// 添加麦克风动画图片
		mRecordingSeakingImageView = new ImageView(mContext);
		LinearLayout.LayoutParams speakingImageViewParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 50), MetrisUtil.dip2Pixel(mContext, 50));
		mRecordingSeakingImageView.setLayoutParams(speakingImageViewParam);
		// This background is an AnimationDrawable. performRecordingStep starts it for the user's
		// own lines and stops it at the beginning of every step.
		mRecordingSeakingImageView.setBackgroundResource(R.anim.pronunciation_role_mic);
		speakingViewLayout.addView(mRecordingSeakingImageView);
		LinearLayout speakingTextViewLayout = new LinearLayout(mContext);
		speakingTextViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams speakingTextViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		speakingTextViewLayoutParam.weight = 1;
		speakingTextViewLayout.setLayoutParams(speakingTextViewLayoutParam);
		speakingViewLayout.addView(speakingTextViewLayout);
		mRecordingView = speakingViewLayout;
		
		// 添加提示脚本文本和指示文本
		mRecordingSpeakingScriptTextView = new TextView(mContext);
		mRecordingSpeakingScriptTextView.setBackgroundResource(R.drawable.course_learn_pronunciation_role_script_background);
		mRecordingSpeakingScriptTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mRecordingSpeakingScriptTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing() * 2);
		mRecordingSpeakingScriptTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mRecordingSpeakingScriptTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		LinearLayout.LayoutParams speakingScriptTextViewParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// A minimum height of 50dp matches the 50dp microphone image, so the script bubble lines
		// up with it.
		mRecordingSpeakingScriptTextView.setMinHeight(MetrisUtil.dip2Pixel(mContext, 50));
		speakingScriptTextViewParam.setMargins(StyleUtil.getLearnPageMargin() / 2, 0, 0, 0);
		mRecordingSpeakingScriptTextView.setLayoutParams(speakingScriptTextViewParam);
		speakingTextViewLayout.addView(mRecordingSpeakingScriptTextView);
		mRecordingSpeakingIndicatorTextView = new TextView(mContext);
		// The indicator stays empty until a recording step sets it to the talking or listening
		// text.
		mRecordingSpeakingIndicatorTextView.setText("");
		mRecordingSpeakingIndicatorTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mRecordingSpeakingIndicatorTextView.setPadding(StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing() * 2, StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageSpacing() * 2);
		mRecordingSpeakingIndicatorTextView.setTextColor(StyleUtil.getLearnPageTextColor());
		mRecordingSpeakingIndicatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
		LinearLayout.LayoutParams mRecordingSpeakingIndicatorTextViewParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mRecordingSpeakingIndicatorTextViewParam.setMargins(StyleUtil.getLearnPageMargin() / 2, 0, 0, 0);
		mRecordingSpeakingIndicatorTextView.setLayoutParams(mRecordingSpeakingIndicatorTextViewParam);
		speakingTextViewLayout.addView(mRecordingSpeakingIndicatorTextView);
		
		// 添加录音检查视图
		LinearLayout checkingViewLayout = new LinearLayout(mContext);
		checkingViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams checkingViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		checkingViewLayout.setLayoutParams(checkingViewLayoutParam);
		bottomViewLayout.addView(checkingViewLayout);
		checkingViewLayout.setVisibility(View.GONE);
		mCheckingView = checkingViewLayout;
		
		Button checkingPlayButton = new Button(mContext);
		checkingPlayButton.setBackgroundResource(R.drawable.generic_button_background);
		LinearLayout.LayoutParams checkingPlayTextViewParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 180), MetrisUtil.dip2Pixel(mContext, 40));
		checkingPlayTextViewParam.gravity = Gravity.CENTER;
		checkingPlayTextViewParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 20), 0, 0);
		checkingPlayButton.setLayoutParams(checkingPlayTextViewParam);
		checkingPlayButton.setText(R.string.course_learn_page_pronunciation_role_speak_play);
		checkingPlayButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		checkingPlayButton.setTextColor(Color.WHITE);
		checkingViewLayout.addView(checkingPlayButton);
		// The replay button only notifies the callback. Any stage change, such as moving to the
		// replay stage, is left to the receiver.
		checkingPlayButton.setOnClickListener(new OnClickListener()
		{
  		@Override
  		public void onClick(View view)
  		{
  			if (mCallback != null)
  				mCallback.onCourseLearnPageLEIRolePlayItemViewCheckVoiceClicked(CourseLearnPageLEIRolePlayItemView.this);
  		} 	
		});
		Button checkingTryButton = new Button(mContext);
		checkingTryButton.setBackgroundResource(R.drawable.generic_button_background);
		LinearLayout.LayoutParams checkingTryTextViewParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 180), MetrisUtil.dip2Pixel(mContext, 40));
		checkingTryTextViewParam.gravity = Gravity.CENTER;
		checkingTryTextViewParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 10), 0, 0);
		checkingTryButton.setLayoutParams(checkingTryTextViewParam);
		checkingTryButton.setText(R.string.course_learn_page_pronunciation_role_speak_try);
		checkingTryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		checkingTryButton.setTextColor(Color.WHITE);
		checkingViewLayout.addView(checkingTryButton);
		// The retry button also only notifies the callback, which decides whether to return to an
		// earlier stage.
		checkingTryButton.setOnClickListener(new OnClickListener()
		{
  		@Override
  		public void onClick(View view)
  		{
  			if (mCallback != null)
  				mCallback.onCourseLearnPageLEIRolePlayItemViewCheckTryClicked(CourseLearnPageLEIRolePlayItemView.this);
  		} 	
		});
		// Setting the stage directly here, instead of through setStage, avoids the cleanup that
		// setStage would run before the players exist.
		mStage = COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING;
		
		// 添加播放视图
		LinearLayout playingViewLayout = new LinearLayout(mContext);
		playingViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams playingViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		playingViewLayout.setLayoutParams(playingViewLayoutParam);
		bottomViewLayout.addView(playingViewLayout);
		playingViewLayout.setVisibility(View.GONE);
		mPlayingView = playingViewLayout;
		
		TextView spacingTextView = new TextView(mContext);
		LinearLayout.LayoutParams spacingTextViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
		spacingTextViewLayoutParam.weight = 1;
		spacingTextView.setLayoutParams(spacingTextViewLayoutParam);
		playingViewLayout.addView(spacingTextView);
		mPlayImageView = new ImageView(mContext);
		LinearLayout.LayoutParams playImageViewParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext, 150), MetrisUtil.dip2Pixel(mContext, 100));
		playImageViewParam.gravity = Gravity.CENTER;
		playImageViewParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 20), 0, 0);
		mPlayImageView.setLayoutParams(playImageViewParam);
		// The speaking animation runs only in the replay stage. setStage starts it there and stops
		// it when entering any other stage.
		mPlayImageView.setBackgroundResource(R.anim.pronunciation_role_speaking);
		playingViewLayout.addView(mPlayImageView);
		
	  spacingTextView = new TextView(mContext);
		spacingTextViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
		spacingTextViewLayoutParam.weight = 1;
		spacingTextView.setLayoutParams(spacingTextViewLayoutParam);
		playingViewLayout.addView(spacingTextView);	
		
		// Start with no pending seek and no full-screen hand-off.
		mVideoPlayerPosition = -1;
		mVideoPlayerSwitching = false;
	}
	
	public void setCourseLearnPageLEIRolePlayItemViewCallback(CourseLearnPageLEIRolePlayItemViewCallback callback)
	{
		mCallback = callback;
	}
	
	/**
	 * Switches the visible panel, fades it in over 600 ms, and starts or stops the media that
	 * belongs to the stage. Calling it with the current stage does nothing at all.
	 */
	public void setStage(int stage)
	{
		if (mStage != stage)
		{
			// 保存当前阶段
			mStage = stage;
			
			// 根据阶段重设选择/记录/检查/播放视图
			if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING)
			{
				// Returning to selection deletes the recorded files, ends any recording or audio
				// playback, and clears the chosen speaker to -1. After that, no dialog line
				// matches the speaker until a role is chosen again.
				cleanRecordings();
				stopAudioRecording();
				stopAudioPlaying();
				mSelectingView.setVisibility(View.VISIBLE);
        mRecordingView.setVisibility(View.GONE);
        mCheckingView.setVisibility(View.GONE);
        mPlayingView.setVisibility(View.GONE);
        AnimationDrawable animation = (AnimationDrawable)mPlayImageView.getBackground();
        if (animation.isRunning())
        	animation.stop();
        Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        fadeInAnimation.setDuration(600);
        mSelectingView.startAnimation(fadeInAnimation);
        ((LessonLEIRolePlayItem)getLessonSectionItem()).setSpeaker(-1);
        mVideoImageButton.setImageResource(R.drawable.course_learn_video_play);
			}
			else if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING)
			{
				mRecordingView.setVisibility(View.VISIBLE);
        mSelectingView.setVisibility(View.GONE);
        mCheckingView.setVisibility(View.GONE);
        mPlayingView.setVisibility(View.GONE);
        AnimationDrawable animation = (AnimationDrawable)mPlayImageView.getBackground();
        if (animation.isRunning())
        	animation.stop();
        Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        fadeInAnimation.setDuration(600);
        mRecordingView.startAnimation(fadeInAnimation);
        mRecordingSpeakingScriptTextView.setText("");
      	mRecordingSpeakingIndicatorTextView.setText("");
      	// Reset to 0 so the sequence begins with the first dialog line.
      	mRecordingStep = 0;
				// The handler is created once, on the UI thread's looper. When it is reused, any
				// pending start message is removed first, so re-entering the stage cannot start
				// two sequences.
				if (mRecordingLaunchHandler == null)
				{
					mRecordingLaunchHandler = new Handler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							super.handleMessage(msg);
							performRecordingStep();
						}						
					};
				}
				else
					mRecordingLaunchHandler.removeMessages(0);
				// The first step runs 500 ms later, through the handler. Each later step is
				// triggered by a recorder timeout or a video completion.
				mRecordingLaunchHandler.sendEmptyMessageDelayed(0, 500);
			}
			// 显示检查视图
			else if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_CHECKING)
			{
				// The checking stage only shows the two buttons and starts no media.
				mCheckingView.setVisibility(View.VISIBLE);
        mRecordingView.setVisibility(View.GONE);
        mSelectingView.setVisibility(View.GONE);
        mPlayingView.setVisibility(View.GONE);
        AnimationDrawable animation = (AnimationDrawable)mPlayImageView.getBackground();
        if (animation.isRunning())
        	animation.stop();
        Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        fadeInAnimation.setDuration(600);
        mCheckingView.startAnimation(fadeInAnimation);
        mVideoImageButton.setImageResource(R.drawable.course_learn_video_play);
			}
			// 显示播放视图
			else if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING)
			{
				// Unlike the recording stage, replay starts at step 0 immediately, with no launch
				// delay.
				AnimationDrawable animation = (AnimationDrawable)mPlayImageView.getBackground();
        if (animation.isRunning() == false)
        	animation.start();
				mPlayingView.setVisibility(View.VISIBLE);
				mCheckingView.setVisibility(View.GONE);
        mRecordingView.setVisibility(View.GONE);
        mSelectingView.setVisibility(View.GONE);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        fadeInAnimation.setDuration(600);
        mPlayingView.startAnimation(fadeInAnimation);
				mRecordingStep = 0;
				performCheckingStep();
				mVideoImageButton.setImageResource(R.drawable.course_learn_video_play);
			}
		}
	}
	
	public int getStage()
	{
		return mStage;
	}
	
	/**
	 * Plays one recording file and does nothing if a player already exists. If setDataSource
	 * fails, the stream is closed and mAudioPlayer stays null. No completion listener is then set,
	 * so the replay sequence does not advance past that line.
	 */
	private void startAudioPlaying(String file)
	{
		if (mAudioPlayer == null)
		{
			mAudioPlayer = new MediaPlayer();
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(file);
				mAudioPlayer.setDataSource(fis.getFD());
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException ioException)
					{
						ioException.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException ioException)
					{
						ioException.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException ioException)
					{
						ioException.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException ioException)
					{
						ioException.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}
			if (mAudioPlayer != null)
			{
				// Preparation is asynchronous, and playback begins in onPrepared.
				mAudioPlayer.prepareAsync();
				mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						mAudioPlayer.start();
					} 					
				});
				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    		{
      		@Override
      		public void onCompletion(MediaPlayer mp)
      		{
      			// The player is released and set to null before the next step runs, so the next
      			// startAudioPlaying call sees null and creates a fresh player.
      			stopAudioPlaying();
      			if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING)
      				performRecordingStep();
      			else if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING)
      				performCheckingStep();
      		} 	
    		});
			}
		}
	}
	
	/**
	 * Stops only if playing, then always releases the player and sets it to null, so every later
	 * start builds a new player.
	 */
	private void stopAudioPlaying()
	{
		if (mAudioPlayer != null)
		{
			if (mAudioPlayer.isPlaying())
				mAudioPlayer.stop();
			mAudioPlayer.release();
			mAudioPlayer = null;
		}
	}
	
	/**
	 * Records microphone audio as 3GPP/AMR-NB to the given file for the given number of seconds.
	 * The call is ignored while a recorder already exists. If configuration or prepare fails, the
	 * recorder is released, and no timer is set, so the sequence stops at that line.
	 */
	private void startAudioRecording(String file, int duration)
	{
		if (mAudioRecorder == null)
		{
			try
			{
				mAudioRecorder = new MediaRecorder();
				mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mAudioRecorder.setOutputFile(file);
				mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				mAudioRecorder.release();
				mAudioRecorder = null;
				return;
			}
			try
			{
				mAudioRecorder.prepare();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mAudioRecorder.release();
				mAudioRecorder = null;
				return;
			}
			// A one-shot timer, for example a duration of 5 gives a delay of 5 × 1000 = 5000 ms.
			// When it fires, it stops the recording and advances whichever sequence matches the
			// current stage.
			mAudioRecorderHandler = new Handler()
    	{
    		@Override
    		public void handleMessage(Message msg)
    		{
    			super.handleMessage(msg);
    			stopAudioRecording();
    			if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING)
    				performRecordingStep();
    			else if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING)
    				performCheckingStep();
    		}
    	};
    	mAudioRecorder.start();
    	mAudioRecorderHandler.sendEmptyMessageDelayed(0, duration * 1000);
		}
	}
	
	private void stopAudioRecording()
	{
		if (mAudioRecorder != null)
		{
			mAudioRecorder.stop();
			mAudioRecorder.release();
			mAudioRecorder = null;
			// Removing the pending message means a recording stopped early, for example by
			// setStage(SELECTING), cannot later advance a sequence.
			mAudioRecorderHandler.removeMessages(0);
			mAudioRecorderHandler = null;
			mVideoPlayerPosition = -1;
		}
	}
	
	/**
	 * Plays a video file on the surface. The first call creates the player, makes the surface
	 * visible, and binds the display. Later calls stop and reset the same player so it can take a
	 * new file. When playback completes, the video is stopped and the active sequence moves on.
	 */
	private void startVideoPlaying(String video)
	{
		if (mVideoPlayer == null)
		{
			mVideoPlayer = new MediaPlayer();
			mVideoSurfaceView.setVisibility(View.VISIBLE);
			mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    	{
    		@Override
    		public void onCompletion(MediaPlayer mp)
    		{
    			stopVideoPlaying();
    			if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING)
    				performRecordingStep();
    			else if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING)
    				performCheckingStep();
    		}
    	});
			mVideoPlayer.setDisplay(mVideoSurfaceView.getHolder());
		}
		else
		{
			mVideoPlayer.stop();
			// reset returns the MediaPlayer to its idle state, which setDataSource requires before
			// it can be called again.
			mVideoPlayer.reset();
		}
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(video);
			mVideoPlayer.setDataSource(fis.getFD());
			mVideoPlayer.prepareAsync();
			mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer player)
				{
					// A normal start fades the cover button out over 300 ms. A start during a
					// full-screen hand-off skips the fade and consumes the switching flag.
					if (mVideoPlayerSwitching == false)
					{
						mVideoImageButton.setVisibility(View.GONE);
    				Animation fadeOutAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
    				fadeOutAnimation.setDuration(300);
    				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
    				{
      				@Override
      				public void onAnimationEnd(Animation animation)
      				{
      					// mRecordingStep has already been incremented when this runs, so a value
      					// of 1 means the video belongs to the first dialog line. The pause icon is
      					// shown only in that case, during recording.
      					if ((mRecordingStep == 1) && (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING))
      					{
      						mVideoImageButton.setImageResource(R.drawable.course_learn_video_pause);
      					}
      				}
      				@Override
      				public void onAnimationRepeat(Animation animation) {}
      				@Override
      				public void onAnimationStart(Animation animation) {}
    				});
    				mVideoImageButton.startAnimation(fadeOutAnimation);
					}
					else
						mVideoPlayerSwitching = false;
					// A pending seek is applied once and then cleared. For example, a stored 12000
					// seeks to the 12-second point, and the value becomes -1 again.
					if (mVideoPlayerPosition >= 0)
					{
						mVideoPlayer.seekTo(mVideoPlayerPosition);
						mVideoPlayerPosition = -1;
					}
					mVideoPlayer.start();
					if (mCallback != null)
						mCallback.onCourseLearnPageLEIRolePlayItemViewVideoStarted(CourseLearnPageLEIRolePlayItemView.this);
				}
			});
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// The stream is closed after setup whether or not setup succeeded. The player was given
		// only its file descriptor.
		if (fis != null)
		{
			try
			{
				fis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public boolean isVideoPlaying()
	{
		// Returns false when no player exists.
		return (mVideoPlayer != null) ? mVideoPlayer.isPlaying() : false;
	}
	
	/**
	 * In the normal case, shows the cover button with a 500 ms fade-in, then releases the player,
	 * hides the surface, and reports VideoFinished when the fade ends. During a hand-off, it does
	 * all of this at once, without the fade or the callback, and clears the flag.
	 */
	public void stopVideoPlaying()
	{
		if (mVideoPlayer != null)
		{
			if (mVideoPlayer.isPlaying())
				mVideoPlayer.stop();
			if (mVideoPlayerSwitching == false)
			{
				mVideoImageButton.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
				fadeInAnimation.setDuration(500);
				fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
        {
          @Override
          public void onAnimationEnd(Animation animation)
          {
          	mVideoPlayer.release();
        		mVideoPlayer = null;
        		mVideoSurfaceView.setVisibility(View.INVISIBLE);
        		if (mCallback != null)
        			mCallback.onCourseLearnPageLEIRolePlayItemViewVideoFinished(CourseLearnPageLEIRolePlayItemView.this);
          }
          @Override
          public void onAnimationRepeat(Animation animation) {}
          @Override
          public void onAnimationStart(Animation animation) {}
				});
        mVideoImageButton.startAnimation(fadeInAnimation);
			}
			else
			{
				mVideoPlayer.release();
    		mVideoPlayer = null;
    		mVideoSurfaceView.setVisibility(View.INVISIBLE);
    		mVideoPlayerSwitching = false;
			}
		}
	}
	
	/**
	 * Used when returning from full screen, and acts only in the selecting stage. A position of 0
	 * or more restarts the item video and seeks there, with the switching flag set so the cover
	 * fade is skipped. A negative position only fades the cover button back in over 300 ms.
	 */
	public void resumeVideoPlaying(int position)
	{
		if (mStage == COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING)
		{
			mVideoPlayerPosition = position;
			if (mVideoPlayerPosition >= 0)
			{
				LessonLEIRolePlayItem lessonLEIRolePlayItem = (LessonLEIRolePlayItem)getLessonSectionItem();
				mVideoPlayerSwitching = true;
				startVideoPlaying(lessonLEIRolePlayItem.getVideo());
			}
			else
			{
				mVideoImageButton.setVisibility(View.VISIBLE);
				Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
				fadeInAnimation.setDuration(300);
				mVideoImageButton.startAnimation(fadeInAnimation);
			}
		}
	}
	
	/**
	 * Handles one dialog line per call and stops the microphone animation first. Once the index
	 * passes the last line, it reports RecordingFinished. Otherwise, it records the chosen
	 * speaker's line or plays another speaker's video, then increments the index.
	 */
	private void performRecordingStep()
	{
		((AnimationDrawable)mRecordingSeakingImageView.getBackground()).stop();
		
		LessonLEIRolePlayItem lessonLEIRolePlayItem = (LessonLEIRolePlayItem)getLessonSectionItem();
		ArrayList<LessonLEIRolePlayDialog> speakerDialogs = lessonLEIRolePlayItem.getSpeakerDialogs();
		if (mRecordingStep >= speakerDialogs.size())
		{
			if (mCallback != null)
				mCallback.onCourseLearnPageLEIRolePlayItemViewRecordingFinished(CourseLearnPageLEIRolePlayItemView.this);
		}
		else
		{
			LessonLEIRolePlayDialog speakerDialog = speakerDialogs.get(mRecordingStep);
			int speaker = lessonLEIRolePlayItem.getSpeaker();
			// 开始记录，否则开始播放
			if (speakerDialog.getSpeaker() == speaker)
			{
				String record = speakerDialog.getRecord();
				// A line without a recording path gets a new one, made from the space directory
				// and a 14-digit stamp in yyyyMMddHHmmss format. An existing path is reused, so
				// recording the line again overwrites the same file.
				if ((record == null) || (record.equals("") == true))
				{
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					Date date = new Date(System.currentTimeMillis());
					record = String.format("%s/course_record_%s", ApplicationUtil.getSpaceDirectory(mContext), formatter.format(date));
					speakerDialog.setRecord(record);
				}
				startAudioRecording(record, speakerDialog.getDuration());
				// 显示提示脚本
				ArrayList<String> helpscripts = speakerDialog.getHelpscripts();
				String helpscript = "";
				// A selection of 0 or 1 picks that help script. Any other value leaves the script
				// bubble empty.
				int selection = lessonLEIRolePlayItem.getSelection();
				if ((selection == 0) || (selection == 1))
					helpscript = helpscripts.get(selection);
				mRecordingSpeakingScriptTextView.setText(helpscript);				
				((AnimationDrawable)mRecordingSeakingImageView.getBackground()).start();
				mRecordingSpeakingIndicatorTextView.setText(R.string.course_learn_page_pronunciation_role_speak_talking_indicator);
				// When the user's line is the first line, the pause icon is set here, because no
				// video onPrepared runs for that step.
				if (mRecordingStep == 0)
					mVideoImageButton.setImageResource(R.drawable.course_learn_video_pause);
			}
			else
			{
				startVideoPlaying(speakerDialog.getVideo());
				
				ArrayList<String> helpscripts = speakerDialog.getHelpscripts();
				// Other speakers' lines always show their first help script, whatever the
				// selection is.
				String helpscript = helpscripts.get(0);
				mRecordingSpeakingScriptTextView.setText(helpscript);
				mRecordingSpeakingIndicatorTextView.setText(R.string.course_learn_page_pronunciation_role_speak_listening_indicator);
			}
			mRecordingStep++;
		}
	}
	
	/**
	 * Replays the dialog one line per call. The user's lines come from their recording files, and
	 * other lines play their video. The completion listener of whichever player was used calls
	 * this method again, and CheckingFinished is reported once the index passes the last line.
	 */
	private void performCheckingStep()
	{
		LessonLEIRolePlayItem lessonLEIRolePlayItem = (LessonLEIRolePlayItem)getLessonSectionItem();
		ArrayList<LessonLEIRolePlayDialog> speakerDialogs = lessonLEIRolePlayItem.getSpeakerDialogs();

		if (mRecordingStep >= speakerDialogs.size())
		{
			if (mCallback != null)
				mCallback.onCourseLearnPageLEIRolePlayItemViewCheckingFinished(CourseLearnPageLEIRolePlayItemView.this);
		}
		else
		{
			LessonLEIRolePlayDialog speakerDialog = speakerDialogs.get(mRecordingStep);
			int speaker = lessonLEIRolePlayItem.getSpeaker();
			// 开始播放记录，否则开始播放
			if (speakerDialog.getSpeaker() == speaker)
			{
				startAudioPlaying(speakerDialog.getRecord());
			}
			else
			{
				startVideoPlaying(speakerDialog.getVideo());
			}
			mRecordingStep++;
		}
	}
	
	/**
	 * Deletes each line's recording file but keeps its path on the dialog, so the next recording
	 * round writes to the same files.
	 */
	private void cleanRecordings()
	{
		LessonLEIRolePlayItem lessonLEIRolePlayItem = (LessonLEIRolePlayItem)getLessonSectionItem();
		ArrayList<LessonLEIRolePlayDialog> speakerDialogs = lessonLEIRolePlayItem.getSpeakerDialogs();
		for (int index = 0; index < speakerDialogs.size(); ++index)
		{
			LessonLEIRolePlayDialog speakerDialog = speakerDialogs.get(index);
			String record = speakerDialog.getRecord();
			if ((record != null) && (record.equals("") == false))
			{
				File recordFile = new File(record);
				recordFile.delete();
			}
		}
	}
	
	/**
	 * Events sent by this view. The int in VideoRequested is the playback position in
	 * milliseconds, read just before the video was stopped.
	 */
	public interface CourseLearnPageLEIRolePlayItemViewCallback
	{
		public void onCourseLearnPageLEIRolePlayItemViewRoleClicked(CourseLearnPageLEIRolePlayItemView view, int index);
		public void onCourseLearnPageLEIRolePlayItemViewTranscriptClicked(CourseLearnPageLEIRolePlayItemView view);
		public void onCourseLearnPageLEIRolePlayItemViewCheckVoiceClicked(CourseLearnPageLEIRolePlayItemView view);
		public void onCourseLearnPageLEIRolePlayItemViewCheckTryClicked(CourseLearnPageLEIRolePlayItemView view);
		public void onCourseLearnPageLEIRolePlayItemViewRecordingFinished(CourseLearnPageLEIRolePlayItemView view);
		public void onCourseLearnPageLEIRolePlayItemViewCheckingFinished(CourseLearnPageLEIRolePlayItemView view);
		public void onCourseLearnPageLEIRolePlayItemViewVideoFinished(CourseLearnPageLEIRolePlayItemView view);
		public void onCourseLearnPageLEIRolePlayItemViewVideoRequested(CourseLearnPageLEIRolePlayItemView view, int position);
		public void onCourseLearnPageLEIRolePlayItemViewVideoStarted(CourseLearnPageLEIRolePlayItemView view);
	}
}
