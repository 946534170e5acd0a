/*
 * Lets a teacher edit, per class, the oral-score pass line and whether course answers are shown,
 * for the course picked by its position in the course manager's own-course list. onCreate finds
 * that course's config map, and showClassConfigs inflates one row per ClassConfig, keeping its
 * EditText and CheckBox in lists at the same index. save compares the rows with the stored configs
 * and queues the changed classes, which saveNext sends one at a time. Each success updates the
 * shared ClassConfig objects, and updateLevel then writes a "level" into the course config.
 */
package com.syrarel.leitea.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.ClassConfig;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 一门课程的成绩设置：按班级设置口语评分及格分数线和是否显示课程答案
 */
public class CourseGradeActivity extends BaseActivity {

	/**
	 * Values that updateLevel writes under the course config's "level" key: 2 when every class has
	 * the same settings, 3 otherwise.
	 */
	private static final int LEVEL_UNIFIED = 2;
	private static final int LEVEL_DIFFERENT = 3;

	private StoreCourse mStoreCourse;
	private HashMap<String, Object> mCourseConfig;
	private ArrayList<ClassConfig> mClassConfigs;
	/**
	 * Indexed in step with mClassConfigs; save reads row i from all three lists, so their order
	 * must match.
	 */
	private ArrayList<EditText> mScoreLineEditTexts = new ArrayList<EditText>();
	private ArrayList<CheckBox> mDisplayAnswerCheckBoxes = new ArrayList<CheckBox>();
	private LinearLayout mClassContainer;
	private TextView mCourseTitleTextView;

