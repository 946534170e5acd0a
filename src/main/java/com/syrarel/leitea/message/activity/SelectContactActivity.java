/*
 * Lets the user pick contacts from a grouped contact list held by ContactLoader, with a flat
 * name-search list as a second view of the same model. The intent extras choose what a pick does:
 * with "forward_msg_id" a tap asks to forward that message to one contact; with "GroupActivity"
 * the confirm button returns the checked IDs as a result; otherwise confirm opens a single chat or
 * creates a group chat. Selected user IDs live in checkedUsers. After each change both adapters
 * are redrawn and the IsCheck callback updates the confirm button. findView must run before
 * initData, because getContact pushes the model into mAdapter, which findView creates.
 */
package com.syrarel.leitea.message.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.TextMessageBody;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.contact.ContactLoader;
import com.syrarel.leitea.contact.model.ContactModel;
import com.syrarel.leitea.contact.model.ContactUser;
import com.syrarel.leitea.message.adapter.ContactListAdapter;
import com.syrarel.leitea.message.adapter.SearchListAdapter;
import com.syrarel.leitea.message.manager.MessageManager;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.leitea.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity implements the expandable-list listener interfaces, but findView registers an
 * anonymous child-click listener on lv_contact_list; only the View.OnClickListener part of this
 * class is attached to views.
 */
