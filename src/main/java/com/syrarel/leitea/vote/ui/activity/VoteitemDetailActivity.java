/*
 * Shows one vote's details from a VoteDetailBean passed in the intent, and lets the user refresh,
 * release or delete that vote. initData reads the bean and the Classes extra, fixes classId,
 * voteId and state, and calls setData, which fills the header, the option list and the status
 * panels. A swipe refresh fetches the bean again through VoteManager and feeds the result to the
 * same setData. state picks the mode: 1 is treated as a draft with a release button, and any other
 * value as a running vote that shows an end date and the names of non-voters. Releasing posts a
 * vote message into the class's group conversation and opens ChatActivity, while deleting first
 * asks for confirmation and finishes the screen on success.
 */
package com.syrarel.leitea.vote.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.message.activity.ChatActivity;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.message.utils.DateUtils;
import com.syrarel.leitea.message.utils.UserUtils;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.vote.manager.VoteManager;
import com.syrarel.leitea.vote.model.VoteBean;
import com.syrarel.leitea.vote.model.VoteDetailBean;
import com.syrarel.leitea.vote.ui.adapter.Vote_item_itemAdapter;
import com.syrarel.leitea.vote.ui.view.Vote_item_ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VoteitemDetailActivity extends BaseActivity {

    private ImageButton back_view;
    private TextView title, delete, vote_title, category, percentage, release, endtime, novotename, novotenum;
    private String voteId, pictureUrl;
    /**
     * Class id as a string, derived from the Classes extra; it is sent with the delete and detail
     * requests.
     */
    public String classId;
    /**
     * The bean from the intent; releaseCurVote reads the title and options from this one, not from
     * a refreshed bean.
     */
    private VoteDetailBean votedebe;
    /**
     * Vote state, read once from the intent bean; later refreshes through setData do not change
     * it.
     */
    public int state;
    private ImageView header, linkpic;
    private TextView name, time;
    private Vote_item_ListView vote_item_listView;
    private RelativeLayout release_rel, other_rel;
    /**
     * Shared with the item adapter, so setData clears and refills it in place instead of assigning
     * a new list.
     */
    private List<VoteDetailBean.OptionsEntity> options = new ArrayList<>();
    private Vote_item_itemAdapter vote_item_itemAdapter;
    private ArrayList<VoteBean.ListEntity> voteList;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Maximum number of options a voter may pick, updated on every setData call; a value above 1
     * means multiple choice.
     */
    public int selectableCount;
    public int studentCount;
    private Classes aClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voteitem_detail);
        findView();
        initData();

    }

    @Override
    protected void findView() {
        back_view = (ImageButton) findViewById(R.id.ib_leftview);
        back_view.setImageResource(R.drawable.public_title_backview);
        title = (TextView) findViewById(R.id.tv_midtext);
        delete = (TextView) findViewById(R.id.tv_confirm);
        delete.setVisibility(View.VISIBLE);
        findViewById(R.id.ib_rightview).setVisibility(View.GONE);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh1, R.color.refresh2, R.color.refresh3, R.color.refresh4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the vote by the current voteId only when a network is
                // available; otherwise the user only sees a toast.
                if (CommonUtils.isNetWorkConnected(VoteitemDetailActivity.this)) {
                    getVoteDetail(voteId);
                } else {
                    ToastUtil.showToast(VoteitemDetailActivity.this, getString(R.string.networkerror));
                }
            }
        });
        header = (ImageView) findViewById(R.id.vote_listitem_icon);
        name = (TextView) findViewById(R.id.vote_listitem_name);
        time = (TextView) findViewById(R.id.vote_listitem_time);
        vote_title = (TextView) findViewById(R.id.vote_listitem_title);
        linkpic = (ImageView) findViewById(R.id.vote_item_linkpic);
        category = (TextView) findViewById(R.id.vote_listitem_categoty);
        percentage = (TextView) findViewById(R.id.vote_listitem_percentage);
        vote_item_listView = (Vote_item_ListView) findViewById(R.id.vote_cate_listview);
        vote_item_itemAdapter = new Vote_item_itemAdapter(this, options);
        vote_item_listView.setAdapter(vote_item_itemAdapter);
        release = (TextView) findViewById(R.id.release_button);
        release_rel = (RelativeLayout) findViewById(R.id.release_rel);
        other_rel = (RelativeLayout) findViewById(R.id.other_rel);
        endtime = (TextView) findViewById(R.id.endtime_text);
        novotenum = (TextView) findViewById(R.id.novotestu);
        novotename = (TextView) findViewById(R.id.novotename);
        // All four views route to onClick, which switches on the view id.
        linkpic.setOnClickListener(this);
        back_view.setOnClickListener(this);
        release.setOnClickListener(this);
        delete.setOnClickListener(this);
        //改变delete标签背景和字体颜色
        delete.setBackgroundColor(Color.rgb(56, 198, 247));
        // Only recolors the delete label while it is pressed, darker on down and white on up;
        // returning false leaves the event unconsumed, so the click still reaches onClick.
        delete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        delete.setTextColor(Color.rgb(45, 158, 198));
                        break;
                    case MotionEvent.ACTION_UP:
                        delete.setTextColor(Color.rgb(255, 255, 255));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void initData() {
        title.setText("投票详情");
        delete.setText("删除");
        votedebe = (VoteDetailBean) getIntent().getSerializableExtra("votedebe");
        aClass = (Classes) getIntent().getSerializableExtra("class");
        // Appending "" turns the numeric class id into the string form that the manager calls
        // take.
        classId = aClass.getClassID() + "";
        // state and voteId are set before setData, because setData reads state to choose which
        // panel to show.
        state = votedebe.getVote().getState();
        voteId = votedebe.getVote().getId() + "";
        setData(votedebe);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The full picture screen opens only when online, and it receives the trimmed URL
            // stored by setData.
            case R.id.vote_item_linkpic:
                if (CommonUtils.isNetWorkConnected(VoteitemDetailActivity.this)) {
                    Intent picIntent = new Intent(VoteitemDetailActivity.this, PictureActivity.class);
                    picIntent.putExtra("picUrl", pictureUrl);
                    startActivity(picIntent);
                } else {
                    ToastUtil.showToast(VoteitemDetailActivity.this, getString(R.string.networkerror));
                }
                break;
            case R.id.release_button:
                if (CommonUtils.isNetWorkConnected(VoteitemDetailActivity.this)) {
                    releaseCurVote();
                } else{
                    ToastUtil.showToast(VoteitemDetailActivity.this, getString(R.string.networkerror));
                }

                break;
            case R.id.ib_leftview:
                finish();
                break;
            // The delete label opens a confirmation dialog rather than deleting at once.
            case R.id.tv_confirm:
                deleteDialog();
                break;
        }
    }

    /**
     * 确认是否删除dialog
     */
    private void deleteDialog() {
        final Dialog dialog = CommonUtils.getDialog(this);
        TextView dialotTitle = (TextView) dialog.findViewById(R.id.forward_name);
        TextView confirm = (TextView) dialog.findViewById(R.id.forward_confirm);
        // State 1 gets the draft wording and any other state gets the vote wording, matching the
        // toasts in deleteCurVote.
        if (state == 1) {
            dialotTitle.setText("确定删除当前草稿?");
        } else {
            dialotTitle.setText("确定删除当前投票?");
        }
        confirm.setText("删除");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the network check, so tapping confirm while
                // offline still closes it and only shows a toast.
                dialog.dismiss();
                if (CommonUtils.isNetWorkConnected(VoteitemDetailActivity.this)) {
                    deleteCurVote();
                } else {
                    ToastUtil.showToast(VoteitemDetailActivity.this, getString(R.string.networkerror));
                }
            }
        });


    }

    /**
     * 删除当前选中的投票
     */
    private void deleteCurVote() {
        // The loading dialog is hidden in both callbacks; on success the screen finishes, and on
        // failure it stays open so the user can retry.
        CommonUtils.showLoadingDialog(this);
        new VoteManager(this).
                deleteVote(voteId, classId, mUser.getUserID(), new VoteManager.VoteDeleteManagerCallBack() {
                    @Override
                    public void requestVoteDeleteSuccessed() {
                        CommonUtils.hideLoadingDialog();

                        if (state == 1) {
                            ToastUtil.showToast(VoteitemDetailActivity.this, "删除草稿成功!");
                        } else {
                            ToastUtil.showToast(VoteitemDetailActivity.this, "删除投票成功!");
                        }
                        finish();
                    }

                    @Override
                    public void requestVoteDeleteFailed() {
                        CommonUtils.hideLoadingDialog();
                        if (state == 1) {
                            ToastUtil.showToast(VoteitemDetailActivity.this, "删除当前草稿失败!");
                        } else {
                            ToastUtil.showToast(VoteitemDetailActivity.this, "删除当前投票失败!");
                        }
                    }
                });
    }

    /**
     * 发布当前选中的未发布的投票
     */
    private void releaseCurVote() {
        CommonUtils.showLoadingDialog(this);
        new VoteManager(this).
                releaseVote(voteId, mUser.getUserID(), new VoteManager.VoteReleaseManagerCallBack() {
                    @Override
                    public void requestVoteReleaseSuccessed() {
                        /*发消息通知所有同学去查看*/
                        String groupId = aClass.getGroupID();
                        // The title and options come from the bean received at start. get(0) and
                        // get(1) require the vote to have at least two options, otherwise the list
                        // throws IndexOutOfBoundsException.
                        String title = votedebe.getVote().getTitle().trim();
                        List<VoteDetailBean.OptionsEntity> options = votedebe.getOptions();
                        // The conversation is looked up by the class's group id, so the message
                        // goes into that class's group chat.
                        EMConversation conversation = EMChatManager.getInstance().getConversation(groupId);
                        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                        message.setChatType(EMMessage.ChatType.GroupChat);
                        // The text body is empty; the title, the first two options numbered "1."
                        // and "2.", the vote id and the "vote_start_flag" marker travel as message
                        // attributes.
                        TextMessageBody txtBody = new TextMessageBody("");
                        message.addBody(txtBody);
                        message.setAttribute("addattribute_title", title);
                        message.setAttribute("addattribute_item", "1." + options.get(0).getValue());
                        message.setAttribute("options2", "2." + options.get(1).getValue());
                        message.setAttribute("addid", voteId);
                        message.setAttribute("addflag", "vote_start_flag");
                        // The receipt is set to the group id, and the message is added to the
                        // conversation before the chat screen opens.
                        message.setReceipt(groupId);
                        conversation.addMessage(message);
                        // Opens the chat with chatType 2 and the class object, then closes this
                        // screen; the loading dialog is hidden last.
                        Intent intent = new Intent(VoteitemDetailActivity.this, ChatActivity.class);
                        intent.putExtra("chatType", 2);
                        intent.putExtra("class", aClass);
                        ToastUtil.showToast(VoteitemDetailActivity.this, "投票发布成功~~");
                        startActivity(intent);
                        finish();
                        CommonUtils.hideLoadingDialog();
                    }

                    @Override
                    public void requestVoteReleaseFailed() {
                        CommonUtils.hideLoadingDialog();
                        ToastUtil.showToast(VoteitemDetailActivity.this, "发布投票失败~~");
                    }
                });
    }

    /**
     * 获取选中的投票详情
     */
    private void getVoteDetail(String voteId) {
        // Used only by the swipe refresh; both callbacks stop the refresh spinner, and success
        // redraws the whole screen through setData.
        new VoteManager(this).
                getVoteDetail(voteId, classId, mUser.getUserID(), new VoteManager.VoteDetailManagerCallBack() {
                    @Override
                    public void requestVoteDetailSuccessed(VoteDetailBean voteDetailBean) {
                        setData(voteDetailBean);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void requestVoteDetailFailed() {
                        ToastUtil.showToast(VoteitemDetailActivity.this, "请求数据失败!");
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * 设置数据
     */
    private void setData(VoteDetailBean votedebe) {
        VoteDetailBean.PublisherEntity publisher = votedebe.getPublisher();
        String namest = publisher.getName();
        String sex = publisher.getSex();
        VoteDetailBean.VoteEntity vote = votedebe.getVote();
        long startDate = vote.getStartDate();
        long endDate = vote.getEndDate();
        String title = vote.getTitle();
        // The URL is trimmed when present; a null picture stays null, and it or an empty URL
        // leaves the image view hidden below.
        pictureUrl = vote.getPicture() != null ? vote.getPicture().trim() : null;
        selectableCount = vote.getSelectableCount();
        int votedCount = votedebe.getVotedCount();
        // Replaces the options in place and notifies the adapter so the list redraws with the new
        // entries.
        options.clear();
        options.addAll(votedebe.getOptions());
        vote_item_itemAdapter.notifyDataSetChanged();
        List<VoteDetailBean.NotVoteUserEntity> notVoteUser = votedebe.getNotVoteUser();
        // sex must be a numeric string, because Integer.parseInt throws NumberFormatException on
        // anything else.
        UserUtils.setUserAvatar(8, Integer.parseInt(sex), header);
        name.setText(namest);
        // startDate is in epoch milliseconds and is shown with the pattern year-month-day
        // hour:minute.
        time.setText(DateUtils.dateToString(new Date(startDate), "yyyy-MM-dd HH:mm"));
        vote_title.setText(title);
        // The image view is made visible only for a non-empty URL; Glide loads it center-cropped
        // with a placeholder and no animation.
        if (pictureUrl != null && !pictureUrl.equals("")) {
            linkpic.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(pictureUrl)
                    .dontAnimate()
                    .centerCrop()
                    .placeholder(R.drawable.remind_imag_load)
                    .into(linkpic);
        }
        // The category label set below reads, for example, "最多 3 个选项" when selectableCount is 3,
        // and "单选" when it is 1 or less.
        studentCount = votedebe.getStudentCount();
        //判断投票类型，是单选还是多选
        category.setText(selectableCount > 1 ? "最多 " + selectableCount + " 个选项" : "单选");
        // Votes cast over class size, so 12 votes in a class of 30 students shows "12/30".
        percentage.setText(votedCount + "/" + studentCount);
        // A draft shows only the release panel; other states show the end-date panel and, if
        // anyone has not voted, the non-voter labels.
        if (state == 1) {
            other_rel.setVisibility(View.GONE);
            release_rel.setVisibility(View.VISIBLE);
        } else {
            other_rel.setVisibility(View.VISIBLE);
            release_rel.setVisibility(View.GONE);
            endtime.setText("截止日期: " + DateUtils.dateToString(new Date(endDate), "yyyy-MM-dd HH:mm"));
            // The non-voter labels are made visible only when at least one student has not voted.
            if (notVoteUser.size() > 0) {
                novotenum.setVisibility(View.VISIBLE);
                novotename.setVisibility(View.VISIBLE);
                // Names are joined as "A, B, ". trim drops the trailing space, giving "A, B,", and
                // the substring then removes the final comma, leaving "A, B".
                StringBuilder sb = new StringBuilder();
                for (VoteDetailBean.NotVoteUserEntity user : notVoteUser) {
                    sb.append(user.getName().trim() + ", ");
                }
                // For example, two non-voters give "有2人未投票".
                novotenum.setText("有" + notVoteUser.size() + "人" + "未投票");
                String s = sb.toString().trim();
                novotename.setText(s.substring(0, s.length() - 1));
            }
        }
    }
}
