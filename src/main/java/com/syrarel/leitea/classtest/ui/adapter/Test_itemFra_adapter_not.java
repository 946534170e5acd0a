/*
 * Lists students who have not submitted a test, each with a remind button. Tapping the button
 * sends a reminder for that one student through TestManager, records the student in remindedStus
 * and restyles the button as reminded. On each bind a row is drawn as reminded when isAllRemind is
 * set (via setRemindSuccessed) or the student is in the set. Otherwise the button's default text,
 * colors and background, captured at inflation, are restored. The context must be a
 * TestDatailsClassActivity, whose user, class and test detail supply the request ids.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.manager.TestManager;
import com.syrarel.leitea.classtest.model.TestDetailBean.DetailEntity.NotSubmitUsersEntity;
import com.syrarel.leitea.classtest.ui.activity.TestDatailsClassActivity;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.vote.ui.adapter.YBaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Test_itemFra_adapter_not extends YBaseAdapter<NotSubmitUsersEntity> {
    /**
     * When true, every row renders as reminded and disabled, whatever remindedStus holds.
     */
    public boolean isAllRemind;
    protected TestDatailsClassActivity mActivity;
    /**
     * When true, the remind button is hidden on each bound row.
     */
    private boolean isHide;
    /**
     * Holds students tapped in this adapter, outliving recycled views so a scrolled-back row stays
     * reminded. Membership follows NotSubmitUsersEntity's equals and hashCode.
     */
    private Set<NotSubmitUsersEntity> remindedStus = new HashSet<>();


    public Test_itemFra_adapter_not(Context context, List<NotSubmitUsersEntity> list, boolean isHide) {
        super(context, list);
        // The cast means the adapter can only be created from a TestDatailsClassActivity; any
        // other context throws ClassCastException.
        mActivity = (TestDatailsClassActivity) context;
        this.isHide = isHide;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.test_students_orfinish_item, parent, false);
            viewHolder.stu_name = (TextView) convertView
                    .findViewById(R.id.stu_name);
            viewHolder.stu_code = (TextView) convertView
                    .findViewById(R.id.stu_code);
            viewHolder.stu_class = (TextView) convertView
                    .findViewById(R.id.stu_class);
            viewHolder.stu_remind = (TextView) convertView
                    .findViewById(R.id.stu_remind);
            // The button's inflated look is captured once per view so the not-reminded branch can
            // undo the reminded styling a recycled view may carry.
            viewHolder.defaultRemindText = viewHolder.stu_remind.getText();
            viewHolder.defaultRemindColors = viewHolder.stu_remind.getTextColors();
            Drawable bg = viewHolder.stu_remind.getBackground();
            // The constant state is kept rather than the drawable, so each restore gets a new
            // drawable from newDrawable instead of sharing one instance.
            viewHolder.defaultRemindBg = bg == null ? null : bg.getConstantState();
            // This layout is shared with the submitted-students list, and the percentage column
            // has no use for students who have not submitted.
            convertView.findViewById(R.id.stu_per).setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final NotSubmitUsersEntity stu = mList.get(position);

        viewHolder.stu_name.setText(stu.getName());
        viewHolder.stu_code.setText(stu.getStudentId());
        // Only the first class is shown; the empty-string prefix turns the name into a String.
        viewHolder.stu_class.setText("" + stu.getClasses().get(0).getName());

        if (isHide)
            viewHolder.stu_remind.setVisibility(View.GONE);

        final ViewHolder finalViewHolder = viewHolder;

        // A reminded button is disabled so the same student cannot be reminded again from this
        // row.
        if (isAllRemind || remindedStus.contains(stu)) {
            finalViewHolder.stu_remind.setText("已提醒");
            finalViewHolder.stu_remind.setBackgroundColor(mActivity.getResources().getColor(R.color.color_f7f7f7));
            finalViewHolder.stu_remind.setTextColor(mActivity.getResources().getColor(R.color.color_969696));
            finalViewHolder.stu_remind.setEnabled(false);
        } else {
            finalViewHolder.stu_remind.setText(finalViewHolder.defaultRemindText);
            finalViewHolder.stu_remind.setTextColor(finalViewHolder.defaultRemindColors);
            finalViewHolder.stu_remind.setBackgroundDrawable(finalViewHolder.defaultRemindBg == null ? null : finalViewHolder.defaultRemindBg.newDrawable());
            finalViewHolder.stu_remind.setEnabled(true);
        }
        // The listener is rebound on every bind so it captures this position's student rather than
        // the one the recycled view last showed.
        viewHolder.stu_remind.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offline, only a toast ("请检查网络!", check the network) appears, and nothing is sent
                // or recorded.
                if (CommonUtils.isNetWorkConnected(mActivity)) {
                    CommonUtils.showLoadingDialog(mActivity);
                    oneKeyRemind(stu);
                    // The student is recorded as soon as the request is sent, not when a callback
                    // arrives, so the row keeps the reminded look whichever callback runs.
                    remindedStus.add(stu);
                    // The button is restyled in place without a redraw. The disabled state comes
                    // with the next bind through the check above.
                    finalViewHolder.stu_remind.setText("已提醒");
                    finalViewHolder.stu_remind.setBackgroundColor(mActivity.getResources().getColor(R.color.color_f7f7f7));
                    finalViewHolder.stu_remind.setTextColor(mActivity.getResources().getColor(R.color.color_969696));
                } else
                    ToastUtil.showToast(mActivity, "请检查网络!");
            }
        });

        return convertView;
    }

    class ViewHolder {
        private TextView stu_name;
        private TextView stu_code;
        private TextView stu_class;
        private TextView stu_remind;
        private TextView stu_per;
        private CharSequence defaultRemindText;
        private ColorStateList defaultRemindColors;
        private Drawable.ConstantState defaultRemindBg;
    }

    /**
     * Marks every row reminded and redraws the list; nothing here sets the flag back to false.
     */
    public void setRemindSuccessed() {
        isAllRemind = true;
        notifyDataSetChanged();
    }

    private int sucssecc = 0;

    /**
     * Sends a single-element id list for one student. Both callbacks show a toast and hide the
     * loading dialog that onClick opened before the call.
     */
    private void oneKeyRemind(NotSubmitUsersEntity stu) {
        final ArrayList<String> stuIds = new ArrayList<>();
        stuIds.add("" + stu.getId());
        TestManager testManager = new TestManager(mContext);
        testManager.managerRemindStu(mActivity.mUser.getUserID(), "" + mActivity.mClass.getClassID(), "" + mActivity.testDetailBean.getDetail().getId(),
                stuIds, new TestManager.RemingStuManagerCallback() {
                    @Override
                    public void requestSuccessed() {
                        ToastUtil.showToast(mActivity, "提醒成功!");
                        CommonUtils.hideLoadingDialog();
                        sucssecc = 1;
                    }

                    @Override
                    public void requestFailed() {
                        ToastUtil.showToast(mActivity, "提醒失败!");
                        CommonUtils.hideLoadingDialog();
                    }
                });
    }
}
