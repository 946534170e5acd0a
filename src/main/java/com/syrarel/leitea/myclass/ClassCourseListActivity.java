/*
 * Lets the user choose which stored courses belong to a class and saves that choice. initData
 * reads the class from the "myclass" intent extra and splits its comma-separated course IDs into
 * mCurrCourses. It then loads the stored courses on a background thread and calls initStoreCourse
 * on the UI thread, which builds the adapter and registers an update receiver. Tapping a row
 * toggles that course in mCurrCourses. Save sends the joined IDs through myClassManager and
 * returns result code 7. The inner adapter reads mMyStoreCourses and mCurrCourses directly rather
 * than keeping its own copy.
 */
package com.syrarel.leitea.myclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ClassCourseListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created and registered only once, in initStoreCourse; onDestroy unregisters it only when it
     * is non-null.
     */
    private BroadcastReceiver mCoursesUpdateReceiver;
    private MyCourseAdapter courseAdapter;
    private MyClassManager myClassManager;
    /**
     * Null until the background load finishes, and getCount reports 0 until then; the receiver
     * replaces the whole list when an update broadcast arrives.
     */
    private ArrayList<StoreCourse> mMyStoreCourses;
    private Classes mClass;
    private List<String> courseId;
    /**
     * Trimmed IDs of the selected courses; for example "3, 5" becomes "3" and "5". The check
     * images and the saved value both come from this list.
     */
    private ArrayList<String> mCurrCourses;
    private SwipeRefreshLayout refreshLayout;
    private ListView courseList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_courselist);
        myClassManager = ManagerFactory.managerFactory().myClassManager();
        // findView must run before initData, because initData uses refreshLayout, which findView
        // assigns.
        findView();
        initData();
    }

    /* (non-Javadoc)
     * @see com.syrarel.leitea.activity.BaseActivity#findView()
     */
    @Override
    protected void findView() {
        ImageButton backView = (ImageButton) findViewById(R.id.ib_leftview);
        TextView title = (TextView) findViewById(R.id.tv_midtext);
        TextView confirm = (TextView) findViewById(R.id.tv_confirm);
        ImageButton rightView = (ImageButton) findViewById(R.id.ib_rightview);
        rightView.setVisibility(View.GONE);
        title.setText("选择课程");
        confirm.setVisibility(View.VISIBLE);
        confirm.setText("保存");
        backView.setImageResource(R.drawable.public_title_backview);
        backView.setOnClickListener(this);
        confirm.setOnClickListener(this);
        courseList = (ListView) findViewById(R.id.class_courselistview);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // After 4000 ms the main-thread handler calls initStoreCourse and then hides the
                // spinner; initStoreCourse only makes sure the adapter and receiver exist and does
                // not fetch the list again.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        initStoreCourse();
                        refreshLayout.setRefreshing(false);
                    }
                }, 4000);
            }
        });
        courseList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position indexes mMyStoreCourses directly, because the adapter shows
                // that list in order. A selected course is removed only while more than one is
                // selected; with ["3"], tapping course 3 shows the toast and leaves it selected.
                String courseId = mMyStoreCourses.get(position).getId();
                if (mCurrCourses.contains(courseId)) {
                    if (mCurrCourses.size() > 1) {
                        mCurrCourses.remove(courseId);
                    } else {
                        ToastUtil.showToast(ClassCourseListActivity.this,"请至少保留一门课程!");
                    }
                } else {
                    mCurrCourses.add(courseId);
                }
                // Redraws the rows so their check images match mCurrCourses.
                courseAdapter.notifyDataSetChanged();
            }
        });
    }

    /* (non-Javadoc)
     * @see com.syrarel.leitea.activity.BaseActivity#initData()
     */
    @Override
    protected void initData() {
        mClass = (Classes) this.getIntent().getSerializableExtra("myclass");
        // Each piece is trimmed so that IDs written with spaces after the commas still match in
        // getView.
        String[] split = (mClass.getCoursesID()).split(",");
        mCurrCourses = new ArrayList<String>();
        for (int i=0;i< split.length; i++) {
            mCurrCourses.add(split[i].trim());
        }
        refreshLayout.setColorSchemeResources(R.color.color_2d9ec6, R.color.color_ff8e20, R.color.color_ffc974, R.color.color_38c6f7);
        refreshLayout.setVisibility(View.VISIBLE);
        // The fetch runs off the main thread; runOnUiThread moves back to the UI thread, where
        // initStoreCourse touches the ListView.
        new Thread(new Runnable() {
            @Override public void run() {
                mMyStoreCourses = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
                runOnUiThread(new Runnable() {
                    public void run() {
                        initStoreCourse();
                    }
                });
            }
        }).start();
    }


    /**
     * 加载课程数据
     */
    private void initStoreCourse(){
        // The adapter is built on the first call and reused on later refresh calls.
        if(courseAdapter ==null){
            courseAdapter = new MyCourseAdapter(ClassCourseListActivity.this);
            courseList.setAdapter(courseAdapter);
        }
        // register the update receiver only once, so refreshing does not leak receivers
        if (mCoursesUpdateReceiver != null) {
            // Once the receiver exists, later calls from pull-to-refresh stop here.
            return;
        }
        mCoursesUpdateReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Reloads the whole list when the course-update broadcast arrives, then redraws
                // the rows.
                mMyStoreCourses = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
                courseAdapter.notifyDataSetChanged();
            }
        };
        IntentFilter myStoreCoursesUpdateReceiverFilter = new IntentFilter();
        myStoreCoursesUpdateReceiverFilter.addAction("com.syrarel.leiapp.action.mystorecourseupdate");
        // Any exception thrown by registration is caught and only printed to standard output.
        try {
            registerReceiver(mCoursesUpdateReceiver, myStoreCoursesUpdateReceiverFilter);
        } catch (Exception e) {
            System.out.println("已注册接收器");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only if initStoreCourse has run, so the null check keeps an early
        // exit from unregistering a receiver that was never registered.
        if (mCoursesUpdateReceiver != null) {
            unregisterReceiver(mCoursesUpdateReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter stays null until the first load; once it exists, setNotify redraws from the
        // current mMyStoreCourses.
        if(courseAdapter!=null){
            courseAdapter.setNotify(mMyStoreCourses);
        }
    }

    /* (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back closes the screen without setting a result; confirm starts the save.
        switch (v.getId()) {
            case R.id.ib_leftview:
                finish();
                break;
            case R.id.tv_confirm:
                updateCheckedCourse();
                break;
        }
    }

    private void updateCheckedCourse() {
        // The success callback splits this joined string on commas. It puts the text from
        // StringUtil.getCourse in the "input" extra and the raw IDs in the "course" extra, under
        // result code 7.
        final String selectCourseIDs = StringUtil.List2S(mCurrCourses);
        // Appending "" turns the class ID into the string form the manager call takes.
        myClassManager.updateCheckedCourse(mUser.getUserID(), mClass.getClassID() + "", selectCourseIDs, new MyClassManager.MyClassCoursesCallBack() {
            @Override
            public void onUpdateCheckedCourseSuccessed() {
                Intent intent = new Intent();
                String course = StringUtil.getCourse(selectCourseIDs.split(","));
                intent.putExtra("input", course);
                intent.putExtra("course", selectCourseIDs);
                setResult(7, intent);
                ToastUtil.showToast(ClassCourseListActivity.this,"课程修改成功!");
                finish();
            }

            @Override
            public void onUpdateCheckedCourseFailed(String errMsg) {
                // On failure the server message is shown and the screen stays open, so the user
                // can save again.
                ToastUtil.showToast(ClassCourseListActivity.this, errMsg);
            }
        });
    }

    /**
     * Holds one row's views and is kept in the row's tag, so a recycled row skips findViewById.
     */
    class ViewHolder {
        TextView courseName;
        ImageView checkView;
    }

    /**
     * 课程的自定义适配器
     */
    public class MyCourseAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;

        public MyCourseAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.mContext = context;
        }

        /**
         * 用于数据刷新调用
         */
        public void setNotify(ArrayList<StoreCourse> courses){
            // The adapter keeps no list of its own, so redrawing reads the activity's
            // mMyStoreCourses field.
            this.notifyDataSetChanged();
        }

        public int getCount() {
            // Returns 0 while the list is still null, so the ListView can be bound before the load
            // finishes.
            return  mMyStoreCourses == null ? 0 : mMyStoreCourses.size();
        }

        public Object getItem(int position) {
            return mMyStoreCourses.get(position);
        }

        public long getItemId(int position) {
            // The item ID is simply the row position, which matches how onItemClick indexes the
            // list.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                // A view is inflated only when there is no recycled one; otherwise the holder is
                // read back from the tag.
                convertView = mInflater.inflate(R.layout.class_courselist_item, null);
                holder = new ViewHolder();
                holder.courseName = (TextView) convertView.findViewById(R.id.class_course_name);
                holder.checkView = (ImageView)convertView.findViewById(R.id.check_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.courseName.setText(mMyStoreCourses.get(position).getTitle());
            // A row shows as checked when its trimmed ID is in mCurrCourses.
            if (mCurrCourses.contains(mMyStoreCourses.get(position).getId().trim())) {
                holder.checkView.setImageResource(R.drawable.cho);
            } else {
                holder.checkView.setImageResource(R.drawable.uncho);
            }
            return convertView;
        }
    }
}
