/*
 * Screen that shows one test question in a ClassTestFirstViewPager, either as a preview or, when a
 * list of submitting users is passed in the Intent, as an option analysis. onCreate reads the
 * question and the user list from the Intent extras, looks up the views, and registers the pager
 * with the shared RecordHelper singleton. Only when a question was supplied does it store that
 * question in RecordHelper and call initData. initData fills the pager, sets the title, scrolls to
 * a requested sub-question and shows a one-time hint. Media is paused in onPause, then stopped and
 * cleared in onDestroy through RecordHelper.
 */
package com.syrarel.leitea.classtest.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.ui.utils.RecordHelper;
import com.syrarel.leitea.classtest.ui.view.ClassTestFirstViewPager;
import com.syrarel.leitea.message.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class ClassTestActivity extends BaseActivity {
	private ImageButton ibLeft;
	private TextView midTitle;
	private TextView header_title_textview;
	private ClassTestFirstViewPager viewPager;
	private RelativeLayout not_loaded_test_detail;
	/**
	 * Read from the questionsEntity extra; when it is null, onCreate skips initData.
	 */
	private TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity questionsEntity;
	/**
	 * Starts as an empty list, but onCreate replaces it with the extra or with null, and null
	 * selects preview mode.
	 */
	private List<TestDetailBean.DetailEntity.SubmitUsersEntity> submitUsersEntities = new ArrayList<>();

	/**
	 * Name of the private preferences file that records whether the first-use hint was shown.
	 */
	private String SHARED_APPLICATION_PREFERNECE_CLASSTEST_FIRSTREMIND = "share";
	/**
	 * Value stored once the hint is shown; any other stored value, including the -1 default, makes
	 * the hint appear.
	 */
	private int STARTCODE = 88;
	public RelativeLayout test_first_remind;
	public ImageView test_first_remind_image;
	public boolean isFirst = false;
	public boolean firstTag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classtest);
		// The dialog opened here is dismissed in initData through CommonUtils.dialog.
		CommonUtils.showLoadingDialog(this);
		questionsEntity = (TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity) getIntent()
				.getSerializableExtra("questionsEntity");
		if (getIntent().getSerializableExtra("submitUsersEntities") != null) {
			submitUsersEntities = (List<TestDetailBean.DetailEntity.SubmitUsersEntity>) getIntent()
					.getSerializableExtra("submitUsersEntities");
		} else {
			submitUsersEntities = null;
		}
		// initView runs before initData because initData uses the views it looks up.
		initView();
		if (questionsEntity != null) {
			RecordHelper.getInstance().setClassTestDetail(questionsEntity);
			initData();
		}

	}

	@Override
	public void initData() {
		not_loaded_test_detail.setVisibility(View.GONE);
		CommonUtils.dialog.dismiss();
		viewPager.setData(this, header_title_textview, questionsEntity,
				submitUsersEntities);
		// subQuestions is a String parsed with Integer.parseInt, which throws
		// NumberFormatException on non-numeric text.
		String subQuestions = getIntent().getStringExtra("subQuestions");
		if (getIntent().getSerializableExtra("submitUsersEntities") != null) {
			submitUsersEntities = (List<TestDetailBean.DetailEntity.SubmitUsersEntity>) getIntent()
					.getSerializableExtra("submitUsersEntities");
			midTitle.setText("选项分析");
		} else {
			submitUsersEntities = null;
			midTitle.setText("试题预览");
		}
		if (subQuestions != null) {
			RecordHelper.getInstance()
					.viewScrollTo(Integer.parseInt(subQuestions));
		}
		// -1 means the extra is absent; if both extras are present, the scroll from subQuestionId
		// runs last.
		int subQuestion = getIntent().getIntExtra("subQuestionId", -1);
		if (subQuestion != -1) {
			RecordHelper.getInstance().viewScrollTo(subQuestion);
		}
		showFirstRemind();
	}

	private void showFirstRemind() {
		SharedPreferences share = getSharedPreferences(
				SHARED_APPLICATION_PREFERNECE_CLASSTEST_FIRSTREMIND,
				Context.MODE_PRIVATE);
		// On first launch no key exists, so _startCode is -1, which differs from 88; 88 is stored
		// and the hint is shown. Later launches read 88 and skip it.
		int _startCode = share.getInt("classteststartcode", -1);
		if (_startCode != STARTCODE) {
			share.edit().putInt("classteststartcode", STARTCODE).commit();
			share.edit().commit();
			// firstTag is public and set only here; it marks that the hint was shown on this
			// launch.
			firstTag = true;
			test_first_remind.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initView() {
		ibLeft = (ImageButton) findViewById(R.id.ib_leftview);
		midTitle = (TextView) findViewById(R.id.tv_midtext);
		ibLeft.setImageResource(R.drawable.public_title_backview);
		ibLeft.setOnClickListener(this);
		header_title_textview = (TextView) findViewById(R.id.header_title_textview);
		viewPager = (ClassTestFirstViewPager) findViewById(R.id.viewPager);
		// The pager is registered with RecordHelper here, before initData gives it the question.
		RecordHelper.getInstance().setFirstViewPager(viewPager);
		not_loaded_test_detail = (RelativeLayout) findViewById(R.id.not_loaded_test_detail);
		test_first_remind = (RelativeLayout) findViewById(R.id.test_first_remind);
		test_first_remind_image = (ImageView) findViewById(R.id.test_first_remind_image);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_leftview:
			ClassTestActivity.this.finish();
			break;
		case R.id.reload_test_detail:
			// Shows the loading dialog with outside-touch cancel turned off.
			CommonUtils.showLoadingDialog(this);
			CommonUtils.dialog.setCanceledOnTouchOutside(false);

			break;
		}

	}

	@Override
	protected void findView() {

	}


	@Override
	protected void onPause() {
		// RecordHelper media is paused whenever the screen leaves the foreground.
		RecordHelper.getInstance().mediaPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The singleton outlives this activity, so its media is stopped and its data cleared when
		// the screen is destroyed.
		RecordHelper.getInstance().mediaStop();
		RecordHelper.getInstance().clearData();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 1 is handled, and data is read without a null check, so a caller
		// returning 1 must supply an Intent; a missing subQuestionId gives -1, which is still
		// passed to viewScrollTo.
		switch (resultCode) {
		case 1:
			int subQuestion = data.getIntExtra("subQuestionId", -1);
			RecordHelper.getInstance().viewScrollTo(subQuestion);
			break;
		}
	}

}
