/*
 * Shows the sections of one lesson of a purchased course as a list, where each row shows
 * accumulated study time, a score and a completion mark read from the record store. The course and
 * lesson are found from positions passed in the starting intent. Tapping a row either returns the
 * tapped section position to the caller or opens the learning screen at that section, depending on
 * a boolean extra. Rows are bound again on every resume, so record changes made elsewhere show up.
 */
package com.syrarel.leitea.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.StoreCourseNote;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.RecordManager;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.record.model.Course;
import com.syrarel.leitea.record.model.Page;
import com.syrarel.leitea.record.model.Section;
import com.syrarel.leitea.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CourseDirectoryActivity extends BaseActivity {

	private StoreCourse mStoreCourse;

	private HashMap<Integer, StoreCourseNote> mLessonNotes;

	private Lesson mLesson;

	private ArrayList<LessonSection> mLessonSections;

	private ListView mDiretoryListView;

	private DiretoryListViewAdapter mDiretoryListViewAdapter;

	private TextView mHeadTextView;

	private TextView mTitleTextView;

	private int mStoreCoursePosition;

	private int mLessonPosition;

	/**
	 * When true, a tap starts CourseLearnActivity; when false, the tapped position is sent back as
	 * this activity's result.
	 */
	private boolean mFromWhere;

	@Override
	protected void findView() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this call
		// comes before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coursedirectoryactivity);

		Intent intent = getIntent();
		// A missing position extra falls back to -1, and that value is then used directly as a
		// lookup position.
		mStoreCoursePosition = intent.getIntExtra(  
		    "GenericActivityCoursePositionInt",-1); 
		mLessonPosition = intent.getIntExtra(  
		    "GenericActivityCourseLessonPositionInt",-1); 
		mFromWhere = intent.getBooleanExtra("fromwhere", false);

		mStoreCourse = ManagerFactory.managerFactory().courseManager()
		    .getMyStoreCourse(mStoreCoursePosition);

		// The lesson is picked by its list position within the course, and its sections become the
		// adapter's data.
		mLesson = (Lesson) mStoreCourse.getCourse().getLessons().get(mLessonPosition);
		mLessonSections = mLesson.getSections();
		mLessonNotes = new HashMap<Integer, StoreCourseNote>();

		mHeadTextView = (TextView) findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView) findViewById(R.id.course_title_textview);

		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		mTitleTextView.setText(mLesson.getTitle());
		mDiretoryListView = (ListView) findViewById(R.id.course_directory_listview);
		mDiretoryListViewAdapter = new DiretoryListViewAdapter();
		mDiretoryListView.setAdapter(mDiretoryListViewAdapter);
		mDiretoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?>
			parent, View view, int position, long id) {
				// On the result path, the caller gets the section position under the same key that
				// the learning screen reads.
				if (!mFromWhere) {
					Intent intent = new Intent();
					intent.putExtra("GenericActivityCourseLessonSectionPositionInt", position);
					CourseDirectoryActivity.this.setResult(RESULT_OK, intent);
					CourseDirectoryActivity.this.finish();
				} else {
					// Passes the course, lesson and section positions so the learning screen can
					// find the same section.
					Intent intent = new Intent(CourseDirectoryActivity.this,
					    CourseLearnActivity.class);
					intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
					intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
					intent.putExtra("GenericActivityCourseLessonSectionPositionInt", position);
					CourseDirectoryActivity.this.startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding every visible row again re-reads study time, score and completion from the
		// records, which may have changed while another screen was in front.
		if (mDiretoryListViewAdapter != null) {
			mDiretoryListViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Row view that inflates its layout into itself and binds one section's progress.
	 */
	private class DiretoryListViewItem extends LinearLayout {

		private Context mContext;

		private TextView mDescriptionTextView;

		private TextView mTimeTextView;

		private ImageView mRecordImageView;

		private TextView mScoreTextView;
		private TextView mNoScoreTextView;

		private LessonSection mLessonSection;

		private LinearLayout deifenGroupLayout;

		public DiretoryListViewItem(Context context) {
			super(context);
			mContext = context;
			initView();
		}

		public DiretoryListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			mContext = context;
			initView();
		}

		private void initView() {
			LayoutInflater layoutInflater = (LayoutInflater) mContext
			    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(
			    R.layout.coursedirectoryactivity_directorylistview_item, this);
			deifenGroupLayout = (LinearLayout) view.findViewById(R.id.deifen_group_layout);
			mScoreTextView = (TextView) view.findViewById(R.id.score_textView1);
			mNoScoreTextView = (TextView) view.findViewById(R.id.no_score_textView1);
			mTimeTextView = (TextView) view.findViewById(R.id.listview_time_textview);
			mRecordImageView = (ImageView) view.findViewById(R.id.listview_record_imageview);
			mDescriptionTextView = (TextView) view
			    .findViewById(R.id.listview_description_textview);
		}

		public void setLessonSection(LessonSection lessonSection) {
			mLessonSection = lessonSection;
			mDescriptionTextView.setText(mLessonSection.getTitle());
			// The record is found by store course id, and the lesson position is then used as both
			// the lesson index and the section index. The section's own index then selects the
			// page.
			Section section = RecordManager.getRecordCourse()
			    .get(mStoreCourse.getId()).getLessons()
			    .get(mLessonPosition).getSections().get(mLessonPosition);
			Page page = section.getPages().get(lessonSection.getIndex());
			// A zero or negative stored time shows the fixed zero string instead of a formatted
			// time.
			if (page.getPageStudyTime() > 0) {
				String time = TimeUtil.secondToString(page.getPageStudyTime());
				mTimeTextView.setText("累计学习时间：" + time);
			} else {
				mTimeTextView.setText("累计学习时间：00:00:00");
			}
			deifenGroupLayout.setVisibility(View.VISIBLE);
			mNoScoreTextView.setVisibility(View.GONE);
			int score;
			// Practice sections show the stored page score. Other sections derive it from
			// completion: complete 1 gives 100 and complete 0 gives 0. That derived value is
			// written back into the page, so binding a row changes the record.
			if (lessonSection.isIsPracticeSection()) {
				score = page.getScore();
			} else {
				// non-practice sections score fully once completed
				if (page.getComplete() != 0) {
					score = 100;
				} else {
					score = 0;
				}
				page.setScore(score);
			}
			mScoreTextView.setText(score + "分");
			// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned whether or
			// not a page is complete.
			if (page.getComplete() != 0) {
				mRecordImageView.setVisibility(VISIBLE);
			} else {
				mRecordImageView.setVisibility(INVISIBLE);
			}
		}
	}

	/**
	 * Reads mLessonSections directly, so the row count follows that list, and item ids are just
	 * positions.
	 */
	private class DiretoryListViewAdapter extends BaseAdapter {

		public int getCount() {
			return mLessonSections.size();
		}

		public Object getItem(int position) {
			return mLessonSections.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LessonSection lessonSection = mLessonSections.get(position);
			DiretoryListViewItem item;
			// A recycled view is reused by cast; this works because this adapter creates only
			// DiretoryListViewItem rows.
			if (convertView == null) {
				item = new DiretoryListViewItem(CourseDirectoryActivity.this);
			} else {
				item = (DiretoryListViewItem) convertView;
			}
			item.setLessonSection(lessonSection);
			return item;
		}
	}
}