	/* 待保存的班级设置，逐个提交 */
	private ArrayList<ClassConfig> mPendingConfigs = new ArrayList<ClassConfig>();
	/**
	 * mSaving blocks a second save while requests are in flight. mSavedAny records that at least
	 * one class was stored, so updateLevel does nothing when no request succeeded.
	 */
	private boolean mSaving;
	private boolean mSavedAny;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.course_grade_activity_layout);
		findView();

		// The -1 default makes a missing extra fail the bounds check below, so the activity closes
		// with a toast.
		int index = getIntent().getIntExtra("GenericActivityCoursePositionInt", -1);
		CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
		HashMap<String, HashMap<String, Object>> configMap = courseManager.getClassesConfig();
		if (index >= 0 && index < courseManager.getMyStoreCourses().size()) {
			mStoreCourse = courseManager.getMyStoreCourse(index);
		}
		// Also covers a course with no entry in the classes-config map. mClassConfigs then stays
		// null, which save checks for.
		if (mStoreCourse == null || configMap == null || !configMap.containsKey(mStoreCourse.getId())) {
			ToastUtil.showToast(this, "没有找到课程成绩设置，请返回重试！");
			finish();
			return;
		}

		mCourseConfig = configMap.get(mStoreCourse.getId());
		// Unchecked cast: the "classconfigs" entry is taken to be the ArrayList of ClassConfig for
		// this course.
		mClassConfigs = (ArrayList<ClassConfig>) mCourseConfig.get("classconfigs");
		mCourseTitleTextView.setText(mStoreCourse.getTitle());
		showClassConfigs();
	}

	@Override
	protected void findView() {
		GenericHeaderView headerView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		headerView.setTitle("成绩设置");
		headerView.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CourseGradeActivity.this.finish();
			}
		});
		headerView.setRightButtonText("保存");
		headerView.setRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		mCourseTitleTextView = (TextView) findViewById(R.id.course_grade_title_textview);
		mClassContainer = (LinearLayout) findViewById(R.id.course_grade_class_container);
	}

	private void showClassConfigs() {
		CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
		for (ClassConfig classConfig : mClassConfigs) {
			View item = ViewUtil.inflate(this, null, R.layout.course_grade_class_item);

			Classes classes = courseManager.getClassesByClassID(classConfig.getClassID());
			TextView className = (TextView) item.findViewById(R.id.grade_classname_textview);
			// A class not known locally is shown as "班级 " plus its ID.
			className.setText(classes != null ? classes.getClassname() : "班级 " + classConfig.getClassID());

			EditText scoreLine = (EditText) item.findViewById(R.id.grade_scoreline_edittext);
			scoreLine.setText(String.valueOf(classConfig.getScoreLine()));
			mScoreLineEditTexts.add(scoreLine);

			CheckBox displayAnswer = (CheckBox) item.findViewById(R.id.grade_displayanswer_checkbox);
			displayAnswer.setChecked(classConfig.isDisplayAnswer());
			mDisplayAnswerCheckBoxes.add(displayAnswer);

			mClassContainer.addView(item);
		}
	}

	private void save() {
		// mClassConfigs is null when onCreate returned early.
		if (mSaving || mClassConfigs == null) {
			return;
		}
		hideKeyBoard();

		mPendingConfigs.clear();
		// Validation stops at the first bad row, before anything is sent. "abc" or empty text
		// becomes -1 and fails the range check; "100" passes and "101" fails.
		for (int i = 0; i < mClassConfigs.size(); i++) {
			String text = mScoreLineEditTexts.get(i).getText().toString().trim();
			int score;
			try {
				score = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				score = -1;
			}
			if (score < 0 || score > 100) {
				ToastUtil.showToast(this, "及格分数线请输入0-100之间的整数！");
				mScoreLineEditTexts.get(i).requestFocus();
				return;
			}

			ClassConfig old = mClassConfigs.get(i);
			boolean display = mDisplayAnswerCheckBoxes.get(i).isChecked();
			// Only rows that differ are queued. A new ClassConfig is built so the stored config
			// changes only after the server accepts it.
			if (old.getScoreLine() != score || old.isDisplayAnswer() != display) {
				ClassConfig changed = new ClassConfig();
				changed.setClassID(old.getClassID());
				changed.setScoreLine(score);
				changed.setDisplayAnswer(display);
				mPendingConfigs.add(changed);
			}
		}

		// Nothing changed, so the screen closes without a request.
		if (mPendingConfigs.isEmpty()) {
			finish();
			return;
		}

		mSaving = true;
		showProgressDialog();
		saveNext();
	}

	/**
	 * 提交下一个班级的设置：{userID, courseID, classID, scoreLine, displayAnswer(1/0)}
	 */
	private void saveNext() {
		if (mPendingConfigs.isEmpty()) {
			mSaving = false;
			hideProgressDialog();
			updateLevel();
			ToastUtil.showToast(this, "成绩设置已保存");
			finish();
			return;
		}

		final ClassConfig config = mPendingConfigs.get(0);
		HashMap<String, Integer> argMap = new HashMap<String, Integer>();
		// The request map holds integers, so the string user and course IDs are parsed here.
		argMap.put("userID", Integer.parseInt(mUser.getUserID()));
		argMap.put("courseID", Integer.parseInt(mStoreCourse.getId()));
		argMap.put("classID", config.getClassID());
		argMap.put("scoreLine", config.getScoreLine());
		argMap.put("displayAnswer", config.isDisplayAnswer() ? 1 : 0);

		ManagerFactory.managerFactory().courseManager().saveScoreLineConfig(argMap, new CourseManager.CourseManagerCallback() {

			@Override
			public void onPostScoreLineConfigSuccessed() {
				// Removing the sent item and calling saveNext again makes a sequential loop. With
				// two changed classes, the first success sends the second, and the second success
				// finds the queue empty and finishes.
				mPendingConfigs.remove(config);
				mSavedAny = true;
				for (ClassConfig classConfig : mClassConfigs) {
					if (classConfig.getClassID() == config.getClassID()) {
						classConfig.setScoreLine(config.getScoreLine());
						classConfig.setDisplayAnswer(config.isDisplayAnswer());
					}
				}
				saveNext();
			}

			@Override
			public void onPostScoreLineConfigFailed() {
				// The failed item and any later ones stay queued. The next save rebuilds the queue
				// from the rows, and classes already stored now match their config, so they are
				// not sent again. updateLevel still runs so earlier successes count.
				mSaving = false;
				hideProgressDialog();
				updateLevel();
				ToastUtil.showToast(CourseGradeActivity.this, "保存失败，请检查网络后重试！");
			}

			// The remaining callbacks serve other CourseManager requests and are not used by this
			// save.
			@Override
			public void onRequsetCourseClassConfigSuccessed(HashMap<String, HashMap<String, Object>> classConfig) {

			}

			@Override
			public void onRequsetCourseClassConfigFailed() {

			}

			@Override
			public void onCoursesRequestSucceed(ArrayList<StoreCourse> courses) {

			}

			@Override
			public void onCoursesRequestFail(String error) {

			}

			@Override
			public void onCourseProgressRequestSucceed(ArrayList<HashMap<Integer, ArrayList<Classes>>> yearClasses) {

			}

			@Override
			public void onCourseProgressRequestFail(String error) {

			}
		});
	}

	/**
	 * 保存后更新课程的设置级别：各班相同为统一设置，否则为各班级设置不同
	 */
	private void updateLevel() {
		if (!mSavedAny || mClassConfigs.isEmpty()) {
			return;
		}
		ClassConfig first = mClassConfigs.get(0);
		boolean same = true;
		for (ClassConfig classConfig : mClassConfigs) {
			if (classConfig.getScoreLine() != first.getScoreLine()
					|| classConfig.isDisplayAnswer() != first.isDisplayAnswer()) {
				same = false;
				break;
			}
		}
		mCourseConfig.put("level", same ? LEVEL_UNIFIED : LEVEL_DIFFERENT);
	}
}
