/*
 * Shows one class's settings and lets the user edit them, pushing every change to the server
 * through MyClassManager before updating the screen. The class comes from the shared static
 * mClass. initData fills the views from it, and setListener locks or unlocks the editable rows
 * depending on whether the class is archived. Text fields are edited in ModifyInfoActivity or
 * ClassCourseListActivity, and their results come back through onActivityResult. Toggles, the
 * creation date, archiving and deletion call MyClassManager directly. Its callbacks write the new
 * values back into mClass and the views, or show an error toast.
 */
package com.syrarel.leitea.myclass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.util.CommonUtils;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.TimeUtil;
import com.syrarel.leitea.util.ToastUtil;

import java.util.Date;

public class ClassDetailsActivity extends BaseActivity {
	/**
	 * Rows the user taps to edit a field; setListener disables them while the class is archived.
	 */
	private RelativeLayout classname_rel, classcode_rel, course_rel,
			createtime_rel, year_rel, archive_rel;
	private ImageButton back_view;
	private TextView title, classname, classcode, text_archive;
	private TextView year, createtime, classcourse;
	/**
	 * Toggle icons; each shows choose_yes when its matching mClass flag is "1" and choose_no
	 * otherwise.
	 */
	private ImageView join, exit, exercise, zti, answer, reexe, bbs;
	private ClassDetailsActivity mActivity;
	private Button delete_btn;
	private ArchiveChangeListener archiveChangeListener;
	/**
	 * Public and static, so every instance reads and updates the same object; when null, initData
	 * and the initial setListener call are skipped.
	 */
	public static Classes mClass;
	private String userID, classID;
	/**
	 * Archive state as read from mClass: 0 means active, and any other value is treated as
	 * archived by setListener and showArchiveDialog.
	 */
	private int classLife;
	/**
	 * Request codes (QUEST_) and result codes (SULT_) come in pairs; onActivityResult only checks
	 * the result code.
	 */
	public static final int QUEST_UPDATE_CLASSNAME = 0;
	public static final int SULT_UPDATE_CLASSNAME = 1;
	public static final int QUEST_UPDATE_CLASSCODE = 2;
	public static final int SULT_UPDATE_CLASSCODE = 3;
	public static final int QUEST_UPDATE_CLASSYEAR = 4;
	public static final int SULT_UPDATE_CLASSYEAR = 5;
	public static final int QUEST_UPDATE_COURSE = 6;
	public static final int SULT_UPDATE_COURSE = 7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_details);
		mActivity = this;
		// findView must run before initData, because initData writes into the views it looks up.
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);

		classname_rel = (RelativeLayout) findViewById(R.id.detail_classname_rel);
		classcode_rel = (RelativeLayout) findViewById(R.id.detail_classcode_rel);
		archive_rel = (RelativeLayout) findViewById(R.id.detail_archive_rel);
		createtime_rel = (RelativeLayout) findViewById(R.id.detail_createtime_rel);
		year_rel = (RelativeLayout) findViewById(R.id.detail_year_rel);
		course_rel = (RelativeLayout) findViewById(R.id.detail_course_rel);

		classname = (TextView) findViewById(R.id.detail_classname);
		classcode = (TextView) findViewById(R.id.detail_classcode);
		createtime = (TextView) findViewById(R.id.detail_createtime);
		classcourse = (TextView) findViewById(R.id.detail_classcourse);
		year = (TextView) findViewById(R.id.detail_year);
		text_archive = (TextView) findViewById(R.id.text_archive);

		join = (ImageView) findViewById(R.id.detail_join);
		exit = (ImageView) findViewById(R.id.detail_eixt);
		exercise = (ImageView) findViewById(R.id.detail_exercise);
		zti = (ImageView) findViewById(R.id.detail_zti);
		answer = (ImageView) findViewById(R.id.detail_answer);
		reexe = (ImageView) findViewById(R.id.detail_reexe);
		bbs = (ImageView) findViewById(R.id.detail_bbs);
		classname_rel.setOnClickListener(this);
		classcode_rel.setOnClickListener(this);
		createtime_rel.setOnClickListener(this);
		course_rel.setOnClickListener(this);
		year_rel.setOnClickListener(this);
		join.setOnClickListener(this);
		exit.setOnClickListener(this);
		exercise.setOnClickListener(this);
		zti.setOnClickListener(this);
		answer.setOnClickListener(this);
		reexe.setOnClickListener(this);
		bbs.setOnClickListener(this);
		// Applies the starting lock state before any archive change is reported.
		if (mClass != null) {
			setListener(mClass.getLife());
		}
		// Registers the callback that archiveClass and unArchiveClass fire, so an archive change
		// re-locks or unlocks the rows.
		archiveChange(new ArchiveChangeListener() {
			@Override
			public void archiveListener(int tag) {
				setListener(tag);
			}
		});
		archive_rel.setOnClickListener(this);
		delete_btn = (Button) findViewById(R.id.detail_classdelete);
		delete_btn.setOnClickListener(this);
		back_view.setOnClickListener(mActivity);
	}

	/** Enables the editable settings for an active class (tag 0) and disables them for an archived one. */
	private void setListener(int tag) {
		// Only 0 unlocks; any other life value locks every row and toggle.
		if (tag == 0) {
			text_archive.setText("班级归档");
			classname_rel.setEnabled(true);
			classcode_rel.setEnabled(true);
			createtime_rel.setEnabled(true);
			year_rel.setEnabled(true);
			course_rel.setEnabled(true);
			join.setEnabled(true);
			exit.setEnabled(true);
			exercise.setEnabled(true);
			zti.setEnabled(true);
			answer.setEnabled(true);
			reexe.setEnabled(true);
			bbs.setEnabled(true);
		} else {
			text_archive.setText("取消归档");
			classname_rel.setEnabled(false);
			classcode_rel.setEnabled(false);
			createtime_rel.setEnabled(false);
			year_rel.setEnabled(false);
			course_rel.setEnabled(false);
			join.setEnabled(false);
			exit.setEnabled(false);
			exercise.setEnabled(false);
			zti.setEnabled(false);
			answer.setEnabled(false);
			reexe.setEnabled(false);
			bbs.setEnabled(false);
		}
	}

	@Override
	protected void initData() {
		userID = mUser.getUserID();
		title.setText("班级详情");
		back_view.setImageResource(R.drawable.public_title_backview);
		if (mClass != null) {
			// Kept as a string because MyClassManager calls take string ids.
			classID = mClass.getClassID() + "";
			classLife = mClass.getLife();
			classname.setText(mClass.getClassname());
			classcode.setText(mClass.getCode());
			long testTime = mClass.getCreateDate();
			// A zero timestamp leaves the creation-time text unchanged instead of formatting time
			// zero.
			if (testTime != 0) {
				createtime.setText(TimeUtil.loadTime(new Date(testTime)));
			}
			// Course ids are stored comma-separated; StringUtil.getCourse turns the array into the
			// displayed text.
			String[] split = mClass.getCoursesID().split(",");
			String course = StringUtil.getCourse(split);
			classcourse.setText(course);
			year.setText(mClass.getYear());
			setImageOpen(mClass.getJoinClassApproval(), join);
			// The exit-approval flag is an int, so it is turned into a string to share the "0"/"1"
			// helpers with the other flags.
			setImageOpen(mClass.getExitClassApproval() + "", exit);
			setImageOpen(mClass.getZzhxl(), exercise);
			setImageOpen(mClass.getInzht(), zti);
			setImageOpen(mClass.getShowAnswer(), answer);
			setImageOpen(mClass.getRePractice(), reexe);
		}
	}

	@Override
	public void onClick(View v) {
		delete_btn.setOnClickListener(this);
		// The edit rows open an editor for a result, the toggles call the server directly, and the
		// remaining ids open dialogs or close the screen.
		switch (v.getId()) {
		case R.id.detail_classname_rel:
			Intent nameIntent = new Intent(this, ModifyInfoActivity.class);
			nameIntent.putExtra("classname", classname
					.getText().toString().trim());
			// Each editor gets the current on-screen value plus the class id, so it can save
			// without reading mClass.
			nameIntent.putExtra("classid", mClass.getClassID() + "");
			startActivityForResult(nameIntent, QUEST_UPDATE_CLASSNAME);
			break;
		case R.id.detail_classcode_rel:
			Intent codeIntent = new Intent(this, ModifyInfoActivity.class);
			codeIntent.putExtra("classcode", classcode
					.getText().toString().trim());
			codeIntent.putExtra("classid", mClass.getClassID() + "");
			startActivityForResult(codeIntent, QUEST_UPDATE_CLASSCODE);
			break;

		case R.id.detail_createtime_rel:
			chooseDate();
			break;

		case R.id.detail_course_rel:
			Intent courseIntent = new Intent(this, ClassCourseListActivity.class);
			// The course screen receives the whole class object, not just the course ids.
			courseIntent.putExtra("myclass", mClass);
			startActivityForResult(courseIntent, QUEST_UPDATE_COURSE);
			break;
		case R.id.detail_year_rel:
			Intent yearIntent = new Intent(this, ModifyInfoActivity.class);
			yearIntent.putExtra("classyear", year.getText()
					.toString().trim());
			yearIntent.putExtra("classid", mClass.getClassID() + "");
			startActivityForResult(yearIntent, QUEST_UPDATE_CLASSYEAR);
			break;
		case R.id.detail_join:
			// The option codes "1" to "6" sent here are the same codes setChooseInfo switches on
			// to pick which mClass flag to update.
			updateClassInfo(userID, classID, setStatus(mClass
					.getJoinClassApproval()), "1", join);
			break;
		case R.id.detail_eixt:
			updateClassInfo(userID, classID,
					setStatus(mClass.getExitClassApproval() + ""), "2", exit);
			break;
		case R.id.detail_exercise:
			updateClassInfo(userID, classID, setStatus(mClass.getZzhxl()), "3",
					exercise);
			break;
		case R.id.detail_zti:
			updateClassInfo(userID, classID, setStatus(mClass.getInzht()), "4",
					zti);
			break;
		case R.id.detail_answer:
			updateClassInfo(userID, classID, setStatus(mClass.getShowAnswer()),
					"5", answer);
			break;
		case R.id.detail_reexe:
			updateClassInfo(userID, classID, setStatus(mClass.getRePractice()),
					"6", reexe);
			break;
		case R.id.detail_archive_rel:
			showArchiveDialog();
			break;
		case R.id.detail_classdelete:
			deleteClass();
			break;
		case R.id.ib_leftview:
			finish();
			break;
		}
	}

	/**
	 * Prepares a confirmation dialog whose confirm button asks the server to delete the class. On
	 * success it broadcasts "classupdate", shows a toast and finishes. On failure it shows the
	 * server message or a default one.
	 */
	private void deleteClass() {
		final Dialog dialog = CommonUtils.getDialog(this);
		TextView diaTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView diaCommit = (TextView) dialog
				.findViewById(R.id.dialog_confirm);
		int margin1 = CommonUtils.dip2px(this, 18);
		diaTitle.setGravity(Gravity.CENTER);
		diaTitle.setPadding(0, margin1, 0, margin1);
		diaTitle.setText("删除班级?");
		diaCommit.setText("确定");
		diaCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new MyClassManager(ClassDetailsActivity.this).deleteClass(
						userID, classID, new MyClassManager.MyClassManagerCallBack() {

							@Override
							public void onDeleteClassSuccessed() {
								sendBroadcast(new Intent("classupdate"));
								ToastUtil.showToast(ClassDetailsActivity.this,
										"删除成功");

								ClassDetailsActivity.this.finish();
							}

							@Override
							public void onDeleteClassFailed(String errMsg) {
								showErrmsg(errMsg, "删除失败!");
							}
						});
				dialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * Uses the fallback text s when errMsg is null or empty, so the toast never shows a blank
	 * message.
	 */
	public void showErrmsg(String errMsg, String s) {
		ToastUtil.showToast(this,
				(errMsg == null || errMsg.equals("")) ? s : errMsg);
	}

	/**
	 * Flips "0" to "1" and "1" to "0"; any other string is returned as is, and a null status
	 * throws.
	 */
	private String setStatus(String status) {
		if (status.equals("0"))
			status = "1";
		else if (status.equals("1"))
			status = "0";
		return status;
	}

	/**
	 * Flips tag, stores the result in the mClass flag chosen by id (1 to 6, same codes as
	 * onClick), then redraws the icon. An unknown id only redraws the icon.
	 */
	private void setChooseInfo(int id, String tag, ImageView imageView) {
		String s = setStatus(tag);
		switch (id) {
		case 1:
			mClass.setJoinClassApproval(s);
			break;
		case 2:
			// This flag is stored as an int, so a flipped value that is not numeric would throw
			// here.
			mClass.setExitClassApproval(Integer.parseInt(s));
			break;
		case 3:
			mClass.setZzhxl(s);
			break;
		case 4:
			mClass.setInzht(s);
			break;
		case 5:
			mClass.setShowAnswer(s);
			break;
		case 6:
			mClass.setRePractice(s);
			break;
		}
		this.setImageOpen(s, imageView);
	}

	/**
	 * Only exactly "1" counts as on; a null tag throws.
	 */
	private void setImageOpen(String tag, ImageView imageView) {
		if (tag.equals("1"))
			imageView.setImageResource(R.drawable.choose_yes);
		else
			imageView.setImageResource(R.drawable.choose_no);
	}

	/**
	 * status is already the flipped value that the server should store; opt names the setting, and
	 * imageView is redrawn only after the server confirms.
	 */
	private void updateClassInfo(String userId, String classId, String status,
			final String opt, final ImageView imageView) {
		new MyClassManager(this).updateClassInfo(userId, classId, status, opt,
				new MyClassManager.MyClassUpdateInfoCallBack() {

					@Override
					public void onUpdateClassInfoSuccessed() {
						// Flips status back so that setChooseInfo's own flip lands on the sent
						// value. For example, an old "0" is sent as "1", flipped here to "0", and
						// stored as "1", which shows choose_yes.
						setChooseInfo(Integer.parseInt(opt), setStatus(status), imageView);
						ToastUtil.showToast(ClassDetailsActivity.this, "设置成功");
					}

					@Override
					public void onUpdateClassInfoFailed(String errMsg) {
						showErrmsg(errMsg, "修改失败!");
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null Intent, as when the editor is left without a result, changes nothing.
		if (data == null)
			return;
		String newString = data.getStringExtra("input");
		// Which field to update depends on the editor's result code, not on the request code.
		if (resultCode == SULT_UPDATE_CLASSNAME) {
			classname.setText(newString);
			mClass.setClassname(newString);
		} else if (resultCode == SULT_UPDATE_CLASSCODE) {
			classcode.setText(newString);
			mClass.setCode(newString);
		} else if (resultCode == SULT_UPDATE_CLASSYEAR) {
			year.setText(newString);
			mClass.setYear(newString);
		} else if (resultCode == SULT_UPDATE_COURSE) {
			classcourse.setText(newString);
			// For courses, "input" carries the display text and "course" carries the id string
			// stored in mClass.
			String course = data.getStringExtra("course");
			mClass.setCoursesID(course);
		}
	}

	/**
	 * Opens a date-only picker preset to the current creation date. On confirm it sends the chosen
	 * day to the server as a timestamp.
	 */
	private void chooseDate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(
				R.layout.class_createtime, null);
		final DatePicker datePicker = (DatePicker) ll
				.findViewById(R.id.date_picker);
		// Hides the calendar so only the spinners show.
		datePicker.setCalendarViewShown(false);
		String[] times = TimeUtil.loadTime(new Date(mClass.getCreateDate()))
				.split("-");
		// The stored date is split on "-" into year, month and day. DatePicker months count from
		// 0, so the month is lowered by one here and raised again when read back.
		datePicker.init(Integer.parseInt(times[0]),
				Integer.parseInt(times[1]) - 1, Integer.parseInt(times[2]),
				null);

		builder.setView(ll);
		builder.setTitle("设置日期信息");
		builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				StringBuffer sb = new StringBuffer();
				// Zero-pads month and day so the string matches the "yyyy-MM-dd" pattern parsed
				// next; month index 0 becomes "01".
				String format = String.format("%d-%02d-%02d",
						datePicker.getYear(), datePicker.getMonth() + 1,
						datePicker.getDayOfMonth());
				// The parsed millisecond value is sent as a string and is also kept as a long to
				// store in mClass on success.
				final long date = TimeUtil.strToDate("yyyy-MM-dd", format);
				sb.append(format);
				updateCreateDate(date + "", sb, date);
			}

		});

		builder.setNegativeButton("取  消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.create().show();

	}

	/**
	 * The callback interface also has year methods, which stay empty here because only updateDate
	 * is called.
	 */
	private void updateCreateDate(String date, final StringBuffer sb,
			final long createDate) {
		new MyClassManager(this).updateDate(userID, classID, date,
				new MyClassManager.MyClassUpdateDateYearCallBack() {

					@Override
					public void onUpdateClassYearSuccessed() {

					}

					@Override
					public void onUpdateClassYearFailed(String errMsg) {

					}

					@Override
					public void onUpdateClassDateSuccessed() {
						// On success the screen shows the formatted day, and mClass gets the
						// matching timestamp.
						createtime.setText(sb);
						mClass.setCreateDate(createDate);
					}

					@Override
					public void onUpdateClassDateFailed(String errMsg) {
						showErrmsg(errMsg, "修改失败!");
					}
				});

	}


	/**
	 * Sets up one dialog for both directions. An active class gets an explanatory body and archive
	 * wording, and an archived one gets a centered confirm-to-unarchive title. The confirm button
	 * chooses the action.
	 */
	private void showArchiveDialog() {
		final Dialog dialog = CommonUtils.getDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		TextView diaTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView diaContent = (TextView) dialog
				.findViewById(R.id.dialog_content);
		TextView diaCommit = (TextView) dialog
				.findViewById(R.id.dialog_confirm);
		// dp values converted to pixels so the padding scales with screen density.
		int margin = CommonUtils.dip2px(this, 28);
		int margin1 = CommonUtils.dip2px(this, 18);
		if (classLife == 0) {
			diaContent.setVisibility(View.VISIBLE);
			diaContent.setText(getResources().getString(R.string.archiveinfo));
			diaTitle.setPadding(margin, margin1, 0, 0);
			diaTitle.setText("班级归档后:");
		} else {
			diaTitle.setGravity(Gravity.CENTER);
			diaTitle.setPadding(0, margin1, 0, margin1);
			diaTitle.setText("取消班级归档?");
			diaCommit.setText("确定");
		}

		diaCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// classLife is read when the button is clicked, so the action matches the state at
				// that moment.
				if (classLife == 0) {
					archiveClass();
				} else {
					unArchiveClass();
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Archives on the server. On success it broadcasts "classupdate", marks the class archived,
	 * tells the listener and finishes. The unarchive methods of the shared callback interface stay
	 * empty.
	 */
	private void archiveClass() {
		new MyClassManager(this).archiveClass(mUser.getUserID(),
				mClass.getClassID() + "", new MyClassManager.MyClassUpdateArchiveCallBack() {
					@Override
					public void onUpdateClassArchiveSuccessed() {
						ToastUtil.showToast(ClassDetailsActivity.this, "归档成功");
						sendBroadcast(new Intent("classupdate"));
						// State and listener are updated before finish, so the rows are locked
						// even if the screen stays briefly visible.
						classLife = 1;
						if (archiveChangeListener != null) {
							archiveChangeListener.archiveListener(1);
						}
						finish();
					}

					@Override
					public void onUpdateClassArchiveFailed(String errMsg) {
						showErrmsg(errMsg, "归档失败!");
					}

					@Override
					public void onUpdateClassUNArchiveSuccessed() {

					}

					@Override
					public void onUpdateClassUNArchiveFailed(String errMsg) {

					}
				});
	}

	/**
	 * Mirror of archiveClass: on success it sets classLife to 0, unlocks through the listener with
	 * tag 0, broadcasts and finishes.
	 */
	private void unArchiveClass() {
		new MyClassManager(this).unArchiveClass(mUser.getUserID(),
				mClass.getClassID() + "", new MyClassManager.MyClassUpdateArchiveCallBack() {

					@Override
					public void onUpdateClassArchiveSuccessed() {

					}

					@Override
					public void onUpdateClassArchiveFailed(String errMsg) {

					}

					@Override
					public void onUpdateClassUNArchiveSuccessed() {
						ToastUtil
								.showToast(ClassDetailsActivity.this, "取消归档成功");
						sendBroadcast(new Intent("classupdate"));
						classLife = 0;
						if (archiveChangeListener != null) {
							archiveChangeListener.archiveListener(0);
						}
						finish();
					}

					@Override
					public void onUpdateClassUNArchiveFailed(String errMsg) {
						showErrmsg(errMsg, "取消归档失败!");
					}
				});
	}

	/**
	 * Holds one listener; a later call replaces the earlier one.
	 */
	public void archiveChange(ArchiveChangeListener archiveChangeListener) {
		this.archiveChangeListener = archiveChangeListener;
	}

	/**
	 * tag uses the same values as the class life: 0 for active, anything else for archived.
	 */
	public interface ArchiveChangeListener {
		void archiveListener(int tag);
	}
}
