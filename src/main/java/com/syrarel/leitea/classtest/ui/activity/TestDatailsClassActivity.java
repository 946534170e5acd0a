/*
 * Shows the details of one class test for a teacher. The screen loads the test detail from the
 * server for either all classes ("-1") or a single class. From that data it fills the title, the
 * submission counts, the student accuracy figures and a grid of per-subquestion accuracy, plus a
 * tabbed list of students who have or have not submitted. Control runs from onCreate through
 * findView and initData to getTestDetailBean, whose success callback runs setAcc (which ends in
 * setGradItem) and then initCompleteData. The student lists are cleared and refilled in place
 * rather than replaced, so the adapters built once over them stay bound to current data.
 */
package com.syrarel.leitea.classtest.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.classtest.manager.TestManager;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.ui.adapter.CheckClassAdapter;
import com.syrarel.leitea.classtest.ui.adapter.Test_Accuracy_GrideView_Adapter;
import com.syrarel.leitea.classtest.ui.adapter.Test_itemFra_adapter_not;
import com.syrarel.leitea.classtest.ui.adapter.Test_itemFra_adapter_ok;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.ui.view.GroupResultGridView;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.vote.ui.view.Vote_item_ListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on BaseActivity for click dispatch through super.onClick and for the logged-in user in
 * mUser.
 */
public class TestDatailsClassActivity extends BaseActivity {
	private ImageButton ibLeft;
	private TextView midTitle;
	private ImageButton ibRight;
	private ImageView sx_image;
	private TextView allClassText;
	private TextView avg_acc_text;
	private TextView best_acc_text;
	private TextView lowest_acc_text;
	private TextView count_sub;
	private GroupResultGridView gridView_item;
	private TextView complete_text;
	private TextView uncomplete_text;
	private Vote_item_ListView bottomListview;
	private List<Integer> list = new ArrayList<Integer>();
	private List<TestDetailBean.DetailEntity> detailEntities = new ArrayList<TestDetailBean.DetailEntity>();
	private Test_itemFra_adapter_ok adapter_ok;
	private Test_itemFra_adapter_not adapter_not;
	/**
	 * Test id from the "TestId" intent extra; it defaults to 0 when absent and is sent as a string
	 * to every detail request.
	 */
	private int TestId;
	/**
	 * Starts as an empty bean so the more-button can check getDetail() for null before any load
	 * has succeeded; the success callback replaces it.
	 */
	public TestDetailBean testDetailBean = new TestDetailBean();
	private Test_Accuracy_GrideView_Adapter gradAdapter;
	private List<Integer> classesId = new ArrayList<Integer>();
	// 选项卡
	private View colorv1;
	private View colorv2;
	public List<TestDetailBean.DetailEntity.ClassesEntity> classes;
	boolean isSub;
	/**
	 * Maps a subquestion id to its accuracy percent; only subquestions with at least one
	 * submission get an entry.
	 */
	private Map<Integer, Integer> correctTag = new HashMap<Integer, Integer>();
	// 获取的正确率放入到这里
	private List<String> accuracy = new ArrayList<String>();
	/**
	 * Same list instance for the life of the activity, because adapter_not holds a reference to
	 * it.
	 */
	public List<TestDetailBean.DetailEntity.NotSubmitUsersEntity> notSubmitUsers = new ArrayList<TestDetailBean.DetailEntity.NotSubmitUsersEntity>();
	/**
	 * Same list instance for the life of the activity, because adapter_ok and gradAdapter hold
	 * references to it.
	 */
	public List<TestDetailBean.DetailEntity.SubmitUsersEntity> submitUsers = new ArrayList<TestDetailBean.DetailEntity.SubmitUsersEntity>();
	/**
	 * Flat list of every question across all sources, rebuilt in setAcc and searched when a grid
	 * cell is clicked.
	 */
	public ArrayList<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity> questionsLists ;
	private LoadingPage loadingPage;
	public Classes mClass;
	/**
	 * Ids, as strings, of students who have not submitted; rebuilt on each load and sent by
	 * oneKeyRemind.
	 */
	private ArrayList<String> stuIds;
	private RelativeLayout oneKeyRel;
	private List<String> questionIds = new ArrayList<String>() ;

