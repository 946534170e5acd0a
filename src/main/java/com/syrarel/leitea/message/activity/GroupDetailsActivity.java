/*
 * Shows a chat group's members in a grid and lets the user add more through a contact picker.
 * onCreate binds the views, then loads the group named by the "groupname" extra, first locally and
 * then from the server, and closes the screen if neither returns it. Each member username is
 * mapped to a contact, and the resulting list feeds the adapter. Tapping a member opens
 * PersonalActivity. Tapping the cell after the last member opens SelectContactActivity for a
 * result, whose usernames are added through MessageManager before the list is rebuilt.
 */
package com.syrarel.leitea.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.activity.PersonalActivity;
import com.syrarel.leitea.contact.ContactLoader;
import com.syrarel.leitea.contact.model.ContactModel;
import com.syrarel.leitea.contact.model.ContactUser;
import com.syrarel.leitea.message.adapter.GroupDetailsAdapter;
import com.syrarel.leitea.message.manager.MessageManager;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 群组详情
 */
public class GroupDetailsActivity extends BaseActivity {
	private GridView gridView;
	private String groupname;
	private EMGroup group;
	private GroupDetailsAdapter groupDetailsAdapter;
	private ContactModel contactModel;
	private ImageButton back;
	private List<ContactUser> contacts;
	public static final int REQUEST_ADD = 0;
	public static final int RESULT_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_groupdetails_activity);
		// findView must run first because initData sets the adapter on gridView, which is still
		// null until findView assigns it.
		findView();
		initData();
	}

	@Override
	public void initData() {
		groupname = getIntent().getStringExtra("groupname");
		// The locally cached group is tried first, and the server is queried only when it is
		// missing; a server exception is only printed, leaving group null.
		group = EMGroupManager.getInstance().getGroup(groupname);
		if (group == null) {
			try {
				group = EMGroupManager.getInstance().getGroupFromServer(groupname);
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		}
		// Closing here keeps the rest of the method, which dereferences group, from running.
		if (group == null) {
			ToastUtil.showToast(this, "获取群组信息失败!");
			finish();
			return;
		}
		contacts = getCheckedList();

		groupDetailsAdapter = new GroupDetailsAdapter(this, contacts, group);
		gridView.setAdapter(groupDetailsAdapter);
	}

	/**
	 * Builds one entry per member username, in member order, from whatever contactModel returns
	 * for that name, so the list length always equals the member count.
	 */
	private List<ContactUser> getCheckedList() {
		// 获取当前用户的所有联系人
		contactModel = ContactLoader.getLoader(this).getContact();
		List<String> members = group.getMembers();

		List<ContactUser> conList = new ArrayList<ContactUser>();
		Log.i("群组人数", group.getAffiliationsCount() + "");
		Log.i("群组group", group.toString());
		Log.i("群组groupID", group.getGroupId() + "");
		Log.i("群组自己", group.getOwner());

		Log.i("群组members", "" + members);
		Log.i("群组members", members.size() + "");

		for (String username : members) {
			contactModel.getContactUser(username);
			ContactUser contactUser = contactModel.getContactUser(username);
			conList.add(contactUser);
		}
		return conList;
	}

	@Override
	public void findView() {
		back = (ImageButton) findViewById(R.id.ib_leftview);
		back.setImageResource(R.drawable.public_title_backview);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvMidText = (TextView) findViewById(R.id.tv_midtext);
		tvMidText.setText("联系人");

		gridView = (GridView) findViewById(R.id.gridview_icon);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 成员
				if (position != contacts.size()) {
					Intent intent = new Intent(GroupDetailsActivity.this, PersonalActivity.class);
					// For a contact named "未知用户", the profile opens for mUser with who set to "me"
					// instead of the tapped entry.
					if ("未知用户".equals(contacts.get(position).getName())) {
						intent.putExtra("user", mUser);
						intent.putExtra("who", "me");
					} else {

						intent.putExtra("user", (Serializable) contacts.get(position));
					}

					startActivity(intent);
				} else {
					Intent intent = new Intent(GroupDetailsActivity.this, SelectContactActivity.class);
					intent.putExtra("GroupActivity", "group");
					intent.putExtra("GroupDetailsID", getClassFlag(group.getDescription()));
					startActivityForResult(intent, REQUEST_ADD);
				}
			}

		});
	}

	// 取描述中第一个"|"之后的部分
	public String getClassFlag(String description) {
		// With no "|", indexOf returns -1, so the whole description comes back; "a|b|c" gives
		// "b|c".
		String flag = description.substring(description.indexOf("|") + 1);
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the add request returning RESULT_CODE is handled; any other result goes straight to
		// super.
		if (requestCode == REQUEST_ADD && resultCode == RESULT_CODE) {
			// The loading dialog stays up until one of the two callbacks dismisses
			// CommonUtils.dialog.
			CommonUtils.showLoadingDialog(GroupDetailsActivity.this);
			ArrayList<String> temp = data.getStringArrayListExtra("usernames");
			String mGroup = data.getStringExtra("mGroupID");
			MessageManager messageManager = new MessageManager(GroupDetailsActivity.this);
			messageManager.addUserToGroup(temp, new MessageManager.ChatGroupCallback() {

				@Override
				public void onCreateGroupSuccessed(EMGroup group) {
					// The list is rebuilt from the activity's own group field; the callback's
					// group argument is not read here.
					contacts = getCheckedList();
					ToastUtil.showToast(GroupDetailsActivity.this, "添加联系人成功!");
					groupDetailsAdapter.setContacts(contacts);
					groupDetailsAdapter.notifyDataSetChanged();
					CommonUtils.dialog.dismiss();
				}

				@Override
				public void onCreateGroupFailed() {
					ToastUtil.showToast(GroupDetailsActivity.this, "添加联系人失败!");
					CommonUtils.dialog.dismiss();
				}
			}, mGroup, group.getGroupId());
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is null when initData returned early, so the refresh is skipped.
		if (groupDetailsAdapter != null) {
			groupDetailsAdapter.notifyDataSetChanged();
		}
	}
}
