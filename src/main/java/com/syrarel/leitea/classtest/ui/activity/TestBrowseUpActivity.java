/*
 * Lists test questions and sends the teacher on to publish a new class test or republish an
 * existing one. The intent extra fix picks the mode. With fix 1, the selection comes from a
 * ReleaseModifyTestBean and getQuestionList pages questions from TestManager into
 * questionsEntityList. The adapter reports checked questions into list and queCounts, and addData
 * writes that selection into releaseTest before it is returned or passed to TestSettingActivity.
 * With fix 0, an existing TestDetailBean's questions are flattened, removals from
 * ModifyBrowAdapter are applied to that bean, and getReleaseBean rebuilds a request that toChat
 * submits before posting a notice into each class group chat.
 */
package com.syrarel.leitea.classtest.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.classtest.manager.TestManager;
import com.syrarel.leitea.classtest.model.QuestionListBean;
import com.syrarel.leitea.classtest.model.ReleaseModifyTestBean;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.ui.adapter.ModifyBrowAdapter;
import com.syrarel.leitea.classtest.ui.adapter.Test_Choice_BrowseUp_ListView_Adapter;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.message.activity.ChatActivity;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 试卷浏览页面
 */
public class TestBrowseUpActivity extends BaseActivity implements AbsListView.OnScrollListener {
    private TextView midTitle;
    private ImageButton ibLeft;
    private ListView test_browse_up;
    private LinearLayout test_tosubmit_click;
    private TextView tset_toSubmint_questionCount_show;
    /**
     * Selection being built in publish mode. It is read from the ReleaseTestBean extra, edited in
     * place by addData, and handed back or forwarded when leaving this screen.
     */
    private ReleaseModifyTestBean releaseTest;
    private QuestionListBean questionListBeans;
    private TestDetailBean testDetailBean;
    /**
     * Question source type sent with each list request. Publish mode sets it from the first
     * question source of releaseTest; getReleaseBean overwrites it in modify mode.
     */
    private int type;
    /**
     * Id of the unit whose questions are listed. It stays 0 when the relationId extra is absent or
     * 0, and it keys the sub-id entry that addData replaces.
     */
    private int relationId;
    private LinearLayout test_toadd_quiestion_click;
    /**
     * Id of the first question source of releaseTest, sent as the parent id of every list request.
     */
    private int parentId;
    private String courseTitle;
    private ReleaseModifyTestBean.QuestionFromEntity questionFromEntity;
    private List<ReleaseModifyTestBean.QuestionFromEntity> questionFromEntityList;
    /**
     * Questions loaded so far across all fetched pages in publish mode. Page 1 clears it and later
     * pages append; the list adapter receives it and positions index into it.
     */
    List<QuestionListBean.QuestionsEntity> questionsEntityList = new ArrayList<>();
    /**
     * Target of each row click. A new instance is assigned on every click before it is filled and
     * put in the bundle.
     */
    private TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity questionsEntity;
    /**
     * Modify mode's flat list of every question in testDetailBean, in source, then sub-id, then
     * question order. Row positions index into it.
     */
    private ArrayList<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity> questionsEntities;
    private int fix = 1;//判断是否从发布跳转过来的，fix==1为发布，fix==0为修改
    /**
     * Every year key found in the application's year-to-classes maps. getAllYear fills it and
     * getReleaseBean uses it to look up classes.
     */
    private ArrayList<Integer> allYears = new ArrayList<>();
    /**
     * Chat group ids of the classes the test targets. getReleaseBean rebuilds it and toChat reads
     * it, so getReleaseBean must run first.
     */
    private List<String> mGroupId = new ArrayList<>();
    private List<ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity> subIdsEntityList = new ArrayList<>();
    /**
     * A single entry reused by every addData call: it is removed and re-added under relationId
     * rather than created anew.
     */
    private ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity subIdsEntity
            = new ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity();
    /**
     * Class forwarded as the myClass extra to the screens opened from here, and as the class extra
     * to the chat screen.
     */
    private Classes mClass;
    /**
     * Year-to-classes maps taken from the application object, read when matching a test's class
     * ids to chat group ids.
     */
    private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses;
    /**
     * Ids of the checked questions as decimal strings. They are seeded from releaseTest on the
     * first load and given to the adapter; addData parses them back to integers.
     */
    private ArrayList<String> list = new ArrayList<>();
    /**
     * Total sub-question count across all questions in modify mode, summed while flattening
     * testDetailBean.
     */
    private int subQuestions = 0;
    private int totalSize;
    private Test_Choice_BrowseUp_ListView_Adapter adapter;
    /**
     * Sub-question count of the questions already selected when the page opened. The adapter's
     * reported counts are added to it for the label.
     */
    private int minCheckeds;
    /**
     * Sub-question count last reported by the adapter, forwarded as the queCounts extra when
     * publishing.
     */
    private int queCounts;
    /**
     * Empty-state page shown in place of the list when no questions are loaded.
     */
    private LoadingPage nullload_view;
    SwipeRefreshLayout nullRefresh;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Page number of the most recent page request, counted from 1. Scrolling increments it and a
     * failed request rolls it back.
     */
    int nextPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_browse_up);
        // The year maps are loaded and their keys gathered before initData, and findView runs
        // first because initData touches every view it looks up.
        mYearClasses = LEIApplication.getApplication().getYearClassesMap();
        getAllYear(mYearClasses);
        findView();
        initData();
    }

    /**
     * Clears allYears, then adds every key of every map in order. A year present in two maps is
     * added twice, and an empty list leaves allYears empty.
     */
    public void getAllYear(ArrayList<HashMap<Integer, ArrayList<Classes>>> testArr) {
        allYears.clear();
        if (testArr.size() > 0) {
            for (int i = 0; i < testArr.size(); i++) {
                HashMap<Integer, ArrayList<Classes>> testMap = testArr.get(i);
                for (Map.Entry<Integer, ArrayList<Classes>> entry : testMap.entrySet()) {
                    Integer key = entry.getKey();
                    allYears.add(key);
                }
            }
        }
    }

    @Override
    protected void findView() {
        ibLeft = (ImageButton) findViewById(R.id.ib_leftview);
        midTitle = (TextView) findViewById(R.id.tv_midtext);
        test_browse_up = (ListView) findViewById(R.id.test_browse_up);
        test_tosubmit_click = (LinearLayout) findViewById(R.id.test_tosubmit_click);
        test_toadd_quiestion_click = (LinearLayout) findViewById(R.id.test_toadd_quiestion_click);
        tset_toSubmint_questionCount_show = (TextView) findViewById(R.id.tset_toSubmint_questionCount_show);
        // All three clickable views route to onClick, which tells them apart by view id.
        ibLeft.setOnClickListener(this);
        test_tosubmit_click.setOnClickListener(this);
        test_toadd_quiestion_click.setOnClickListener(this);
        test_browse_up.setOnScrollListener(this);

        nullload_view = (LoadingPage) findViewById(R.id.test_browseup_load_view);
        // The empty-state page has its own pull-to-refresh, so pulling still works while the list
        // layout is hidden.
        nullRefresh = nullload_view.getNullRefresh();
        nullload_view.setEmpText("本单元下没有试题");
        nullRefresh.setColorSchemeResources(R.color.color_2d9ec6, R.color.color_ff8e20,
                R.color.color_ffc974, R.color.color_38c6f7);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.test_browseup_swipe_refreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6, R.color.color_ff8e20,
                R.color.color_ffc974, R.color.color_38c6f7);
    }

    @Override
    public void initData() {
        // Refresh listeners are attached only in publish mode; in modify mode neither refresh
        // widget gets a listener.
        if (getIntent().getIntExtra("fix", 0) == 1) {
            nullRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The empty page's refresh waits 3000 ms, reloads page 1 if the network is up,
                    // and stops its spinner either way.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (CommonUtils.isNetWorkConnected(TestBrowseUpActivity.this)) {
                                getQuestionList(REQUEST_COUNT, 1, false, false);
                            } else {
                                ToastUtil.showToast(TestBrowseUpActivity.this, getString(R.string.networkerror));
                            }
                            nullRefresh.setRefreshing(false);
                        }
                    }, 3000);
                }
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (CommonUtils.isNetWorkConnected(TestBrowseUpActivity.this)) {
                        // A pull on the list reloads page 1 with is_refresh set. This resets
                        // nextPage, so later scrolling resumes from page 2.
                        getQuestionList(REQUEST_COUNT, 1, true, false);
                    } else {
                        setRefreshing(false);
                        ToastUtil.showToast(TestBrowseUpActivity.this, getString(R.string.networkerror));
                    }
                }
            });
        }

        // fix defaults to 0, so an intent without the extra opens the modify flow.
        fix = getIntent().getIntExtra("fix", 0);
        if (getIntent().getIntExtra("relationId", 0) != 0) {
            relationId = getIntent().getIntExtra("relationId", 0);
        }
        // getExtras() is called directly, so the intent must carry extras at this point.
        mClass = (Classes) getIntent().getExtras().get("myClass");
        if (getIntent().getSerializableExtra("ReleaseTestBean") != null) {
            releaseTest = (ReleaseModifyTestBean) getIntent().getSerializableExtra("ReleaseTestBean");
        }
        midTitle.setText("试题浏览");
        ibLeft.setImageResource(R.drawable.public_title_backview);

        // Publish mode takes type and parent id from the first question source only. It then
        // requests page 1 with is_firstRefresh set, so the success callback seeds the preselected
        // ids.
        if (fix == 1) {
            questionFromEntityList = releaseTest.getQuestionFrom();
            questionFromEntity = questionFromEntityList.get(0);
            type = questionFromEntity.getType();
            parentId = questionFromEntity.getId();

            // A detail bean may also arrive in publish mode. The submit path reads it again to
            // decide whether the test id and dates are forwarded.
            testDetailBean = (TestDetailBean) getIntent().getSerializableExtra("testDetailBean");
            getQuestionList(REQUEST_COUNT, 1, false, true);

            // The label reflects list as it stands here; the first-load success path in
            // getQuestionList sets it again once the preselected ids are known.
            if (list.size() != 0) {
                tset_toSubmint_questionCount_show.setText("去发布(" + list.size() + "大题," + minCheckeds + "小题)");
            } else if (releaseTest.getQuestionFrom().size() == 0) {
                tset_toSubmint_questionCount_show.setText("选择试题发布");
            } else {
                tset_toSubmint_questionCount_show.setText("去发布");
            }
            // The adapter receives list, questionsEntityList and minCheckeds; getQuestionList
            // later calls notifyDataSetChanged on it after loading pages.
            adapter = new Test_Choice_BrowseUp_ListView_Adapter(questionsEntityList, this, fix,
                    list, minCheckeds);
            test_browse_up.setAdapter(adapter);
            adapter.getCheckedCount(new Test_Choice_BrowseUp_ListView_Adapter.BottomInFa() {
                @Override
                public void getCheckedCount(ArrayList<String> checkedIds, int counts) {
                    tset_toSubmint_questionCount_show.setText("去发布(" + checkedIds.size() + "大题,"
                            + (minCheckeds + counts) + "小题)");
                    queCounts = counts;
                }
            });
        } else if (fix == 0) {
            // 修改跳转至浏览页面
            tset_toSubmint_questionCount_show.setVisibility(View.VISIBLE);
            test_toadd_quiestion_click.setVisibility(View.VISIBLE);
            testDetailBean = (TestDetailBean) getIntent().getSerializableExtra("testDetailBean");
            questionsEntities = new ArrayList<>();
            // Walks source, then sub-id, then question, appending each question and adding its
            // sub-question count. For example, questions with 2 and 3 sub-questions give 2 entries
            // and subQuestions 5.
            List<TestDetailBean.DetailEntity.QuestionFromEntity> questionFrom = testDetailBean
                    .getDetail().getQuestionFrom();
            for (int i = 0; i < questionFrom.size(); i++) {
                List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity> subIds = questionFrom.get(i).getSubIds();
                for (int j = 0; j < subIds.size(); j++) {
                    List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity> questions =
                            subIds.get(j).getQuestions();
                    questionsEntities.addAll(questions);
                    for (int m = 0; m < questions.size(); m++) {
                        subQuestions += questions.get(m).getSubQuestions().size();
                    }
                }
            }
            ModifyBrowAdapter modifyBrowAdapter = new ModifyBrowAdapter(this,
                    questionsEntities, subQuestions);
            test_browse_up.setAdapter(modifyBrowAdapter);
            tset_toSubmint_questionCount_show.setText("去发布(" + questionsEntities.size() + "大题,"
                    + subQuestions + "小题)");
            modifyBrowAdapter.getCheckedCount(new ModifyBrowAdapter.BottomInFa() {
                @Override
                public void getCheckedCount(int maxQuestion, int minQuestion, String maxQuestionId) {
                    if (maxQuestion != 0) {
                        tset_toSubmint_questionCount_show.setText("去发布(" + maxQuestion + "大题,"
                                + minQuestion + "小题)");
                        deleteQuestion(maxQuestionId, testDetailBean);
                    } else {
                        test_tosubmit_click.setVisibility(View.GONE);
                    }
                }
            });
        }

        // A row click builds a fresh detail-style question and opens ClassTestActivity with it
        // under the questionsEntity key. Both modes copy id, type, description, links, title,
        // sub-questions and their options.
        test_browse_up.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TestBrowseUpActivity.this, ClassTestActivity.class);
                Bundle bundle = new Bundle();
                questionsEntity = new TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                        .QuestionsEntity();
                // Publish-mode rows come from questionsEntityList. Their list-bean types are
                // converted field by field into the detail-bean types that ClassTestActivity
                // receives.
                if (fix == 1) {
                    QuestionListBean.QuestionsEntity thisquestionsEntity = questionsEntityList.
                            get(position);
                    questionsEntity.setId(thisquestionsEntity.getId());
                    questionsEntity.setType(thisquestionsEntity.getType());
                    questionsEntity.setDesc(thisquestionsEntity.getDesc());
                    questionsEntity.setLinks(thisquestionsEntity.getLinks());
                    questionsEntity.setTitle(thisquestionsEntity.getTitle());
                    List<QuestionListBean.QuestionsEntity.SubQuestionsEntity> thisSubQuestions
                            = thisquestionsEntity.getSubQuestions();
                    List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                            .QuestionsEntity.SubQuestionsEntity> subQuestionsEntityList = new ArrayList<>();
                    for (int i = 0; i < thisSubQuestions.size(); i++) {
                        QuestionListBean.QuestionsEntity.SubQuestionsEntity thisSubQuestionsEntity
                                = thisSubQuestions.get(i);
                        TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                                .QuestionsEntity.SubQuestionsEntity subQuestionsEntity = new
                                TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                                        .QuestionsEntity.SubQuestionsEntity();
                        subQuestionsEntity.setTitle(thisSubQuestionsEntity.getTitle());
                        subQuestionsEntity.setType(thisSubQuestionsEntity.getType());
                        subQuestionsEntity.setLinks(thisSubQuestionsEntity.getLinks());
                        subQuestionsEntity.setDesc(thisSubQuestionsEntity.getDesc());
                        subQuestionsEntity.setId(thisSubQuestionsEntity.getId());
                        List<QuestionListBean.QuestionsEntity.SubQuestionsEntity.OptionsEntity> thisOptionsEntityList
                                = thisSubQuestions.get(i).getOptions();
                        List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity
                                .SubQuestionsEntity.OptionsEntity> optionsEntityList =
                                new ArrayList<>();
                        for (int j = 0; j < thisOptionsEntityList.size(); j++) {
                            QuestionListBean.QuestionsEntity.SubQuestionsEntity.OptionsEntity
                                    thisOptionsEntity = thisOptionsEntityList.get(j);
                            TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                                    .QuestionsEntity.SubQuestionsEntity.OptionsEntity optionsEntity
                                    = new TestDetailBean.DetailEntity.QuestionFromEntity
                                    .SubIdsEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity();
                            optionsEntity.setId(thisOptionsEntity.getId());
                            optionsEntity.setTitle(thisOptionsEntity.getTitle());
                            optionsEntity.setLink(thisOptionsEntity.getLink());
                            optionsEntityList.add(optionsEntity);
                        }
                        subQuestionsEntity.setOptions(optionsEntityList);
                        // Answer analysis and correct answer are blanked and submitters are
                        // cleared, so only the question content travels in the copy.
                        subQuestionsEntity.setAnswerAnalysis("");
                        subQuestionsEntity.setCorrectAnswer("");
                        subQuestionsEntity.setSubmitUsers(null);
                        subQuestionsEntityList.add(subQuestionsEntity);
                    }
                    questionsEntity.setSubQuestions(subQuestionsEntityList);
                    bundle.putSerializable("questionsEntity", questionsEntity);
                } else if (fix == 0) {
                    // This local shadows the field of the same name, hence the explicit
                    // TestBrowseUpActivity.this on the copy target below.
                    TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                            .QuestionsEntity questionsEntity = questionsEntities.get(position);
                    TestBrowseUpActivity.this.questionsEntity.setId(questionsEntity.getId());
                    TestBrowseUpActivity.this.questionsEntity.setType(questionsEntity.getType());
                    TestBrowseUpActivity.this.questionsEntity.setDesc(questionsEntity.getDesc());
                    TestBrowseUpActivity.this.questionsEntity.setLinks(questionsEntity.getLinks());
                    TestBrowseUpActivity.this.questionsEntity.setTitle(questionsEntity.getTitle());
                    List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity
                            .SubQuestionsEntity> thisSubQuestions
                            = questionsEntity.getSubQuestions();
                    List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                            .QuestionsEntity.SubQuestionsEntity> subQuestionsEntityList =
                            new ArrayList<>();
                    for (int i = 0; i < thisSubQuestions.size(); i++) {
                        TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                                .QuestionsEntity.SubQuestionsEntity thisSubQuestionsEntity =
                                thisSubQuestions.get(i);
                        TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.
                                QuestionsEntity.SubQuestionsEntity subQuestionsEntity
                                = new TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.
                                QuestionsEntity.SubQuestionsEntity();
                        subQuestionsEntity.setTitle(thisSubQuestionsEntity.getTitle());
                        subQuestionsEntity.setType(thisSubQuestionsEntity.getType());
                        subQuestionsEntity.setLinks(thisSubQuestionsEntity.getLinks());
                        subQuestionsEntity.setDesc(thisSubQuestionsEntity.getDesc());
                        subQuestionsEntity.setId(thisSubQuestionsEntity.getId());
                        List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                                .QuestionsEntity.SubQuestionsEntity.OptionsEntity> thisOptionsEntityList
                                = thisSubQuestions.get(i).getOptions();
                        List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                                .QuestionsEntity.SubQuestionsEntity.OptionsEntity>
                                optionsEntityList = new ArrayList<>();
                        for (int j = 0; j < thisOptionsEntityList.size(); j++) {
                            TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity
                                    .QuestionsEntity.SubQuestionsEntity.OptionsEntity thisOptionsEntity =
                                    thisOptionsEntityList.get(j);
                            TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.
                                    QuestionsEntity.SubQuestionsEntity.OptionsEntity
                                    optionsEntity = new TestDetailBean.DetailEntity
                                    .QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity
                                    .OptionsEntity();
                            optionsEntity.setId(thisOptionsEntity.getId());
                            optionsEntity.setTitle(thisOptionsEntity.getTitle());
                            optionsEntity.setLink(thisOptionsEntity.getLink());
                            optionsEntityList.add(optionsEntity);
                        }
                        subQuestionsEntity.setOptions(optionsEntityList);
                        subQuestionsEntity.setAnswerAnalysis("");
                        subQuestionsEntity.setCorrectAnswer("");
                        subQuestionsEntity.setSubmitUsers(null);
                        subQuestionsEntityList.add(subQuestionsEntity);
                    }
                    TestBrowseUpActivity.this.questionsEntity.setSubQuestions(subQuestionsEntityList);
                    bundle.putSerializable("questionsEntity", TestBrowseUpActivity.this.questionsEntity);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    //删除题目
    private void deleteQuestion(String id, TestDetailBean testDetailBean) {
        // Matches by comparing id with the question id rendered as a string, so "42" matches
        // getId() 42. It removes matches from the bean's own nested lists; the flat
        // questionsEntities list is not touched here.
        List<TestDetailBean.DetailEntity.QuestionFromEntity> questionFrom = testDetailBean
                .getDetail().getQuestionFrom();
        for (int i = 0; i < questionFrom.size(); i++) {
            List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity> subIds = questionFrom.
                    get(i).getSubIds();
            for (int j = 0; j < subIds.size(); j++) {
                List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity>
                        questions = subIds.get(j).getQuestions();
                for (int m = 0; m < questions.size(); m++) {
                    TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.
                            QuestionsEntity questionsEntity = questions.get(m);
                    if (id.equals("" + questionsEntity.getId())) {
                        questions.remove(questionsEntity);
                    }
                }
            }
        }
    }

    /**
     * Requests one page of questions for the current type, relationId and parentId, passing every
     * argument to TestManager as a string. is_refresh resets nextPage; is_firstRefresh also seeds
     * list and minCheckeds from releaseTest.
     */
    public void getQuestionList(int pageSize, final int pageNum,
                                final boolean is_refresh, final boolean is_firstRefresh) {
        if (is_refresh) nextPage = 1;
        new TestManager(this).managerGetQuestionList(mUser.getUserID(),"" + type, "" + relationId,
                "" + parentId, "" + pageNum, "" + pageSize, new TestManager.QuestionListManagerCallback() {
            @Override
            public void requestSuccessed(QuestionListBean questionListBean) {
                // totalSize holds only this page's count, not the running total.
                totalSize = questionListBean.getQuestions().size();
                // Page 1 replaces the list instead of appending, which keeps a reload from
                // duplicating rows.
                if (pageNum == 1) {
                    nextPage = 1;
                    questionsEntityList.clear();
                }
                questionsEntityList.addAll(questionListBean.getQuestions());
                questionListBeans = questionListBean;

                if (is_firstRefresh) {
                    // Reads the first question source of releaseTest. Its sub-ids may be null, in
                    // which case nothing is preselected.
                    ReleaseModifyTestBean.QuestionFromEntity questionFromEntity = releaseTest.getQuestionFrom().get(0);
                    List<ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity> subIds =
                            questionFromEntity.getSubIds();
                    if (subIds != null) {
                        for (int index = 0; index < subIds.size(); index++) {
                            // Only the sub-id entry whose id equals relationId supplies
                            // preselected ids; ids 5 and 9 become "5" and "9" in list.
                            if (subIds.get(index).getId() == relationId) {
                                List<Integer> questionIds = subIds.get(index).getQuestionIds();
                                for (int j = 0; j < questionIds.size(); j++) {
                                    list.add("" + String.valueOf(questionIds.get(j)));
                                }
                            }
                        }
                    }
                    // Each loaded question whose id is in list adds its sub-question count. With
                    // questions 5 and 9 holding 3 and 2 sub-questions, minCheckeds becomes 5;
                    // preselected questions not yet loaded add nothing.
                    for (QuestionListBean.QuestionsEntity subQuestions : questionsEntityList) {
                        for (String questionsID : list) {
                            if (questionsID.equals("" + subQuestions.getId())) {
                                minCheckeds += subQuestions.getSubQuestions().size();
                            }
                        }
                    }
                    if (list.size() != 0) {
                        tset_toSubmint_questionCount_show.setText("去发布(" + list.size() +
                                "大题," + minCheckeds + "小题)");
                    } else if (releaseTest.getQuestionFrom().get(0).getSubIds() == null) {
                        tset_toSubmint_questionCount_show.setText("请选择试题发布");
                    } else {
                        tset_toSubmint_questionCount_show.setText("去发布");
                    }
                }
                // The submit button is hidden only when this page and the whole loaded list are
                // both empty.
                if (questionListBeans.getQuestions().size() == 0 &&
                        questionsEntityList.size() == 0) {
                    test_tosubmit_click.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
                // Stops the spinner after setRefreshing's delay, which also switches to the empty
                // page when nothing was loaded.
                setRefreshing(false);
            }

            @Override
            public void requestFailed() {
                ToastUtil.showToast(TestBrowseUpActivity.this, "请求数据失败!");
                CommonUtils.hideLoadingDialog();
                // A failed later page rolls nextPage back, so the next bottom-of-list scroll asks
                // for the same page again. For example, a failed page 3 leaves nextPage at 2.
                if (pageNum > 1 && nextPage == pageNum) {
                    nextPage = pageNum - 1;
                }
                setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In publish mode, back writes the current selection into releaseTest via addData and
        // returns it with result code 3. In modify mode it just closes. The key event is consumed
        // either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fix == 1) {
                addData();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("ReleaseTestBean", releaseTest);
                intent.putExtras(bundle);
                setResult(3, intent);
                finish();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.test_toadd_quiestion_click:
                // 添加新题
                ReleaseModifyTestBean releaseBean = getReleaseBean();
                Intent intent = new Intent(this, TestChoiceUnitActivity.class);
                intent.putExtra("myClass", mClass);
                intent.putExtra("ReleaseTestBean", releaseBean);
                courseTitle = testDetailBean.getDetail().getQuestionFrom().get(0).getTitle();
                intent.putExtra("testDetailBean", testDetailBean);
                intent.putExtra("courseTitle", courseTitle);
                startActivity(intent);
                break;
            case R.id.test_tosubmit_click:
                // In modify mode the loading dialog stays up until toChat's callback hides it.
                // getReleaseBean must run before toChat because it fills mGroupId.
                if (fix == 0) {
                    CommonUtils.showLoadingDialog(this);
                    // 修改提交
                    ReleaseModifyTestBean releaseBean1 = getReleaseBean();
                    toChat(releaseBean1);
                    break;
                }
                // Publish mode needs at least one checked id. addData stores the selection in
                // releaseTest before it goes to TestSettingActivity.
                if (list.size() != 0) {
                    addData();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("myClass", mClass);
                    Intent intent2 = new Intent(this, TestSettingActivity.class);
                    intent2.putExtra("queCounts", "" + queCounts);
                    // When the intent carried a detail bean, the existing test's id, start and end
                    // dates and the bean itself are passed along too.
                    testDetailBean = (TestDetailBean) getIntent().getSerializableExtra("testDetailBean");
                    if (testDetailBean != null) {
                        new ReleaseModifyTestBean();
                        bundle.putSerializable("ReleaseTestBean", releaseTest);
                        intent2.putExtra("testId", "" + testDetailBean.getDetail().getId());
                        intent2.putExtra("startDate", testDetailBean.getDetail().getStartDate());
                        intent2.putExtra("endDate", testDetailBean.getDetail().getEndDate());
                        intent2.putExtra("testDetailBean", testDetailBean);
                    } else {
                        bundle.putSerializable("ReleaseTestBean", releaseTest);
                    }
                    intent2.putExtras(bundle);
                    startActivity(intent2);
                } else {
                    ToastUtil.showToast(TestBrowseUpActivity.this, "请选择试题再发布");
                }
                break;
            case R.id.ib_leftview:
                // Same hand-back as the back key in publish mode: the selection is saved and
                // returned with result code 3 before closing.
                if (fix == 1) {
                    addData();
                    Intent intent1 = new Intent();
                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable("ReleaseTestBean", releaseTest);
                    intent1.putExtras(bundle1);
                    setResult(3, intent1);
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the releaseTest sub-id entry for relationId with the shared subIdsEntity, holding
     * list parsed to integers; ["5","9"] becomes questionIds [5, 9]. A null sub-id list is
     * replaced by a new one, and only the first question source is touched. Integer.parseInt
     * throws on any entry that is not a decimal integer.
     */
    public void addData() {
        questionFromEntityList = releaseTest.getQuestionFrom();
        questionFromEntity = questionFromEntityList.get(0);
        List<ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity> subIds =
                questionFromEntity.getSubIds();
        if (subIds != null) {
            for (int j = 0; j < subIds.size(); j++) {
                if (subIds.get(j).getId() == relationId) {
                    subIds.remove(j);
                }
            }
        } else {
            subIds = new ArrayList<>();
        }
        // relationId is assigned on each call, so the reused entry always belongs to the unit
        // currently shown.
        subIdsEntity.setId(relationId);
        ArrayList<Integer> lists = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            int d = Integer.parseInt(s);
            lists.add(d);
        }
        subIdsEntity.setQuestionIds(lists);
        subIds.add(subIdsEntity);
        questionFromEntity.setSubIds(subIds);
        // The edited source goes back into slot 0, and the list goes back into releaseTest.
        questionFromEntityList.set(0, questionFromEntity);
        releaseTest.setQuestionFrom(questionFromEntityList);
    }

    /**
     * Builds a new request from testDetailBean with the user id, test id, first source's id and
     * type, per-sub-id question ids, class ids, and quiz id, dates and title. As side effects it
     * sets the type field and refills mGroupId. The local releaseTest and list shadow the fields,
     * which stay unchanged.
     */
    private ReleaseModifyTestBean getReleaseBean() {
        ReleaseModifyTestBean releaseTest = new ReleaseModifyTestBean();
        releaseTest.setUserId(Integer.parseInt(mUser.getUserID()));
        int testId = testDetailBean.getDetail().getId();
        int id = testDetailBean.getDetail().getQuestionFrom().get(0).getId();
        type = testDetailBean.getDetail().getQuestionFrom().get(0).getType();
        List<TestDetailBean.DetailEntity.QuestionFromEntity> questionFrom =
                testDetailBean.getDetail().getQuestionFrom();
        List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity> subIds =
                new ArrayList<>();
        // Sub-ids from every source are merged into the single source entry built below, under the
        // first source's id and type.
        for (int g = 0; g < questionFrom.size(); g++) {
            List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity> subIds1 =
                    questionFrom.get(g).getSubIds();
            subIds.addAll(subIds1);
        }
        List<ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity> subIdsEntityList =
                new ArrayList<>();
        for (int i = 0; i < subIds.size(); i++) {
            ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity
                    subIdsEntity = new ReleaseModifyTestBean.QuestionFromEntity.SubIdsEntity();
            subIdsEntity.setId(subIds.get(i).getId());
            List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity>
                    questions = subIds.get(i).getQuestions();
            List<Integer> list = new ArrayList<>();
            for (int j = 0; j < questions.size(); j++) {
                list.add(questions.get(j).getId());
            }
            subIdsEntity.setQuestionIds(list);
            subIdsEntityList.add(subIdsEntity);
        }
        List<TestDetailBean.DetailEntity.ClassesEntity> classes = testDetailBean.getDetail()
                .getClasses();
        List<Integer> classID = new ArrayList<>();
        for (int cl = 0; cl < classes.size(); cl++) {
            TestDetailBean.DetailEntity.ClassesEntity classesEntity = classes.get(cl);
            classID.add(classesEntity.getId());
        }
        // Cleared first, so repeated calls do not pile up group ids.
        mGroupId.clear();
        // Each class id of the test is matched against the classes of every year in every map, and
        // each match's group id is collected for toChat.
        for (HashMap<Integer, ArrayList<Classes>> hashMap : mYearClasses) {
            for (Integer year : allYears) {
                ArrayList<Classes> classes1 = hashMap.get(year);
                if (classes1 != null) {
                    for (Classes classes2 : classes1) {
                        for (Integer classID1 : classID) {
                            if (classes2.getClassID() == classID1) {
                                mGroupId.add("" + classes2.getGroupID());
                            }
                        }
                    }
                }
            }
        }
        releaseTest.setClassIds(classID);
        questionFromEntity = new ReleaseModifyTestBean.QuestionFromEntity();
        questionFromEntity.setId(id);
        questionFromEntity.setType(type);
        questionFromEntity.setSubIds(subIdsEntityList);

        List<ReleaseModifyTestBean.QuestionFromEntity> questionFromEntityList = new ArrayList<>();
        questionFromEntityList.add(questionFromEntity);

        releaseTest.setQuestionFrom(questionFromEntityList);
        ReleaseModifyTestBean.QuizEntity quizEntity = new ReleaseModifyTestBean.QuizEntity();
        quizEntity.setId(testId);
        quizEntity.setStartDate(testDetailBean.getDetail().getStartDate());
        quizEntity.setEndDate(testDetailBean.getDetail().getEndDate());
        quizEntity.setTitle(testDetailBean.getDetail().getTitle());

        releaseTest.setQuiz(quizEntity);
        releaseTest.setUserId(Integer.parseInt(mUser.getUserID()));
        return releaseTest;
    }

    /**
     * 更新测试并往群发送随堂测试消息
     */
    private void toChat(ReleaseModifyTestBean releaseBean) {
        // Submits the rebuilt test. The group notices are created and the chat screen opened only
        // after the update call succeeds.
        new TestManager(this).managerUpdateTest(releaseBean, new TestManager.UpdateTestManagerCallback() {
            @Override
            public void requestSuccessed() {
                ToastUtil.showToast(TestBrowseUpActivity.this, "重新发布随堂测试成功");
                CommonUtils.hideLoadingDialog();
                // One message per group id in mGroupId. An empty mGroupId posts nothing but still
                // opens the chat screen.
                for (String groupId : mGroupId) {
                    // 获取群聊会话对象
                    EMConversation conversation = EMChatManager.getInstance().getConversation(groupId);
                    EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                    //设置聊天类型为群聊
                    message.setChatType(EMMessage.ChatType.GroupChat);
                    // The body text is empty; the notice's content travels in the custom
                    // attributes set below.
                    TextMessageBody txtBody1 = new TextMessageBody("");

                    //格式化开始与截止时间
                    String startDte = DateUtil.parseDateLong(testDetailBean.getDetail().getStartDate(),
                            "yyyy年MM月dd日");
                    String endDte = DateUtil.parseDateLong(testDetailBean.getDetail().getEndDate(),
                            "yyyy.MM.dd HH:mm");

                    //设置消息体
                    message.addBody(txtBody1);
                    //自定义消息属性
                    message.setAttribute("addattribute_title", startDte + "测验");
                    message.setAttribute("addattribute_item", "截止时间:" + endDte);
                    message.setAttribute("addid", "" + releaseBean.getQuiz().getId());
                    message.setAttribute("addflag", "test_start_flag");
                    // 接收者，为群组ID
                    message.setReceipt(groupId);
                    //把创建好的消息添加到会话
                    conversation.addMessage(message);
                }
                    // The chat screen opens with chatType 2 and the class, and finish removes this
                    // page from the back stack.
                    Intent intent = new Intent(TestBrowseUpActivity.this, ChatActivity.class);
                    intent.putExtra("chatType", 2);
                    intent.putExtra("class", mClass);
                    startActivity(intent);
                    finish();
            }

            @Override
            public void requestFailed() {
                ToastUtil.showToast(TestBrowseUpActivity.this, "发布随堂测试失败!" + "请检查网络连接或重新发布");
                CommonUtils.hideLoadingDialog();
            }
        });
    }

    /**
     * Starting shows the spinner at once. Stopping waits 2000 ms, does nothing if the activity is
     * finishing, and otherwise stops the spinner and switches to the empty page when no questions
     * are loaded.
     */
    public void setRefreshing(boolean active) {
        if (!active) {
            swipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        swipeRefreshLayout.setRefreshing(false);
                        if (questionsEntityList.size() == 0) {
                            showPage(2);
                        }
                    }
                }
            }, 2000);
        } else {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Index 0 shows the list and hides the empty view. Any other index hides the list and shows
     * the empty view, in pager state 1 for index 1 and state 2 otherwise.
     */
    final void showPage(int index) {
        if (index == 0) { // 显示列表，隐藏空页面
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            if (nullload_view.getVisibility() == View.VISIBLE) {
                nullload_view.setVisibility(View.GONE);
            }
        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            nullload_view.setVisibility(View.VISIBLE);
            if (index == 1) {
                nullload_view.showPagerView(1);
            } else {
                nullload_view.showPagerView(2);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Bottom means the last visible row is the last loaded question.
        boolean IS_BOTTIM = test_browse_up.getLastVisiblePosition() == questionsEntityList.size() - 1;
        // Loads the next page only in publish mode, while no refresh is running and the network is
        // up. For example, after page 1 nextPage becomes 2 and 20 more questions are requested.
        if (fix == 1 && !swipeRefreshLayout.isRefreshing() && IS_BOTTIM && CommonUtils.isNetWorkConnected(this)) {
            setRefreshing(true);
            nextPage++;
            getQuestionList(REQUEST_COUNT, nextPage, false, false);
        }
    }

    /**
     * Page size for every question list request.
     */
    private static final int REQUEST_COUNT = 20;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
