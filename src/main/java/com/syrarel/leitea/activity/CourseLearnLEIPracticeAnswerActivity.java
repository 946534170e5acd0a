/*
 * Scores a submitted practice item, saves the score and the chosen answers, and shows the
 * questions in answer mode with audio for each option. onCreate finds the course, lesson, section
 * and item from four position extras, counts right answers per question, turns the count into a
 * percentage and writes it to the section and to two records. It then adds the content view and
 * wires audio taps to startAudioPlaying and stopAudioPlaying. Those methods share mAudioPlayer and
 * mAudioPlayingView, so at most one clip plays at a time, and onPause stops it.
 */
package com.syrarel.leitea.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.model.view.LessonLEIPracticeItem;
import com.syrarel.leitea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.record.dao.StudyRecordDao;
import com.syrarel.leitea.record.dao.SyncRecordDao;
import com.syrarel.leitea.record.manager.StudyRecordManager;
import com.syrarel.leitea.record.table.StudyRecord;
import com.syrarel.leitea.view.CourseLearnPageLEIPracticeItemContentView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CourseLearnLEIPracticeAnswerActivity extends BaseActivity {

	private ArrayList<LessonSection> mLessonSections;

	private StoreCourse mStoreCourse;

	private LessonSection mLessonSection;

	private LessonLEIPracticeItem mLessonLEIPracticeItem;

	private StudyRecord mStudyRecord;

	/**
	 * Loaded from SyncRecordDao with the same keys as mStudyRecord, and given the same score and
	 * answer JSON, so both rows describe the same attempt.
	 */
	private StudyRecord mSyncRecord;

	private StudyRecordManager mRecordManager;

	/**
	 * Non-null from the start of a clip until stopAudioPlaying releases it, including while it is
	 * still preparing; null means idle.
	 */
	private MediaPlayer mAudioPlayer;

	/**
	 * Icon of the clip in progress; it shows the stop image while playing and gets the play image
	 * back in stopAudioPlaying.
	 */
	private ImageView mAudioPlayingView;

	private ScrollView mLearnTestAnswerScrollView;

	private int mLessonPosition;

	private int mStoreCoursePosition;

	private int mItemPosition;

	private int mSectionPostion;

	private TextView mTitleTextView;

	private TextView mHeadTextView;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void findView() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courselearnleipracticeansweractivity);

		Intent intent = getIntent();
		// All four positions default to -1 and none is checked here, so the caller must supply
		// every extra for the lookups below to succeed.
		mStoreCoursePosition = intent.getIntExtra(
				"GenericActivityCoursePositionInt",
				-1);
		mLessonPosition = intent
				.getIntExtra(
						"GenericActivityCourseLessonPositionInt",
						-1);
		mSectionPostion = intent
				.getIntExtra(
						"GenericActivityCourseLessonSectionPositionInt",
						-1);
		mItemPosition = intent
				.getIntExtra(
						"GenericActivityCourseLessonSectionItemPositionInt",
						-1);

		mStoreCourse = ManagerFactory.managerFactory().courseManager()
				.getMyStoreCourse(mStoreCoursePosition);
		Lesson lesson = (Lesson) mStoreCourse.getCourse().getLessons().get(mLessonPosition);
		mLessonSections = lesson.getSections();

		mLessonSection = mLessonSections.get(mSectionPostion);
		// The section is flagged as submitted before scoring.
		mLessonSection.setSubmited(true);
		mLessonLEIPracticeItem = (LessonLEIPracticeItem) mLessonSection
				.getItems().get(mItemPosition);

		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);

		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		mTitleTextView
				.setText(R.string.course_learn_lei_practice_answer_activity_title);

		mLearnTestAnswerScrollView = (ScrollView) findViewById(R.id.course_learn_lei_practice_answer_scrollview);

		TextView scoreTextView = (TextView) findViewById(R.id.practice_score_textview);

		List<LessonLEIPracticeQuestion> practiceItems = mLessonLEIPracticeItem
				.getQuestions();

		int rightCount = 0;
		// Maps the question index as a string ("0", "1", …) to the old-style selections, or to the
		// new ones when the old are null; a question with neither is left out of the saved JSON.
		Map<String, Object> answers = new HashMap<String, Object>();
		for (int i = 0; i < practiceItems.size(); i++) {
			LessonLEIPracticeQuestion practice = practiceItems.get(i);

			if (practice.getSelections() != null) {
				answers.put(i + "", practice.getSelections());
			} else if (practice.getNewSelections() != null) {
				answers.put(i + "", practice.getNewSelections());
			}

			// Old-style answers take priority when both answers and selections exist; otherwise
			// the new-style pair is scored by type; otherwise an answered type 5 question still
			// counts.
			if (practice.getAnswers() != null && practice.getSelections() != null) {
				// 老的练习统计
				if (practice.getAnswers().equals(practice.getSelections())) {
					rightCount++;
				}
			} else if (practice.getNewAnswers() != null && practice.getNewSelections() != null) {
				/**
				 * type 3 填空
				 * 
				 * type 5 只要答了就算对
				 */
				int t = practice.getType();
				// Types 1, 2 and 4 need the whole new answer to equal the whole new selection,
				// with no partial credit.
				if (t == 1) {
					if (practice.getNewAnswers().equals(
							practice.getNewSelections())) {
						rightCount++;
					}
				} else if (t == 2) {
					if (practice.getNewAnswers().equals(
							practice.getNewSelections())) {
						rightCount++;
					}
				} else if (t == 3) {
					// Each blank's trimmed selection must match its answer through
					// checkFillAnswer, and one miss fails the question. The loop runs over the
					// answer list's size, so the selection list must be at least that long.
					boolean isRight = true;
					for (int index = 0; index < practice.getNewAnswers().size(); index++) {
						String answer = ((String) practice.getNewAnswers().get(index))
								.trim();
						String select = ((String) practice.getNewSelections().get(index))
								.trim();
						if (!checkFillAnswer(answer, select)) {
							isRight = false;
							break;
						}
					}
					if (isRight) {
						rightCount++;
					}
				} else if (t == 4) {
					if (practice.getNewAnswers().equals(
							practice.getNewSelections())) {
						rightCount++;
					}
				} else if (t == 5) {
					// Counts as right when the first selection is non-blank after trimming: " ok"
					// counts, "   " does not.
					if (practice.getNewSelections() != null
							&& practice.getNewSelections().size() > 0) {
						if (practice.getNewSelections().get(0).toString()
								.trim().length() > 0) {
							rightCount++;
						}
					}
				}
			} else if (practice.getType() == 5){
				// type == 5只要答了就算对
				if (practice.getNewSelections() != null
						&& practice.getNewSelections().size() > 0) {
					if (practice.getNewSelections().get(0).toString()
							.trim().length() > 0) {
						rightCount++;
					}
				}
			}

		}
		
		float score;
		// Unanswered or unscored questions still count in the divisor: 3 right of 4 gives 75.0.
		// When the list is empty, rightCount is 0 and this branch gives 0 instead of 0/0.
		if (rightCount == 0) {
			score = 0;
		} else {
			score = (float) rightCount / (float) practiceItems.size() * 100;
		}

		mLessonSection.setmScore(score);

		mRecordManager = new StudyRecordManager(getBaseContext());
		// Both lookups use the course id parsed as an integer, the lesson position twice, and the
		// section position.
		mStudyRecord = StudyRecordDao.getInstance(getBaseContext())
				.getStudyRecord(Integer.valueOf(mStoreCourse.getId()),
						mLessonPosition, mLessonPosition, mSectionPostion);
		mSyncRecord = SyncRecordDao.getInstance(getBaseContext())
				.getStudyRecord(Integer.valueOf(mStoreCourse.getId()),
						mLessonPosition, mLessonPosition, mSectionPostion);
		// The cast truncates, so 2 right of 3 (66.66…) is stored and shown as 66.
		mStudyRecord.setScore((int) score);
		mSyncRecord.setScore((int) score);
		JSONObject json = new JSONObject(answers);
		mStudyRecord.setAnswerRecord(json.toString());
		mSyncRecord.setAnswerRecord(json.toString());
		// A DbException is only printed, so the score is still shown when saving fails.
		try {
			mRecordManager.record(mStudyRecord, mSyncRecord);
		} catch (DbException e) {
			e.printStackTrace();
		}

		scoreTextView.setText(String.format(getResources().getString(
				R.string.course_learn_page_practice_score), (int) score));

		// The true flag passes the item in answer mode; the view fills the scroll view.
		CourseLearnPageLEIPracticeItemContentView courseLearnPageLEIPracticeItemContentView = new CourseLearnPageLEIPracticeItemContentView(
				this);
		LinearLayout.LayoutParams courseLearnPageLEIPracticeItemContentViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		courseLearnPageLEIPracticeItemContentView
				.setLayoutParams(courseLearnPageLEIPracticeItemContentViewLayoutParams);
		mLearnTestAnswerScrollView
				.addView(courseLearnPageLEIPracticeItemContentView);
		courseLearnPageLEIPracticeItemContentView.setLessonLEIPracticeItem(
				mLessonLEIPracticeItem, true);
		courseLearnPageLEIPracticeItemContentView
				.setCourseLearnPageLEIPracticeItemContentViewCallback(new CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback() {

					@Override
					public void onCourseLearnPageLEIPracticeAudioClicked(
							CourseLearnPageLEIPracticeItemContentView courseLearnPageLEIPracticeItemContentView,
							View audioView) {
						// The tapped view's tagged ImageView is compared with mAudioPlayingView.
						// Tapping the playing clip stops it, tapping another clip switches to it,
						// and a tap while idle starts it.
						if (isAudioPlaying()) {
							if (mAudioPlayingView != audioView
									.getTag(R.id.lei_practice_audio_tag_imageview)) {
								stopAudioPlaying();
								startAudioPlaying(audioView);
							} else {
								stopAudioPlaying();
							}
						} else {
							startAudioPlaying(audioView);
						}
					}

					// Left empty because the item was already scored when this screen opened.
					@Override
					public void onCourseLearnPageLEIPracticeSubmitClicked(
							CourseLearnPageLEIPracticeItemContentView courseLearnPageLEIPracticeItemContentView) {

					}
				});

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops and releases the player so audio does not go on after the screen leaves the
		// foreground.
		if (isAudioPlaying()) {
			stopAudioPlaying();
		}
	}

	private void startAudioPlaying(View view) {
		// Does nothing while a player exists, which includes one still preparing, so a clip must
		// be stopped before another starts.
		if (mAudioPlayer == null) {
			// The content view tags each audio view with its question index, option index and
			// icon.
			int questionIndex = (Integer) view
					.getTag(R.id.lei_practice_audio_tag_question);
			int optionIndex = (Integer) view
					.getTag(R.id.lei_practice_audio_tag_option);

			mAudioPlayingView = (ImageView) view
					.getTag(R.id.lei_practice_audio_tag_imageview);

			mAudioPlayer = new MediaPlayer();

			FileInputStream fis = null;
			try {
				ArrayList<LessonLEIPracticeQuestion> questions = mLessonLEIPracticeItem
						.getQuestions();
				LessonLEIPracticeQuestion question = questions
						.get(questionIndex);
				ArrayList<String> audioFiles = question.getAudios();
				String audioFilePath = audioFiles.get(optionIndex);
				// The clip path is taken from the question's audio list at the option index and
				// handed to the player as a file descriptor.
				fis = new FileInputStream(audioFilePath);
				mAudioPlayer.setDataSource(fis.getFD());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// On any failure the player reference is dropped and the stream is closed, so the
				// block below skips playback.
				mAudioPlayer = null;
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				e.printStackTrace();
				mAudioPlayer = null;
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				e.printStackTrace();
				mAudioPlayer = null;
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				e.printStackTrace();
				mAudioPlayer = null;
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

			if (mAudioPlayer != null) {
				// Preparation is asynchronous; onPrepared starts playback and swaps the icon to
				// stop.
				mAudioPlayer.prepareAsync();
				mAudioPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								mAudioPlayer.start();
								mAudioPlayingView
										.setImageResource(R.drawable.course_lei_practice_audio_stop);
							}
						});
				mAudioPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer player) {
								// Finishing on its own releases the player and restores the play
								// icon.
								stopAudioPlaying();
							}
						});
			}
		}
	}

	/**
	 * Releases the player if any, then resets the icon. mAudioPlayingView must be set, and
	 * startAudioPlaying sets it before creating the player.
	 */
	private void stopAudioPlaying() {
		if (mAudioPlayer != null) {
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayer.stop();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;
		}

		mAudioPlayingView
				.setImageResource(R.drawable.course_lei_practice_audio_play);
		mAudioPlayingView = null;
	}

	private boolean isAudioPlaying() {
		// A player that is still preparing counts as not playing.
		return mAudioPlayer != null ? mAudioPlayer.isPlaying() : false;
	}

	/**
	 * The answer may list alternatives separated by "|". Each one is trimmed and compared without
	 * regard to case: "Tea | cha" accepts "TEA" and " cha". A null answer never matches.
	 */
	private boolean checkFillAnswer(String answer, String myAnswer) {
		if (answer != null) {
			String[] answerArray = answer.split("\\|");
			for (int i = 0; i < answerArray.length; i++) {
				String a = answerArray[i].trim();
				if (a.equalsIgnoreCase(myAnswer.trim())) {
					return true;
				}
			}
		}
		return false;
	}

}
