/*
 * Shows one class test fetched by its id and lets the teacher delete it, edit it, or open its
 * settings. onCreate binds the views and reads the test id and class from the launching Intent. It
 * then requests the details, and the success callback stores the result in testDetailBeans. The
 * click handlers later read that bean for the delete prompt and for the extras they pass to the
 * edit and settings screens. Before the test starts, the delete and edit buttons are shown; after
 * it starts, a progress bar and a submission count are drawn instead.
 */
package com.syrarel.leitea.classtest.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.classtest.manager.TestManager;
import com.syrarel.leitea.classtest.model.ReleaseModifyTestBean;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.ui.view.TestScheduleView;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestDetailsActivity extends BaseActivity {
    private Classes mClass;
    private ImageButton ibLeft;
    private TextView midTitle;

    private TextView test_start_bot;
    private TextView test_end_bot;
    private TextView test_title_this;
    private TextView test_count_this;
    private TextView test_course_this;
    private TextView test_unit_this;
    private TextView test_starttime_this;
    private TextView test_endtime_this;
    private TextView test_classes_this;
    private TextView test_setting_state;

    private TextView setTest;
    private TextView fixTest;
    private TextView deleteTest;
    private TestScheduleView empty_line;

    /**
     * Ids of the classes the loaded test is assigned to, collected in the success callback.
     */
    private List<Integer> classesId = new ArrayList<Integer>();
    /**
     * Starts as an empty bean so the field is non-null before the request returns; the success
     * callback replaces it with the fetched bean.
     */
    private TestDetailBean testDetailBeans = new TestDetailBean();
    /**
     * Id of the test, read from the "TestId" extra; it is 0 when that extra is absent.
     */
    private int TestId;

    /**
     * Accumulates class names, one per line; the leading newline puts a line break before the
     * first name.
     */
    private String Classes = "\n";
    /**
     * Collects the unit titles from every question source, each followed by a space.
     */
    private StringBuffer Units = new StringBuffer();
    private String Courses;
    private long startTime;
    private long endtime;
    private ReleaseModifyTestBean releaseTest = new ReleaseModifyTestBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_details);

        // The order matters: views must be bound before initData sets their text, and TestId must
        // be read before the detail request uses it.
        findView();
        initData();
        getTestDetailBean();
    }

    @Override
    protected void findView() {
        //标题栏
        ibLeft = (ImageButton) findViewById(R.id.ib_leftview);
        midTitle = (TextView) findViewById(R.id.tv_midtext);

        //删改
        deleteTest = (TextView) findViewById(R.id.test_del);
        fixTest = (TextView) findViewById(R.id.test_fix);
        setTest = (TextView) findViewById(R.id.test_fix_setting);

        //进度条
        empty_line = (TestScheduleView) findViewById(R.id.empty_line);
        test_start_bot = (TextView) findViewById(R.id.test_start_bot);
        test_end_bot = (TextView) findViewById(R.id.test_end_bot);

        test_title_this = (TextView) findViewById(R.id.test_title_this);
        test_count_this = (TextView) findViewById(R.id.test_count_this);
        test_course_this = (TextView) findViewById(R.id.test_course_this);
        test_unit_this = (TextView) findViewById(R.id.test_unit_this);
        test_starttime_this = (TextView) findViewById(R.id.test_starttime_this);
        test_endtime_this = (TextView) findViewById(R.id.test_endtime_this);
        test_classes_this = (TextView) findViewById(R.id.test_classes_this);
        test_setting_state = (TextView) findViewById(R.id.test_setting_state);

        ibLeft.setOnClickListener(this);
        deleteTest.setOnClickListener(this);
        fixTest.setOnClickListener(this);
        setTest.setOnClickListener(this);

    }

    @Override
    public void initData() {
        midTitle.setText("作业详情");
        ibLeft.setImageResource(R.drawable.public_title_backview);
        TestId = getIntent().getIntExtra("TestId", 0);
        // The Classes object passed under "myClass"; its id is used for deletion, and the object
        // is forwarded to the edit and settings screens.
        mClass=(Classes)getIntent().getExtras().get("myClass");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_leftview:
                finish();
                break;
            case R.id.test_del:
                // Deletion goes through a confirmation dialog instead of running at once.
                dialog();
                break;
            case R.id.test_fix:
                Intent browseIntetnt = new Intent(TestDetailsActivity.this, TestBrowseUpActivity.class);
                // Passes the loaded bean, a "fix" flag of 0 and the class to the edit screen; this
                // activity stays on the back stack.
                browseIntetnt.putExtra("testDetailBean",testDetailBeans);
                browseIntetnt.putExtra("fix", 0);

                browseIntetnt.putExtra("myClass",mClass);

                startActivity(browseIntetnt);


                break;
            case R.id.test_fix_setting:
                Intent intent = new Intent(TestDetailsActivity.this, TestSettingActivity.class);
                ArrayList<Integer> ClassIDlist = new ArrayList<Integer>();
                // Copies each assigned class id into a list that can travel as an Intent extra.
                for (int i = 0; i < testDetailBeans.getDetail().getClasses().size(); i++) {
                    ClassIDlist.add(testDetailBeans.getDetail().getClasses().get(i).getId());
                }
                intent.putExtra("myClass",mClass);

                intent.putIntegerArrayListExtra("classIDs", ClassIDlist);
                // The start time is sent only for a test that has started, so otherwise the
                // settings screen gets no "startTime" extra.
                if (testDetailBeans.getDetail().isStarted()) {
                    intent.putExtra("startTime", testDetailBeans.getDetail().getStartDate());
                }

                intent.putExtra("testDetailBean",testDetailBeans);
                intent.putExtra("testId",testDetailBeans.getDetail().getId());
                startActivity(intent);
                break;
        }
    }

    /**
     * Asks for confirmation, naming the test title, before sending the delete request; cancelling
     * only closes the dialog.
     */
    protected void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认要删除 " + testDetailBeans.getDetail().getTitle() + " 吗？");
        builder.setTitle("删除提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the user id, class id and test id as strings; on success the activity
                // closes, and on failure only a toast is shown.
                new TestManager(TestDetailsActivity.this).managerDeleteTest(mUser.getUserID(), mClass.getClassID() + "", TestId + "", new TestManager.DeleteTestManagerCallback() {
                    @Override
                    public void requestSuccessed() {
                        ToastUtil.showToast(TestDetailsActivity.this, "删除测试成功");
                        finish();
                    }

                    @Override
                    public void requestFailed() {
                        ToastUtil.showToast(TestDetailsActivity.this, "删除测试失败");
                    }
                });

                // The dialog closes right after the request is sent, without waiting for its
                // result.
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Requests the test's details and, on success, fills every field on screen; on failure nothing
     * on screen changes.
     */
    public void getTestDetailBean() {
        new TestManager(TestDetailsActivity.this).managerGetTestDetail(mUser.getUserID(), "-1", TestId + "", new TestManager.TestDetailManagerCallback() {
            @Override
            public void request_Started_Successed(TestDetailBean testDetailBean) {
                // The settings button appears only once the details have loaded, so its handler
                // has a bean to read.
                setTest.setVisibility(View.VISIBLE);
                testDetailBeans = testDetailBean;
                test_title_this.setText(testDetailBeans.getDetail().getTitle() + "");
                test_count_this.setText("共" + testDetailBeans.getDetail().getQuestionCount() + "小题");

                int SubmitUsers;
                int NoSubMitUsers;

                // A null user list counts as zero users.
                if (testDetailBeans.getDetail().getSubmitUsers() == null) {
                    SubmitUsers = 0;
                } else {
                    SubmitUsers = testDetailBeans.getDetail().getSubmitUsers().size();
                }
                if (testDetailBeans.getDetail().getNotSubmitUsers() == null) {
                    NoSubMitUsers = 0;
                } else {
                    NoSubMitUsers = testDetailBeans.getDetail().getNotSubmitUsers().size();
                }
                //作业状态显示
                if (!testDetailBeans.getDetail().isStarted()) {
                    // There are three states: not started; started with no not-submitted list,
                    // shown as finished; otherwise a count, so 3 submitted and 5 not submitted
                    // gives "3/8".
                    test_setting_state.setText("未开始");
                    test_setting_state.setBackgroundResource(R.drawable.test_state_unstart);
                    test_setting_state.setTextColor(Color.parseColor("#d1d1d1"));
                } else if (testDetailBeans.getDetail().isStarted() && testDetailBeans.getDetail().getNotSubmitUsers() == null) {
                    test_setting_state.setText("已完成");
                    test_setting_state.setBackgroundResource(R.drawable.test_state_finish);
                    test_setting_state.setTextColor(Color.parseColor("#9ddc6a"));
                } else {
                    test_setting_state.setText(SubmitUsers + "/" + (NoSubMitUsers + SubmitUsers));
                    test_setting_state.setBackgroundResource(R.drawable.test_state_starting);
                    test_setting_state.setTextColor(Color.parseColor("#ffcc7c"));
                }

                // The course shown is the title of the first question source only.
                Courses = testDetailBeans.getDetail().getQuestionFrom().get(0).getTitle() + "";
                test_course_this.setText(Courses);
                // 判断是否开始
                if (testDetailBeans.getDetail().isStarted()) {
                    long start = testDetailBean.getDetail().getStartDate();
                    long end = testDetailBean.getDetail().getEndDate();
                    long thistime = new Date().getTime();
                    int ratios;

                    // The bar shows the elapsed share of the test window as a percentage: start
                    // 1000, end 2000 and now 1500 give (500 / 1000) * 100 = 50. Until the start
                    // time has passed, the bar is fixed at 50.
                    if (thistime > start) {
                        ratios = (int) ((((double) thistime - (double) start) / ((double) end - (double) start)) * 100);
                    } else {
                        ratios = 50;
                    }
                    // The end marker keeps the pending style while the end time has not passed and
                    // some users have not submitted; otherwise it takes the same style as the
                    // start marker.
                    if (end >= thistime && testDetailBean.getDetail().getNotSubmitUsers() != null) {
                        test_end_bot.setBackgroundResource(R.drawable.test_time_shape);
                    } else {
                        test_end_bot.setBackgroundResource(R.drawable.test_state_start);
                    }
                    test_start_bot.setBackgroundResource(R.drawable.test_state_start);
                    empty_line.setProgress(ratios, 2);
                } else {
                    // A test that has not started yet can still be deleted or edited, so those
                    // buttons are revealed only in this branch.
                    test_end_bot.setBackgroundResource(R.drawable.test_time_shape);
                    deleteTest.setVisibility(View.VISIBLE);
                    fixTest.setVisibility(View.VISIBLE);
                }

                // Walks every unit under every question source, in order.
                for (int i = 0; i < testDetailBeans.getDetail().getQuestionFrom().size(); i++) {
                    for (int j = 0; j < testDetailBeans.getDetail().getQuestionFrom().get(i).getSubIds().size(); j++) {
                        Units.append(testDetailBeans.getDetail().getQuestionFrom().get(i).getSubIds().get(j).getTitle() + " ");
                    }
                }
                test_unit_this.setText(Units.toString());

                // The start and end values are epoch milliseconds, formatted in the device's
                // default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
                test_starttime_this.setText(sdf.format(new Date(testDetailBeans.getDetail().getStartDate())));
                test_endtime_this.setText(sdf.format(new Date(testDetailBeans.getDetail().getEndDate())));
                // Builds the multi-line class list, one name per line after the initial break.
                for (TestDetailBean.DetailEntity.ClassesEntity classes : testDetailBeans.getDetail().getClasses()) {
                    Classes = Classes + classes.getName() + "\n";
                }
                for (TestDetailBean.DetailEntity.ClassesEntity class_id : testDetailBeans.getDetail().getClasses()) {
                    classesId.add(class_id.getId());
                }

                test_classes_this.setText(Classes);
            }

            @Override
            public void request_Failed() {

            }
        });
    }
}
