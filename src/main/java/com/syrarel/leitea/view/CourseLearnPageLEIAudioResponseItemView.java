/*
 * A lesson page that lists spoken-response items, one row per response, and lets the learner play
 * reference audio, record an answer, have it graded by the iFlytek speech evaluator, and replay
 * it. The outer view builds a divider plus one LEIAudioResponseItemView row per response, so row i
 * is always child i + 1. One shared MediaPlayer, one recorder and the mode field mAudioPlayerMode
 * are driven by row button clicks, and the rows read them back to update icons and progress bars.
 * Each finished recording updates a per-response JSON entry in mRecordArray, which is written back
 * as the page remark to the record stores.
 */
package com.syrarel.leitea.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.ise.manager.SpeechEvaluatorManager;
import com.iflytek.ise.result.Result;
import com.iflytek.ise.result.xml.XmlResultParser;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.CourseLearnActivity;
import com.syrarel.leitea.core.RecorderTimer;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.RecordManager;
import com.syrarel.leitea.model.view.LessonLEIAudioResponse;
import com.syrarel.leitea.model.view.LessonLEIAudioResponseItem;
import com.syrarel.leitea.record.model.Page;
import com.syrarel.leitea.util.ApplicationUtil;
import com.syrarel.leitea.util.FileUtil;
import com.syrarel.leitea.util.JNIUtil;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.widget.AnimationProgressView;
import com.syrarel.mp3decode.MP3Recorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseLearnPageLEIAudioResponseItemView extends CourseLearnPageItemView {

	/**
	 * Notifications to the hosting screen; the play and record start/finish methods are called
	 * from this view when the shared player is prepared or released and when recording starts or
	 * is saved.
	 */
	public interface CourseLearnPageLEIAudioResponseItemViewCallback {
		public void onCourseLearnPageLEIAudioResponseItemViewPlayStarted(CourseLearnPageLEIAudioResponseItemView courseLearnPageAudioOpenItem);

		public void onCourseLearnPageLEIAudioResponseItemViewPlayFinished(CourseLearnPageLEIAudioResponseItemView courseLearnPageAudioOpenItem);

		public void onCourseLearnPageLEIAudioResponseItemViewRecordStarted(CourseLearnPageLEIAudioResponseItemView courseLearnPageAudioOpenItem);

		public void onCourseLearnPageLEIAudioResponseItemViewRecordFinished(CourseLearnPageLEIAudioResponseItemView courseLearnPageAudioOpenItem);

		public void onCourseLearnPageLEIAudioResponseItemViewTouchPageStarted(CourseLearnPageLEIAudioResponseItemView courseLearnPageAudioOpenItem);

		public void onCourseLearnPageLEIAudioResponseItemViewTouchPageFinished(CourseLearnPageLEIAudioResponseItemView courseLearnPageAudioOpenItem);

		public void onCourseLearnPageLEIAudioResponseItemViewTouchStarted(CourseLearnPageLEIAudioResponseItemView courseLearnPageAudioOpenItem);

		public void onCourseLearnPageLEIAudioResponseItemViewTouchFinished(CourseLearnPageLEIAudioResponseItemView courseLearnPageAudioOpenItem);
	}

	/**
	 * Responses of the current section item, loaded in onSectionItemLayout; list position equals
	 * the row's index.
	 */
	private ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations;

	private MediaPlayer mAudioPlayer;

	/**
	 * Which button started playback: 1 reference audio, 2 own recording, 3 reference audio
	 * followed by own recording, 4 the own-recording half of mode 3, 5 the model clip, 0 idle.
	 */
	private int mAudioPlayerMode;

	private CourseLearnPageLEIAudioResponseItemViewCallback mCallback;

	/**
	 * Record page for this section, looked up in onSectionItemLayout; its remark holds
	 * mRecordArray serialized as text.
	 */
	private Page mPage;

	/**
	 * Fires every 10 ms while playing to push the playback position into the active row's progress
	 * bar.
	 */
	private Timer mPlayingTimer;

	/**
	 * Index of the row whose controllers are open, or -1 when the open row was collapsed.
	 */
	private int mPronunciationIndex;

	/**
	 * One JSON object per attempted response, matched by its "index" key and holding score,
	 * recordedCount, filepath and related fields.
	 */
	private JSONArray mRecordArray;

	/**
	 * Row index captured when recording starts, so late evaluator callbacks reach the row that was
	 * recorded even if the selection changed.
	 */
	private int mRecordIndex;

	/**
	 * Local MP3 recorder, non-null only while a recording without grading is running.
	 */
	private MP3Recorder mRecorder;

	private RecorderTimer mRecorderTimer;

	/**
	 * Last evaluator score scaled to 0–100; set to -1 at the start of each recording.
	 */
	private int mScore;

	/**
	 * True from starting a graded recording until the evaluator returns a result or an error;
	 * blocks re-recording and row switching meanwhile.
	 */
	private boolean mAutoGrading = false;

	public CourseLearnPageLEIAudioResponseItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIAudioResponseItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void adjustDirectionViewHeight(int height) {

	}

	/**
	 * Counts both the local recorder and a running evaluator session as recording.
	 */
	public synchronized boolean isAudioRecording() {
		return mRecorder != null || SpeechEvaluatorManager.isEvaluating();
	}

	/**
	 * Pass mark shown to the learner and compared with each row's score in setScoreAndFinishCount.
	 */
	private int mScoreLine;

	@SuppressWarnings("deprecation")
	@Override
	public void onSectionItemLayout() {
		// Builds the rows from the section item and restores saved attempts from the page remark.
		// The pass-mark dialog shows only when the stored "scoreline" differs from mScoreLine; the
		// new value is saved first, so the dialog appears once per change. Example: stored 60,
		// mScoreLine 0 stores 0 and shows the dialog; the next layout finds 0 and skips it.
		setOrientation(VERTICAL);

		// 设置及格分(老师分)
		mScoreLine = 0;

		SharedPreferences sp = LEIApplication.getInstance().getSharePref("courselearn");
		int scoreline = sp.getInt("scoreline", 0);
		if (mScoreLine != scoreline) {
			LEIApplication.getInstance().getSharePref("courselearn").edit().putInt("scoreline", mScoreLine).commit();
			AlertDialog.Builder builder = ViewFactory.createDialogBuilder(mContext, 3, null, String.format("老师规定每个句子/单词的发音需达到%d分才算完成学习。加油哦，少年！", mScoreLine), -1);
			builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
		lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();

		// initPage is called first so the chained lookup on the next line finds the course,
		// lesson, section and page entries.
		RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), mLesson.getIndex(), mLesson.getIndex(), mLessonSection.getIndex());
		mPage = RecordManager.getRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(mLesson.getIndex()).getSections().get(mLesson.getIndex()).getPages().get(mLessonSection.getIndex());
		String record = mPage.getRemark();
		// If the remark is missing or not valid JSON, mRecordArray stays null and the lookup
		// helpers later replace it with an empty array.
		if (StringUtil.valid(record)) {
			try {
				mRecordArray = new JSONArray(record);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mPronunciationIndex = 0;
		// The divider is child 0, which is why every row lookup below adds 1 to the response
		// index.
		View lineView = new View(mContext);
		lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MetrisUtil.dip2Pixel(mContext, 2)));
		lineView.setBackgroundColor(getResources().getColor(R.color.gray_line));
		addView(lineView);
		
		for (int i = 0; i < lessonLEIPronunciations.size(); i++) {
			LEIAudioResponseItemView itemView = new LEIAudioResponseItemView(mContext);
			LessonLEIAudioResponse resp = lessonLEIPronunciations.get(i);
			String text = resp.getText();
			// Wraps the prototype word inside the text in larger grey markup followed by a line
			// break. If that replacement found nothing and the text has hyphens, the hyphenated
			// form is tried: prototype "ice cream" in "ice-cream is cold" fails the first replace,
			// then matches "ice-cream".
			if (StringUtil.valid(resp.getPrototype())) {
				text = text.replace(resp.getPrototype().trim(), "<font color='#555555'><big><big>" + resp.getPrototype().trim() + "</big></big></font><br>");
				if(text.indexOf("-") != -1 && text.indexOf("<big>") == -1){
					text = text.replace(resp.getPrototype().trim().replace(" ", "-"), "<font color='#555555'><big color='black'><big>" + resp.getPrototype().trim().replace(" ", "-") + "</big></big></font><br>");
				}
			}
			itemView.setContent(text);
			itemView.setIndex(i);
			if (i == mPronunciationIndex) {
				itemView.showControllers();
			} else {
				itemView.hideControllers();
			}
			addView(itemView);
		}
		// With at least one row present, row 0 (child 1) starts its reference audio automatically
		// once laid out.
		if (getChildCount() > 1) {
			((LEIAudioResponseItemView) getChildAt(1)).startFirstPlay();
		}
	}
	/**
	 * Returns the entry whose "index" equals mPronunciationIndex. When no entry matches, passing
	 * any argument makes this a pure lookup returning null, while the no-argument form appends a
	 * new entry with recordedCount 0 and returns it. Example: with entries for indexes 0 and 2 and
	 * mPronunciationIndex 1, getCurrentRecordJsonObj(1) gives null and getCurrentRecordJsonObj()
	 * adds {"index":1,"recordedCount":0}. A null array is replaced by an empty one in both forms.
	 */
	private synchronized JSONObject getCurrentRecordJsonObj(int... currentObj) {
		JSONObject fjson = null;
		if (mRecordArray != null) {
			for (int i = 0; i < mRecordArray.length(); i++) {
				try {
					fjson = mRecordArray.getJSONObject(i);
					if (JsonUtil.exists(fjson, "index") && fjson.getInt("index") == mPronunciationIndex) {
						return fjson;
					}
				} catch (Exception e) {
				}
			}
		} else {
			mRecordArray = new JSONArray();
		}

		JSONObject rjson = null;
		if (currentObj != null && currentObj.length > 0) {
			return null;
		} else {
			rjson = new JSONObject();
		}
		try {
			rjson.put("index", mPronunciationIndex);
			rjson.put("recordedCount", 0);
			mRecordArray.put(rjson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rjson;
	}

	/**
	 * Same search as above but keyed by an explicit index and always creating a missing entry, so
	 * merely displaying a row adds an entry for it.
	 */
	private JSONObject getRecordJsonObj(int index) {
		JSONObject fjson = null;
		if (mRecordArray != null) {
			for (int i = 0; i < mRecordArray.length(); i++) {
				try {
					fjson = mRecordArray.getJSONObject(i);
					if (JsonUtil.exists(fjson, "index") && fjson.getInt("index") == index) {
						return fjson;
					}
				} catch (Exception e) {
				}
			}
		} else {
			mRecordArray = new JSONArray();
		}

		JSONObject rjson = new JSONObject();
		try {
			rjson.put("index", index);
			rjson.put("recordedCount", 0);
			mRecordArray.put(rjson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rjson;
	}

	/**
	 * Collapses rows. It must run before mPronunciationIndex changes, because otherwise it hides
	 * the row selected by the current getIndex(); with -1 it hides every row from child 1 on.
	 */
	public void resetView() {
		if (mPronunciationIndex == -1) {
			for (int i = 1; i < getChildCount(); i++) {
				((LEIAudioResponseItemView) getChildAt(i)).hideControllers();
			}
		} else {
			((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).hideControllers();
		}
	}

	public void setCourseLearnPageLEIAudioResponseItemViewCallback(CourseLearnPageLEIAudioResponseItemViewCallback pCallback) {
		mCallback = pCallback;
	}

	/**
	 * Lets the first missing local file fail without a toast; later failures show one.
	 */
	private boolean mFirst = true;

	private void startAudioPlaying(String filePath) {
		if (mAudioPlayer == null) {
			mAudioPlayer = new MediaPlayer();
			FileInputStream fis = null;
			try {
				if (!filePath.startsWith("http://")) {
					fis = new FileInputStream(filePath);
					mAudioPlayer.setDataSource(fis.getFD());
				} else {
					mAudioPlayer.setDataSource(filePath);
				}
			} catch (FileNotFoundException e) {
				if (mFirst) {
					mAudioPlayer = null;
					mFirst = false;
					return;
				}
				Toast.makeText(mContext, mContext.getResources().getString(R.string.no_resource_remind), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer = null;
			} catch (IOException e) {
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer = null;
			}
			if (mAudioPlayer != null) {
				// 异步准备播放
				mAudioPlayer.prepareAsync();
				// Once prepared, playback starts, the 10 ms progress timer replaces any older one,
				// the host is told playback began and the active row selects its icon and sets the
				// bar maximum.
				mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// 播放
						mAudioPlayer.start();

						if (mPlayingTimer != null) {
							mPlayingTimer.cancel();
							mPlayingTimer = null;
						}

						mPlayingTimer = new Timer();
						mPlayingTimer.schedule(new TimerTask() {

							@Override
							public void run() {
								if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
									((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).onPlaying();
								}
							}
						}, 0, 10);

						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIAudioResponseItemViewPlayStarted(CourseLearnPageLEIAudioResponseItemView.this);
						}

						// 视图上的适配
						((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).onPrepared();
					}
				});

				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						if (mPlayingTimer != null) {
							mPlayingTimer.cancel();
							mPlayingTimer = null;
						}
						// In mode 3 the reference audio has finished, so the own recording plays
						// next in mode 4. stopAudioPlaying releases the player and resets the mode
						// to 0, so the mode is set to 4 only after it, and startAudioPlaying can
						// then build a new player. The recording path is the response's record,
						// else the stored filepath, else the stored mediaUrl appended to the
						// JNIUtil.getQiNiuDomain() value.
						if (mAudioPlayerMode == 3) {
							stopAudioPlaying();
							LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
							ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
							LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());

							mAudioPlayerMode = 4;
							String record = lessonLEIPronunciation.getRecord();
							JSONObject fjson = getCurrentRecordJsonObj(1);
							if (fjson != null && !StringUtil.valid(record)) {
								record = JsonUtil.getString(fjson, "filepath");
								if (!FileUtil.existFile(record)) {
									record = JNIUtil.getQiNiuDomain() + JsonUtil.getString(fjson, "mediaUrl");
								}
							}
							startAudioPlaying(record);
						} else {
							((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).itemStopAudioPlaying();
						}
						((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).checkControlStatus();
					}
				});
			}
		}
	}

	/**
	 * Cancels the progress timer, releases the player, resets the mode to 0 and notifies the host;
	 * nothing happens when no player exists.
	 */
	public void stopAudioPlaying() {
		if (mAudioPlayer != null) {
			if (mPlayingTimer != null) {
				mPlayingTimer.cancel();
				mPlayingTimer = null;
			}
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayer.stop();
				mAudioPlayer.reset();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;
			mAudioPlayerMode = 0;

			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioResponseItemViewPlayFinished(CourseLearnPageLEIAudioResponseItemView.this);
			}
		}
	}

	/**
	 * True from player creation onward, including while it is still preparing.
	 */
	public boolean isAudioPlaying() {
		return (mAudioPlayer != null);
	}

	/**
	 * Receives evaluator callbacks for graded recordings started in startAudioRecording.
	 */
	private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {

		@Override
		public void onResult(EvaluatorResult result, boolean isLast) {
			// Only the final result is handled. total_score is scaled from a 5-point range: 4.2
			// becomes (int)(4.2 / 5 * 100) = 84, stored on the entry of the recorded row.
			if (isLast) {
				StringBuilder builder = new StringBuilder();
				builder.append(result.getResultString());
				if (!TextUtils.isEmpty(builder)) {
					XmlResultParser resultParser = new XmlResultParser();
					Result result2 = resultParser.parse(result.getResultString());
					if (result2 != null) {
						mScore = (int) (result2.total_score / 5f * 100);
						try {
							getRecordJsonObj(mRecordIndex).put("score", mScore);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
				ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
				LessonLEIAudioResponse mLessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());
				// Encodes the evaluator's captured audio file to MP3 at the response's record path
				// so it can be replayed later.
				String record = mLessonLEIPronunciation.getRecord();
				if (record != null) {
					MP3Recorder converterUtil = new MP3Recorder();
					converterUtil.encodeFile(SpeechEvaluatorManager.file, record);
					converterUtil.destroyEncoder();
				}
				((LEIAudioResponseItemView) getChildAt(mRecordIndex + 1)).itemStopAudioRecording(1);
				mAutoGrading = false;
			}
		}

		@Override
		public void onError(SpeechError error) {
			mAutoGrading = false;
			// These two error codes only show the evaluator's message and stop the row.
			if (error != null && error.getErrorCode() == 11401) {
				Toast.makeText(mContext, error.getErrorDescription(), Toast.LENGTH_LONG).show();
				((LEIAudioResponseItemView) getChildAt(mRecordIndex + 1)).itemStopAudioRecording();
			} else if (error != null && error.getErrorCode() == 20006) {
				Toast.makeText(mContext, error.getErrorDescription(), Toast.LENGTH_LONG).show();
				((LEIAudioResponseItemView) getChildAt(mRecordIndex + 1)).itemStopAudioRecording();
			} else {
				// 评分不可用时改为本地录音
				LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
				ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
				LessonLEIAudioResponse mLessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());
				mRecorder = new MP3Recorder(mLessonLEIPronunciation.getRecord(), 8000);
				try {
					mRecorder.setHandle(new Handler() {

						@Override
						public void handleMessage(Message msg) {
							// Message what 5 carries the current volume in arg1, shown on the
							// record progress bar.
							switch (msg.what) {
							case 5:
								if (mRecorder != null) {
									int values = msg.arg1;
									((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).setVolumeSize(values);
								}
								break;
							default:
								break;
							}
						}

					});
					mRecorder.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			LogUtil.err("1");
		}

		public void onVolumeChanged(int volume) {
			if (getChildAt(getIndex() + 1) instanceof LEIAudioResponseItemView) {
				((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).setVolumeSize(volume);
			}
		}

		@Override
		public void onVolumeChanged(int arg0, byte[] arg1) {
		}

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
		}

	};

	@SuppressLint("SimpleDateFormat")
	public void startAudioRecording() {
		// Starts a recording for the selected row unless a local recorder is already running. Any
		// previous recording file is deleted and a new path is built under course_record from a
		// seconds-precision timestamp and the user ID.
		mScore = -1;
		if (mRecorder == null) {
			mRecordIndex = mPronunciationIndex;
			LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
			ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
			LessonLEIAudioResponse mLessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());
			String record = mLessonLEIPronunciation.getRecord();
			if (StringUtil.valid(record) && FileUtil.existFile(record)) {
				FileUtil.deleteFile(record);
			}

			File fileDir = new File(String.format("%s/course_record", ApplicationUtil.getSpaceDirectory(mContext)));
			if (!fileDir.exists()) {
				fileDir.mkdir();
			}
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
			
			record = String.format("%s/course_record/course_record_%s_%s.mp3", ApplicationUtil.getSpaceDirectory(mContext), formatter.format(curDate), ManagerFactory.managerFactory().accountManager().getUser().getUserID());
			mLessonLEIPronunciation.setRecord(record);

			String category = "read_word";
			String evaText = mLessonLEIPronunciation.getPrototype();
			// The character class keeps letters plus the literal '+' and '|', so "Hi, Tom!"
			// becomes "Hi  Tom " when there is no prototype to grade against.
			String regex = "[^a-z+|A-Z]";
			Pattern p = Pattern.compile(regex);
			if (!StringUtil.valid(evaText)) {
				evaText = p.matcher(mLessonLEIPronunciation.getText()).replaceAll(" ");
			}
			// Type 0 is graded as a single word through SpeechEvaluatorManager.getWord; any other
			// type as a sentence.
			if (mLessonLEIPronunciation.getType() != 0) {
				category = "read_sentence";
			} else {
				evaText = SpeechEvaluatorManager.getWord(evaText);
			}

			// The timer is handed the name "stopRecord", which matches the public method below.
			mRecorderTimer = new RecorderTimer(this, "stopRecord", null, null);
			mRecorderTimer.start();
			// Type 9 records locally with no grading; every other type goes to the evaluator and
			// sets mAutoGrading.
			if (mLessonLEIPronunciation.getType() != 9) {
				mAutoGrading = true;
				SpeechEvaluatorManager.createSpeechEvaluatorAndStart(mContext, category, evaText, mEvaluatorListener);
			} else {
				mRecorder = new MP3Recorder(mLessonLEIPronunciation.getRecord(), 8000);
				try {
					mRecorder.setHandle(new Handler() {

						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							case 5:
								int values = msg.arg1;
								((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).setVolumeSize(values);
								break;
							default:
								break;
							}
						}
					});
					mRecorder.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioResponseItemViewRecordStarted(CourseLearnPageLEIAudioResponseItemView.this);
			}
		}
	}

	/**
	 * Picks the row to act on: the open row, else the last recorded row when none is open, else 0.
	 */
	private int getIndex() {
		if (mPronunciationIndex == -1 && mRecordIndex != -1) {
			return mRecordIndex;
		} else if (mPronunciationIndex != -1) {
			return mPronunciationIndex;
		} else {
			return 0;
		}
	}

	/**
	 * Routes through the row's record button logic so a timed stop follows the same path as a tap.
	 */
	public void stopRecord() {
		((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).recordButtonClick();
	}

	/**
	 * Saves one attempt and notifies the host. With a local recorder running, the score is fixed
	 * to 100 for type 9 and -1 otherwise, and the recorder is stopped. Without one, an argument
	 * marks an evaluator result and the stored score is kept. With neither, only the timer is
	 * cancelled.
	 */
	public void stopAudioRecording(int... scoreInt) {
		if (mRecorderTimer != null) {
			mRecorderTimer.cancel();
			mRecorderTimer = null;
		}

		if (mRecorder != null) {
			LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
			ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
			LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());

			JSONObject fjson;
			try {
				fjson = getCurrentRecordJsonObj();
				fjson.put("content", lessonLEIPronunciation.getText() == null ? "" : lessonLEIPronunciation.getText());
				String title = lessonLEIPronunciation.getPrototype();
				fjson.put("score", lessonLEIPronunciation.getType() == 9 ? 100 : -1);
				fjson.put("type", lessonLEIPronunciation.getType());
				fjson.put("title", title == null ? lessonLEIPronunciation.getText() : title);
				// Each saved attempt adds one to recordedCount, which drives the "done/required"
				// counter on the row.
				int recordedCount = fjson.getInt("recordedCount");
				fjson.put("recordedCount", recordedCount + 1);
				fjson.put("filepath", lessonLEIPronunciation.getRecord());
				fjson.put("minutimes", mLessonSection.getRecordCount());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The updated array is written to the page, the activity's study record and the
			// RecordManager study-record tree, and mUpdate flags the change.
			mPage.setRemark(mRecordArray.toString());
			((CourseLearnActivity) mContext).studyRecord().setRecord(mRecordArray.toString());
			RecordManager.mUpdate = true;
			try {
				RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(mLesson.getIndex()).getSections().get(mLesson.getIndex()).getPages().get(mLessonSection.getIndex()).setRemark(mRecordArray.toString());
			} catch (Exception e) {
				// If the study-record path is missing, it is created with initPage and the write
				// is retried.
				RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), mLesson.getIndex(), mLesson.getIndex(), mLessonSection.getIndex());
				RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(mLesson.getIndex()).getSections().get(mLesson.getIndex()).getPages().get(mLessonSection.getIndex()).setRemark(mRecordArray.toString());
			}
			mRecorder.stop();
			mRecorder = null;
			((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).showControllers();

			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioResponseItemViewRecordFinished(CourseLearnPageLEIAudioResponseItemView.this);
			}

		} else if (scoreInt != null && scoreInt.length > 0) {
			LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
			ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
			LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());

			JSONObject fjson;
			try {
				fjson = getCurrentRecordJsonObj();
				fjson.put("content", lessonLEIPronunciation.getText() == null ? "" : lessonLEIPronunciation.getText());
				String title = lessonLEIPronunciation.getPrototype();
				fjson.put("score", JsonUtil.getInt(fjson, "score"));
				fjson.put("type", lessonLEIPronunciation.getType());
				fjson.put("title", title == null ? lessonLEIPronunciation.getText() : title);
				int recordedCount = fjson.getInt("recordedCount");
				fjson.put("recordedCount", recordedCount + 1);
				fjson.put("filepath", lessonLEIPronunciation.getRecord());
				fjson.put("minutimes", mLessonSection.getRecordCount());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPage.setRemark(mRecordArray.toString());
			((CourseLearnActivity) mContext).studyRecord().setRecord(mRecordArray.toString());
			RecordManager.mUpdate = true;
			RecordManager.initPage(Integer.valueOf(mStoreCourse.getId()), mLesson.getIndex(), mLesson.getIndex(), mLessonSection.getIndex());
			RecordManager.getStudyRecordCourse().get(Integer.valueOf(mStoreCourse.getId())).getLessons().get(mLesson.getIndex()).getSections().get(mLesson.getIndex()).getPages().get(mLessonSection.getIndex()).setRemark(mRecordArray.toString());
			((LEIAudioResponseItemView) getChildAt(getIndex() + 1)).showControllers();

			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIAudioResponseItemViewRecordFinished(CourseLearnPageLEIAudioResponseItemView.this);
			}

		}
	}

	/**
	 * Changes state only when it differs, replaying a 200 ms fade-in so the change is visible.
	 */
	private void setButtonEnabled(View button, boolean enabled) {
		if (button.isEnabled() != enabled) {
			Animation animationOut = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
			animationOut.setDuration(200);
			button.setEnabled(enabled);
			button.clearAnimation();
			button.startAnimation(animationOut);
		}
	}

	/**
	 * Builds rows for a list view from the same responses, with simpler prototype markup than
	 * onSectionItemLayout and no divider offset.
	 */
	class LEIAudioResponseListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lessonLEIPronunciations.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LEIAudioResponseItemView itemView = (LEIAudioResponseItemView) (convertView == null ? new LEIAudioResponseItemView(mContext) : convertView);

			LessonLEIAudioResponse resp = lessonLEIPronunciations.get(position);
			String text = resp.getText();
			if (StringUtil.valid(resp.getPrototype())) {
				text = text.replace(resp.getPrototype(), "<font size='22px'>" + resp.getPrototype() + "</font></br>");
				LogUtil.err(text);
			}
			itemView.setContent(text);
			itemView.setIndex(position);

			if (position == mPronunciationIndex) {
				itemView.showControllers();
			} else {
				itemView.hideControllers();
			}
			return itemView;
		}
	}

	/**
	 * One response row: its text, play, record, replay and model buttons, progress bars and score
	 * badge. Clicks act on the outer view's shared player and recorder through getIndex().
	 */
	class LEIAudioResponseItemView extends LinearLayout {
		private TextView mFinishedCountTextView;
		private ImageView mMicrophoneIconImageView;
		private LinearLayout mControllerLayout;
		private View mRootView;
		private TextView mContentTextView;
		private ImageView mPlayIconImageView;
		private AnimationProgressView mProgressViewPlay;
		private AnimationProgressView mProgressViewRecord;
		private AnimationProgressView mProgressViewPlayModel;
		private AnimationProgressView mProgressViewPlayRecord;
		private ImageView mVoiceIconImageView;
		private ImageView mDialogIconImageView;
		private TextView mScoreTextView;
		private LinearLayout mRecordStatusBackground;
		private ImageView mRecordFinishImageView;
		/**
		 * Response position; also the key of this row's entry in mRecordArray.
		 */
		public int index;

		public LEIAudioResponseItemView(Context context) {
			super(context);
			mRootView = ViewUtil.inflate(context, this, R.layout.leiaudioresponseitem);
			findView();
		}

		/**
		 * The score badge is refreshed here because it depends on the index.
		 */
		public void setIndex(int pIndex) {
			index = pIndex;
			setScoreAndFinishCount();
		}

		public void findView() {
			mControllerLayout = (LinearLayout) findViewById(R.id.controllers);
			mContentTextView = (TextView) findViewById(R.id.record_content);
			mVoiceIconImageView = (ImageView) findViewById(R.id.course_learn_pronunciation_play_image);
			mMicrophoneIconImageView = (ImageView) findViewById(R.id.course_learn_pronunciation_start_record_image);
			mPlayIconImageView = (ImageView) findViewById(R.id.course_learn_pronunciation_play_dialog_image);
			mDialogIconImageView = (ImageView) findViewById(R.id.course_learn_pronunciation_play_model_image);

			mProgressViewPlay = (AnimationProgressView) findViewById(R.id.animation_progress_play);
			mProgressViewRecord = (AnimationProgressView) findViewById(R.id.animation_progress_record);
			mProgressViewPlayRecord = (AnimationProgressView) findViewById(R.id.animation_progress_play_record);
			mProgressViewPlayModel = (AnimationProgressView) findViewById(R.id.animation_progress_play_model);

			mRecordFinishImageView = (ImageView) findViewById(R.id.record_status_imageview);
			mRecordFinishImageView.setVisibility(View.GONE);
			mScoreTextView = (TextView) findViewById(R.id.record_score_textview);
			mFinishedCountTextView = (TextView) findViewById(R.id.finish_count_textview);
			mRecordStatusBackground = (LinearLayout) findViewById(R.id.record_status_background);
			// The model button plays the response's model clip in mode 5, or stops any playback; a
			// missing clip shows a toast.
			mDialogIconImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAudioPlaying()) {
						itemStopAudioPlaying();
					} else {
						LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
						ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
						LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());
						if (lessonLEIPronunciation.getModel() != null && lessonLEIPronunciation.getModel().length() > 0) {
							mAudioPlayerMode = 5;
							startAudioPlaying(lessonLEIPronunciation.getModel());
						} else {
							Toast.makeText(mContext, R.string.course_learn_page_lei_empty_record, Toast.LENGTH_SHORT).show();
						}
					}
					checkControlStatus();
				}
			});
			// The voice button plays the reference audio in mode 1, or stops any playback.
			mVoiceIconImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAudioPlaying()) {
						itemStopAudioPlaying();
					} else {
						mAudioPlayerMode = 1;
						LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());
						startAudioPlaying(lessonLEIPronunciation.getAudio());
					}
					checkControlStatus();
				}
			});
			// The microphone button toggles recording. A graded recording is stopped with
			// stopEvaluating, and the result then arrives in the evaluator listener; a local
			// recording is saved at once. Without a network, the warning dialog still starts
			// recording when confirmed.
			mMicrophoneIconImageView.setOnClickListener(new OnClickListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onClick(View view) {
					// 评分进行中不允许重新录音
					if (mAutoGrading && !isAudioRecording()) {
						Toast.makeText(mContext, "正在评分。。。", Toast.LENGTH_SHORT).show();
						return;
					}
					if (isAudioRecording()) {
						mMicrophoneIconImageView.setSelected(false);
						if (mRecorderTimer != null) {
							mRecorderTimer.setRun(false);
						}
						if (SpeechEvaluatorManager.isEvaluating()) {
							SpeechEvaluatorManager.stopEvaluating();
						} else {
							itemStopAudioRecording();
						}
					} else {
						if (LEIApplication.getInstance().checkNetworkInfo() == -1) {
							LEIApplication.getInstance().getSharePref(getClass().getSimpleName()).edit().putInt("remind", 1).commit();
							AlertDialog.Builder dialog = ViewFactory.createDialogBuilder(mContext, 3, "友情提醒", "录音自动评分功能需要在有网络连接的情况下才能使用，请打开网络", R.drawable.umeng_update_wifi_disable);
							dialog.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mMicrophoneIconImageView.setSelected(true);
									startAudioRecording();
									checkControlStatus();
								}
							}).create().show();
						} else {
							mMicrophoneIconImageView.setSelected(true);
							startAudioRecording();
							checkControlStatus();
						}
					}
				}
			});
			// Replay button. Playback owner "student" plays only the learner's recording (mode 2).
			// Any other owner plays the reference audio first (mode 3) and the recording after it,
			// and requires a recording to exist either way.
			mPlayIconImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAudioPlaying()) {
						itemStopAudioPlaying();
					} else {
						LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
						ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
						LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());
						String owner = lessonLEIPronunciation.getPlayback();
						String studentPronounceRecording = null;
						JSONObject fjson = getCurrentRecordJsonObj(1);
						if (fjson != null && !StringUtil.valid(studentPronounceRecording)) {
							studentPronounceRecording = JsonUtil.getString(fjson, "filepath");
							if (!FileUtil.existFile(studentPronounceRecording)) {
								studentPronounceRecording = JNIUtil.getQiNiuDomain() + JsonUtil.getString(fjson, "mediaUrl");
							}
						}
						if (owner != null && owner.equals("student")) {
							if (lessonLEIPronunciation.getRecord() != null && lessonLEIPronunciation.getRecord().length() > 0) {
								mAudioPlayerMode = 2;
								startAudioPlaying(lessonLEIPronunciation.getRecord());
							} else if (studentPronounceRecording != null && !studentPronounceRecording.equals("")) {
								mAudioPlayerMode = 2;
								startAudioPlaying(studentPronounceRecording);
							} else {
								Toast.makeText(mContext, R.string.course_learn_page_lei_empty_record, Toast.LENGTH_SHORT).show();
							}
						} else {
							if (lessonLEIPronunciation.getRecord() != null && lessonLEIPronunciation.getRecord().length() > 0) {
								mAudioPlayerMode = 3;
								startAudioPlaying(lessonLEIPronunciation.getAudio());
							} else if (studentPronounceRecording != null && !studentPronounceRecording.equals("")) {
								mAudioPlayerMode = 3;
								startAudioPlaying(lessonLEIPronunciation.getAudio());
							} else {
								Toast.makeText(mContext, R.string.course_learn_page_lei_empty_record, Toast.LENGTH_SHORT).show();
							}
						}
					}
					checkControlStatus();
				}
			});
			// Tapping the text opens this row or collapses it if already open; ignored while a
			// grade is pending.
			mContentTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mAutoGrading) {
						if (mPronunciationIndex == index) {
							resetView();
							mPronunciationIndex = -1;
						} else {
							resetView();
							mPronunciationIndex = index;
							LEIAudioResponseItemView.this.showControllers();
						}
					}
				}
			});
		}

		/**
		 * Same start/stop toggle as the microphone click, without the grading guard or setRun;
		 * used by stopRecord.
		 */
		public void recordButtonClick() {
			if (!isAudioRecording() && !SpeechEvaluatorManager.isEvaluating()) {
				if (LEIApplication.getInstance().checkNetworkInfo() == -1) {
					LEIApplication.getInstance().getSharePref(getClass().getSimpleName()).edit().putInt("remind", 1).commit();
					AlertDialog.Builder dialog = ViewFactory.createDialogBuilder(mContext, 3, "友情提醒", "录音自动评分功能需要在有网络连接的情况下才能使用。请打开网络连接。", R.drawable.umeng_update_wifi_disable);
					dialog.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mMicrophoneIconImageView.setSelected(true);
							startAudioRecording();
							checkControlStatus();
						}
					}).create().show();
				} else {
					mMicrophoneIconImageView.setSelected(true);
					startAudioRecording();
					checkControlStatus();
				}
			} else {
				mMicrophoneIconImageView.setSelected(false);
				if (SpeechEvaluatorManager.isEvaluating()) {
					SpeechEvaluatorManager.stopEvaluating();
				} else {
					itemStopAudioRecording();
				}

			}
		}

		/**
		 * Plays the reference audio of the row chosen by getIndex(), which is 0 at layout time.
		 */
		public void startFirstPlay() {
			mAudioPlayerMode = 1;
			LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());
			startAudioPlaying(lessonLEIPronunciation.getAudio());
			checkControlStatus();
		}

		/**
		 * Example: recordedCount 2, required 3 and score 84 show "84", "2/3", no finish mark, and
		 * the finished background when 84 reaches mScoreLine. A required count of 0 hides the
		 * counter and the mark.
		 */
		private void setScoreAndFinishCount() {
			JSONObject fjson = getRecordJsonObj(index);
			int score = JsonUtil.getInt(fjson, "score");

			// A -1 score (ungraded) is shown and compared as 0.
			if (score == -1) {
				score = 0;
			}
			int recordCount = JsonUtil.getInt(fjson, "recordedCount");
			if (recordCount == 0) {
				mRecordStatusBackground.setVisibility(View.GONE);
			} else {
				mRecordStatusBackground.setVisibility(View.VISIBLE);
				mScoreTextView.setText((score == -1 ? 0 : score) + "");
			}
			mFinishedCountTextView.setText(String.format("%d/%d", recordCount, mLessonSection.getRecordCount()));
			if (score >= mScoreLine) {
				mRecordStatusBackground.setBackgroundResource(R.drawable.shape_record_finished_background);
			} else {
				mRecordStatusBackground.setBackgroundResource(R.drawable.shape_record_unfinish);
			}
			if (recordCount >= mLessonSection.getRecordCount()) {
				mRecordFinishImageView.setVisibility(View.VISIBLE);
			} else {
				mRecordFinishImageView.setVisibility(View.GONE);
			}
			if (mLessonSection.getRecordCount() == 0) {
				mFinishedCountTextView.setText("");
				mRecordFinishImageView.setVisibility(View.GONE);
			}
		}

		/**
		 * Icons are deselected before stopAudioPlaying because that call resets the mode used to
		 * pick the icon.
		 */
		public void itemStopAudioPlaying() {
			mProgressViewPlay.setProgress(0);
			mProgressViewPlayRecord.setProgress(0);
			mProgressViewPlayModel.setProgress(0);
			if (mAudioPlayerMode == 1) {
				mVoiceIconImageView.setSelected(false);
			} else if (mAudioPlayerMode == 2) {
				mPlayIconImageView.setSelected(false);
			} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
				mPlayIconImageView.setSelected(false);
			} else if (mAudioPlayerMode == 5) {
				mDialogIconImageView.setSelected(false);
			}
			stopAudioPlaying();
		}

		/**
		 * Saves first, then refreshes the badge and buttons so they reflect the new attempt.
		 */
		public void itemStopAudioRecording(int... scoreInt) {
			mMicrophoneIconImageView.setSelected(false);
			mProgressViewRecord.setProgress(0);
			stopAudioRecording(scoreInt);
			setScoreAndFinishCount();
			checkControlStatus();
		}

		/**
		 * Negative volumes are clamped to 0.
		 */
		public void setVolumeSize(int pVolume) {
			if (pVolume < 0) {
				pVolume = 0;
			}
			mProgressViewRecord.setProgress(pVolume);
		}

		/**
		 * Resetting the mode to 0 clears any mode left by earlier playback. The controllers stay
		 * INVISIBLE during the slide-in and become VISIBLE when it ends.
		 */
		public void showControllers() {
			mRootView.setBackgroundColor(Color.rgb(0xF3, 0xF3, 0xF3));
			mAudioPlayerMode = 0;
			String model = lessonLEIPronunciations.get(index).getModel();
			if (model != null && model.length() > 0) {
				mDialogIconImageView.setVisibility(View.VISIBLE);
				mDialogIconImageView.setEnabled(true);
			} else {
				mDialogIconImageView.setVisibility(View.GONE);
				mDialogIconImageView.setEnabled(false);
			}
			checkControlStatus();
			if (mControllerLayout.getVisibility() != View.VISIBLE) {
				mControllerLayout.setVisibility(View.INVISIBLE);
				Animation animationIn = AnimationUtils.loadAnimation(mContext, R.anim.push_top_in2);
				animationIn.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation pAnimation) {
					}

					@Override
					public void onAnimationRepeat(Animation pAnimation) {
					}

					@Override
					public void onAnimationEnd(Animation pAnimation) {
						mControllerLayout.setVisibility(View.VISIBLE);
					}
				});
				mControllerLayout.startAnimation(animationIn);
			}
		}

		/**
		 * Stops playback and any local recording before hiding, since the shared player and
		 * recorder belong to the open row.
		 */
		public void hideControllers() {
			if (mControllerLayout.getVisibility() != View.GONE) {
				itemStopAudioPlaying();
				itemStopAudioRecording();

				Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim.push_top_out2);
				animationOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation pAnimation) {
					}

					@Override
					public void onAnimationRepeat(Animation pAnimation) {
					}

					@Override
					public void onAnimationEnd(Animation pAnimation) {
						mControllerLayout.setVisibility(View.INVISIBLE);
						mControllerLayout.setVisibility(View.GONE);
					}
				});
				mControllerLayout.startAnimation(animationOut);
				mRootView.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
			}
		}

		public void setContent(String content) {
			mContentTextView.setText(Html.fromHtml(content));
		}

		/**
		 * Picks the icon and progress bar for the current mode and sets the bar maximum to the
		 * clip duration; modes 3 and 4 share the replay bar.
		 */
		public void onPrepared() {
			if (mAudioPlayerMode == 1) {
				mVoiceIconImageView.setSelected(true);
				setButtonEnabled(mVoiceIconImageView, true);
				mProgressViewPlay.setMax(mAudioPlayer.getDuration());
			} else if (mAudioPlayerMode == 2) {
				mPlayIconImageView.setSelected(true);
				setButtonEnabled(mPlayIconImageView, true);
				mProgressViewPlayRecord.setMax(mAudioPlayer.getDuration());
			} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
				mPlayIconImageView.setSelected(true);
				setButtonEnabled(mPlayIconImageView, true);
				mProgressViewPlayRecord.setMax(mAudioPlayer.getDuration());
			} else if (mAudioPlayerMode == 5) {
				mDialogIconImageView.setSelected(true);
				setButtonEnabled(mDialogIconImageView, true);
				mProgressViewPlayModel.setMax(mAudioPlayer.getDuration());
			}
		}

		/**
		 * Called from the timer thread; a failing position read leaves the bar at 0.
		 */
		public void onPlaying() {
			int pos = 0;
			try {
				pos = mAudioPlayer.getCurrentPosition();
			} catch (Exception e) {

			}
			if (mAudioPlayerMode == 1) {
				mProgressViewPlay.setProgress(pos);
			} else if (mAudioPlayerMode == 2) {
				mProgressViewPlayRecord.setProgress(pos);
			} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
				mProgressViewPlayRecord.setProgress(pos);
			} else if (mAudioPlayerMode == 5) {
				mProgressViewPlayModel.setProgress(pos);
			}
		}

		/**
		 * While playing, only the button of the current mode stays enabled; while recording, only
		 * the microphone. When idle, the play and record buttons need reference audio and replay
		 * needs a recording path.
		 */
		public void checkControlStatus() {
			if (isAudioPlaying()) {
				if (mAudioPlayerMode == 1) {
					setButtonEnabled(mVoiceIconImageView, true);
					setButtonEnabled(mMicrophoneIconImageView, false);
					setButtonEnabled(mPlayIconImageView, false);
					setButtonEnabled(mDialogIconImageView, false);
				} else if (mAudioPlayerMode == 2) {
					setButtonEnabled(mVoiceIconImageView, false);
					setButtonEnabled(mMicrophoneIconImageView, false);
					setButtonEnabled(mPlayIconImageView, true);
					setButtonEnabled(mDialogIconImageView, false);
				} else if (mAudioPlayerMode == 3 || mAudioPlayerMode == 4) {
					setButtonEnabled(mVoiceIconImageView, false);
					setButtonEnabled(mMicrophoneIconImageView, false);
					setButtonEnabled(mPlayIconImageView, true);
					setButtonEnabled(mDialogIconImageView, false);
				} else if (mAudioPlayerMode == 5) {
					setButtonEnabled(mVoiceIconImageView, false);
					setButtonEnabled(mMicrophoneIconImageView, false);
					setButtonEnabled(mPlayIconImageView, false);
					setButtonEnabled(mDialogIconImageView, true);
				}

			} else if (isAudioRecording()) {
				setButtonEnabled(mVoiceIconImageView, false);
				setButtonEnabled(mMicrophoneIconImageView, true);
				setButtonEnabled(mPlayIconImageView, false);
				setButtonEnabled(mDialogIconImageView, false);
			} else {
				LessonLEIAudioResponseItem lessonLEIPronunciationItem = (LessonLEIAudioResponseItem) getLessonSectionItem();
				ArrayList<LessonLEIAudioResponse> lessonLEIPronunciations = lessonLEIPronunciationItem.getResponses();
				LessonLEIAudioResponse lessonLEIPronunciation = lessonLEIPronunciations.get(getIndex());
				String audio = lessonLEIPronunciation.getAudio();
				String path = lessonLEIPronunciation.getRecord();
				JSONObject fjson = getCurrentRecordJsonObj(1);
				if (fjson != null && !StringUtil.valid(path)) {
					path = JsonUtil.getString(fjson, "filepath");
					if (!FileUtil.existFile(path)) {
						path = JNIUtil.getQiNiuDomain() + JsonUtil.getString(fjson, "mediaUrl");
					}
					// A path equal to the bare domain means there was no stored URL, so the
					// recording counts as missing.
					if (path.equals(JNIUtil.getQiNiuDomain())) {
						path = null;
					}
				}
				if (audio != null && audio.length() > 0) {

					setButtonEnabled(mVoiceIconImageView, true);
					setButtonEnabled(mMicrophoneIconImageView, true);
					if (path != null && path.length() > 0) {
						setButtonEnabled(mPlayIconImageView, true);
					} else {
						setButtonEnabled(mPlayIconImageView, false);
					}
				} else {
					setButtonEnabled(mVoiceIconImageView, false);
					setButtonEnabled(mMicrophoneIconImageView, false);
					setButtonEnabled(mPlayIconImageView, false);
				}
				setButtonEnabled(mDialogIconImageView, true);
			}
		}
	}
}
