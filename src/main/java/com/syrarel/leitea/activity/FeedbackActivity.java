/*
 * Screen where the user types feedback and sends it through the feedback manager. The send button
 * is disabled while the request runs, so one request is sent at a time. Success shows a thank-you
 * toast and closes the screen. Failure re-enables the button and shows the manager's error
 * message, or a default network hint when that message is not valid.
 */
package com.syrarel.leitea.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syrarel.leitea.R;
import com.syrarel.leitea.manager.FeedsManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.view.GenericHeaderView;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {

    private EditText mContentEditText;
    private Button mSendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback_activity_layout);
        findView();
    }

    @Override
    protected void findView() {
        GenericHeaderView headerView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        headerView.setTitle("意见反馈");
        headerView.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard(mContentEditText);
                FeedbackActivity.this.finish();
            }
        });

        mContentEditText = (EditText) findViewById(R.id.feedback_content_edittext);
        mSendButton = (Button) findViewById(R.id.feedback_send_button);
        // The activity itself is the click listener, and onClick dispatches by view ID.
        mSendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.feedback_send_button) {
            sendFeedback();
        }
    }

    private void sendFeedback() {
        String content = mContentEditText.getText().toString().trim();
        // The text is trimmed before the StringUtil.valid check; if the check fails, a toast asks
        // for content and nothing is sent.
        if (!StringUtil.valid(content)) {
            ToastUtil.showToast(this, "请输入反馈内容！");
            return;
        }

        hideKeyBoard(mContentEditText);
        // Re-enabled only in onFeedbackFail, because on success the activity finishes.
        mSendButton.setEnabled(false);
        ManagerFactory.managerFactory().feedbackManager().sendFeedback(new FeedsManager.FeedsFeedbackCallback() {
            @Override
            public void onFeedbackSucceed() {
                ToastUtil.showToast(FeedbackActivity.this, "反馈已发送，谢谢您的意见！");
                FeedbackActivity.this.finish();
            }

            @Override
            public void onFeedbackFail(String error) {
                mSendButton.setEnabled(true);
                ToastUtil.showToast(FeedbackActivity.this,
                        StringUtil.valid(error) ? error : "反馈发送失败，请检查网络后重试！");
            }
        }, content);
    }
}
