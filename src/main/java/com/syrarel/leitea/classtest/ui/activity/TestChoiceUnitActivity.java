/*
 * Lists the units of a chosen course, or the question types of a chosen tag, and opens
 * TestBrowseUpActivity for the tapped row so questions can be added to the test being built. It is
 * entered either from TestChoiceActivity, with a title, courseId or tagId and a
 * ReleaseModifyTestBean holding one question source, or with the testDetailBean of an existing
 * test, whose first question source then sets the id and type. initData settles courseID or tagId,
 * picks the matching adapter and asks TestManager for units or question types, appending them to
 * mCourse or mQuestionType. The browse screen is started for a result, and an updated bean coming
 * back is handed to the active adapter.
 */
package com.syrarel.leitea.classtest.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.classtest.manager.TestManager;
import com.syrarel.leitea.classtest.model.Course;
import com.syrarel.leitea.classtest.model.QuestionType;
import com.syrarel.leitea.classtest.model.ReleaseModifyTestBean;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.ui.adapter.Test_choice_Unit_listView_Adapter;
import com.syrarel.leitea.classtest.ui.adapter.Test_choice_quesTagID_ListView_Adapter;
import com.syrarel.leitea.entity.Classes;

import java.util.ArrayList;
import java.util.List;

public class TestChoiceUnitActivity extends BaseActivity {
    private ImageButton ibLeft;//回退键
    private TextView midTitle;//标题
    private TextView test_course_unit;//课程名字
    private ListView test_course_Unit_listView;//课程展示列表

    private Test_choice_Unit_listView_Adapter unitAdapter;
    private Test_choice_quesTagID_ListView_Adapter tagAdapter;
    //跳转页面课程信息
    private LinearLayout test_unit_chenge_click;//课程更换
    /**
     * courseID is checked before tagId both in initData and on tap, so if both end up non-zero the
     * course path wins; if both stay 0, no adapter is set and nothing is fetched.
     */
    private int courseID;
    private int tagId;
    private int type;//课程数据类型
    /**
     * Holds the course or tag id that is sent to TestManager for the fetch.
     */
    private int thisType;
    /**
     * Id of the tapped unit or question type, sent to the browse screen as relationId.
     */
    private int relationId;
    private int testId;
    private Classes mClass;
    private TestDetailBean testDetailBean;
    private List<Course.UnitsEntity> mCourse = new ArrayList<>();
    private List<QuestionType.QuestionTypesEntity> mQuestionType = new ArrayList<>();
    private ReleaseModifyTestBean releaseTest;
    /**
     * Used both as the request code and as the result code that onActivityResult expects.
     */
    private final int ADD_TEST_ = 3;//添加题目执行码

