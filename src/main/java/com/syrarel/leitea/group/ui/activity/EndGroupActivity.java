/*
 * Shows the result of one grouping. It reads a group id from the launching intent, fetches that
 * group's detail through GroupManager, and fills the name, group count and member list from the
 * returned GroupModel. A dialog lets the user rename the group: a new name must pass a pattern
 * check before GroupManager.updateGroup is called, and the shown name changes only in the success
 * callback. The intent's fromActivity extra picks the title bar action, either a back button or a
 * done text that opens ShakeGroupActivity. findView must run before initData, since initData and
 * both callbacks use the views it binds.
 */
package com.syrarel.leitea.group.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.manager.GroupManager;
import com.syrarel.leitea.group.model.GroupModel;
import com.syrarel.leitea.group.ui.adapter.EndGroupAdapter;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EndGroupActivity extends BaseActivity {

	private ImageButton back_view;
	private TextView left_text;
    private TextView title;
    private EditText input_text;
	private TextView avePer;
	private TextView groupCun;
	private TextView createName;
	private ImageButton modifyBt;
	private ListView groupListView;
	private EndGroupAdapter endGroupAdapter;
	/**
	 * The dialog's text watcher sets this and its confirm button reads it. showDialog resets it to
	 * false each time, so an untouched name never counts as a valid new name.
	 */
	private boolean agreepass;
	private LoadingPage loadingView;
	
	/**
	 * Read from the intent in initData, with -1 when the extra is missing. Both the detail request
	 * and the rename use it.
	 */
	private int groupID;
    public GroupModel mGroupModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_end_group);
		findView();
		initData();
	}
	@Override
	protected void findView() {
		back_view=(ImageButton) findViewById(R.id.ib_leftview);
		left_text=(TextView) findViewById(R.id.title_lefttext);
		title = (TextView) findViewById(R.id.tv_midtext);
		createName=(TextView) findViewById(R.id.create_time);
		groupCun = (TextView) findViewById(R.id.groupcun);
		avePer = (TextView) findViewById(R.id.average_count);
		modifyBt = (ImageButton) findViewById(R.id.modifybutton);
		groupListView = (ListView) findViewById(R.id.group_listview);
		back_view.setOnClickListener(this);
		left_text.setOnClickListener(this);
		modifyBt.setOnClickListener(this);
		loadingView= (LoadingPage) findViewById(R.id.loadpager);
		loadingView.setEmpText("没有分组信息!");
		// Shows the loading view's page with index 1 until getGroup's request answers.
		loadingView.showPagerView(1);
	}
	@Override
	protected void initData() {
		title.setText("分组结果");
		String fromActivity = getIntent().getStringExtra("fromActivity");
		// Only the value create, in any letter case, swaps the back button for the done text. Any
		// other value, or no extra, keeps the back button.
		if(fromActivity != null && "create".equalsIgnoreCase(fromActivity)){
			back_view.setVisibility(View.GONE);
			left_text.setVisibility(View.VISIBLE);
			left_text.setText("完成");
		}
		else{
			back_view.setVisibility(View.VISIBLE);
			left_text.setVisibility(View.GONE);
			back_view.setImageResource(R.drawable.public_title_backview);
		}

		groupID = getIntent().getIntExtra("groupID", -1);
		getGroup();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.modifybutton: 
				showDialog();
				break;
			case R.id.ib_leftview: // 左侧返回键
				finish();
				break;
			case R.id.title_lefttext: // 完成 进入新的分组页面
				// This reads through getExtras, so this path expects the launching intent to carry
				// extras. It passes the same myClass value on to the next screen.
				Classes mClass = (Classes) getIntent().getExtras().get("myClass");
				Intent intent = new Intent(this, ShakeGroupActivity.class);
				intent.putExtra("myClass", mClass);
				startActivity(intent);
				finish();
				break;

		default:
			break;
		}
	}
	
	private void showDialog(){

		// The dialog starts with the currently shown name and the cursor at its end. trim keeps
		// that starting text to compare against on confirm.
		final Dialog dialog = CommonUtils.getDialog(this, R.layout.endgroup_dialog);
		input_text = (EditText) dialog.findViewById(R.id.input_text);
		final String trim = createName.getText().toString().trim();
		input_text.setText(trim);
		input_text.setSelection(trim.length());
		final TextView warn_text = (TextView) dialog.findViewById(R.id.guide_text);
		agreepass=false;
		input_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					input_text.setBackgroundResource(R.drawable.input_bar_bg_active);
				} else {
					input_text.setBackgroundResource(R.drawable.input_bar_bg_normal);
				}
			}
		});
		// The watcher is added after setText, so the prefilled name is not checked until the user
		// edits it.
		input_text.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String inp = s.toString().trim();
				// The trimmed text must be 2 to 40 characters. Each character must be a space, an
				// ASCII or fullwidth colon or hyphen, a letter, digit or underscore, or a
				// character in the common CJK range. For example, A fails on length and Team-1
				// passes.
				String pName = "^[ ：\\:\\－\\-\\w\\u4e00-\\u9fa5]{2,40}$";
				Pattern pattern=Pattern.compile(pName);
				Matcher m = pattern.matcher(inp);
				if(!m.find()){
					warn_text.setVisibility(View.VISIBLE);
					warn_text.setText("名称只能含:中英文,数字,空格 : - _");
					agreepass = false;
				}else {
					warn_text.setVisibility(View.GONE);
					agreepass = true;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		dialog.findViewById(R.id.cancel_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.findViewById(R.id.confirm_text).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// There are three outcomes. A valid edited name starts the rename with the loading
				// dialog shown. Text equal to the starting name just closes the dialog. Anything
				// else keeps the dialog open and shows a toast.
				if (agreepass) {
					CommonUtils.showLoadingDialog(EndGroupActivity.this);
					updateGroupName(groupID,input_text.getText().toString().trim());
				    dialog.dismiss();
				}else if (trim.equals(input_text.getText().toString().trim())) {
					dialog.dismiss();
				}else {
					ToastUtil.showToast(EndGroupActivity.this, "输入的名称不符合要求,请重新填写!");
				}
			}
		});
		dialog.show();
		CommonUtils.showSoftKeyboard(input_text);
	}
	
	public void updateGroupName(int groupID , final String groupName){
		GroupManager groupManager = new GroupManager(this);
		groupManager.updateGroup(groupID, groupName, new GroupManager.GroupManagerCallback() {

			@Override
			public void requestGroupModelsSuccessed(
					ArrayList<GroupModel> groupModels) {

			}

			@Override
			public void requestGroupModelSuccessed(GroupModel groupModel) {
			}

			@Override
			public void updateGroupSuccessed() {
				// Closes the shared CommonUtils.dialog that the confirm handler opened with
				// showLoadingDialog. The on-screen name changes only here, after GroupManager
				// reports success.
				CommonUtils.dialog.dismiss();
				createName.setText(groupName);
			}

			@Override
			public void createGroupSuccessed(int groupID) {
			}
			@Override
			public void onGetFailed(String msg) {
				CommonUtils.dialog.dismiss();
				// A null or empty message falls back to a default failure text.
				if(msg == null || msg.equals("")){
					msg = "名称修改失败!";
				}
				ToastUtil.showToast(EndGroupActivity.this, ""+msg);
			}
		});
		
	}
	/**
	 * 根据传来的groupID获取groupmodel，填充界面
	 */
	public void getGroup(){
		// Only requestGroupModelSuccessed and onGetFailed act; the other callbacks stay empty for
		// this request.
		GroupManager groupManager = new GroupManager(this);
		groupManager.getGroupDetail(groupID, new GroupManager.GroupManagerCallback() {
			@Override
			public void requestGroupModelsSuccessed(ArrayList<GroupModel> groupModels) {
			}

			@Override
			public void requestGroupModelSuccessed(GroupModel groupModel) {
				loadingView.setVisibility(View.GONE);
				mGroupModel=groupModel;
				//填充界面
				createName.setText(mGroupModel.getGroupName());
				// The count shown is the size of getGroupUserses, the same list handed to
				// EndGroupAdapter for the rows.
				groupCun.setText("组数 "+mGroupModel.getGroupUserses().size());
				endGroupAdapter = new EndGroupAdapter(EndGroupActivity.this, mGroupModel.getGroupUserses());
				groupListView.setAdapter(endGroupAdapter);
			}

			@Override
			public void updateGroupSuccessed() {

			}

			@Override
			public void createGroupSuccessed(int groupID) {
			}
			@Override
			public void onGetFailed(String msg) {
				// On failure the loading view is shown again with page index 2 through
				// showLoadPager.
				showLoadPager(2);
			}
		});
	}
	/**
	 * 控制加载页面的显示和隐藏
	 */
	public void showLoadPager(int index){
		// Makes the view visible first, because a successful load hides it with GONE.
		loadingView.setVisibility(View.VISIBLE);
		loadingView.showPagerView(index);
	}
}
