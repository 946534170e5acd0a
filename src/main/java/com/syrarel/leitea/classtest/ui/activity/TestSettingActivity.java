/*
 * Shows a settings screen where the user picks a start time, an end time and target classes for an
 * in-class test, then creates the test or updates an existing one through TestManager. onCreate
 * binds the views and then initData seeds the state from intent extras: the current class, and for
 * an edit the stored TestDetailBean. onClick opens date pickers or the class chooser, whose result
 * returns through onActivityResult. Publish runs validation first (publish or updatePublish) and
 * then the request (publishVoid or updateVoid). On success it adds a test card message to each
 * selected class's group conversation and moves to ChatActivity.
 */
package com.syrarel.leitea.classtest.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.classtest.manager.TestManager;
import com.syrarel.leitea.classtest.model.ReleaseModifyTestBean;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.ui.view.DatePickerPopWindow;
import com.syrarel.leitea.classtest.ui.view.DateTimePickDialogUtil;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.message.activity.ChatActivity;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.util.ToastUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the selected classes in three lists (ClassID, ClassName, mGroupId) and the chosen times as
 * epoch milliseconds; the publish paths read the time labels rather than the picker strings.
 */
public class TestSettingActivity extends BaseActivity {
    /**
     * Request code used when starting TestGradeActivity; onActivityResult matches on it to read
     * the class selection.
     */
    private final int TEST_GRADE = 3;
    private ImageButton ibLeft;
    private TextView midTitle;
    private LinearLayout test_starttime;
    private LinearLayout test_endtime;
    private LinearLayout test_classchoice;
    private LinearLayout test_setting_publish;
    private TextView test_starttime_set;
    private TextView test_endtime_set;
    private TextView test_classchoice_set;
    /**
     * ClassName, ClassID and mGroupId are filled together in initData so that index i of each
     * describes the same class; the chooser result later replaces them.
     */
    private ArrayList<String> ClassName = new ArrayList<String>();
    private ArrayList<Integer> ClassID = new ArrayList<Integer>();
    private ArrayList<String> mGroupId = new ArrayList<String>();
    /**
     * Id of the class the screen was opened for; it goes to TestGradeActivity as "classId".
     */
    private int This_CalssID;
    private String This_ClassNameRuil;
    private Classes mClass;
    private ArrayList<Integer> classIDs = new ArrayList<Integer>();
    private String startDateTime;
    private String endDateTime;
    private Boolean isStart = false;
    private int countQuestion = 0;
    /**
     * Epoch milliseconds filled by publish or updatePublish before publishVoid or updateVoid copy
     * them into the quiz entity.
     */
    private long endDateTimelong;
    private long startDateTimelong;
    private int testId;
    DateTimePickDialogUtil dateTimePicKDialog;
    private long startTime;
    /**
     * Request body sent to TestManager. A new test gets it from the "ReleaseTestBean" extra, which
     * carries the question sources. An edit may rebuild it from testDetailBean through
     * getReleaseBean.
     */
    private ReleaseModifyTestBean releaseTest;

