/*
 * Displays a user's profile and, for the signed-in user, lets the name, sex, email and phone be
 * edited and submitted. initData picks the mode from the "user" and "who" extras. With both
 * present, fields come from mUser and the rows become editable. With only "user", the contact's
 * details are fetched through UserManager before anything is shown. Edits made in dialogs are
 * written back into the on-screen TextViews, and updatePersonInfo reads those views, checks them,
 * and sends a map to the account manager.
 */
package com.syrarel.leitea.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.R;
import com.syrarel.leitea.contact.model.ContactUser;
import com.syrarel.leitea.manager.AccountManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.message.utils.UserUtils;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.table.UserInfo;
import com.syrarel.user.manager.UserManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class PersonalActivity extends BaseActivity {
	/**
	 * The sex code: 0 for 女 and 1 for 男 as set by the choice dialog. It is seeded from sex1 and
	 * sent as a string on update.
	 */
	private int mSex;
	private TextView userName, realName, email, phone, sex;
	private LinearLayout ll_stuname, ll_sex, ll_email, ll_phone;
	private View stuid_topline, rview;
	private ImageButton back;
	private TextView tv_mid, confirm;
	private ImageView icon, rep1, rep2, rep4;
	private boolean unfold = false;
	private Dialog mDialog;
	/**
	 * Values shown on screen; userName1 and userID1 are also sent unchanged in the update map.
	 */
	private String userName1, realName1, telphone1, email1, studentID1, userID1;
	private int sex1, role1;
	private ContactUser mContact;
	private UserInfo userInfo;
	private EditText input_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_per_info);
		// findView must run first, because initData uses the views it assigns.
		findView();
		initData();
	}

	@Override
	public void findView() {
		RelativeLayout top_lay = (RelativeLayout) findViewById(R.id.top_title);
		back = (ImageButton) findViewById(R.id.ib_leftview);
		tv_mid = (TextView) findViewById(R.id.tv_midtext);
		confirm = (TextView) findViewById(R.id.tv_confirm);
		rview = (View) findViewById(R.id.ib_rightview);
		stuid_topline = (View) findViewById(R.id.stu_id_topline);
		View titleLine = (View)findViewById(R.id.title_line);
		rep1 = (ImageView) findViewById(R.id.rep1);
		rep2 = (ImageView) findViewById(R.id.rep2);
		rep4 = (ImageView) findViewById(R.id.rep4);

		// A missing title layout only produces a toast; loading continues.
		if (top_lay == null) {
			ToastUtil.showToast(this, "标题为null");
		}
		titleLine.setBackgroundResource(R.color.header_background_color);
		back.setImageResource(R.drawable.public_title_backview);

		icon = (ImageView) findViewById(R.id.iv_inimage);
		userName = (TextView) findViewById(R.id.tv_username1);
		realName = (TextView) findViewById(R.id.tv_realname1);
		sex = (TextView) findViewById(R.id.sex1);
		email = (TextView) findViewById(R.id.tv_email1);
		phone = (TextView) findViewById(R.id.tv_phonenum1);

		ll_stuname = (LinearLayout) findViewById(R.id.ll_stuname);
		ll_email = (LinearLayout) findViewById(R.id.ll_email);
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
		ll_sex = (LinearLayout) findViewById(R.id.ll_sex);
		// Clicks from these views, and from the rows wired up later, are dispatched by id in
		// onClick.
		back.setOnClickListener(this);
		confirm.setOnClickListener(this);
	}

	@Override
	public void initData() {
		tv_mid.setTextColor(getResources().getColor(R.color.white));
		tv_mid.setText("个人资料");

		Serializable obj = getIntent().getSerializableExtra("user");
		String me = getIntent().getStringExtra("who");

		if (obj != null) {
			// Only the presence of "who" matters here; its value is never read.
			if (me != null) {
				// In this mode the displayed data is taken from mUser, not from the passed "user"
				// object.
				userName1 = mUser.getLoginName();
				realName1 = mUser.getName();
				role1 = mUser.getRole();
				userID1 = mUser.getUserID();
				email1 = mUser.getEmail();
				studentID1 = mUser.getStudentID();
				telphone1 = mUser.getTelphone();
				sex1 = mUser.getSex();

				confirm.setBackgroundColor(Color.rgb(56, 198, 247));
				// Returning false lets the click still reach onClick; the listener only changes
				// the text colour between press and release.
				confirm.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							confirm.setTextColor(Color.rgb(45, 158, 198));
							break;
						case MotionEvent.ACTION_UP:
							confirm.setTextColor(Color.rgb(255, 255, 255));
							break;
						default:
							break;
						}
						return false;
					}
				});
				confirm.setText("确定");
				confirm.setVisibility(View.VISIBLE);
				// Rows get click listeners only in this branch, so a contact's profile stays
				// read-only.
				ll_stuname.setOnClickListener(this);
				ll_email.setOnClickListener(this);
				ll_phone.setOnClickListener(this);
				ll_sex.setOnClickListener(this);

				rview.setVisibility(View.GONE);

				setUserInfo();
			} else {
				rep1.setVisibility(View.GONE);
				rep2.setVisibility(View.GONE);
				rep4.setVisibility(View.GONE);

				// The extra is cast to ContactUser; a different Serializable would throw
				// ClassCastException.
				mContact = (ContactUser) getIntent().getSerializableExtra(
						"user");
				int userID = mContact.getUserID();

				UserManager manager = new UserManager(this);
				// Fields are filled only in the success callback; every other callback leaves the
				// views as laid out.
				manager.requestUser(userID, new UserManager.Callback() {
					@Override
					public void onRequestUserSuccessed(UserInfo userInfo) {
						// Names come from the contact, and the remaining details come from the
						// fetched UserInfo.
						userName1 = mContact.getUserName();
						realName1 = mContact.getName();
						role1 = userInfo.getRole();
						email1 = userInfo.getEmail();
						studentID1 = userInfo.getStudentID();
						telphone1 = userInfo.getTelphone();
						sex1 = userInfo.getSex();
						userID1 = mUser.getUserID();
						setUserInfo();
					}

					@Override
					public void onRequestUserFailed() {
					}

					@Override
					public void onRequestUsersSuccessed(List<UserInfo> userInfos) {
					}

					@Override
					public void onRequestUsersFailed() {
					}

					@Override
					public void onDbException(DbException dbException) {
					}
				});
			}
		} else {
			Toast.makeText(getApplicationContext(), "没有获取到用户信息",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void setUserInfo() {
		userName.setText(userName1);
		realName.setText(realName1);
		email.setText(email1);
		phone.setText(telphone1);

		// Seeds mSex so the sex dialog preselects the current value and an unchanged value is
		// still submitted.
		mSex = sex1;

		UserUtils.setUserAvatar(role1, sex1, icon);
		sex.setText(UserUtils.getSex(sex1));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_stuname:
			showDialog(realName, "请输入用户名");
			break;
		case R.id.ll_sex:
			showSexChoiceDialog();
			break;
		case R.id.ll_email:
			showDialog(email, "请输入邮箱");
			break;
		case R.id.ll_phone:
			showDialog(phone, "请输入电话");
			break;
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.tv_confirm:
			updatePersonInfo();
			break;
		}
	}

	@SuppressWarnings("static-access")
	private void showDialog(final TextView textDialog, String content) {
		mDialog = CommonUtils.getDialog(PersonalActivity.this,
				R.layout.endgroup_dialog);
		mDialog.setCanceledOnTouchOutside(false);
		input_text = (EditText) mDialog.findViewById(R.id.input_text);
		TextView dialogTitle = (TextView) mDialog.findViewById(R.id.title_name);
		dialogTitle.setText(content);

		String trim = textDialog.getText().toString().trim();
		input_text.setText(trim);
		// Places the cursor after the existing text.
		input_text.setSelection(trim.length());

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

		mDialog.findViewById(R.id.cancel_text).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
		mDialog.findViewById(R.id.confirm_text).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						textDialog.setText(input_text.getText().toString()
								.trim());

						// Clearing focus first lets the focus listener reset the input background
						// to its normal state.
						input_text.clearFocus();
						mDialog.dismiss();
					}
				});
		mDialog.show();
		CommonUtils.showSoftKeyboard(input_text);
	}

	private void updatePersonInfo() {
		// Reads the TextViews, so any dialog edits made since loading are included.
		String newRealname = realName.getText().toString().trim();
		String newEmail = email.getText().toString().trim();
		String newTelphone = phone.getText().toString().trim();
		// After trimming, the name must be non-empty and contain no inner spaces.
		if (TextUtils.isEmpty(newRealname) || newRealname.contains(" ")) {
			ToastUtil.showToast(this, "姓名为空,或包含空格！");
		} else if (TextUtils.isEmpty(newEmail)) {
			ToastUtil.showToast(this, "邮箱为空,或包含空格！");
		} else {
			Pattern pattern = Pattern
					.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
			if (pattern.matcher(newEmail).find()) {
				// Requires exactly 11 digits: one of the listed three-digit prefixes followed by 8
				// digits, so "13812345678" matches as 138 plus 8 digits.
				pattern = Pattern
						.compile("^(13[0-9]|15[012356789]|17[6780]|18[0-9]|14[57])[0-9]{8}$");
				// An empty phone number skips the format check and is sent as an empty string.
				if ("".equals(newTelphone) || pattern.matcher(newTelphone).find()) {
					HashMap<String, String> arg = new HashMap<String, String>();
					arg.put("userID", userID1);
					arg.put("userName", userName1);
					arg.put("name", newRealname);
					arg.put("email", newEmail);
					// The sex code is sent as a decimal string, for example "1".
					arg.put("sex", mSex + "");
					arg.put("telephone", newTelphone);
					ManagerFactory.managerFactory().accountManager()
							.updateUserInfo(arg, new AccountManager.AccountUpdateCallback() {
								@Override
								public void onUpdateInfoSuccessed() {
									ToastUtil.showToast(PersonalActivity.this,
											"个人资料修改成功!");
									// The screen closes only on success; on failure the returned
									// message is shown and the edits stay on screen.
									finish();
								}

								public void onUpdatePwdSuccessed() {

								}

								public void onUpdatePwdFailed(String errorMsg) {

								}

								@Override
								public void onUpdateInfoFailed(String errorMsg) {
									ToastUtil.showToast(PersonalActivity.this,
											errorMsg);
								}
							});
				} else {
					ToastUtil.showToast(this, "电话号码格式有误！请重新输入！");
				}
			} else {
				ToastUtil.showToast(this, "邮箱格式有误！请重新输入！");
			}
		}
	}

	private void showSexChoiceDialog() {
		AlertDialog.Builder sexDialog = new AlertDialog.Builder(this);
		final String[] items = { "女", "男" };
		// mSex doubles as the checked index, which works because the order of items matches the
		// 0/1 codes.
		sexDialog.setSingleChoiceItems(items, mSex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if ("女".equals(items[which])) {
							mSex = 0;
						} else {
							mSex = 1;
						}
						// Redraws the avatar with the fixed role value 8 instead of role1, then
						// updates the sex label.
						UserUtils.setUserAvatar(8, mSex, icon);
						sex.setText(UserUtils.getSex(mSex));
						dialog.dismiss();
					}
				});
		sexDialog.setTitle("性别");
		sexDialog.show();
	}
}
