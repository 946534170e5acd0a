/*
 * Exposes native course data, audio playback and a device setting to a Cordova web page, with the
 * action name chosen in execute. A response-list request answers at once if the course package is
 * already local; otherwise it downloads the package behind a progress dialog and afterwards tells
 * the page to reload through handler message 1. Audio actions share one MediaPlayer, guarded by
 * synchronized methods. While that player exists, handler message 0 re-posts itself every 500 ms
 * and pushes playback progress to the page through JavaScript calls. The current class, course,
 * lesson and year are held in static fields that every plugin instance shares.
 */
package com.syrarel.cordova.listener;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.PackageManager;
import com.syrarel.leitea.model.view.LessonLEIAudioResponse;
import com.syrarel.leitea.model.view.LessonLEIAudioResponseItem;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.model.view.LessonSectionItem;
import com.syrarel.leitea.util.FileUtil;
import com.syrarel.leitea.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CourseListener extends CordovaPlugin {

	/**
	 * Written only by setClassCourseLesson and read by the getClassCourseLesson and device
	 * actions; being static, the selection outlives any single plugin instance.
	 */
	private static String mCourseID;
	private static int mClassID;
	private static int mLessonIndex;
	private static int mYear;

	/**
	 * Path from the last play request, cleared by stopAudioPlaying; play compares it with the new
	 * path to decide whether the old player must be stopped first.
	 */
	private String mAudioFile;

	/**
	 * Replaced on every execute call, so success and error calls from player callbacks and
	 * stopAudioPlaying go to the most recent action's callback.
	 */
	private CallbackContext mCallbackContext;

	private final String RESPONSE_LIST = "responselist";
	private final String CLASS_COURSE_LESSON = "getClassCourseLesson";
	private final String SET_CLASS_COURSE_LESSON = "setClassCourseLesson";
	private final String PLAY_AUDIO = "play";
	private final String STOP_AUDIO = "stop";
	private final String PAUSE_AUDIO = "pause";
	private final String DEVICE = "device";

	private ProgressDialog mProgressDialog;

	private Timer mAudioPlayerTimer;
	private MediaPlayer mAudioPlayer;
	/**
	 * A value of zero or more is a seek target applied in onPrepared, which then resets it to -1;
	 * -1 means start from the beginning.
	 */
	private int mAudioPlayerPosition;

	@Override
	public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Kept so that stopping an earlier track during play reports to the caller that started
		// that track.
		CallbackContext previousCallbackContext = mCallbackContext;
		mCallbackContext = callbackContext;
		if (action.equals(RESPONSE_LIST)) {
			String courseID = args.getString(0);
			int lessonIndex = args.getInt(1);
			int sectionIndex = args.getInt(2);

			final StoreCourse storeCourse = ManagerFactory.managerFactory()
					.courseManager().getStoreCourse(courseID);

			// status 3: the course package is already available locally
			if (storeCourse.getStatus() == 3) {
				callbackResponselist(storeCourse, lessonIndex, sectionIndex, callbackContext);
			} else {
				// The download path does not answer callbackContext; the page learns the package
				// is ready, or failed, through the reloadAudioRecord call that handler message 1
				// makes.
				PackageManager packageManager = new PackageManager(cordova.getActivity());
				packageManager.requestPackage(storeCourse, new PackageManager.PackageManagerCallback() {

					@Override
					public void onPackageRequestProcess(int percentage) {
						// The dialog is created on the first progress report only; the null check
						// keeps later reports from stacking more dialogs.
						if (mProgressDialog == null) {
							courseDownloading(storeCourse);
						}
					}

					@Override
					public void onPackageRequestFinish() {
						cancelCourseDownloadingDialog();
						mHandler.sendEmptyMessage(1);
					}

					@Override
					public void onPackageRequestFail(String message) {
						cancelCourseDownloadingDialog();
						mHandler.sendEmptyMessage(1);
					}

				});
				// Registered in the pool so the dialog's cancel button can find this manager by
				// its StoreCourse and cancel it.
				ManagerFactory.managerFactory().packageManagerPool().addPackageManager(packageManager);
			}
			return true;
		} else if (action.equals(CLASS_COURSE_LESSON)) {
			// Year is -1 when the selection was set without one.
			JSONObject message = new JSONObject();
			message.put("courseID", mCourseID);
			message.put("classID", mClassID);
			message.put("lessonIndex", mLessonIndex);
			message.put("year", mYear);
			callbackContext.success(message);
		} else if (action.equals(SET_CLASS_COURSE_LESSON)) {
			String courseID = args.getString(0);
			int classID = args.getInt(1);
			int lessonIndex = args.getInt(2);
			int year = args.getInt(3);
			// Stores the selection without replying through callbackContext.
			CourseListener.setClassCourseLesson(courseID, classID, lessonIndex, year);
			return true;
		} else if (action.equals(PLAY_AUDIO)) {
			final String filePath = (String) args.get(0);
			// Only when both the old and new paths are valid and differ is the old player stopped;
			// replaying the same path leaves the paused player in place, so startAudioPlaying
			// resumes it with start().
			if (StringUtil.valid(mAudioFile) && StringUtil.valid(filePath)) {
				if (!mAudioFile.equals(filePath)) {
					// Briefly restores the earlier context so that stopAudioPlaying's success(200)
					// reaches the request that began the old track.
					mCallbackContext = previousCallbackContext;
					stopAudioPlaying();
					mCallbackContext = callbackContext;
				}
			}
			mAudioFile = filePath;
			cordova.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					startAudioPlaying(filePath);
				}

			});
			return true;
		} else if (action.equals(PAUSE_AUDIO)) {
			synchronized (this) {
				if (mAudioPlayer != null) {
					mAudioPlayer.pause();
					if (mAudioPlayerTimer != null) {
						mAudioPlayerTimer.cancel();
						mAudioPlayerTimer.purge();
						mAudioPlayerTimer = null;
					}
				}
			}
			return true;
		} else if (action.equals(STOP_AUDIO) && mAudioPlayer != null) {
			stopAudioPlaying();
			return true;
		} else if (DEVICE.equals(action)) {
			if (args != null && args.length() > 0) {
				int deviceType = args.getInt(0);
				LEIApplication.getInstance().getSharePref("web").edit().putInt(DEVICE, deviceType).commit();
			} else {
				// When no device value, return default one.
				int device = StringUtil.valid(ManagerFactory.managerFactory().courseManager().getStoreCourse(mCourseID).getLink()) ? 0 : 1;
				device = LEIApplication.getInstance().getSharePref("web").getInt(DEVICE, device);
				callbackContext.success(device);
			}
			return true;
		}
		return super.execute(action, args, callbackContext);
	}

	/**
	 * Year is optional. Without it, mYear becomes -1 and nothing is persisted. With year 7,
	 * courseID and lessonIndex are stored under key "7" for classID. courseID must parse as an
	 * integer, or Integer.valueOf throws NumberFormatException.
	 */
	public static void setClassCourseLesson(String courseID, int classID, int lessonIndex, int... year) {
		mCourseID = courseID;
		mClassID = classID;
		mLessonIndex = lessonIndex;

		mYear = -1;
		if (year != null && year.length > 0) {
			mYear = year[0];

			CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
			HashMap<String, Integer> value = new HashMap<String, Integer>();
			value.put("courseID", Integer.valueOf(courseID));
			value.put("lessonIndex", lessonIndex);
			courseManager.putYearClassCourseValue("" + mYear, classID, value);
		}
	}

	/**
	 * Adds one {count, text} object for each response of each LessonLEIAudioResponseItem in the
	 * chosen section and skips other item types. A valid prototype wins over the plain text. With
	 * recordCount 3 and items holding 2 and 1 responses, three objects result, each with count 3.
	 */
	private void callbackResponselist(StoreCourse storeCourse, int lessonIndex, int sectionIndex, CallbackContext callbackContext) {
		LessonSection section = (LessonSection) ((Lesson) storeCourse.getCourse().getLessons().get(lessonIndex)).getSections().get(sectionIndex);
		int recordCount = section.getRecordCount();

		ArrayList<LessonSectionItem> items = section.getItems();
		JSONArray responsesJsonArray = new JSONArray();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof LessonLEIAudioResponseItem) {
				LessonLEIAudioResponseItem responseItem = (LessonLEIAudioResponseItem)items.get(i);
				ArrayList<LessonLEIAudioResponse> responses = responseItem.getResponses();
				for (int j = 0; j < responses.size(); j++) {
					JSONObject jo = new JSONObject();
					try {
						jo.put("count", recordCount);
						if (StringUtil.valid(responses.get(j).getPrototype())) {
							jo.put("text", responses.get(j).getPrototype());
						} else {
							jo.put("text", responses.get(j).getText());
						}
						responsesJsonArray.put(jo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		callbackContext.success(responsesJsonArray);
	}


	/**
	 * Creates a player on first use. If the remote path is invalid, the player is dropped without
	 * any callback. Data-source exceptions report an error and drop it. Otherwise it prepares
	 * asynchronously, and onPrepared sends status 1 with the total duration, seeks if needed and
	 * starts. An existing player is simply resumed.
	 */
	public synchronized void startAudioPlaying(String file) {
		if (mAudioPlayer == null) {
			mAudioPlayer = new MediaPlayer();
			try {
				String remoteFilePath = FileUtil.getRemoteFilePath(file);
				if (!StringUtil.valid(remoteFilePath)) {
					mAudioPlayer = null;
					return;
				}
				mAudioPlayer.setDataSource(remoteFilePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				mAudioPlayer = null;
				mCallbackContext.error("未找到音频文件。");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mAudioPlayer = null;
				mCallbackContext.error("未找到音频文件。");
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mAudioPlayer = null;
				mCallbackContext.error("未找到音频文件。");
			} catch (IOException e) {
				e.printStackTrace();
				mCallbackContext.error("未找到音频文件。");
				mAudioPlayer = null;
			}

			if (mAudioPlayer != null) {
				mAudioPlayer.prepareAsync();

				mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						if (mAudioPlayer != null) {

							JSONObject message;
							message = new JSONObject();
							try {
								message.put("status", AUDIO_STATUS_PRE);
								message.put("total_duration", mAudioPlayer.getDuration());

								mCallbackContext.success(message);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// A saved position is used once and then cleared, so the next fresh
							// prepare starts from the beginning.
							if (mAudioPlayerPosition >= 0) {
								mAudioPlayer.seekTo(mAudioPlayerPosition);
								mAudioPlayerPosition = -1;
							}

							mAudioPlayer.start();
						}
					}

				});

				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// Releases the player and sends success(200) first, then notifies the page
						// through audioStoped with status 3.
						stopAudioPlaying();
						mAudioPlayerPosition = -1;

						JSONObject message = new JSONObject();
						try {
							message.put("status", AUDIO_STATUS_Completion);
							webView.loadUrl("javascript:audioStoped(" + message.toString() + ")");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});

			}
		} else {
			mAudioPlayer.start();
		}

		// Sent even when player creation failed; the handler stops re-arming once mAudioPlayer is
		// null.
		mHandler.sendEmptyMessageDelayed(0, 500);

	}

	/**
	 * Removes pending progress messages so no audioPlaying update follows the stop. It then
	 * releases the player, clears the position and file, and replies 200 to the current callback.
	 */
	public synchronized void stopAudioPlaying() {
		mHandler.removeMessages(0);
		if (mAudioPlayerTimer != null) {
			mAudioPlayerTimer.cancel();
			mAudioPlayerTimer.purge();
			mAudioPlayerTimer = null;
		}
		if (mAudioPlayer != null) {
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayerPosition = mAudioPlayer.getCurrentPosition();
				mAudioPlayer.stop();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;
		}
		mAudioPlayerPosition = -1;

		mCallbackContext.success(200);
		mAudioFile = null;
	}

	public boolean isAudioPlaying() {
		if (mAudioPlayer != null) {
			return mAudioPlayer.isPlaying();
		}
		return false;
	}

	/**
	 * Values sent as "status": 1 when prepared, 2 for periodic progress, 3 on completion.
	 */
	private final int AUDIO_STATUS_PRE = 1;
	private final int AUDIO_STATUS_PLAYING = 2;
	private final int AUDIO_STATUS_Completion = 3;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void courseDownloading(final StoreCourse mStoreCourse) {
		// API 11 and above get the Holo light theme.
		if (Build.VERSION.SDK_INT >= 11) {
			mProgressDialog = new ProgressDialog(cordova.getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
		} else {
			mProgressDialog = new ProgressDialog(cordova.getActivity());
		}
		mProgressDialog.setTitle("提示");
		mProgressDialog.setMessage("正在加载课程……");
		// Cancel closes the dialog, then cancels and removes the package manager registered in the
		// pool for this course.
		mProgressDialog.setButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mProgressDialog.cancel();
				mProgressDialog = null;
				ManagerFactory.managerFactory().packageManagerPool()
						.getPackageManager(mStoreCourse)
						.cancelPackageRequest();
				ManagerFactory.managerFactory().packageManagerPool()
						.removePackageManager(mStoreCourse);
			}
		});
		mProgressDialog.show();
	}

	/**
	 * The field is cleared only when the dialog is showing.
	 */
	private void cancelCourseDownloadingDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}

	/**
	 * Handler bound to the looper of the thread that builds the plugin. Message 0 polls playback:
	 * it posts progress only while playing, so a paused player keeps polling without sending
	 * updates. Message 1 asks the page to reload its audio records.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == 0) {
				if (mAudioPlayer != null) {
					if (mAudioPlayer.isPlaying()) {
						final JSONObject message = new JSONObject();
						try {
							message.put("status", AUDIO_STATUS_PLAYING);
							message.put("duration", mAudioPlayer.getCurrentPosition());
							message.put("total_duration", mAudioPlayer.getDuration());
							webView.post(new Runnable() {

								@Override
								public void run() {
									webView.loadUrl("javascript:audioPlaying(" + message.toString() + ")");
								}

							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Re-armed inside the null check, so polling ends by itself once the player
					// has been released.
					mHandler.sendEmptyMessageDelayed(0, 500);
				}
			} else if (msg.what == 1) {
				webView.post(new Runnable() {

					@Override
					public void run() {
						webView.loadUrl("javascript:reloadAudioRecord()");
					}
				});
			}
		}
	};
}