    /**
     * Set only when an existing test is being edited; several branches test the "testDetailBean"
     * extra to tell editing from creating.
     */
    private TestDetailBean testDetailBean;
    String update;
    private String update1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_setting);
        findView();
        initData();
    }

    @Override
    protected void findView() {
        ibLeft = (ImageButton) findViewById(R.id.ib_leftview);
        midTitle = (TextView) findViewById(R.id.tv_midtext);
        test_starttime = (LinearLayout) findViewById(R.id.test_starttime);
        test_endtime = (LinearLayout) findViewById(R.id.test_endtime);
        test_classchoice = (LinearLayout) findViewById(R.id.test_classchoice);
        test_setting_publish = (LinearLayout) findViewById(R.id.test_setting_publish);
        test_starttime_set = (TextView) findViewById(R.id.test_starttime_set);
        test_endtime_set = (TextView) findViewById(R.id.test_endtime_set);
        test_classchoice_set = (TextView) findViewById(R.id.test_classchoice_set);

        ibLeft.setOnClickListener(this);
        test_starttime.setOnClickListener(this);
        test_endtime.setOnClickListener(this);
        test_classchoice.setOnClickListener(this);
        test_setting_publish.setOnClickListener(this);
    }

    @Override
    public void initData() {
        if (getIntent().getExtras().get("myClass") != null) {
            mClass = (Classes) getIntent().getExtras().get("myClass");
        }

        midTitle.setText("设置");
        ibLeft.setImageResource(R.drawable.public_title_backview);
        test_starttime_set.setText("立即发布");
        test_endtime_set.setText("请选择");
        // Both strings get the current time in the spaced pattern; publishing later reads the
        // TextViews, not these fields.
        SimpleDateFormat nowDate = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        startDateTime = nowDate.format(new Date(System.currentTimeMillis()));
        endDateTime = nowDate.format(new Date(System.currentTimeMillis()));
        releaseTest = (ReleaseModifyTestBean) getIntent().getSerializableExtra("ReleaseTestBean");

        // By default the only selected class is the one the screen was opened from.
        mGroupId.add(mClass.getGroupID());
        This_ClassNameRuil = mClass.getClassname();
        This_CalssID = mClass.getClassID();
        ClassID.add(This_CalssID);
        ClassName.add(This_ClassNameRuil);//把ClassList初始化为进入此activity时的班级

        if (getIntent().getIntExtra("startTime", 0) != 0) {//修改随堂测试
        }

        // Editing replaces the default selection with every class of the stored test. The label
        // lists the names one per line after a leading newline, so classes A and B give
        // "\nA\nB\n".
        if (getIntent().getSerializableExtra("testDetailBean")!=null){//修改随堂测试
            testDetailBean = (TestDetailBean) getIntent().getSerializableExtra("testDetailBean");
            String ss = DateUtil.parseDateLong(testDetailBean.getDetail().getStartDate(),"yyyy年MM月dd日 HH:mm");
            test_starttime_set.setText(ss);
            List<TestDetailBean.DetailEntity.ClassesEntity> classes = testDetailBean.getDetail().getClasses();
            String ClassesNameChooseed = "\n";
            ClassID.clear();
            mGroupId.clear();
            ClassName.clear();
            for (int n = 0; n < classes.size(); n++) {
                ClassesNameChooseed = ClassesNameChooseed + classes.get(n).getName() + "\n";
                ClassID.add(classes.get(n).getId());
                mGroupId.add(classes.get(n).getGroupId());
                ClassName.add(classes.get(n).getName());
            }
            test_classchoice_set.setText(ClassesNameChooseed);
        }else {
            test_classchoice_set.setText(This_ClassNameRuil);
        }

        if (startDateTimelong!=0&&getIntent().getSerializableExtra("testDetailBean")!=null){//修改随堂测试
            testDetailBean = (TestDetailBean) getIntent().getSerializableExtra("testDetailBean");
            releaseTest = getReleaseBean();
            String s = DateUtil.parseDateLong(startDateTimelong,"yyyy年MM月dd日 HH:mm");
            test_starttime_set.setText(s);
            String ss = DateUtil.parseDateLong(startDateTimelong,"yyyy年MM月dd日 HH:mm");
            test_endtime_set.setText(ss);
        }else if (getIntent().getSerializableExtra("testDetailBean")!=null){
            testDetailBean = (TestDetailBean) getIntent().getSerializableExtra("testDetailBean");
            startDateTimelong = testDetailBean.getDetail().getStartDate();
            endDateTimelong = testDetailBean.getDetail().getEndDate();
            if (releaseTest == null) {
                releaseTest = getReleaseBean();
            } else {//添加新题后发布：沿用测验的截止时间
                test_endtime_set.setText(DateUtil.parseDateLong(endDateTimelong, "yyyy年MM月dd日 HH:mm"));
            }
        }
    }

    /**
     * Builds an update request from testDetailBean. The sub-types of every question source are
     * flattened into one list, but the id and type come from source 0 only, so the result always
     * holds exactly one QuestionFromEntity. For example, sources with 2 and 3 sub-types give one
     * entry with 5 sub-types that carries source 0's id and type. getQuestionFrom() must be
     * non-empty because of get(0).
     */
    private ReleaseModifyTestBean getReleaseBean() {
        ReleaseModifyTestBean releaseTest = new ReleaseModifyTestBean();

        releaseTest.setUserId(Integer.parseInt(mUser.getUserID()));

        int testId = testDetailBean.getDetail().getId();//测试id

        int thisType = testDetailBean.getDetail().getQuestionFrom().get(0).getId();//题目来源id

        int type = testDetailBean.getDetail().getQuestionFrom().get(0).getType();//题目来源type类型

        List<TestDetailBean.DetailEntity.QuestionFromEntity> questionFrom = testDetailBean.getDetail().getQuestionFrom();//题目来源列表

        List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity> subIds = new ArrayList<>();

        for (int g = 0; g < questionFrom.size(); g++) {
            List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity> subIds1 = questionFrom.get(g).getSubIds();
            subIds.addAll(subIds1);
        }

        List<ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity> subIdsEntityList = new ArrayList<>();
        // Each sub-type is converted to the request form, keeping only its id and the ids of its
        // questions in their original order.
        for (int i = 0; i < subIds.size(); i++) {
            ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity subIdsEntity = new ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity();

            subIdsEntity.setId(subIds.get(i).getId());//子题型id

            List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity> questions = subIds.get(i).getQuestions();//子题型下的题目list

            List<Integer> list = new ArrayList<>();

            for (int j = 0; j < questions.size(); j++) {
                list.add(questions.get(j).getId());
            }

            subIdsEntity.setQuestionIds(list);

            subIdsEntityList.add(subIdsEntity);
        }

        //ClassList
        List<TestDetailBean.DetailEntity.ClassesEntity> classes = testDetailBean.getDetail().getClasses();
        // Class ids come from the stored test, not from the current selection; updateVoid later
        // overwrites them with ClassID.
        List<Integer> classID = new ArrayList<>();
        for (int cl = 0; cl < classes.size(); cl++) {
            TestDetailBean.DetailEntity.ClassesEntity classesEntity = classes.get(cl);
            classID.add(classesEntity.getId());
        }
        releaseTest.setClassIds(classID);

        ReleaseModifyTestBean.QuestionFromEntity questionFromEntity = new ReleaseModifyTestBean.QuestionFromEntity();
        questionFromEntity.setId(thisType);
        questionFromEntity.setType(type);
        questionFromEntity.setSubIds(subIdsEntityList);

        List<ReleaseModifyTestBean.QuestionFromEntity> questionFromEntityList = new ArrayList<>();
        questionFromEntityList.add(questionFromEntity);

        releaseTest.setQuestionFrom(questionFromEntityList);

        // The quiz keeps the stored id, start, end and title; updateVoid replaces start, end and
        // title before sending.
        ReleaseModifyTestBean.QuizEntity quizEntity = new ReleaseModifyTestBean.QuizEntity();
        quizEntity.setId(testId);
        quizEntity.setStartDate(testDetailBean.getDetail().getStartDate());
        quizEntity.setEndDate(testDetailBean.getDetail().getEndDate());
        quizEntity.setTitle(testDetailBean.getDetail().getTitle());

        releaseTest.setQuiz(quizEntity);
        releaseTest.setUserId(Integer.parseInt(mUser.getUserID()));
        return releaseTest;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; the switch then routes this screen's views.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.test_starttime:
                // The inner if has no braces, so the break runs only when an edited test has
                // already started; otherwise execution falls through and opens the picker. When
                // creating, the outer check fails and testDetailBean is never dereferenced.
                if (getIntent().getSerializableExtra("testDetailBean")!=null)
                if (testDetailBean.getDetail().isStarted()){
                    ToastUtil.showToast(this, "测验已开始，不可修改");
                    break;
                }
                Date date = new Date();
                // The picker starts at the current time in compact form. The string it reports is
                // written into the label unchanged, and publish or updatePublish later parse that
                // label, so its format has to match the patterns they use.
                DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                DatePickerPopWindow popWindow = new DatePickerPopWindow(this, df.format(date));
                popWindow.setDateChangeListener(new DatePickerPopWindow.DateChangeListener() {
                    @Override
                    public void onDateChanged(String dateString) {
                        test_starttime_set.setText(dateString);
                        startDateTime = dateString;
                    }
                });
                // The window is dimmed to half opacity while the popup is open; the dismiss
                // listener below restores full opacity, so the two must stay paired.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                //设置背景颜色的透明度
                lp.alpha = 0.5f;
                getWindow().setAttributes(lp);
                popWindow.showAsDropDown(test_classchoice);
                popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        //设置背景颜色的透明度
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                });
                break;
            case R.id.test_endtime:
                // The end time has no started check, so it can be changed even for a test that is
                // already running.
                Date date1 = new Date();
                DateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
                DatePickerPopWindow popWindow1 = new DatePickerPopWindow(this, df1.format(date1));
                popWindow1.setDateChangeListener(new DatePickerPopWindow.DateChangeListener() {
                    @Override
                    public void onDateChanged(String dateString) {
                        test_endtime_set.setText(dateString);
                        endDateTime = dateString;
                    }
                });
                WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                //设置背景颜色的透明度
                lp1.alpha = 0.5f;
                getWindow().setAttributes(lp1);
                popWindow1.showAsDropDown(test_classchoice);
                popWindow1.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp1 = getWindow().getAttributes();
                        //设置背景颜色的透明度
                        lp1.alpha = 1f;
                        getWindow().setAttributes(lp1);
                    }
                });
                break;
            case R.id.test_classchoice:
                // The current selection is passed along so the chooser can preselect it; the
                // result comes back to onActivityResult under TEST_GRADE.
                Intent intent = new Intent(this,
                        TestGradeActivity.class);
                intent.putExtra("classId", This_CalssID);
                intent.putIntegerArrayListExtra("classIDChoosed", ClassID);
                intent.putStringArrayListExtra("classNameChoosed", ClassName);
                intent.putStringArrayListExtra("GroupIDChoosed", mGroupId);
                startActivityForResult(intent, TEST_GRADE);
                break;
            case R.id.test_setting_publish:
                // The create path runs only when neither a "testId" string extra nor a
                // "testDetailBean" extra is present; either one switches to the update path.
                if (getIntent().getStringExtra("testId") == null&&
                        getIntent().getSerializableExtra("testDetailBean")==null) {
                    publish();
                } else {
                    updatePublish();
                }
                break;
            case R.id.ib_leftview:
                finish();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so cancelling the chooser keeps the previous selection. data
        // must carry the three list extras read below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TEST_GRADE:
                    mGroupId.clear();
                    // The group ids are always replaced. When both the returned names and ids are
                    // empty, ClassID and ClassName are kept and the label is left as it was.
                    mGroupId.addAll(data.getStringArrayListExtra("ClassGroupId"));
                    if (data.getStringArrayListExtra("ClassName").isEmpty() && data.getIntegerArrayListExtra("ClassID").isEmpty()) {
                        String ClassesNameChooseed = "\n";
                        for (String className : ClassName) {
                            ClassesNameChooseed = ClassesNameChooseed + className + "\n";
                        }
                    } else {
                        ClassID.clear();
                        ClassName.clear();
                        // The returned ArrayLists replace the fields, so the clear() calls above
                        // only empty the previous list instances.
                        ClassName = data.getStringArrayListExtra("ClassName");
                        ClassID = data.getIntegerArrayListExtra("ClassID");
                        String ClassesNameChooseed = "\n";
                        for (String str : ClassName) {
                            ClassesNameChooseed = ClassesNameChooseed + str + "\n";
                        }
                        test_classchoice_set.setText(ClassesNameChooseed);
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Resolves the start: the "立即发布" placeholder means now; otherwise the label is parsed to
     * seconds and multiplied by 1000. Checks then run in order: an end time was chosen, start is
     * not after end, end is not in the past, and the class label is not the "选择班级" placeholder.
     * The first failing check shows a toast and stops. Equal start and end pass, because only > is
     * rejected.
     */
    public void publish() {
        if (test_starttime_set.getText().toString().equals("立即发布")) {
            startDateTimelong = new Date().getTime();
        } else {
            String timeStamp1 = date2TimeStamp(test_starttime_set.getText().toString(), "yyyy年MM月dd日HH:mm");
            Log.i("dddd", timeStamp1);
            // Going through seconds drops sub-second precision: a parse result of 1500000000123 ms
            // becomes "1500000000" and then 1500000000000.
            startDateTimelong = Long.parseLong(timeStamp1) * 1000L;
        }

        if (test_endtime_set.getText().toString().equals("请选择")) {
            ToastUtil.showToast(TestSettingActivity.this, "结束时间不能为空");
        } else {
            String timeStamp2 = date2TimeStamp(test_endtime_set.getText().toString(), "yyyy年MM月dd日HH:mm");
            Log.i("dddd", timeStamp2);
            endDateTimelong = Long.parseLong(timeStamp2) * 1000L;
            if (startDateTimelong > endDateTimelong) {
                ToastUtil.showToast(TestSettingActivity.this, "结束时间不能晚于开始时间");
            } else if (new Date().getTime() > endDateTimelong) {
                ToastUtil.showToast(TestSettingActivity.this, "结束时间不能晚于当前时间");
            } else if (test_classchoice_set.getText().toString().trim().equals("选择班级")) {
                ToastUtil.showToast(TestSettingActivity.this, "班级选择不能为空");
            } else {
                publishVoid();
            }
        }
    }

    /**
     * 将时间字符串转换为秒级时间戳，解析失败时返回空串
     */
    public static String date2TimeStamp(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return String.valueOf(sdf.parse(date_str).getTime() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Unlike publish, a placeholder start keeps the startDateTimelong already loaded by initData
     * instead of using now. A parse failure is only logged and also keeps that earlier value. The
     * start is parsed straight to milliseconds, while the end goes through date2TimeStamp and is
     * cut to whole seconds; the checks afterwards match publish.
     */
    public void updatePublish() {
        String s = test_starttime_set.getText().toString();
        if (!s.equals("立即发布")) {
            try {
                Date date = new SimpleDateFormat("yyyyy年MM月dd日 HH:mm").parse(s);
                Log.i("dsd1", startDateTime);
                startDateTimelong = date.getTime();
                Log.i("dsd2", startDateTimelong + "");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (test_endtime_set.getText().toString().trim().equals("请选择")) {
            ToastUtil.showToast(TestSettingActivity.this, "结束时间不能为空");
        } else {
            String timeStamp2 = date2TimeStamp(test_endtime_set.getText().toString(), "yyyy年MM月dd日HH:mm");
            Log.i("dddd", timeStamp2);
            endDateTimelong = Long.parseLong(timeStamp2) * 1000L;
            if (startDateTimelong > endDateTimelong) {
                ToastUtil.showToast(TestSettingActivity.this, "结束时间不能晚于开始时间");
            } else if (new Date().getTime() > endDateTimelong) {
                ToastUtil.showToast(TestSettingActivity.this, "结束时间不能晚于当前时间");
            } else if (test_classchoice_set.getText().toString().trim().equals("选择班级")) {
                ToastUtil.showToast(TestSettingActivity.this, "班级选择不能为空");
            } else {
                updateVoid();
            }
        }
    }

    /**
     * Changes the quiz inside releaseTest in place, so releaseTest must be non-null and already
     * hold a quiz. That holds when it came from the intent or from getReleaseBean.
     */
    public void updateVoid() {
        ReleaseModifyTestBean.QuizEntity quizEntity = releaseTest.getQuiz();
        quizEntity.setStartDate(startDateTimelong);
        quizEntity.setEndDate(endDateTimelong);
        // A test that has already started keeps a title built from its stored start; otherwise the
        // title follows the newly chosen start.
        if (getIntent().getSerializableExtra("testDetailBean") != null && testDetailBean.getDetail().isStarted()) {
            String ss = DateUtil.parseDateLong(testDetailBean.getDetail().getStartDate(), "yyyy年MM月dd日HH:mm");
            quizEntity.setTitle(ss + "测验");
        } else {
            String ss = DateUtil.parseDateLong(startDateTimelong, "yyyy年MM月dd日 HH:mm");
            quizEntity.setTitle(ss + "测验");
        }
        releaseTest.setQuiz(quizEntity);
        // Sends the current selection; the list is passed as the same instance the activity holds,
        // not as a copy.
        releaseTest.setClassIds(ClassID);
        TestManager testManager = new TestManager(TestSettingActivity.this);
        testManager.managerUpdateTest(releaseTest, new TestManager.UpdateTestManagerCallback() {
            @Override
            public void requestSuccessed() {
                ToastUtil.showToast(TestSettingActivity.this, "随堂测试重新发布成功");
                for (String groupId : mGroupId) {
                    EMConversation conversation = EMChatManager.getInstance().getConversation(groupId);
                    EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);//TXT类型，可以根据需要换为其他类型
                    message.setChatType(EMMessage.ChatType.GroupChat);
                    TextMessageBody txtBody = new TextMessageBody("");
                    String startDate = DateUtil.parseDateLong(releaseTest.getQuiz().getStartDate(), "yyyy年MM月dd日");
                    String endDate = DateUtil.parseDateLong(releaseTest.getQuiz().getEndDate()
                            , "yyyy.MM.dd HH:mm");
                    message.addBody(txtBody);// 添加消息内容
                    message.setAttribute("addattribute_title", startDate + "测验");
                    message.setAttribute("addattribute_item", "截止时间:" + endDate);
                    // The update path takes the id already stored in the quiz; publishVoid uses
                    // the id the server returns instead.
                    message.setAttribute("addid", "" + releaseTest.getQuiz().getId());
                    message.setAttribute("addflag", "test_start_flag");
                    message.setReceipt(groupId);// 设置接收者（目前设置为组群ID即可，因为你是给群里的所有人发环信包）
                    conversation.addMessage(message);
                }
                    Intent intent2 = new Intent(TestSettingActivity.this, ChatActivity.class);
                    intent2.putExtra("chatType", 2);
                    intent2.putExtra("class", mClass);
                    startActivity(intent2);
                    finish();
            }

            @Override
            public void requestFailed() {
                // On failure the screen stays open with its state intact, so the user can press
                // publish again.
                ToastUtil.showToast(TestSettingActivity.this, "新建随堂测试失败!请检查网络连接或重新发布");
            }
        });
    }

    /**
     * Builds a fresh QuizEntity, replacing any quiz already in releaseTest. For an immediate start
     * it resets startDateTimelong to the current time again, just after publish checked it.
     * releaseTest must be the "ReleaseTestBean" extra with at least one question source.
     */
    public void publishVoid() {
        ReleaseModifyTestBean.QuizEntity quizEntities = new ReleaseModifyTestBean.QuizEntity();
        if (test_starttime_set.getText().toString().equals("立即发布")) {
            startDateTimelong = new Date().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm");
            String date = sdf.format(new Date(startDateTimelong));
            quizEntities.setTitle(date + "随堂测验");
        } else {
            quizEntities.setTitle(test_starttime_set.getText() + "随堂测验");
        }
        quizEntities.setUserId(Integer.parseInt(mUser.getUserID()));
        quizEntities.setStartDate(startDateTimelong);
        quizEntities.setEndDate(endDateTimelong);
        releaseTest.setQuiz(quizEntities);
        List<Integer> classIds = new ArrayList<>();
        // The ids are copied into a new list, so later changes to ClassID do not change the
        // request being sent.
        classIds.addAll(ClassID);//班级id
        releaseTest.setClassIds(classIds);

        getIntent().getStringExtra("queCounts");
        List<ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity> subIds = releaseTest.getQuestionFrom().get(0).getSubIds();
        // Adds up the question ids of every sub-type in the first source; sub-types with 3 and 2
        // questions add 5. The field is not reset between calls, so the total keeps growing.
        for (int i = 0; i < subIds.size(); i++) {
            countQuestion = countQuestion + subIds.get(i).getQuestionIds().size();
        }
        TestManager testManager = new TestManager(TestSettingActivity.this);
        testManager.managerReleaseTest(releaseTest, new TestManager.ReleaseTestManagerCallback() {
            @Override
            public void requestSuccessed(int testId) {
                ToastUtil.showToast(TestSettingActivity.this, "新建随堂测试成功");
                for (String groupId : mGroupId) {

                    EMConversation conversation = EMChatManager.getInstance().getConversation(groupId);

                    EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);//TXT类型，可以根据需要换为其他类型
                    message.setChatType(EMMessage.ChatType.GroupChat);
                    TextMessageBody txtBody = new TextMessageBody("");
                    String startDate = DateUtil.parseDateLong(releaseTest.getQuiz().getStartDate(), "yyyy年MM月dd日");
                    String endDate = DateUtil.parseDateLong(releaseTest.getQuiz().getEndDate()
                            , "yyyy.MM.dd HH:mm");
                    message.addBody(txtBody);// 添加消息内容
                    message.setAttribute("addattribute_title", startDate + "测验");
                    message.setAttribute("addattribute_item", "截止时间:" + endDate);
                    message.setAttribute("addid", "" + testId);
                    message.setAttribute("addflag", "test_start_flag");
                    message.setReceipt(groupId);// 设置接收者（目前设置为组群ID即可，因为你是给群里的所有人发环信包）
                    conversation.addMessage(message);
                }
                    Intent intent = new Intent(TestSettingActivity.this, ChatActivity.class);
                    intent.putExtra("chatType", 2);
                    intent.putExtra("class", mClass);
                    startActivity(intent);
                    finish();
            }

            @Override
            public void requestFailed() {
                ToastUtil.showToast(TestSettingActivity.this, "新建随堂测试失败!请检查网络连接或重新发布");
            }
        });

    }
}
