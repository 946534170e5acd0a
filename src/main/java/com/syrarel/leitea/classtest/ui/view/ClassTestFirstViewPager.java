/*
 * Builds a one-page pager for a class-test question. setData stores the question, header view and
 * submitting users, then createViews inflates the page and fills in the question text with HTML
 * stripped. It also shows any attached material list, passes the sub-questions to a nested
 * ClassTestSecondViewPager and links a DragScaleView between the text area and that pager. No
 * adapter exists until setData runs. Any scroll of this pager pauses playback held by the shared
 * RecordHelper.
 */
package com.syrarel.leitea.classtest.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity;
import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.SubmitUsersEntity;
import com.syrarel.leitea.classtest.ui.adapter.ClassTestPagerAdapter;
import com.syrarel.leitea.classtest.ui.utils.RecordHelper;
import com.syrarel.leitea.classtest.ui.utils.ViewPagerScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题
 */
public class ClassTestFirstViewPager extends ViewPager {
    private List<View> list;
    private Context mContext;
    private TextView header_title_textview;
    private QuestionsEntity questionsEntity;
    private List<SubmitUsersEntity> submitUsersEntities;

    public ClassTestFirstViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassTestFirstViewPager(Context context) {
        super(context);
    }

    /**
     * The fields are assigned before createViews because it reads questionsEntity and
     * submitUsersEntities; calling setData again rebuilds the page and replaces the adapter.
     */
    public void setData(Context mContext, TextView header_title_textview, QuestionsEntity questionsEntity, List<SubmitUsersEntity> submitUsersEntities) {
        this.questionsEntity = questionsEntity;
        this.mContext = mContext;
        this.header_title_textview = header_title_textview;
        this.submitUsersEntities = submitUsersEntities;
        createViews(mContext);
    }

    /**
     * 添加视图
     */
    private void createViews(Context mContext) {
        // A custom scroller with a scroll duration of 500 is attached, so page changes animate at
        // that fixed speed instead of the ViewPager default.
        ViewPagerScroller scroller = new ViewPagerScroller(mContext);
        scroller.setScrollDuration(500);
        scroller.initViewPagerScroll(this);
        this.mContext = mContext;
        // The list only ever holds the one inflated page, which the adapter at the end is built
        // from.
        list = new ArrayList<View>();
        View view = LayoutInflater.from(mContext).inflate(R.layout.activity_classtest_test, null);
        TextView test_content = (TextView) view.findViewById(R.id.test_content);
        RelativeLayout test_content_rela = (RelativeLayout) view.findViewById(R.id.test_content_rela);
        String questionTitle = questionsEntity.getDesc();
        if (questionTitle != null) {
            // Non-breaking-space entities are dropped, not turned into spaces; a null description
            // leaves the text view as inflated.
            questionTitle = questionTitle.replaceAll("&nbsp;", "");
            test_content.setText(main(questionTitle));
        }
        ClassTestQuestionsList questionsList = (ClassTestQuestionsList) view.findViewById(R.id.classtest_questions_list);
        // The material list keeps its layout visibility unless there is at least one link.
        if ((questionsEntity.getLinks() != null) && (questionsEntity.getLinks().size() > 0)) {
            questionsList.setVisibility(View.VISIBLE);
            questionsList.setData(this.mContext, questionsEntity.getLinks());
        }
        // 子试题
        ClassTestSecondViewPager viewPager = (ClassTestSecondViewPager) view.findViewById(R.id.viewPager);
        viewPager.setData(mContext, questionsEntity.getSubQuestions(), questionsEntity.getId(), questionsEntity.getTitle(), submitUsersEntities);
        DragScaleView touchView = (DragScaleView) view.findViewById(R.id.touchView);
        touchView.setViewPager(test_content_rela, viewPager, this.mContext);
        list.add(view);
        setAdapter(new ClassTestPagerAdapter(list));

    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        // Runs on every scroll callback, including partial drags, so audio stops as soon as the
        // user starts moving.
        RecordHelper.getInstance().mediaPause();
        if (header_title_textview != null) {
        }
    }

    /**
     * Works in two passes: br tags with whitespace after "br" become newlines, then every
     * remaining <...> is removed. Example: "a<br />b<p>c</p>" becomes "a\nbc". A bare "<br>" has
     * no whitespace after br, so the second pass removes it without a newline.
     */
    public static String main(String htmlStr) {
        String regxpForHtml = "<([^>]*)>"; // 过滤所有以<开头以>结尾的标签
        String regxpForBrTag = "<\\s*br\\s+([^>]*)\\s*>";// 过滤br标签
        htmlStr = htmlStr.replaceAll(regxpForBrTag, "\n");
        htmlStr = htmlStr.replaceAll(regxpForHtml, "");
        return htmlStr; // 返回文本字符串
    }

}