    private ReleaseModifyTestBean.QuestionFromEntity questionFromEntity;
    private List<ReleaseModifyTestBean.QuestionFromEntity> questionFromEntityList;
    private List<ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity> subIdsEntityList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_choice_unit);
        findView();
        initData();
    }


    @Override
    protected void findView() {
        ibLeft = (ImageButton) findViewById(R.id.ib_leftview);
        midTitle = (TextView) findViewById(R.id.tv_midtext);
        test_course_Unit_listView = (ListView) findViewById(R.id.test_course_Unit_listView);
        test_course_unit = (TextView) findViewById(R.id.test_course_unit);

        //跳转页面课程信息
        test_unit_chenge_click = (LinearLayout) findViewById(R.id.test_unit_chenge_click);
    }

    @Override
    public void initData() {
        //获取本页面传过去的全局变量
        mClass = (Classes) getIntent().getExtras().get("myClass");

        ibLeft.setOnClickListener(this);
        test_unit_chenge_click.setOnClickListener(this);

        // Path from the course list: it needs both the bean and the title. The type comes from the
        // bean's first question source, which TestChoiceActivity always fills with one entry; a
        // missing courseId or tagId extra reads as 0.
        if (getIntent().getSerializableExtra("ReleaseTestBean") != null && getIntent().getStringExtra("courseTitle") != null) {

            releaseTest = (ReleaseModifyTestBean) getIntent().getSerializableExtra("ReleaseTestBean");

            questionFromEntityList = releaseTest.getQuestionFrom();
            questionFromEntity = questionFromEntityList.get(0);
            subIdsEntityList = new ArrayList<>();

            test_course_unit.setText(getIntent().getStringExtra("courseTitle"));
            type = questionFromEntity.getType();
            if (type == 1) {
                courseID = getIntent().getIntExtra("courseId", 0);
                midTitle.setText("选择单元");
            } else if (type == 2) {
                tagId = getIntent().getIntExtra("tagId", 0);
                midTitle.setText("选择试题");
            }
        }

        ibLeft.setImageResource(R.drawable.public_title_backview);

        // Path from an existing test: this overrides the first block. The first source's id
        // becomes courseID for type 1 and tagId for any other type, unlike the first block, which
        // only handles 2.
        if (getIntent().getSerializableExtra("testDetailBean") != null) {
            testDetailBean = (TestDetailBean) getIntent().getSerializableExtra("testDetailBean");
            //获取Release和Modify所需数据类
            releaseTest = (ReleaseModifyTestBean) getIntent().getSerializableExtra("ReleaseTestBean");


            thisType = testDetailBean.getDetail().getQuestionFrom().get(0).getId();

            type = testDetailBean.getDetail().getQuestionFrom().get(0).getType();
            if (type == 1) {
                courseID = thisType;
            } else {
                tagId = thisType;
            }
            test_course_unit.setText(testDetailBean.getDetail().getQuestionFrom().get(0).getTitle());
        }

        test_course_Unit_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TestChoiceUnitActivity.this, TestBrowseUpActivity.class);
                Bundle bundle = new Bundle();
                ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity bean = new ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity();
                // position indexes mCourse on the course path and mQuestionType on the tag path,
                // matching the adapter that initData attached.
                if (courseID != 0) {
                    relationId = mCourse.get(position).getId();
                    intent.putExtra("type", 1);
                } else if (tagId != 0) {
                    relationId = mQuestionType.get(position).getId();
                    intent.putExtra("type", 2);
                }
                intent.putExtra("fix", 1);
                intent.putExtra("relationId", relationId);


                bundle.putSerializable("ReleaseTestBean", releaseTest);

                //判断传入数据在哪种模式下
                testDetailBean = (TestDetailBean) getIntent().getSerializableExtra("testDetailBean");
                bundle.putSerializable("testDetailBean", testDetailBean);

                intent.putExtras(bundle);
                intent.putExtra("myClass", mClass);
                // The browse screen must finish with result code ADD_TEST_ for its bean to come
                // back here.
                startActivityForResult(intent, ADD_TEST_);
            }
        });


        if (courseID != 0) {
            thisType = courseID;

            // Repeats the existing-test overrides. Here thisType gets the same id already placed
            // in courseID, and testId and relationId are also recorded; relationId is replaced
            // again on each tap.
            if (getIntent().getSerializableExtra("testDetailBean") != null) {
                testDetailBean = (TestDetailBean) getIntent().getSerializableExtra("testDetailBean");

                testId = testDetailBean.getDetail().getId();
                thisType = testDetailBean.getDetail().getQuestionFrom().get(0).getId();
                relationId = testDetailBean.getDetail().getQuestionFrom().get(0).getId();
                type = testDetailBean.getDetail().getQuestionFrom().get(0).getType();
                test_course_unit.setText(testDetailBean.getDetail().getQuestionFrom().get(0).getTitle());

                type = testDetailBean.getDetail().getQuestionFrom().get(0).getType();

                if (type == 1) {
                    midTitle.setText("选择单元");
                } else if (type == 2) {
                    midTitle.setText("选择试题");
                }
            }

            // The adapter gets the current bean, and onActivityResult later gives it a newer one
            // through setRefere.
            unitAdapter = new Test_choice_Unit_listView_Adapter(this, mCourse, releaseTest);

            test_course_Unit_listView.setAdapter(unitAdapter);

            new TestManager(this).managerGetCourse(mUser.getUserID(), thisType + "", new TestManager.CourseManagerCallback() {

                @Override
                public void requestCourseSuccessed(Course course) {

                    // Appends to the list, which is empty at this point because initData runs once
                    // per creation; a failure leaves the list empty with no message.
                    mCourse.addAll(course.getUnits());
                    unitAdapter.notifyDataSetChanged();
                }

                @Override
                public void requestCourseFailed() {

                }
            });
        } else if (tagId != 0) {

            // Mirrors the course branch, using question types, tagAdapter and
            // managerGetQuestionType.
            thisType = tagId;

            if (getIntent().getSerializableExtra("testDetailBean") != null) {
                testDetailBean = (TestDetailBean) getIntent().getSerializableExtra("testDetailBean");

                testId = testDetailBean.getDetail().getId();
                thisType = testDetailBean.getDetail().getQuestionFrom().get(0).getId();
                relationId = testDetailBean.getDetail().getQuestionFrom().get(0).getId();
                type = testDetailBean.getDetail().getQuestionFrom().get(0).getType();
                test_course_unit.setText(testDetailBean.getDetail().getQuestionFrom().get(0).getTitle());

                type = testDetailBean.getDetail().getQuestionFrom().get(0).getType();

                if (type == 1) {
                    midTitle.setText("选择单元");
                } else if (type == 2) {
                    midTitle.setText("选择试题");
                }
            }

            tagAdapter = new Test_choice_quesTagID_ListView_Adapter(this, mQuestionType, releaseTest);
            test_course_Unit_listView.setAdapter(tagAdapter);


            new TestManager(this).managerGetQuestionType(mUser.getUserID(), thisType + "", new TestManager.QuestionTypeManagerCallback() {

                @Override
                public void requestSuccessed(QuestionType bean) {
                    mQuestionType.addAll(bean.getQuestionTypes());
                    tagAdapter.notifyDataSetChanged();
                }

                @Override
                public void requestFailed() {

                }
            });
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both codes must equal 3, so a back press, which returns RESULT_CANCELED, is ignored.
        if (requestCode == ADD_TEST_ && resultCode == ADD_TEST_) {

            // The bean is replaced only when one is returned; otherwise the adapter is handed the
            // bean it already had.
            if (data.getSerializableExtra("ReleaseTestBean") != null) {
                releaseTest = null;
                releaseTest = (ReleaseModifyTestBean) data.getSerializableExtra("ReleaseTestBean");
            }
            // Chooses the adapter by type, while initData chose by courseID; type 1 goes with the
            // course branch, which set unitAdapter.
            if (type == 1) {
                unitAdapter.setRefere(releaseTest);
            } else {

                tagAdapter.setRefere(releaseTest);
            }

        }

    }
    /**
     * 按钮事件接口
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // 重新选择课程单元
            case R.id.test_unit_chenge_click:
                // Both the change-course row and the back button close this screen, returning to
                // the course list, which reloads in its onResume.
                this.finish();
                break;
            //回退键
            case R.id.ib_leftview:
                this.finish();
                break;
            default:
                break;
        }
    }
}