public class SelectContactActivity extends BaseActivity implements
		android.view.View.OnClickListener, ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {
	private ExpandableListView lv_contact_list;
	private ContactListAdapter mAdapter;
	private ContactModel mContact;
	private ImageButton ib_left;
	private TextView tv_titletext;
	private TextView by_commit;
	private BroadcastReceiver receiver;
	/**
	 * When non-null, tapping a contact in either list opens the forward prompt instead of changing
	 * the selection.
	 */
	private String forward_msg_id;
	private String groupDetailsID;
	/**
	 * Non-null means the confirm button returns the selection through setResult instead of opening
	 * a chat.
	 */
	private String groupActivity;
	/**
	 * Set once through confirm() in findView; it receives the size of checkedUsers after every
	 * selection change.
	 */
	private IsCheck isCheck;
	private ContactLoader contactLoader;

	private LinearLayout sear_bar;
	private RelativeLayout rl_search;
	private EditText et_search;
	private ImageButton search_clear;
	private TextView search_cancel;
	public static final int RESULT_CODE = 1;
	/**
	 * Holds user IDs as strings built with "" + getUserID(), so the same user can only be stored
	 * once and a string compare matches either list.
	 */
	public Set<String> checkedUsers;
	private ListView search_list;
	private SearchListAdapter searchListAdapter;
	/**
	 * "-1" means no group has been fixed yet; the value is passed to createConversation and put
	 * into the result intent.
	 */
	public String mGroupID = String.valueOf(-1);
	private String mGroupName;
	/**
	 * Counts the role 9 users checked inside mGroupID; when it drops back to 0, mGroupID is reset
	 * to "-1".
	 */
	private int checkedStu = 0;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Replaced by the list from mContact.findByName on each non-blank search and cleared on each
	 * keystroke.
	 */
	private List<ContactUser> searchList = new ArrayList<ContactUser>();
	/**
	 * Bound to the thread that constructs the activity, so updateContact runs its work on that
	 * looper.
	 */
	private Handler mSelectHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_contact_grouplist);
		// findView must come first, since initData ends in getContact, which calls
		// mAdapter.myNotify.
		findView();
		initData();
	}

	@Override
	public void initData() {
		// Compared with "-1" in checkedContact; any other value overrides mGroupID when
		// GroupActivity is set.
		groupDetailsID = getIntent().getStringExtra("GroupDetailsID");
		groupActivity = getIntent().getStringExtra("GroupActivity");
		getContact();
	}

	private void getContact() {
		// Reads whatever model the shared loader holds right now and hands it to the grouped
		// adapter; the "contact" broadcast receiver and updateContact also call this.
		contactLoader = ContactLoader.getLoader(getApplicationContext());
		mContact = contactLoader.getContact();
		mAdapter.myNotify(mContact);
	}

	@Override
	public void findView() {
		ib_left = (ImageButton) findViewById(R.id.ib_leftview);
		tv_titletext = (TextView) findViewById(R.id.tv_midtext);
		by_commit = (TextView) findViewById(R.id.tv_confirm);
		by_commit.setBackgroundResource(R.drawable.title_confirm_bg1);
		by_commit.setTextColor(getResources().getColor(R.color.text_color_666666));
		findViewById(R.id.ib_rightview).setVisibility(View.GONE);
		by_commit.setVisibility(View.INVISIBLE);
		by_commit.setOnClickListener(this);
		// A count of 0 hides the button; a count of 2, for example, shows it with the text
		// "确定(2)".
		confirm(new IsCheck() {

			@Override
			public void UserCount(int i) {
				by_commit.setVisibility(i > 0 ? View.VISIBLE : View.INVISIBLE);
				by_commit.setText("确定(" + i + ")");
			}

		});

		sear_bar = (LinearLayout) findViewById(R.id.sear_bar);
		rl_search = (RelativeLayout) findViewById(R.id.rl_search);
		et_search = (EditText) findViewById(R.id.et_search);
		search_clear = (ImageButton) findViewById(R.id.search_clear);
		search_cancel = (TextView) findViewById(R.id.search_cancel);
		lv_contact_list = (ExpandableListView) findViewById(R.id.lv_contact_list);
		search_list = (ListView) findViewById(R.id.search_listview);
		// A null indicator removes the default expand arrow from group rows.
		lv_contact_list.setGroupIndicator(null);
		mAdapter = new ContactListAdapter(this);
		lv_contact_list.setAdapter(mAdapter);
		// Both touch listeners return false, so the lists still scroll and receive clicks; they
		// only close the soft keyboard.
		lv_contact_list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommonUtils.hideSoftKeyboard(SelectContactActivity.this);
				return false;
			}
		});
		search_list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				CommonUtils.hideSoftKeyboard(SelectContactActivity.this);
				return false;
			}
		});
		checkedUsers = new HashSet<String>();

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshLayout);

		swipeRefreshLayout.setColorSchemeResources(R.color.color_2d9ec6,
				R.color.color_ff8e20, R.color.color_ffc974,
				R.color.color_38c6f7);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				// Waits 4000 ms, then reloads the contacts and stops the refresh spinner.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						updateContact();
						swipeRefreshLayout.setRefreshing(false);
					}
				}, 4000);

			}

		});

		forward_msg_id = getIntent().getStringExtra("forward_msg_id");
		lv_contact_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The positions index straight into mContact's groups and their users, so this
				// only works while the adapter shows them in the same order.
				ContactUser contactUser = mContact.getGroups()
						.get(groupPosition).getUsers().get(childPosition);
				String UserID = "" + contactUser.getUserID();
				// 选中
				if (forward_msg_id != null)
					showPrompt(UserID, contactUser.getName());
				else {
					// Outside forward mode a tap toggles a single selection and does not open
					// anything yet.
					checkedOneUser(contactUser);
				}
				return true;
			}
		});
		tv_titletext.setText("选择联系人");
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Emptied before every lookup, so blank or whitespace-only input leaves an empty
				// result list and hides the clear button.
				if (searchList != null) {
					searchList.clear();
				}
				String s1 = et_search.getText().toString().trim();
				if (!TextUtils.isEmpty(s1) && !"".equals(s1)) {
					search_clear.setVisibility(View.VISIBLE);
					if (mContact != null) {
						searchList = mContact.findByName(s1);
					}
				} else {
					search_clear.setVisibility(View.GONE);
				}
				// The adapter is made on the first keystroke; after that the results are copied
				// into its own list and the view is redrawn.
				if (searchListAdapter == null) {
					searchListAdapter = new SearchListAdapter(
							SelectContactActivity.this, searchList);
					search_list.setAdapter(searchListAdapter);
				} else {
					searchListAdapter.searchList.clear();
					searchListAdapter.searchList.addAll(searchList);
					searchListAdapter.notifyDataSetChanged();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap in the search results skips selection: it forwards in forward mode, or
				// else opens a one-to-one chat with that user and closes this screen.
				if (forward_msg_id != null)
					showPrompt(searchList.get(position).getUserID() + "",
							searchList.get(position).getName());
				else {
					ContactUser contactUser = searchList.get(position);
					Intent intent = new Intent(SelectContactActivity.this,
							ChatActivity.class);
					intent.putExtra("userId", contactUser.getUserID() + "");
					startActivity(intent);
					finish();
				}
			}
		});
		ib_left.setImageResource(R.drawable.public_title_backview);
		search_clear.setOnClickListener(this);
		rl_search.setOnClickListener(this);
		search_cancel.setOnClickListener(this);
		ib_left.setOnClickListener(this);
	}

	/**
	 * Stores the callback that checkedOneUser and checkedContact report to.
	 */
	public void confirm(IsCheck isCheck) {
		this.isCheck = isCheck;
	}

	interface IsCheck {
		void UserCount(int i);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Switches to search mode by hiding the grouped list and its refresh layout, then showing
		// the search bar, the results and the keyboard.
		case R.id.rl_search:
			rl_search.setVisibility(View.GONE);
			swipeRefreshLayout.setVisibility(View.GONE);
			sear_bar.setVisibility(View.VISIBLE);
			search_list.setVisibility(View.VISIBLE);
			CommonUtils.showSoftKeyboard(et_search);
			break;
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.tv_confirm:
			// With more than one ID checked, a group chat is created with a loading dialog shown;
			// with one ID, a single chat opens; with none, nothing happens, and the button is
			// hidden in that case anyway.
			if (groupActivity == null) {
				Intent intent = new Intent(this, ChatActivity.class);
				if (checkedUsers.size() > 1) {
					intent.putExtra("chatType", 2);
					List<String> usernames = new ArrayList<String>();
					usernames.addAll(checkedUsers);
					CommonUtils.showLoadingDialog(this);
					// On success a group chat opens with the new group's ID and this screen
					// closes; on failure the dialog is dismissed, a toast is shown and the
					// selection stays.
					new MessageManager(getBaseContext()).createConversation(usernames,
							new MessageManager.ChatGroupCallback() {
								@Override
								public void onCreateGroupSuccessed(EMGroup group) {
									Intent intent = new Intent(
											SelectContactActivity.this,
											ChatActivity.class);
									intent.putExtra("chatType", 2);
									intent.putExtra("groupId",
											group.getGroupId());
									startActivity(intent);
									CommonUtils.dialog.dismiss();
									finish();
								}

								@Override
								public void onCreateGroupFailed() {
									CommonUtils.dialog.dismiss();
									ToastUtil.showToast(
											SelectContactActivity.this,
											"创建群组聊天失败!");
								}
							}, mGroupID);
				} else if (checkedUsers.size() == 1) {
					// The set has exactly one element here, so the loop simply takes it.
					for (String userID : checkedUsers)
						intent.putExtra("userId", userID);
					startActivity(intent);
					finish();
				}
			} else {
				// Returns RESULT_CODE (1) with the checked IDs under "usernames" and the current
				// mGroupID to the caller.
				ArrayList<String> usernames = new ArrayList<String>();
				usernames.addAll(checkedUsers);
				Intent intent = new Intent();
				intent.putStringArrayListExtra("usernames", usernames);
				intent.putExtra("mGroupID", mGroupID);
				setResult(RESULT_CODE, intent);
				finish();
			}
			break;

		case R.id.search_clear:
			// Setting empty text fires the TextWatcher, which clears the results and hides this
			// button.
			et_search.setText("");
			CommonUtils.showSoftKeyboard(et_search);
			break;
		case R.id.search_cancel:
			// Clearing the text first also empties the results before the grouped list is shown
			// again.
			et_search.setText("");
			rl_search.setVisibility(View.VISIBLE);
			swipeRefreshLayout.setVisibility(View.VISIBLE);
			sear_bar.setVisibility(View.GONE);
			search_list.setVisibility(View.GONE);
			CommonUtils.hideSoftKeyboard(this);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause already unregisters the receiver and sets it to null, so this only runs if the
		// activity is destroyed while the receiver is still registered.
		if (receiver != null)
			unregisterReceiver(receiver);

	}

	@Override
	protected void onResume() {
		// A new receiver is registered on every resume and dropped in onPause, so "contact"
		// broadcasts reload the model only while the screen is in front.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				getContact();
			}
		};
		IntentFilter filter = new IntentFilter("contact");
		registerReceiver(receiver, filter);
		if (mAdapter != null)
			mAdapter.myNotify(mContact);
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onPause();
	}

	/**
	 * forwardName carries the user ID and realName is only shown. The dialog shows the target and
	 * the text of the message to forward; confirm opens a one-to-one chat (chatType 1) carrying
	 * forward_msg_id and closes this screen.
	 */
	private void showPrompt(final String forwardName, final String realName) {
		TextMessageBody txtBody = (TextMessageBody) EMChatManager.getInstance()
				.getMessage(forward_msg_id).getBody();
		String content = txtBody.getMessage();
		final Dialog diyDialog = CommonUtils.getDialog(this);
		TextView tv_forward_name = (TextView) diyDialog
				.findViewById(R.id.forward_name);
		tv_forward_name.setText("发送到  " + realName);
		TextView tv_content = (TextView) diyDialog.findViewById(R.id.content);
		tv_content.setVisibility(View.VISIBLE);
		tv_content.setText(content);
		diyDialog.findViewById(R.id.forward_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SelectContactActivity.this,
								ChatActivity.class);
						intent.putExtra("chatType", 1);
						intent.putExtra("userId", forwardName);
						intent.putExtra("forward_msg_id", forward_msg_id);
						startActivity(intent);
						finish();
					}
				});
	}

	private void checkedOneUser(ContactUser contactUser) {
		// Keeps at most one ID checked. For example, with {A} checked, tapping B gives {B};
		// tapping B again gives {}.
		String userID = "" + contactUser.getUserID();
		if (checkedUsers.size() > 0 && checkedUsers.contains(userID))
			checkedUsers.remove(userID);
		else {
			checkedUsers.clear();
			checkedUsers.add(userID);
		}
		mAdapter.notifyDataSetChanged();
		if (searchListAdapter != null)
			searchListAdapter.notifyDataSetChanged();

		if (isCheck != null) {
			isCheck.UserCount(checkedUsers.size());
		}
	}

	// 选中时的操作
	private void checkedContact(ContactUser contactUser) {
		// Role 9 users can only be checked within one group, while other roles toggle freely. For
		// example, from "-1", checking a role 9 user in group 5 sets mGroupID to "5" and
		// checkedStu to 1; a second one in group 5 makes it 2; one in group 7 is refused;
		// unchecking both brings checkedStu to 0 and mGroupID back to "-1".
		String groupID = "" + contactUser.getGroupID();
		String userID = "" + contactUser.getUserID();
		int role = contactUser.getRole();
		Log.i("currgroupID=====", groupID);
		if (checkedUsers.contains(userID) && role != 9
				|| (checkedUsers.contains(userID) && mGroupID.equals(groupID)
						&& role == 9)) {
			// 取消一个同学
			if (role == 9) {
				if (mGroupID.equals(groupID)) {
					checkedUsers.remove(userID);
					checkedStu--;
					if (checkedStu == 0) {
						mGroupID = "-1";
						mGroupName = "";
					}
				}
			} else {
				checkedUsers.remove(userID);
			}

		} else if (9 == role) {
			// When returning a result, a real GroupDetailsID pins the group, so only role 9 users
			// from that group can be added.
			if (groupActivity != null) {
				if (!"-1".equals(groupDetailsID)) {
					Log.i("groupdetailID=====", groupDetailsID);
					mGroupID = groupDetailsID;
				}
			}
			if ("-1".equals(mGroupID)) {
				// 第一次选择同学并选择
				mGroupID = groupID;
				// Parses the ID string back to an int to look up the group's name.
				mGroupName = mContact.getGroupById(Integer.valueOf(groupID))
						.getName();
				checkedUsers.add(userID);
				checkedStu++;
			} else if (mGroupID.equals(groupID)) {
				// 相同班级直接选择
				checkedStu++;
				checkedUsers.add(userID);
			} else {
				// 不能选择跨班级同学
				if (groupActivity != null) {
					// A group from another class is refused with a toast in result mode, or else
					// with a one-button warning dialog.
					ToastUtil.showToast(this, "不能添加非同班同学!");
				} else {
					// 跨班级提示
					final Dialog warnDialog = CommonUtils.getDialog(this);
					TextView tv_forward_name = (TextView) warnDialog
							.findViewById(R.id.forward_name);
					tv_forward_name.setText("不能跨班级选择联系人，只能在一个班级里选择一个或多个联系人");
					warnDialog.findViewById(R.id.double_but).setVisibility(
							View.GONE);
					TextView qued = (TextView) warnDialog
							.findViewById(R.id.ikonwn);
					qued.setVisibility(View.VISIBLE);
					qued.setText("我知道了");
					qued.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CommonUtils.dialog.dismiss();
						}
					});
				}
			}
		} else {
			checkedUsers.add(userID);
		}
		// Both lists redraw their check states and the confirm count is refreshed, whichever
		// branch ran.
		mAdapter.notifyDataSetChanged();
		if (searchListAdapter != null)
			searchListAdapter.notifyDataSetChanged();

		if (isCheck != null) {
			isCheck.UserCount(checkedUsers.size());
		}
	}

	/**
	 * 更新联系人表
	 */
	private void updateContact() {
		// Asks the loader to request contacts for the current user, then re-reads the model on
		// mSelectHandler's thread.
		mSelectHandler.post(new Runnable() {
			@Override
			public void run() {
				LogUtil.err("updateContact");
				ContactLoader.getLoader(getBaseContext()).requestContacts(
						Integer.valueOf(mUser.getUserID()));
				getContact();
			}
		});
	}
}