	/**
	 * Subquestion ids appended in step with accuracy during setAcc, so a grid position is used as
	 * an index into this list and questionIds.
	 */
	private List<Integer> subID = new ArrayList<Integer>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_datails_class);
		// findView must run first, because initData writes to the views it looks up.
		findView();
		initData();

	}

	@Override
	protected void findView() {
		ibLeft = (ImageButton) findViewById(R.id.ib_leftview);
		midTitle = (TextView) findViewById(R.id.tv_midtext);
		ibRight = (ImageButton) findViewById(R.id.ib_rightview);

		ibLeft.setOnClickListener(this);

		allClassText = (TextView) findViewById(R.id.allclass_text);
		sx_image = (ImageView) findViewById(R.id.sx_class_image);
		sx_image.setOnClickListener(this);
		avg_acc_text = (TextView) findViewById(R.id.Test_avg_accuracy);
		best_acc_text = (TextView) findViewById(R.id.Test_best_accuracy);
		lowest_acc_text = (TextView) findViewById(R.id.Test_lowest_accuracy);
		count_sub = (TextView) findViewById(R.id.test_submint_count);
		gridView_item = (GroupResultGridView) findViewById(R.id.test_gridview);
		complete_text = (TextView) findViewById(R.id.complete_text);
		uncomplete_text = (TextView) findViewById(R.id.not_comp_text);
		colorv1 = findViewById(R.id.color_v1);
		colorv2 = findViewById(R.id.color_v2);
		loadingPage = (LoadingPage) findViewById(R.id.null_loadingpage);
		bottomListview= (Vote_item_ListView) findViewById(R.id.test_detail_stulistview);
		oneKeyRel = (RelativeLayout) findViewById(R.id.onekeyremind_rel);
		complete_text.setOnClickListener(this);
		uncomplete_text.setOnClickListener(this);
		oneKeyRel.setOnClickListener(this);
		ibRight.setOnClickListener(this);
	}

	@Override
	public void initData() {
		ibLeft.setImageResource(R.drawable.public_title_backview);
		ibRight.setImageResource(R.drawable.icon_more_normarl);
		ibRight.setVisibility(View.VISIBLE);
		TestId = getIntent().getIntExtra("TestId", 0);
		// The "myClass" extra is cast to Classes; oneKeyRemind later reads its class id.
		mClass = (Classes) getIntent().getExtras().get("myClass");
		// With no network nothing is requested, and the screen keeps its empty defaults.
		if (CommonUtils.isNetWorkConnected(this)) {
			CommonUtils.showLoadingDialog(this);
			getTestDetailBean("-1");
		}
		gridView_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TestDatailsClassActivity.this, ClassTestActivity.class);
				// Finds the question that owns the clicked subquestion. If several match, the last
				// one's extras overwrite the earlier ones; if none match, ClassTestActivity starts
				// with no question extras.
				for (int i = 0; i< questionsLists.size(); i++){
					for (int j = 0; j<questionsLists.get(i).getSubQuestions().size(); j++){
						if (questionsLists.get(i).getSubQuestions().get(j).getId() == subID.get(position)){
							intent.putExtra("questionsEntity",questionsLists.get(i));
							intent.putExtra("submitUsersEntities", (Serializable)testDetailBean.getDetail().getSubmitUsers());
							intent.putExtra("subQuestions",questionIds.get(position));							
						}
					}
				}
				startActivity(intent);
			}
		});

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.sx_class_image:
				checkClassDialog();
				break;
			case R.id.complete_text:
				initCompleteData();
				break;
			case R.id.not_comp_text:
				initNotCompData();
				break;
			case R.id.onekeyremind_rel:
				// The loading dialog shown here is hidden by either remind callback.
				if (CommonUtils.isNetWorkConnected(this)) {
					CommonUtils.showLoadingDialog(this);
					oneKeyRemind();
				} else {
					ToastUtil.showToast(this, "请检查网络!");
				}
				break;
			case R.id.ib_leftview:
				TestDatailsClassActivity.this.finish();
				break;
			case R.id.ib_rightview:
				Intent intent = new Intent(this,TestDetailsActivity.class);
				// Opens the more screen only once a detail has loaded, passing the server's test
				// id and the class.
				if (testDetailBean.getDetail() != null) {
					intent.putExtra("TestId", testDetailBean.getDetail().getId());
					intent.putExtra("myClass",mClass);
					startActivity(intent);
				}else{
					ToastUtil.showToast(this,"数据获取失败!");
				}

			default:
				break;
		}
	}

	/**
	 * The classid "-1" requests all classes, the same value the dialog's all-classes option uses;
	 * any other value is one class's id.
	 */
	public void getTestDetailBean(String classid) {
		new TestManager(this).managerGetTestDetail(mUser.getUserID(), classid,
				TestId + "", new TestManager.TestDetailManagerCallback() {
					@Override
					public void request_Started_Successed(TestDetailBean testDetailBeanthis) {
						testDetailBean = testDetailBeanthis;
						//这里绑定数据
						//所有的提交与未提交的学生
						notSubmitUsers.clear();
						submitUsers.clear();
						notSubmitUsers.addAll(testDetailBean.getDetail().getNotSubmitUsers());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
						// startDate is read as epoch milliseconds and shown as a year-month-day
						// date in front of the "测验" suffix.
						midTitle.setText(sdf.format(new Date(testDetailBean.getDetail().getStartDate()))+"测验");
						submitUsers.addAll(testDetailBean.getDetail().getSubmitUsers());
						complete_text.setText("已完成( " + submitUsers.size() + " )");
						uncomplete_text.setText("未提交( " + notSubmitUsers.size() + " )");
						// 设置班级
						classes = testDetailBean.getDetail().getClasses();
						// With more than one class the filter icon is shown; with exactly one, its
						// name fills the class label; with null classes, the icon is hidden.
						if (classes != null) {
							if (classes.size() > 1) {
								sx_image.setVisibility(View.VISIBLE);
							} else {
								allClassText.setText(classes.get(0).getName());
							}
						} else {
							sx_image.setVisibility(View.GONE);
						}
						//计算最大正确率，最低正确率和平均正确率。
						if (submitUsers.size() > 0) {
							ArrayList<Integer> zqlList = new ArrayList<Integer>();
							int s = 0;
							for (TestDetailBean.DetailEntity.SubmitUsersEntity user : submitUsers) {
								// Accuracy is truncated toward zero: 7 correct out of 9 questions
								// gives 0.777 × 100 = 77.
								int i = (int) (((float) user.getCorrectCount() / testDetailBean.getDetail().getQuestionCount()) * 100);
								zqlList.add(i);
								s += i;
							}
							int max = Collections.max(zqlList);
							int min = Collections.min(zqlList);
							best_acc_text.setText(max + "");
							lowest_acc_text.setText(min + "");
							// The average is truncated too: scores 77, 50 and 100 sum to 227, and
							// 227 / 3 = 75.67 gives 75.
							avg_acc_text.setText((int) ((float) s / zqlList.size()) + "");
						} else {
							avg_acc_text.setText("--");
							best_acc_text.setText("--");
							lowest_acc_text.setText("--");
						}

						setAcc();
						// Every reload returns to the completed tab, whichever tab was showing
						// before.
						initCompleteData();
						CommonUtils.hideLoadingDialog();

					}

					@Override
					public void request_Failed() {
						ToastUtil.showToast(TestDatailsClassActivity.this, "测试详情加载失败");
						CommonUtils.hideLoadingDialog();
					}
				});
	}

	//计算方法
	private void setAcc() {
		//再添加之前先把集合内的值全部清空否则会有相同的值
		accuracy.clear();
		//设置提交的人数
		count_sub.setText(submitUsers.size() + "/" + (submitUsers.size() + notSubmitUsers.size()));
		//设置所有班级id
		List<TestDetailBean.DetailEntity.ClassesEntity> classes = testDetailBean.getDetail().getClasses();
		if (classes != null) {
			for (TestDetailBean.DetailEntity.ClassesEntity classesEntity : classes) {
				classesId.add(classesEntity.getId());
			}
		}
		//取所有没有提交的学生id,放到stuIds集合里
		stuIds = new ArrayList<String>();
		for (TestDetailBean.DetailEntity.NotSubmitUsersEntity notSubmitUsersEntity : notSubmitUsers) {
			stuIds.add("" + notSubmitUsersEntity.getId());
		}
		questionsLists = new ArrayList<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity>();
		//questionFroms 里包含了 subIds questions submitUsers 子类里面包含了细节
		List<TestDetailBean.DetailEntity.QuestionFromEntity> questionFrom = testDetailBean.getDetail().getQuestionFrom();
		// Walks question sources, then their sub-id groups, then questions, then subquestions,
		// appending one accuracy entry per subquestion.
		for (int i = 0; i < questionFrom.size(); i++) {
			List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity> subIds = questionFrom.get(i).getSubIds();
			for (int j = 0; j < subIds.size(); j++) {
				List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity> questions = subIds.get(j).getQuestions();
				for (int m = 0; m < questions.size(); m++) {
					TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity questionsEntity = questions.get(m);
					questionsLists.add(questions.get(m));
					List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity> subQuestions = questionsEntity.getSubQuestions();
					//得到所有的子题，开始计算正确率。
					for (int n = 0; n < subQuestions.size(); n++) {
						//子题Id
						int SubQuestionID = subQuestions.get(n).getId();
						subID.add(SubQuestionID);
						questionIds.add(SubQuestionID+"");
						String correctAnswer = subQuestions.get(n).getCorrectAnswer();
						List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.SubmitUsersEntity> submitUsers = subQuestions.get(n).getSubmitUsers();
						//判断有没有提交的人数，没人提交无法算出正确率。
						int subSize = submitUsers.size();
						if (subSize == 0) {
							//如果没有提交，显示“--”,isSub设置为false,表示没有提交。
							accuracy.add("--");
							isSub = false;
						} else {
							//如果有提交人数，直接计算正确率，得到正确率
							isSub = true;
							//用于计算正确的数目
							int count = 0;
							//遍历所有的提交该子题的人的答案。
							for (int g = 0; g < submitUsers.size(); g++) {
								//获取每一位提交学生的答案
								String SubUAnser = submitUsers.get(g).getAnswer();
								//如果正确答案等于提交学生的答案，自增1
								if (correctAnswer.equals(SubUAnser)) {
									count++;
								}
							}
							//得到子题正确率
							int SubQuestionsCorrect = (int) ((float) count / testDetailBean.getDetail().getSubmitUsers().size() * 100);
							//将该子题的正确率添加进集合中
							accuracy.add(SubQuestionsCorrect + "");
							//map集合，key是子题的ID，value是该子题的正确率
							correctTag.put(SubQuestionID, SubQuestionsCorrect);
						}
					}
				}
			}
		}
		//该集合中是该测试的所有子题的正确率
		int sum = 0;
		for (int i = 0; i < accuracy.size(); i++) {
			//计算所有的正确率之和
			String s = accuracy.get(i);
			if ("--".equals(s)) {
				sum += 0;
			} else {
				sum += Integer.parseInt(s);
			}
		}
		//这里设置GridView的数据。
		setGradItem();
	}

	/**
	 * The adapter is built once over accuracy and submitUsers; later loads only notify it, since
	 * both lists keep their identity.
	 */
	private void setGradItem() {
		if(gradAdapter == null){
			gradAdapter = new Test_Accuracy_GrideView_Adapter(TestDatailsClassActivity.this, accuracy, submitUsers);
			gridView_item.setAdapter(gradAdapter);
		}else{
			gradAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Picks the list by tab title: any title containing "已完成" gets the submitted students, and
	 * every other title gets the unsubmitted ones. It returns the live lists, not copies.
	 */
	public List getList(String fragmentTitle) {
		if (fragmentTitle.contains("已完成")) {
			return submitUsers;
		} else {
			return notSubmitUsers;
		}
	}


	/**
	 * Highlights the first tab indicator and hides the remind bar. When no one has submitted, the
	 * empty page is shown instead of the list.
	 */
	private void initCompleteData() {
		colorv1.setBackgroundColor(getResources().getColor(R.color.
                header_background_color));
		colorv2.setBackgroundColor(getResources().getColor(R.color.white));
		oneKeyRel.setVisibility(View.GONE);
		if (submitUsers.size() > 0) {
			bottomListview.setVisibility(View.VISIBLE);
			loadingPage.setVisibility(View.GONE);
			if(adapter_ok == null){
				adapter_ok = new Test_itemFra_adapter_ok(this,submitUsers);
			}
			bottomListview.setAdapter(adapter_ok);
		}else{
			bottomListview.setVisibility(View.GONE);
			loadingPage.setVisibility(View.VISIBLE);
			loadingPage.setEmpText("还没有学生提交测验呢");
			loadingPage.setImage(R.drawable.remind_img_myyh);
			loadingPage.showPagerView(2);
		}

	}

	/**
	 * Highlights the second tab indicator. The remind bar shows only while the deadline has not
	 * passed and the adapter reports that not all students have been reminded.
	 */
	private void initNotCompData() {
		colorv1.setBackgroundColor(getResources().getColor(R.color.white));
		colorv2.setBackgroundColor(getResources().getColor(R.color.header_background_color));
		if(notSubmitUsers.size()>0){
			bottomListview.setVisibility(View.VISIBLE);
			loadingPage.setVisibility(View.GONE);
			oneKeyRel.setVisibility(View.VISIBLE);
			long endDate = testDetailBean.getDetail().getEndDate();
			boolean isHide = false;
			// endDate is compared with the current time in epoch milliseconds; once it has passed,
			// reminders are hidden.
			if (endDate < new Date().getTime()){
				//如果已过截至日期，将不再显示提醒
				isHide = true;
				oneKeyRel.setVisibility(View.GONE);
			}
			if (adapter_not == null) {
				// isHide reaches the adapter only when it is first created, so later calls do not
				// pass it a new deadline state.
				adapter_not = new Test_itemFra_adapter_not(this, notSubmitUsers, isHide);
			}
			bottomListview.setAdapter(adapter_not);
			// isAllRemind lets the bar stay hidden after a successful remind, even when the tab is
			// opened again.
			if (adapter_not.isAllRemind || isHide){
				oneKeyRel.setVisibility(View.GONE);
			}else{
				oneKeyRel.setVisibility(View.VISIBLE);
			}
		}else{
			bottomListview.setVisibility(View.GONE);
			loadingPage.setVisibility(View.VISIBLE);
			loadingPage.setEmpText("真棒,所有学生都提交了测验");
			loadingPage.setImage(R.drawable.remind_img_dzhh);
			loadingPage.showPagerView(2);
		}

	}

	/**
	 * Sends the current class id, the loaded test id and stuIds. It uses adapter_not on success,
	 * which exists because the remind bar is made visible only inside initNotCompData.
	 */
	private void oneKeyRemind() {
		new TestManager(this).managerRemindStu(mUser.getUserID(),
				mClass.getClassID() + "", testDetailBean.getDetail().getId()+"", stuIds, new TestManager.RemingStuManagerCallback() {
					@Override
					public void requestSuccessed() {
						ToastUtil.showToast(TestDatailsClassActivity.this, "提醒成功!");
						oneKeyRel.setVisibility(View.GONE);
						adapter_not.setRemindSuccessed();
						CommonUtils.hideLoadingDialog();
					}

					@Override
					public void requestFailed() {
						ToastUtil.showToast(TestDatailsClassActivity.this, "提醒失败!");
						CommonUtils.hideLoadingDialog();
					}
				});
	}

	/**
	 * Builds the class filter dialog over the classes from the last load. The all-classes row
	 * reloads with "-1", and a class row reloads with that class's id. Each choice updates the
	 * class label before the request and closes the dialog.
	 */
	private void checkClassDialog() {
		final Dialog classDialog = CommonUtils.getDialog(this,
				R.layout.check_class_dialogxml);
		classDialog.findViewById(R.id.close_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						classDialog.dismiss();
					}
				});
		LinearLayout test_all_classes = (LinearLayout) classDialog
				.findViewById(R.id.test_all_classes);
		test_all_classes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allClassText.setText("全部班级");
				if (CommonUtils.isNetWorkConnected(TestDatailsClassActivity.this)) {
					CommonUtils.showLoadingDialog(TestDatailsClassActivity.this);
					getTestDetailBean("-1");
				}
				classDialog.dismiss();
			}
		});
		ListView listView = (ListView) classDialog
				.findViewById(R.id.classes_listview);
		CheckClassAdapter adapter = new CheckClassAdapter(this, classes);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TestDetailBean.DetailEntity.ClassesEntity classesEntity = classes.get(position);
				allClassText.setText(classesEntity.getName() + "");
				if (CommonUtils.isNetWorkConnected(TestDatailsClassActivity.this)) {
					CommonUtils.showLoadingDialog(TestDatailsClassActivity.this);
					getTestDetailBean(classesEntity.getId() + "");
				}
				classDialog.dismiss();
			}
		});
		classDialog.show();
	}
}
