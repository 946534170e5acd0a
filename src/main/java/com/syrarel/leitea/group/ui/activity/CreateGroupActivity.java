/*
 * Lets a teacher split a class into groups and submit the chosen split. The head count comes
 * either from the class roster or from today's last attendance, fetched through AttendanceManager.
 * That count is stored as the text of personcun, and every computation parses it back from there.
 * In group-count mode the +/- buttons change the number of groups. In per-group-size mode a dialog
 * writes a size into input_pcun, whose watcher recomputes the split. getGrList fills up to three
 * candidate lists of group sizes; the tapped one becomes strings. The confirm button sends
 * strings, joined with commas, to GroupManager.CreateGroup.
 */
package com.syrarel.leitea.group.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.attendance.manager.AttendanceManager;
import com.syrarel.leitea.attendance.model.AttendanceHis;
import com.syrarel.leitea.attendance.ui.AttendanceActivity;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.manager.GroupManager;
import com.syrarel.leitea.group.model.GroupModel;
import com.syrarel.leitea.group.ui.view.GroupResultGridView;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CreateGroupActivity extends BaseActivity {

	/**
	 * personcun's text is the head count used by every split calculation, and its visibility gates
	 * them: while it is hidden, no split is computed.
	 */
	private TextView title, time_text, timeri_text, dianm, personcun, pertext;
	private ImageButton back_view, realnum_b;
	/**
	 * REAL_BUTTON_FLAG is true while the head count comes from attendance. GROUP_CUN_FLAG and
	 * AVEGROUP_CUN_FLAG mark the group-count and per-group-size modes; the code keeps at most one
	 * of them true once a mode is picked.
	 */
	private boolean REAL_BUTTON_FLAG = false, GROUP_CUN_FLAG = true,
			AVEGROUP_CUN_FLAG = false;
	private TextView group_cun, jian, jia, input_pcun, item_group_cun1,
			item_group_cun2, item_group_cun3;
	private RelativeLayout rel_avg, rel_group_rel, group_num_rel;
	private ImageView groupcun_image, average_image, item_imageView1,
			item_imageView2, item_imageView3;
	private GroupResultGridView gridView_item1, gridView_item2, gridView_item3;
	private LinearLayout twogridLL;
	private Button button_ok;
	private Classes clazz;
	/**
	 * strings is the split that will be submitted, as group sizes in text form; arr1 to arr3 are
	 * the candidate splits shown in the three grids.
	 */
	private ArrayList<String> strings, arr1, arr2, arr3;
	private GroupChangeListener groupChangeListener;
	// 1: class head count, 0: head count from the last attendance
	private int GROUP_TYPE = 1;
	/**
	 * Filled from the last attendance result and sent only when GROUP_TYPE is 0.
	 */
	private int mAttendanceID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		// Views must be bound before initData, which reads and writes them.
		findView();
		initData();
	}

	@Override
	protected void findView() {
		back_view = (ImageButton) findViewById(R.id.ib_leftview);
		title = (TextView) findViewById(R.id.tv_midtext);
		time_text = (TextView) findViewById(R.id.time_text);
		timeri_text = (TextView) findViewById(R.id.timeri_text);
		personcun = (TextView) findViewById(R.id.personcun_text);
		pertext = (TextView) findViewById(R.id.pertext);
		dianm = (TextView) findViewById(R.id.dianm_text);
		realnum_b = (ImageButton) findViewById(R.id.realnum_image);

		group_num_rel = (RelativeLayout) findViewById(R.id.group_num_rel);
		groupcun_image = (ImageView) findViewById(R.id.groupcun_image);
		jian = (TextView) findViewById(R.id.jian);
		jia = (TextView) findViewById(R.id.jia);
		group_cun = (TextView) findViewById(R.id.group_cun);

		rel_avg = (RelativeLayout) findViewById(R.id.rel_avggroup);
		average_image = (ImageView) findViewById(R.id.average_image);
		input_pcun = (TextView) findViewById(R.id.count_text);

		button_ok = (Button) findViewById(R.id.button_ok);

		rel_group_rel = (RelativeLayout) findViewById(R.id.rel_group);

		// The three grid blocks hold the same child ids, so each child is looked up through its
		// own parent rather than through the activity.
		RelativeLayout grid1 = (RelativeLayout) findViewById(R.id.gri1);
		twogridLL = (LinearLayout) findViewById(R.id.ll_gridview);
		RelativeLayout grid2 = (RelativeLayout) findViewById(R.id.gri2);
		RelativeLayout grid3 = (RelativeLayout) findViewById(R.id.gri3);

		item_imageView2 = (ImageView) grid2.findViewById(R.id.item_imageb);
		item_imageView3 = (ImageView) grid3.findViewById(R.id.item_imageb);
		item_group_cun2 = (TextView) grid2.findViewById(R.id.item_group_cun);
		item_group_cun3 = (TextView) grid3.findViewById(R.id.item_group_cun);

		gridView_item2 = (GroupResultGridView) grid2
				.findViewById(R.id.create_group_gridview);
		gridView_item3 = (GroupResultGridView) grid3
				.findViewById(R.id.create_group_gridview);

		item_group_cun1 = (TextView) grid1.findViewById(R.id.item_group_cun);
		item_imageView1 = (ImageView) grid1.findViewById(R.id.item_imageb);
		gridView_item1 = (GroupResultGridView) grid1
				.findViewById(R.id.create_group_gridview);

		back_view.setOnClickListener(this);
		button_ok.setOnClickListener(this);
		dianm.setOnClickListener(this);
		realnum_b.setOnClickListener(this);
		group_num_rel.setOnClickListener(this);
		jia.setOnClickListener(this);
		jian.setOnClickListener(this);
		grid1.setOnClickListener(this);
		grid2.setOnClickListener(this);
		grid3.setOnClickListener(this);
		rel_avg.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		title.setText("新建分组");
		back_view.setImageResource(R.drawable.public_title_backview);
		// The class must be passed as the "clazz" extra; its roster size is the initial head
		// count.
		clazz = (Classes) getIntent().getExtras().get("clazz");
		personcun.setText(clazz.getStudents() + "");
		strings = new ArrayList<String>();
		// Runs after personcun is filled because setGroupNum parses it to build the default
		// two-group split.
		setGroupNum();

		input_pcun.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Fires both when the dialog confirms a size and when input_pcun is cleared; an
				// empty value hides the results.
				if (personcun.getVisibility() == View.VISIBLE) {
					String s1 = personcun.getText().toString().trim();
					String s2 = s.toString().trim();
					int stucun = Integer.parseInt(s1);
					if (s == null || TextUtils.isEmpty(s)
							|| s.toString().trim().equals("") || stucun <= 1) {
						rel_group_rel.setVisibility(View.GONE);
						return;
					} else {
						int input = Integer.parseInt(s2);
						// The per-group size must lie between 1 and half the head count, so at
						// least two groups form; with 9 students the allowed range is 1 to 4.
						if (input > stucun / 2 || input < 1) {
							ToastUtil.showToast(CreateGroupActivity.this, "超出分组范围!");
							rel_group_rel.setVisibility(View.GONE);
							return;
						} else {
							// The split is redrawn only in per-group-size mode, so clearing
							// input_pcun while switching back to group-count mode only hides the
							// results.
							if (AVEGROUP_CUN_FLAG) {
								rel_group_rel.setVisibility(View.VISIBLE);
								getGrList(s1, s2, 2);
							}
						}
					}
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
	}

	/**
	 * Redraws the split after the head count changes, using whichever mode is active: mode 1 with
	 * the current group count, or mode 2 with the entered size if one exists.
	 */
	public void dynamicGroup() {
		if (personcun.getVisibility() == View.VISIBLE) {
			String s = personcun.getText().toString();
			String s1 = input_pcun.getText().toString().trim();
			int ss = Integer.parseInt(s);
			if (ss > 1) {
				if (GROUP_CUN_FLAG) {
					String grcus = group_cun.getText().toString().trim();
					int grcui = Integer.parseInt(grcus);
					// There cannot be more groups than students; otherwise the results are hidden.
					if (ss >= grcui) {
						getGrList(s, grcus, 1);
					} else {
						rel_group_rel.setVisibility(View.GONE);
					}
				} else if (AVEGROUP_CUN_FLAG) {
					if (s1 == null || TextUtils.isEmpty(s1)
							|| s1.toString().trim().equals("")) {
						return;
					} else {
						getGrList(s, s1, 2);
					}
				}
			} else {
				rel_group_rel.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_leftview:
			finish();
			break;
		case R.id.realnum_image:
			// When true, the attendance count is in use and this click restores the roster count.
			// Otherwise, it shows a loading dialog and requests the last attendance; the dialog is
			// dismissed in getDianM's callbacks.
			if (REAL_BUTTON_FLAG) {
				time_text.setVisibility(View.GONE);
				timeri_text.setVisibility(View.VISIBLE);
				timeri_text.setText("班级人数");
				dianm.setVisibility(View.INVISIBLE);
				pertext.setVisibility(View.GONE);
				personcun.setVisibility(View.VISIBLE);
				personcun.setText(clazz.getStudents() + "");
				realnum_b.setImageResource(R.drawable.choose_no);
				dynamicGroup();
				GROUP_TYPE = 1;
			} else {
				GROUP_TYPE = 0;
				dianm.setVisibility(View.VISIBLE);
				realnum_b.setImageResource(R.drawable.choose_yes);
				CommonUtils.showLoadingDialog(this);
				getDianM();
			}
			// The flag flips in both branches, so each tap alternates between roster and
			// attendance.
			REAL_BUTTON_FLAG = !REAL_BUTTON_FLAG;
			break;
		case R.id.dianm_text:
			Intent intent = new Intent(CreateGroupActivity.this,
					AttendanceActivity.class);
			intent.putExtra("class", clazz);
			startActivity(intent);
			// This screen closes once the attendance screen opens.
			finish();
			break;
		case R.id.group_num_rel:
			// Acts only when leaving per-group-size mode. Clearing input_pcun first lets its
			// watcher hide the old results before setGroupNum resets to two groups.
			if (!GROUP_CUN_FLAG) {
				input_pcun.setText("");
				setGroupNum();
				GROUP_CUN_FLAG = !GROUP_CUN_FLAG;
				if (AVEGROUP_CUN_FLAG) {
					average_image.setImageResource(R.drawable.uncho);
					AVEGROUP_CUN_FLAG = !AVEGROUP_CUN_FLAG;
				}
			}
			break;
		case R.id.jian:
			String testcun1 = group_cun.getText().toString().trim();
			int i = Integer.parseInt(testcun1);
			// At least 2 groups are kept; the listener relabels the grid and recomputes the split.
			if (i > 2) {
				group_cun.setText(i - 1 + "");
				if (groupChangeListener != null) {
					groupChangeListener
							.getGroupcun(group_cun.getText().toString());
				}
			} else {
				ToastUtil.showToast(CreateGroupActivity.this, "至少有2组!");
			}
			break;
		case R.id.jia:
			String testcun = group_cun.getText().toString().trim();
			int i1 = Integer.parseInt(testcun);
			String s = personcun.getText().toString();
			// The group count cannot exceed the head count; for example, 5 students allow at most
			// 5 groups.
			if (i1 >= Integer.parseInt(s)) {
				ToastUtil.showToast(CreateGroupActivity.this, "超出分组范围!");
				return;
			}
			group_cun.setText((Integer.parseInt(testcun) + 1) + "");
			if (groupChangeListener != null) {
				groupChangeListener.getGroupcun(group_cun.getText().toString());
			}
			break;
		case R.id.rel_avggroup:
			// GROUP_CUN_FLAG is forced true so that setOne runs and turns it back off. Results
			// stay hidden until the dialog supplies a size.
			GROUP_CUN_FLAG = true;
			AVEGROUP_CUN_FLAG = true;
			average_image.setImageResource(R.drawable.cho);
			rel_group_rel.setVisibility(View.GONE);
			setOne();
			showDialog();
			break;
		case R.id.button_ok:
			// Submission requires visible results, which means a valid split has been placed in
			// strings.
			if (rel_group_rel.getVisibility() == View.VISIBLE) {
				CommonUtils.showLoadingDialog(CreateGroupActivity.this);
				HashMap<String, Object> createMap = new HashMap<String, Object>();
				createMap.put("classID", clazz.getClassID());
				createMap.put("userID", Integer.parseInt(mUser.getUserID()));
				createMap.put("groupType", GROUP_TYPE);
				// -1 marks a roster-based split; otherwise the id of the attendance whose count
				// was used is sent.
				createMap.put("attendanceID", GROUP_TYPE != 1 ? mAttendanceID
						: -1);
				// Joins the sizes with commas, so the list 4, 3, 3 becomes "4,3,3". The last
				// element is appended separately, which relies on strings holding at least one
				// size.
				StringBuilder sb = new StringBuilder();
				for (int index = 0; index < strings.size() - 1; index++) {
					sb.append(strings.get(index)).append(",");
				}
				sb.append(strings.get(strings.size() - 1));
				createMap.put("groupsSize", sb.toString());
				GroupManager groupManager = new GroupManager(
						CreateGroupActivity.this);
				groupManager.CreateGroup(createMap,
						new GroupManager.GroupManagerCallback() {
							@Override
							public void createGroupSuccessed(int groupID) {
								CommonUtils.dialog.dismiss();
								Intent intent = new Intent(
										CreateGroupActivity.this,
										EndGroupActivity.class);
								intent.putExtra("groupID", groupID);
								intent.putExtra("myClass", clazz);
								intent.putExtra("fromActivity", "create");
								startActivity(intent);
							}

							@Override
							public void onGetFailed(String msg) {
								CommonUtils.dialog.dismiss();
								// An empty or null server message falls back to a default failure
								// text.
								if (msg == null || msg.equals("")) {
									msg = "新建分组失败!";
								}
								ToastUtil.showToast(CreateGroupActivity.this,
										msg + "");
							}

							@Override
							public void updateGroupSuccessed() {
							}

							@Override
							public void requestGroupModelSuccessed(
									GroupModel model) {
							}

							@Override
							public void requestGroupModelsSuccessed(
									ArrayList<GroupModel> models) {
							}
						});
			} else {
				ToastUtil.showToast(CreateGroupActivity.this, "不满足分组条件!");
				return;
			}
			break;
		case R.id.gri1:
			item_imageView1.setImageResource(R.drawable.cho);
			item_imageView2.setImageResource(R.drawable.uncho);
			item_imageView3.setImageResource(R.drawable.uncho);
			// Tapping a grid marks it selected and makes its list the one that will be submitted.
			strings = arr1;
			break;
		case R.id.gri2:
			item_imageView2.setImageResource(R.drawable.cho);
			item_imageView1.setImageResource(R.drawable.uncho);
			item_imageView3.setImageResource(R.drawable.uncho);
			strings = arr2;
			break;
		case R.id.gri3:
			item_imageView3.setImageResource(R.drawable.cho);
			item_imageView1.setImageResource(R.drawable.uncho);
			item_imageView2.setImageResource(R.drawable.uncho);
			strings = arr3;
			break;
		default:
			break;
		}
	}

	/**
	 * Resets to group-count mode with 2 groups. It shows one grid when the head count allows it,
	 * enables +/-, and installs the listener those buttons call.
	 */
	private void setGroupNum() {
		group_cun.setTextColor(getResources().getColor(R.color.blue));
		group_cun.setText("2");
		groupcun_image.setImageResource(R.drawable.cho);
		if (personcun.getVisibility() == View.VISIBLE) {
			String person = personcun.getText().toString().trim();
			int perNum = Integer.parseInt(person);
			// With fewer than 2 people no split is possible, so the results are hidden.
			if (perNum < Integer.parseInt(group_cun.getText().toString().trim())) {
				ToastUtil.showToast(CreateGroupActivity.this, "人数达不到分组要求!");
				rel_group_rel.setVisibility(View.GONE);
			} else {
				rel_group_rel.setVisibility(View.VISIBLE);
				twogridLL.setVisibility(View.GONE);
				item_group_cun1.setText("分 " + group_cun.getText().toString()
						+ " 组");
				jia.setTextColor(getResources()
						.getColor(R.color.text_color_666666));
				jian.setTextColor(getResources()
						.getColor(R.color.text_color_666666));
				jia.setEnabled(true);
				jian.setEnabled(true);
				groupListener(new GroupChangeListener() {

					@Override
					public void getGroupcun(String temp) {
						item_group_cun1.setText("分 " + temp + " 组");
						getGrList(personcun.getText().toString(), temp, 1);
					}
				});
				getGrList(personcun.getText().toString(), group_cun.getText()
						.toString(), 1);
			}
		}
	}

	/**
	 * Greys out and disables the group-count controls and shows "--". It only acts while
	 * group-count mode is on, and ends with that mode off.
	 */
	public void setOne() {
		if (GROUP_CUN_FLAG) {
			groupcun_image.setImageResource(R.drawable.uncho);
			jia.setTextColor(getResources().getColor(R.color.gray_line));
			jian.setTextColor(getResources().getColor(R.color.gray_line));
			jia.setEnabled(false);
			jian.setEnabled(false);
			group_cun
					.setTextColor(getResources().getColor(R.color.gray_line));
			group_cun.setText("--");
			GROUP_CUN_FLAG = !GROUP_CUN_FLAG;
		}
	}

	/**
	 * In mode 1, gcun is the number of groups. In mode 2 (or any other value), gcun is the size of
	 * each group. Nothing changes if either value is below 1 or there are fewer people than gcun.
	 */
	public void getGrList(String sum, String gcun, int mode) {
		int s = Integer.parseInt(sum);
		int g = Integer.parseInt(gcun);
		if (s < 1 || g < 1 || s < g) {
			return;
		}
		int yu = s % g;
		int avg = s / g;
		gridView_item1.setNumColumns(10);
		if (mode != 2) {
			if (s >= g) {
				rel_group_rel.setVisibility(View.VISIBLE);
			}
			// Mode 1 yields a single split; for example, 10 students in 3 groups gives 4, 3, 3.
			strings = getArr(s, g);
			gridView_item1.setAdapter(new ArrayAdapter<String>(
					CreateGroupActivity.this, R.layout.testgridview_item,
					strings));
		} else {
			if (s / 2 >= g) {
				rel_group_rel.setVisibility(View.VISIBLE);
			}
			// When the size divides the head count evenly there is one split: 12 students at 4 per
			// group gives three groups of 4.
			if (yu == 0) {
				ArrayList<String> arr = new ArrayList<String>();
				for (int i = 0; i < avg; i++) {
					arr.add(gcun + "");
				}
				twogridLL.setVisibility(View.GONE);
				strings = arr;
				item_group_cun1.setText("分 " + arr.toArray().length + " 组");
				gridView_item1.setAdapter(new ArrayAdapter<String>(
						CreateGroupActivity.this, R.layout.testgridview_item,
						arr));
			} else {
				// Otherwise three splits are offered. For 10 students at 4 per group (avg 2, yu
				// 2): arr1 is 4, 4, 2; arr2 is getArr(10, 3), giving 4, 3, 3; arr3 is getArr(10,
				// 2), giving 5, 5. The first is preselected.
				twogridLL.setVisibility(View.VISIBLE);
				gridView_item1.setNumColumns(3);
				gridView_item2.setNumColumns(3);
				gridView_item3.setNumColumns(3);
				arr1 = new ArrayList<String>();
				for (int i = 0; i < avg; i++) {
					arr1.add(gcun + "");
				}
				arr1.add(yu + "");
				gridView_item1.setAdapter(new ArrayAdapter<String>(
						CreateGroupActivity.this, R.layout.testgridview_item,
						arr1));
				arr2 = getArr(s, avg + 1);
				arr3 = getArr(s, avg);
				gridView_item2.setAdapter(new ArrayAdapter<String>(
						CreateGroupActivity.this, R.layout.testgridview_item,
						arr2));
				gridView_item3.setAdapter(new ArrayAdapter<String>(
						CreateGroupActivity.this, R.layout.testgridview_item,
						arr3));
				item_group_cun1.setText("分 " + arr1.toArray().length + " 组");
				item_group_cun2.setText("分 " + arr2.toArray().length + " 组");
				item_group_cun3.setText("分 " + arr3.toArray().length + " 组");
				strings = arr1;
			}
			item_imageView2.setImageResource(R.drawable.uncho);
			item_imageView3.setImageResource(R.drawable.uncho);
		}
		// Keeps arr1 equal to the displayed first split in every branch, so tapping the first grid
		// reselects it.
		arr1 = strings;
		item_imageView1.setImageResource(R.drawable.cho);
	}

	/**
	 * Splits sum into gcun groups whose sizes differ by at most one, larger groups first; 10 into
	 * 3 gives 4, 3, 3. gcun must be nonzero because it is a divisor.
	 */
	public ArrayList<String> getArr(int sum, int gcun) {
		ArrayList<String> tempArr = new ArrayList<String>();
		int yu = sum % gcun;
		int s = sum / gcun;
		if (yu != 0) {
			for (int i = 0; i < yu; i++) {
				tempArr.add((s + 1) + "");
			}
		}
		for (int i = 0; i < gcun - yu; i++) {
			tempArr.add(s + "");
		}
		return tempArr;
	}

	/**
	 * Only one listener is held; each call replaces the previous one.
	 */
	public void groupListener(GroupChangeListener groupChangeListener) {
		this.groupChangeListener = groupChangeListener;
	}

	public interface GroupChangeListener {
		/**
		 * Receives the new group count as text after a +/- click.
		 */
		public void getGroupcun(String groupCount);
	}

	/**
	 * Fetches the last attendance for this user and class. The head count switches to it only if
	 * that attendance happened today.
	 */
	public void getDianM() {
		int i = Integer.parseInt(mUser.getUserID().trim());
		AttendanceManager attendanceManager = new AttendanceManager(
				CreateGroupActivity.this);
		attendanceManager.getLastAttendance(i, clazz.getClassID(),
				new AttendanceManager.AttendanceCallback() {
					@Override
					public void finishSuccessed() {
					}

					@Override
					public void publickSuccessed(HashMap<String, Object> rtn) {
					}

					@Override
					public void onFailed(String msg) {
						// On failure the head count is hidden and the attendance prompt is shown,
						// so no split is computed until attendance is taken.
						pertext.setVisibility(View.VISIBLE);
						personcun.setVisibility(View.GONE);
						time_text.setVisibility(View.GONE);
						timeri_text.setVisibility(View.INVISIBLE);
						dianm.setText("去点名");
						rel_group_rel.setVisibility(View.GONE);
						CommonUtils.dialog.dismiss();
					}

					@Override
					public void getAttendanceSuccessed(AttendanceHis attendanceHis) {

					}

					@Override
					public void getLastAttendanceSuccessed(
							HashMap<String, Object> rtn) {
						// The result map must hold createDate in milliseconds, userSize and
						// attendanceID, with the types cast here.
						long createDate = (Long) rtn.get("createDate");
						int userSize = (Integer) rtn.get("userSize");
						mAttendanceID = (Integer)rtn.get("attendanceID");
						String currTime = new SimpleDateFormat("yyyy-MM-dd")
								.format(new Date());
						String oldTime = new SimpleDateFormat("yyyy-MM-dd")
								.format(new Date(createDate));
						// Dates are compared as yyyy-MM-dd strings in the device's default time
						// zone, so attendance taken yesterday at 23:59 counts as outdated.
						if (!oldTime.equals(currTime)) {
							pertext.setVisibility(View.VISIBLE);
							personcun.setVisibility(View.GONE);
							time_text.setVisibility(View.GONE);
							timeri_text.setVisibility(View.INVISIBLE);
							dianm.setText("去点名");
							rel_group_rel.setVisibility(View.GONE);
						} else {
							pertext.setVisibility(View.GONE);
							personcun.setVisibility(View.VISIBLE);
							time_text.setVisibility(View.VISIBLE);
							timeri_text.setVisibility(View.VISIBLE);
							time_text.setText(new SimpleDateFormat("HH:mm")
									.format(new Date(createDate)));
							timeri_text.setText("点名实到人数");
							personcun.setText(userSize + "");
							dianm.setText("重新\n点名");
							// With the attended count in place, the split is recomputed in
							// whichever mode is active.
							dynamicGroup();
						}
						CommonUtils.dialog.dismiss();
					}

					@Override
					public void updateAttendanceSuccessed() {

					}

					@Override
					public void requestAttendanceHisSuccessed(
							ArrayList<AttendanceHis> attendanceHises) {
					}
				});
	}

	/**
	 * Asks for the per-group size. Confirm writes the value into input_pcun, and its TextWatcher
	 * validates it and draws the split; cancel leaves the results hidden.
	 */
	private void showDialog() {
		final Dialog dialog = CommonUtils.getDialog(this,
				R.layout.endgroup_dialog);
		TextView dialogTitle = (TextView) dialog.findViewById(R.id.title_name);
		final EditText input_text = (EditText) dialog.findViewById(R.id.input_text);
		input_text.setInputType(InputType.TYPE_CLASS_NUMBER);
		TextView guide_text = (TextView) dialog.findViewById(R.id.guide_text);
		dialogTitle.setText("请输入每组人数!");
		if (personcun.getVisibility() == View.VISIBLE) {
			int num = Integer.parseInt(personcun.getText().toString().trim());
			// The shown range matches the watcher's check; 9 people gives 1~4.
			if (num > 1) {
				guide_text.setVisibility(View.VISIBLE);
				guide_text.setText("每组人数的范围:1~" + num / 2);
			}
		}

		input_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					input_text
							.setBackgroundResource(R.drawable.input_bar_bg_active);
				} else {
					input_text
							.setBackgroundResource(R.drawable.input_bar_bg_normal);
				}
			}
		});

		dialog.findViewById(R.id.cancel_text).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.confirm_text).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						input_pcun.setText(input_text.getText().toString().trim());
						dialog.dismiss();
					}
				});
		dialog.show();
		CommonUtils.showSoftKeyboard(input_text);
	}

}
