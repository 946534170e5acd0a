/*
 * Shows who picked one vote option: the option text, its vote count and a grid of the voters.
 * onCreate calls findView, which binds the views and attaches an adapter to the shared detailNames
 * list. It then calls initData, which reads "classId" and "optionId" from the intent and requests
 * the voters through VoteManager with the current user's id. The success callback refills
 * detailNames in place and notifies the adapter, and the failure callback only shows a toast.
 */
package com.syrarel.leitea.vote.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.group.ui.view.GroupResultGridView;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.vote.manager.VoteManager;
import com.syrarel.leitea.vote.model.Vote_Item_nameBean;
import com.syrarel.leitea.vote.ui.adapter.Vote_options_detailAdapter;

import java.util.ArrayList;
import java.util.List;

public class Vote_options_detailActivity extends BaseActivity {

    private GroupResultGridView vote_gridview;
    private ImageButton back_view;
    private TextView title;
    private TextView vote_content;
    private TextView vote_num;
    private String optionId;
    private String classId;
    /**
     * Passed to the adapter in findView, so it is cleared and refilled in place rather than
     * replaced; this keeps the adapter's reference pointing at the live data.
     */
    private List<Vote_Item_nameBean.UsersEntity> detailNames = new ArrayList<>();
    private Vote_options_detailAdapter vote_options_detailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_options_detail);
        findView();
        initData();
    }

    @Override
    protected void findView() {
        back_view = (ImageButton) findViewById(R.id.ib_leftview);
        title = (TextView) findViewById(R.id.tv_midtext);
        vote_content = (TextView) findViewById(R.id.vote_option_content);
        vote_num = (TextView) findViewById(R.id.vote_num);
        vote_gridview = (GroupResultGridView) findViewById(R.id.votestu_gridview);
        vote_options_detailAdapter = new Vote_options_detailAdapter(this, detailNames);
        vote_gridview.setAdapter(vote_options_detailAdapter);
        back_view.setOnClickListener(this);

    }

    @Override
    protected void initData() {
        back_view.setImageResource(R.drawable.public_title_backview);
        title.setText("查看选项");
        classId = getIntent().getStringExtra("classId");
        optionId = getIntent().getStringExtra("optionId");
        // The request must run after findView, because its callbacks write into views and the
        // adapter bound there.
        getItemVoteDetailName();
    }

    @Override
    public void onClick(View v) {
        // Calls the base handler first, then closes the screen for the title-bar back button;
        // other ids fall through with no action here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_leftview:
                finish();
                break;
        }
    }

    /**
     * 获取投票选项中具体信息
     */
    public void getItemVoteDetailName() {
        new VoteManager(this).
                getVOteItemDetailName(optionId, classId, mUser.getUserID(), new VoteManager.VoteItemDetailNameManagerCallBack() {
                    @Override
                    public void requestVoteDetailNameSuccessed(Vote_Item_nameBean vote_item_nameBean) {
                        detailNames.clear();
                        // Clearing first means a repeated request replaces the voter list instead
                        // of appending duplicate names.
                        detailNames.addAll(vote_item_nameBean.getUsers());
                        vote_content.setText(vote_item_nameBean.getOption().getValue());
                        // The count is the number of returned users, so three users give "3票".
                        vote_num.setText(detailNames.size() + "票");
                        vote_options_detailAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void requestVoteDetailNameFailed() {
                        ToastUtil.showToast(Vote_options_detailActivity.this, "数据获取失败!");
                    }
                });
    }
}
