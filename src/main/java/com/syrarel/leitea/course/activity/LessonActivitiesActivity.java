/*
 * Shows the sections of one lesson with their study time, score and completion, together with
 * totals for the whole lesson. onCreate resolves the course, lesson and sections from the position
 * extras and wires up the header, list and a closing receiver. onResume reloads the lesson and
 * per-section progress from StudyRecordDao each time. It then refreshes the adapter, whose rows
 * read the shared mSectionLearnProgress map. Tapping a row opens CourseLearnActivity with the
 * course, lesson and section positions. A broadcast carrying ACTION finishes the screen, and
 * onDestroy unregisters that receiver.
 */
package com.syrarel.leitea.course.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.activity.CourseLearnActivity;
import com.syrarel.leitea.courseparse.LearnProgress;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.record.dao.StudyRecordDao;
import com.syrarel.leitea.util.TimeUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.view.GenericHeaderView;

import java.util.HashMap;
import java.util.List;

public class LessonActivitiesActivity extends BaseActivity {

    /**
     * Any broadcast with this action closes the screen through mReceiver.
     */
    public static String                ACTION = "LessonActivitiesActivity";

    private int                         mStoreCoursePosition;
    private int                         mLessonPosition;
    private StoreCourse                 mStoreCourse;

    private Lesson                      mLesson;
    private List<LessonSection>         mLessonSections;
    private TextView                    mLessonProgress;
    private TextView                    mLessonStudyTime;
    private TextView                    mLessonTitle;
    private TextView                    mLessonScore;
    private ListView                    mListView;
    private ListViewAdapter             mAdapter;
    /**
     * Maps a section index to its recorded progress. It is reloaded in onResume and read by every
     * row.
     */
    private HashMap<Integer, LearnProgress> mSectionLearnProgress;

    private GenericHeaderView           mGenericHeaderView;
    private BroadcastReceiver           mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_activities);

        Intent intent = getIntent();

        // Missing extras default to 0, which selects the first course and first lesson. Both
        // positions must be valid indexes, or the list lookups below throw.
        mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", 0);
        mLessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", 0);
        mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);
        mLesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
        mLessonSections = mLesson.getSections();

        mGenericHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mGenericHeaderView.showBackButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mGenericHeaderView.setTitle("单元活动");

        mLessonTitle = (TextView) findViewById(R.id.lesson_title_textview);
        mLessonTitle.setText(mLesson.getTitle());
        mLessonProgress = (TextView) findViewById(R.id.progress_textview);
        mLessonStudyTime = (TextView) findViewById(R.id.studytime_textview);
        mLessonScore = (TextView) findViewById(R.id.score_textview);

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent intent = new Intent(getBaseContext(), CourseLearnActivity.class);
                intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
                intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
                intent.putExtra("GenericActivityCourseLessonSectionPositionInt", arg2);
                startActivity(intent);
            }
        });

        // Registered here and unregistered in onDestroy, so the receiver lives only as long as the
        // activity.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION);
        registerReceiver(mReceiver, filter);

    }

    @Override
    protected void findView() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so that coming back from a section shows the updated records.
        mSectionLearnProgress = StudyRecordDao.getInstance(getBaseContext()).getPagesProgress(
                Integer.valueOf(mStoreCourse.getId()), mLesson.getIndex(), mLesson.getIndex());
        LearnProgress lessonProgress = StudyRecordDao.getInstance(getBaseContext()).getLessonProgress(
                Integer.valueOf(mStoreCourse.getId()), mLesson.getIndex());
        if (lessonProgress != null) {
            // calc runs with the lesson's page size before the getters are read. The %% in the
            // format prints a literal sign, so 75 becomes "75%".
            lessonProgress.calc(mLesson.getPageSize());
            mLessonProgress.setText(String.format("%d%%", lessonProgress.getProgress()));
            mLessonScore.setText(lessonProgress.getScore() + "分");
            mLessonStudyTime.setText(TimeUtil.secondToString(lessonProgress.getStudyTime()));
        } else {
            // Without a lesson record the header shows 0%, "--" and zero study time.
            mLessonProgress.setText("0%");
            mLessonScore.setText("--");
            mLessonStudyTime.setText(TimeUtil.secondToString(0));
        }
        // Rebinds the visible rows against the map just loaded.
        mAdapter.notifyDataSetChanged();
    }

    class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null section list shows as an empty list instead of failing.
            return mLessonSections == null ? 0 : mLessonSections.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself and not the section; the click handler relies only on
            // the position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActivityItemView itemView;
            // The cast on reuse holds because this adapter creates only ActivityItemView rows.
            if (convertView == null) {
                itemView = new ActivityItemView(getBaseContext());
            } else {
                itemView = (ActivityItemView) convertView;
            }
            itemView.setLessonSection(mLessonSections.get(position));
            return itemView;
        }

    }

    class ActivityItemView extends LinearLayout {

        private LessonSection mLessonSection;
        private TextView      mTitle;
        private TextView      mStudyTime;
        private TextView      mScore;
        private TextView      mFlag;

        public ActivityItemView(Context context) {
            super(context);
            ViewUtil.inflate(context, this, R.layout.lesson_activity_item_layout);
            createView();
        }

        private void createView() {
            mStudyTime = (TextView) findViewById(R.id.studytime_textview);
            mScore = (TextView) findViewById(R.id.score_textview);
            mFlag = (TextView) findViewById(R.id.flag_textview);
            mTitle = (TextView) findViewById(R.id.lesson_title_textview);
        }

        public void setLessonSection(LessonSection lessonSection) {
            mLessonSection = lessonSection;
            mTitle.setText(mLessonSection.getTitle());

            // A section with no record, or no completed pages, shows its one-based number on a
            // gray oval, so index 0 shows "1". Any completed page swaps the oval for the complete
            // icon and clears the text.
            if (mSectionLearnProgress != null && mSectionLearnProgress.containsKey(mLessonSection.getIndex())) {
                LearnProgress progress = mSectionLearnProgress.get(mLessonSection.getIndex());
                mStudyTime.setText(TimeUtil.secondToString(progress.getStudyTime()));
                mScore.setText(progress.getScore() + "分");
                if (progress.getCompletePageSize() > 0) {
                    mFlag.setBackgroundResource(R.drawable.icon_complete);
                    mFlag.setText("");
                } else {
                    mFlag.setBackgroundResource(R.drawable.oval_gray_d5d5d5);
                    mFlag.setText((mLessonSection.getIndex() + 1) + "");
                }

            } else {
                mStudyTime.setText(TimeUtil.secondToString(0));
                mScore.setText("--");
                mFlag.setBackgroundResource(R.drawable.oval_gray_d5d5d5);
                mFlag.setText((mLessonSection.getIndex() + 1) + "");
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mReceiver is set in onCreate; the null check covers an activity destroyed before it was
        // assigned.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }
}
