/*
 * Lists the courses assigned to a class and lets the user pick a lesson to start from. The course
 * ids come from the passed class as a comma-separated string. A background thread resolves them to
 * store courses, then hands the list to the UI thread for the outer adapter. Each row is a
 * CourseListItemView whose title either expands an inline lesson list, downloads the course
 * package first, or jumps straight to lesson 0 when the course has no link. Picking a lesson saves
 * the course id and lesson index for the year and class, tells CourseListener, opens the web
 * progress page and finishes. All rows share one activity-level progress dialog.
 */
package com.syrarel.leitea.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.cordova.WebActivity;
import com.syrarel.cordova.listener.CourseListener;
import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.PackageManager;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.util.WebURLConstans;
import com.syrarel.leitea.view.GenericHeaderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectCourseActivity extends BaseActivity {

    /**
     * Only changed on the UI thread, once, when background loading completes; the outer adapter
     * reads it directly.
     */
    private List<StoreCourse> mStoreCourses = new ArrayList<StoreCourse>();
    /**
     * Stays null when the class has no valid course id string, and the list then shows nothing.
     */
    private String[] mCourseIDArray;
    private CousreListAdapter mCourseListAdapter;
    /**
     * One dialog shared by every row. Null means none is showing; the cancel button and the finish
     * and fail callbacks cancel it and reset it to null.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Defaults to -1 when the intent carries no class id. It is passed unchanged into the saved
     * course value and CourseListener.
     */
    private int mClassid;
    private GenericHeaderView mHeaderView;
    private ListView mCourseListView;
    /**
     * Turned into a string key (for example -1 becomes "-1") when the chosen course and lesson are
     * stored, so it must match what readers of that value use.
     */
    private int mYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_course);

        // 接受传过来的classid
        mClassid = getIntent().getIntExtra("classid", -1);
        mYear = getIntent().getIntExtra("year", -1);

        // 获取传过来的班级
        Classes clazz = (Classes) getIntent().getExtras().get("clazz");

        // 获取课程的id数据
        if (StringUtil.valid(clazz.getCoursesID())) {
            // A value such as "12, 15" splits into "12" and " 15"; the whitespace is removed later
            // with trim() before each lookup.
            this.mCourseIDArray = clazz.getCoursesID().split(",");
        }

        // Must run before the loader thread starts, because the thread's UI-side runnable calls
        // notifyDataSetChanged on the adapter created here.
        findView();

        mHeaderView.setTitle(R.string.main_menu_item_selectcourse);

        mHeaderView.setBackButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Course lookups run off the UI thread, so the screen first shows an empty list and fills
        // in when the lookups return.
        Thread thread = new Thread() {

            @Override
            public void run() {
                CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
                // Results go into a local list so that mStoreCourses is never touched from this
                // background thread.
                final List<StoreCourse> loadedCourses = new ArrayList<StoreCourse>();

                if (SelectCourseActivity.this.mCourseIDArray != null) {
                    for (int i = 0; i < SelectCourseActivity.this.mCourseIDArray.length; i++) {
                        StoreCourse storecourse = courseManager
                                .getStoreCourse(SelectCourseActivity.this.mCourseIDArray[i].trim());
                        // Ids for which getStoreCourse returns null are dropped, so the list can
                        // be shorter than the id array.
                        if (storecourse != null) {
                            loadedCourses.add(storecourse);
                        }
                    }
                }

                // The adapter's data and its notification have to change together on the UI
                // thread, or the ListView may see a count that does not match its data.
                SelectCourseActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        SelectCourseActivity.this.mStoreCourses.addAll(loadedCourses);
                        SelectCourseActivity.this.mCourseListAdapter.notifyDataSetChanged();
                    }
                });

            }
        };
        thread.start();
    }

    @Override
    protected void findView() {

        mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mCourseListView = (ListView) findViewById(R.id.course_listview);

        mCourseListAdapter = new CousreListAdapter();
        mCourseListView.setAdapter(mCourseListAdapter);

    }

    /**
     * The outer list adapter: one expandable row per loaded store course, in id-string order.
     */
    class CousreListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return SelectCourseActivity.this.mStoreCourses != null ? SelectCourseActivity.this.mStoreCourses.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the course; code that needs the course reads
            // mStoreCourses at that index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CourseListItemView itemView = null;
            // Recycled rows are reused as they are. setCourse collapses them when they get a
            // different course.
            if (convertView == null) {
                itemView = new CourseListItemView(SelectCourseActivity.this);
            } else {
                itemView = (CourseListItemView) convertView;
            }

            itemView.setCourse(SelectCourseActivity.this.mStoreCourses.get(position));
            itemView.setIndex(position);
            // A new callback is attached on every bind. It scrolls the outer list to this row when
            // the row expands.
            itemView.setCallback(new OnItemClickCallback() {

                @Override
                public void onClick(int index) {
                    SelectCourseActivity.this.mCourseListView.setSelection(index);
                }
            });

            return itemView;
        }
    }

    /**
     * Lets a row ask the activity to select (scroll to) its own position in the outer list.
     */
    public interface OnItemClickCallback {

        public void onClick(int index);
    }

    /**
     * One course row: a title, an inline lesson list and a bottom line. The title's selected state
     * is the only record of whether the row is expanded.
     */
    class CourseListItemView extends LinearLayout {

        private Context mContext;
        private TextView mCourseTitleTextView;
        private ListView mLessonssListView;
        private LessonsListAdapter mLessonsListAdapter;
        private StoreCourse mStoreCourse;
        private View mBottomLineView;
        /**
         * Position of this row in the outer list. It is reset on every bind because rows are
         * recycled.
         */
        private int mIndex;
        private OnItemClickCallback mCallback;

        public CourseListItemView(Context context) {
            super(context);
            this.mContext = context;

            createView();
        }

        public void setIndex(int index) {
            this.mIndex = index;
        }

        public void setCallback(OnItemClickCallback callback) {
            this.mCallback = callback;
        }

        private void createView() {
            // Inflates the row layout into this LinearLayout itself, so the findViewById calls
            // below search this row's children.
            ViewUtil.inflate(this.mContext, this, R.layout.select_course_list_item);

            this.mCourseTitleTextView = (TextView) findViewById(R.id.course_title_textview);

            // Rows start collapsed. isExpand reads this selected flag.
            this.mCourseTitleTextView.setSelected(false);

            this.mBottomLineView = (View) findViewById(R.id.bottom_line);

            this.mLessonssListView = (ListView) findViewById(R.id.lessons_listview);
            this.mLessonsListAdapter = new LessonsListAdapter();
            this.mLessonssListView.setAdapter(this.mLessonsListAdapter);
            // Choosing lesson N stores N as the lesson index, so list position and lesson order
            // must match.
            this.mLessonssListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The course id is parsed with Integer.valueOf, so a non-numeric id throws
                    // here.
                    HashMap<String, Integer> value = new HashMap<String, Integer>();
                    value.put("courseID", Integer.valueOf(CourseListItemView.this.mStoreCourse.getId()));
                    value.put("lessonIndex", position);
                    // Saved under the year string and the class id so the progress page can pick
                    // up the chosen course and lesson.
                    ManagerFactory.managerFactory().courseManager()
                            .putYearClassCourseValue(SelectCourseActivity.this.mYear + "",
                                    SelectCourseActivity.this.mClassid, value);
                    CourseListener.setClassCourseLesson(CourseListItemView.this.mStoreCourse.getId(),
                            SelectCourseActivity.this.mClassid, position, mYear);

                    // The activity finishes after launching the progress page, so going back from
                    // it does not return to this list.
                    Intent i = new Intent(SelectCourseActivity.this, WebActivity.class);
                    i.putExtra("weburl", WebURLConstans.BACKEND_SERVICE_HOST + "/static/view/pages/progress.html");
                    startActivity(i);
                    finish();
                }
            });

            // The title acts as a toggle: collapse if expanded, otherwise expand, open or download
            // depending on the course.
            this.mCourseTitleTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Collapsing only hides the views. The lesson data and the measured height are
                    // kept.
                    if (CourseListItemView.this.isExpand()) {
                        CourseListItemView.this.mLessonssListView.setVisibility(View.GONE);
                        CourseListItemView.this.mBottomLineView.setVisibility(View.GONE);
                        CourseListItemView.this.mCourseTitleTextView.setSelected(false);
                    } else {
                        // A course without a valid link skips the lesson list: lesson 0 is saved
                        // and the progress page opens, just as if the first lesson had been
                        // chosen.
                        if (!StringUtil.valid(CourseListItemView.this.mStoreCourse.getLink())) {
                            HashMap<String, Integer> value = new HashMap<String, Integer>();
                            value.put("courseID", Integer.valueOf(CourseListItemView.this.mStoreCourse.getId()));
                            value.put("lessonIndex", 0);
                            ManagerFactory.managerFactory().courseManager()
                                    .putYearClassCourseValue(SelectCourseActivity.this.mYear + "",
                                            SelectCourseActivity.this.mClassid, value);
                            CourseListener.setClassCourseLesson(CourseListItemView.this.mStoreCourse.getId(),
                                    SelectCourseActivity.this.mClassid, 0, mYear);

                            Intent i = new Intent(SelectCourseActivity.this, WebActivity.class);
                            i.putExtra("weburl", WebURLConstans.BACKEND_SERVICE_HOST + "/static/view/pages/progress.html");
                            startActivity(i);
                            finish();
                            return;
                        }
                        // 该课程已下载
                        if (CourseListItemView.this.mStoreCourse.getStatus() == 3) {
                            // 回调，使选中状态变为全局
                            CourseListItemView.this.mCallback.onClick(CourseListItemView.this.mIndex);
                            // The list is shown before it is measured so that the new height below
                            // applies to a visible view.
                            CourseListItemView.this.mLessonssListView.setVisibility(View.VISIBLE);
                            CourseListItemView.this.mBottomLineView.setVisibility(View.VISIBLE);

                            CourseListItemView.this.mCourseTitleTextView.setSelected(true);

                            // The inner list sits inside an outer list row, so it is given a fixed
                            // height that fits all its rows. Each row is measured with unspecified
                            // specs and the divider gaps between rows are added.
                            ListAdapter listAdapter = CourseListItemView.this.mLessonssListView.getAdapter();
                            if (listAdapter != null) {
                                int totalHeight = 0;
                                for (int i = 0; i < listAdapter.getCount(); i++) {
                                    View listItem = listAdapter.getView(i, null, CourseListItemView.this.mLessonssListView);
                                    listItem.measure(0, 0);
                                    totalHeight += listItem.getMeasuredHeight();
                                }
                                ViewGroup.LayoutParams params = CourseListItemView.this.mLessonssListView
                                        .getLayoutParams();
                                // Example: 3 lessons measuring 40 px each with a 2 px divider give
                                // 120 + 2 × 2 = 124 px.
                                params.height = totalHeight
                                        + (CourseListItemView.this.mLessonssListView.getDividerHeight() * (listAdapter.getCount() - 1));
                                CourseListItemView.this.mLessonssListView.setLayoutParams(params);

                                CourseListItemView.this.mLessonsListAdapter.notifyDataSetChanged();
                            }

                        } else {
                            // 进行下载，下载成功后再执行打开课程的章节
                            PackageManager pm = new PackageManager(SelectCourseActivity.this);
                            // The download runs through PackageManager with this callback. The
                            // finish and fail callbacks post their work to the UI thread before
                            // touching views.
                            pm.requestPackage(CourseListItemView.this.mStoreCourse,
                                    new PackageManager.PackageManagerCallback() {

                                        // Only creates and shows the dialog the first time; later
                                        // progress calls change nothing while a dialog exists.
                                        @TargetApi(11)
                                        @Override
                                        public void onPackageRequestProcess(int percentage) {
                                            // 显示下载对话框,在此处需显示并监听下载进度还是有点不大好，意思只要执行下载，就会显示对话框，而且还不是实时的显示
                                            if (SelectCourseActivity.this.mProgressDialog == null) {
                                                // The Holo light theme constant exists only from API
                                                // 11, so older devices get the default dialog.
                                                if (Build.VERSION.SDK_INT >= 11) {
                                                    SelectCourseActivity.this.mProgressDialog = new ProgressDialog(
                                                            CourseListItemView.this.mContext,
                                                            ProgressDialog.THEME_HOLO_LIGHT);
                                                } else {
                                                    SelectCourseActivity.this.mProgressDialog = new ProgressDialog(
                                                            CourseListItemView.this.mContext);
                                                }
                                                SelectCourseActivity.this.mProgressDialog.setTitle("提示");
                                                SelectCourseActivity.this.mProgressDialog.setMessage("正在加载课程……");
                                                // Cancel closes the dialog and, if the pool still
                                                // holds a manager for this course, stops its request
                                                // and removes it from the pool.
                                                SelectCourseActivity.this.mProgressDialog.setButton("取消",
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                SelectCourseActivity.this.mProgressDialog.cancel();
                                                                SelectCourseActivity.this.mProgressDialog = null;
                                                                // The manager is looked up by course, which works
                                                                // only because the new manager is added to the pool
                                                                // right after requestPackage.
                                                                if (ManagerFactory.managerFactory()
                                                                        .packageManagerPool()
                                                                        .hasPackageManager(
                                                                                CourseListItemView.this.mStoreCourse)) {
                                                                    ManagerFactory.managerFactory()
                                                                            .packageManagerPool()
                                                                            .getPackageManager(
                                                                                    CourseListItemView.this.mStoreCourse)
                                                                            .cancelPackageRequest();
                                                                    ManagerFactory.managerFactory()
                                                                            .packageManagerPool()
                                                                            .removePackageManager(
                                                                                    CourseListItemView.this.mStoreCourse);
                                                                }
                                                            }
                                                        });
                                                // Showing the dialog here means it appears only once
                                                // the download reports its first progress.
                                                SelectCourseActivity.this.mProgressDialog.show();
                                            }
                                        }

                                        @Override
                                        public void onPackageRequestFinish() {

                                            SelectCourseActivity.this.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    SelectCourseActivity.this.mProgressDialog.cancel();
                                                    SelectCourseActivity.this.mProgressDialog = null;

                                                    // 回调，使选中状态变为全局
                                                    CourseListItemView.this.mCallback
                                                            .onClick(CourseListItemView.this.mIndex);
                                                    CourseListItemView.this.mLessonssListView
                                                            .setVisibility(View.VISIBLE);
                                                    CourseListItemView.this.mBottomLineView.setVisibility(View.VISIBLE);

                                                    CourseListItemView.this.mCourseTitleTextView.setSelected(true);

                                                    // Same height calculation as the downloaded-course
                                                    // path: each row's measured height summed, plus
                                                    // dividers between rows.
                                                    ListAdapter listAdapter = CourseListItemView.this.mLessonssListView
                                                            .getAdapter();
                                                    if (listAdapter != null) {
                                                        int totalHeight = 0;
                                                        for (int i = 0; i < listAdapter.getCount(); i++) {
                                                            View listItem = listAdapter.getView(i, null,
                                                                    CourseListItemView.this.mLessonssListView);
                                                            listItem.measure(0, 0);
                                                            totalHeight += listItem.getMeasuredHeight();
                                                        }
                                                        ViewGroup.LayoutParams params = CourseListItemView.this.mLessonssListView
                                                                .getLayoutParams();
                                                        params.height = totalHeight
                                                                + (CourseListItemView.this.mLessonssListView
                                                                        .getDividerHeight() * (listAdapter.getCount() - 1));
                                                        CourseListItemView.this.mLessonssListView
                                                                .setLayoutParams(params);

                                                        CourseListItemView.this.mLessonsListAdapter
                                                                .notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onPackageRequestFail(final String message) {
                                            // On failure the dialog is closed if present and the
                                            // message is shown in a short toast. The row stays
                                            // collapsed.
                                            SelectCourseActivity.this.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    // The dialog can already be null if no progress was
                                                    // reported or the user cancelled.
                                                    if (SelectCourseActivity.this.mProgressDialog != null) {
                                                        SelectCourseActivity.this.mProgressDialog.cancel();
                                                        SelectCourseActivity.this.mProgressDialog = null;
                                                    }
                                                    Toast.makeText(SelectCourseActivity.this, message,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });

                            // Registered after the request starts so the cancel button can later
                            // find and stop it by course.
                            ManagerFactory.managerFactory().packageManagerPool().addPackageManager(pm);
                        }
                    }
                }
            });

            // The lesson list stays hidden until the title expands the row.
            this.mLessonssListView.setVisibility(View.GONE);

        }

        /**
         * Lessons of the row's current course, read straight from the course every time.
         */
        class LessonsListAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                // Returns 0 when the course, its parsed content or its lesson list is null, so an
                // unparsed course shows no rows.
                return CourseListItemView.this.mStoreCourse != null
                        && CourseListItemView.this.mStoreCourse.getCourse() != null
                        && CourseListItemView.this.mStoreCourse.getCourse().getLessons() != null ? CourseListItemView.this.mStoreCourse
                        .getCourse().getLessons().size()
                        : 0;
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
            public View getView(int position, View convertView, ViewGroup parent) {
                LessonItemView itemView = null;
                if (convertView == null) {
                    itemView = new LessonItemView(CourseListItemView.this.mContext);
                } else {
                    itemView = (LessonItemView) convertView;
                }

                // The cast assumes the list holds Lesson objects. The title is the only field
                // shown.
                itemView.setLesson((Lesson) CourseListItemView.this.mStoreCourse.getCourse().getLessons().get(position));

                return itemView;
            }
        }

        class LessonItemView extends LinearLayout {

            private TextView mLessonTitleTextView;

            /**
             * Inflation happens in the constructor, so setLesson can be called straight away on a
             * new view.
             */
            public LessonItemView(Context context) {
                super(context);
                createView();
            }

            private void createView() {
                ViewUtil.inflate(CourseListItemView.this.mContext, this, R.layout.select_course_lesson_list_item);

                this.mLessonTitleTextView = (TextView) findViewById(R.id.lesson_title_textview);
            }

            public void setLesson(Lesson lesson) {
                this.mLessonTitleTextView.setText(lesson.getTitle());
            }
        }

        /**
         * Compares by reference: rebinding the same course keeps its expanded state, while a
         * different course collapses the row.
         */
        public void setCourse(StoreCourse storecourse) {
            if (this.mStoreCourse != storecourse) {
                this.mLessonssListView.setVisibility(View.GONE);
                this.mBottomLineView.setVisibility(View.GONE);
                this.mCourseTitleTextView.setSelected(false);
            }
            this.mStoreCourse = storecourse;
            // Refreshes the inner list so it reads the lessons of the course that was just set.
            this.mLessonsListAdapter.notifyDataSetChanged();
            this.mCourseTitleTextView.setText(this.mStoreCourse.getTitle());
        }

        /**
         * The title's selected flag doubles as the expanded state, so any code that changes one
         * must change the other.
         */
        private boolean isExpand() {
            return this.mCourseTitleTextView.isSelected();
        }
    }
}
