/*
 * Builds one page per sub-question of a class-test question and shows them in a swipeable pager.
 * setData stores the sub-questions, shared title, question id and submitting users, rebuilds the
 * pages, and registers the pager with the RecordHelper singleton. The constructors run the same
 * build, which with no data yet only installs a 500 ms scroller. Each page is inflated from one
 * layout, filled with page number, titles, correct answer, analysis and links, and given either a
 * list or a grid of options. Scrolling hides the activity's first-swipe hint.
 */
package com.syrarel.leitea.classtest.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.ui.activity.ClassTestActivity;
import com.syrarel.leitea.classtest.ui.adapter.ClassTestPagerAdapter;
import com.syrarel.leitea.classtest.ui.utils.MediaFile;
import com.syrarel.leitea.classtest.ui.utils.RecordHelper;
import com.syrarel.leitea.classtest.ui.utils.ViewPagerScroller;

import java.util.ArrayList;
import java.util.List;

public class ClassTestSecondViewPager extends ViewPager{
    private Context mContext;
    private List<View> list;
    private ClassTestActivity mActivity;
    /**
     * Sub-questions in page order; null until setData runs, which keeps createViews from building
     * pages.
     */
    private List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity> subQuestionsEntityList;
    private List<TestDetailBean.DetailEntity.SubmitUsersEntity> submitUsersEntities;
    private String questionTitle;
    private boolean submitted;
    /**
     * True selects the list layout and false the grid. As a field it carries over between pages,
     * so a non-type-4 sub-question with no options keeps the previous page's choice.
     */
    private boolean listOrGrid = true;
    private boolean tag = true;
    private int questionId;
    public ClassTestSecondViewPager(Context context) {
        super(context);
        createViews(context);
    }
    public ClassTestSecondViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        createViews(context);
    }
    /**
     * The context must be a ClassTestActivity, or the cast throws ClassCastException;
     * onPageScrolled later reads that activity's hint view.
     */
    public void setData(Context context,List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity> subQuestions,
                        int questionId, String questionTitle,List<TestDetailBean.DetailEntity.SubmitUsersEntity> submitUsersEntities){
        this.questionTitle = questionTitle;
        this.subQuestionsEntityList = subQuestions;
        this.questionId = questionId;
        this.submitted = submitted;
        this.submitUsersEntities = submitUsersEntities;
        mActivity = (ClassTestActivity)context;
        this.mContext = context;
        // Must come after the assignments above, because createViews reads the sub-questions,
        // title, question id and users from the fields.
        createViews(context);
        // 向RecordHelper登记此ViewPager
        RecordHelper.getInstance().addSecondViewPager(this);
    }
    /** 创建所有Options界面  */
    private void createViews(Context context){
        this.mContext = context;
        // A fresh list on every call, so a second setData replaces the pages instead of appending
        // to them.
        list = new ArrayList<View>();
        // 设置切换时间
        ViewPagerScroller scroller = new ViewPagerScroller(context);
        // 设置滑动动画时间为500毫秒
        scroller.setScrollDuration(500);
        scroller.initViewPagerScroll(this);
        // Null when called from a constructor, so no adapter is set until setData supplies data.
        if(subQuestionsEntityList != null){
            View view;
            for(int i = 0;i < subQuestionsEntityList.size();i++){
                TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity subQuestionsEntity = subQuestionsEntityList.get(i);
                view = LayoutInflater.from(context).inflate(R.layout.activity_classtest_options,null);
                // 整个解析
                LinearLayout options_every_analysis = (LinearLayout)view.findViewById(R.id.options_every_analysis);
                TextView viewpager_pageNum = (TextView) view.findViewById(R.id.viewpager_pageNum);
                // For the second of five sub-questions this shows "2/5".
                viewpager_pageNum.setText((i+1)+"/"+subQuestionsEntityList.size());
                TextView big_title_text = (TextView)view.findViewById(R.id.big_title_text);
                // Every page repeats the parent question's title. questionTitle must be non-null
                // here, and &nbsp; entities are stripped before the HTML is parsed.
                big_title_text.setText(Html.fromHtml(questionTitle.replace("&nbsp;","").trim()));
                big_title_text.setFocusable(true);
                big_title_text.setFocusableInTouchMode(true);
                big_title_text.requestFocus();
                TextView little_title_text = (TextView)view.findViewById(R.id.little_title_text);
                // Concatenating with a String turns the parsed HTML into plain text, so index 0
                // with title "Foo&nbsp;" reads "1.Foo".
                little_title_text.setText((i+1)+"."+Html.fromHtml(subQuestionsEntity.getTitle().replace("&nbsp;","").trim()));
                TextView test_correct_answer = (TextView)view.findViewById(R.id.test_correct_answer);
                TextView testSubmitAnswer = (TextView)view.findViewById(R.id.test_submit_answer);
                TextView test_answer_Analysis = (TextView)view.findViewById(R.id.test_answer_Analysis);
                // 正确答案不为空，显示
                if (!subQuestionsEntity.getCorrectAnswer().equals("")){
                    test_correct_answer.setText("正确答案:" + subQuestionsEntity.getCorrectAnswer());
                }else{
                    options_every_analysis.setVisibility(View.GONE);
                }
                // 题解析不为空，显示
                if(subQuestionsEntity.getAnswerAnalysis() != null){
                    test_answer_Analysis.setText(Html.fromHtml(subQuestionsEntity.getAnswerAnalysis().replace("&nbsp;","").trim()));
                }
                // ClassTest question List
                ClassTestQuestionsList questionsList = (ClassTestQuestionsList) view.findViewById(R.id.classtest_questions_list);
                // The links list is shown only when it has at least one entry.
                if(subQuestionsEntity.getLinks() != null && subQuestionsEntity.getLinks().size() > 0){
                    questionsList.setVisibility(View.VISIBLE);
                    questionsList.setData(mContext,subQuestionsEntity.getLinks());
                }
                // 判断显示方式
                if (subQuestionsEntity.getType() == 4){
                    listOrGrid = true;
                }else {
                    // Each option overwrites the flag, so the last option decides: grid if its
                    // link is an image or video file, list otherwise.
                    for (int j = 0;j < subQuestionsEntity.getOptions().size();j++){
                        String linkFile = subQuestionsEntity.getOptions().get(j).getLink();
                        if(linkFile != null && (MediaFile.isImageFileType(linkFile) || MediaFile.isVideoFileType(linkFile))){
                            listOrGrid = false;
                        }else{
                            listOrGrid = true;
                        }
                    }
                }
                // 自定义listview显示选项
                if(listOrGrid){
                    ClassTestOptionsList listView = (ClassTestOptionsList)view.findViewById(R.id.options_list);
                    listView.setVisibility(View.VISIBLE);
                    // Only the list variant receives the submitting users; the grid gets the
                    // question id and sub-question id alone.
                    listView.setData(subQuestionsEntityList.get(i), mContext,questionId,subQuestionsEntityList.get(i).getId(),submitUsersEntities);
                }else {
                    // 自定义gridview显示选项
                    ClassTestGridView gridView = (ClassTestGridView)view.findViewById(R.id.options_gridview);
                    gridView.setVisibility(View.VISIBLE);
                    gridView.setData(subQuestionsEntityList.get(i),mContext,questionId,subQuestionsEntityList.get(i).getId());
                }
                list.add(view);
            }
            // One adapter over all pages built in this pass.
            ClassTestPagerAdapter classTestPagerAdapter = new ClassTestPagerAdapter(list);
            this.setAdapter(classTestPagerAdapter);
        }
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        // 隐藏第一次左右滑动提示框
        if (mActivity.test_first_remind.getVisibility() == View.VISIBLE && mActivity.firstTag){
            mActivity.test_first_remind.setVisibility(View.GONE);
        }
    }
}
