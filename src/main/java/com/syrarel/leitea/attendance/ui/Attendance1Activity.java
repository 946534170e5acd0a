/*
 * Runs the live screen of an open attendance session: a minute and second countdown to the session
 * end, and a running count of students who have checked in. The set mUsers is fed from two sides,
 * a fetch of the stored record at start and "attendanceUser" broadcasts while the screen is open,
 * and because it is a set each user counts once whatever the order. When the countdown reaches
 * zero, or finishAttendance is called, the session is closed through AttendanceManager and the
 * result screen replaces this one.
 */
package com.syrarel.leitea.attendance.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.attendance.manager.AttendanceManager;
import com.syrarel.leitea.attendance.model.Attendance;
import com.syrarel.leitea.attendance.model.AttendanceHis;
import com.syrarel.leitea.attendance.model.AttendanceUser;
import com.syrarel.leitea.attendance.util.AttendanceUtil;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.view.ProgressView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

public class Attendance1Activity extends BaseActivity {
	private ProgressView mProgressView;
	private TextView mTotal;
	private TextView mDist;
	private TextView mCount;
	private ImageButton back;
	private BroadcastReceiver mReceiver;
	/**
	 * User ids already counted; its size drives both the count text and the progress bar.
	 */
	private HashSet<Integer> mUsers = new HashSet<>();
	private AttendanceManager mAttendanceManager = new AttendanceManager(this);
	private Attendance mAttendance;
	private Classes mClass;
	/**
	 * Local countdown in seconds, starting at the full duration and decremented once per tick only
	 * after the fallback below is active.
	 */
	private long mUserTime;
	/**
	 * Latches the fallback on, so later ticks keep using mUserTime even when the clock comparison
	 * would no longer trigger it.
	 */
	private boolean mUseTime;
	private TextView mFen1;
	private TextView mFen2;
	private TextView mMiao1;
	private TextView mMiao2;
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
			// Both values are whole seconds: the end is the creation time in milliseconds divided
			// down plus the duration in minutes times 60, so time 5 with createDate 1000000000000
			// ends at 1000000300.
			long userTime = (mAttendance.getTime() * 60 + mAttendance.getCreateDate() / 1000);
			long _time = userTime - currentTime;
			// Fall back to a local countdown when the server time is ahead of the device clock
			if (mUseTime || _time > (mAttendance.getTime() * 60)) {
				// Example: a 5 minute session stamped 20 seconds ahead of the device clock gives
				// _time 320, above 300, so this tick shows 299 from the local counter instead.
				mUseTime = true;
				_time = (--mUserTime);
			}
			// Time is up: zero the digits and close the session; no further tick is posted, and
			// finishAttendance also clears any queued one.
			if (_time <= 0) {
				mFen1.setText("0");
				mFen2.setText("0");
				mMiao1.setText("0");
				mMiao2.setText("0");
				finishAttendance(null);
			} else {
				// Minutes and seconds fill two digit boxes each: 754 seconds gives "12" and "34",
				// while 125 gives "2" and "5", padded on the left to 0 2 and 0 5.
				String _fen = _time / 60 +"";
				String _miao = _time % 60 +"";
				if(_fen.length()>1){
					mFen1.setText(_fen.substring(0,1));
					mFen2.setText(_fen.substring(1,2));
				}else{
					mFen1.setText("0");
					mFen2.setText(_fen.substring(0,1));
				}
				if(_miao.length()>1){
					mMiao1.setText(_miao.substring(0, 1));
					mMiao2.setText(_miao.substring(1,2));
				}else{
					mMiao1.setText("0");
					mMiao2.setText(_miao.substring(0, 1));
				}

				// Reschedules itself once a second; onDestroy and finishAttendance end the loop by
				// removing message 0.
				mHandler.sendEmptyMessageDelayed(0, 1000);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance1);
		CommonUtils.notificationBarView(this, R.color.black_color);
		// The countdown screen stays on for the whole session.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Both extras are required, since mAttendance and mClass are dereferenced below without
		// null checks.
		mAttendance = getIntent().getParcelableExtra("attendance");
		mClass = (Classes) getIntent().getSerializableExtra("class");

		back = (ImageButton) findViewById(R.id.header_left_button);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mProgressView = (ProgressView) findViewById(R.id.att_count_view);
		mTotal = (TextView) findViewById(R.id.total);
		mDist = (TextView) findViewById(R.id.dist);
		mFen1 = (TextView) findViewById(R.id.fen1);
		mFen2 = (TextView) findViewById(R.id.fen2);
		mMiao1 = (TextView) findViewById(R.id.miao1);
		mMiao2 = (TextView) findViewById(R.id.miao2);
		mCount = (TextView) findViewById(R.id.count);

		mDist.setText(String.format("有效距离 %dm", mAttendance.getDist()));
		mTotal.setText("" + mClass.getStudents());

		// Set before the first tick is dispatched just after, so the fallback has a starting value
		// if it activates at once.
		mUserTime = mAttendance.getTime() * 60;
		mHandler.sendEmptyMessage(0);

		// Progress is measured against the class size, the same number shown in mTotal.
		mProgressView.setMax(mClass.getStudents());
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("attendanceUser".equals(intent.getAction())) {
					// An intent without userID yields -1 and adds no one, but the count is still
					// refreshed.
					int userID = intent.getIntExtra("userID", -1);
					if (userID != -1) {
						mUsers.add(userID);
					}
					mCount.setText("" + mUsers.size());
					mProgressView.setProgress(mUsers.size());
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("attendanceUser");
		registerReceiver(mReceiver, intentFilter);

		// Seeds the set with students whose stored status is 1; merging with broadcast ids through
		// the set avoids double counting a student reported both ways.
		mAttendanceManager.getAttendance(mAttendance.getId(), new AttendanceManager.AttendanceCallback() {
			@Override
			public void publickSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void getLastAttendanceSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void finishSuccessed() {

			}

			@Override
			public void getAttendanceSuccessed(AttendanceHis attendanceHis) {
				if (attendanceHis != null &&
						attendanceHis.getAttendanceUsers() != null) {
					for (AttendanceUser attendanceUser : attendanceHis.getAttendanceUsers()) {
						if (attendanceUser.getStatus() == 1) {
							mUsers.add(attendanceUser.getUserID());
						}
					}
					mCount.setText("" + mUsers.size());
					mProgressView.setProgress(mUsers.size());
				}
			}

			@Override
			public void updateAttendanceSuccessed() {

			}

			@Override
			public void requestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {

			}

			// On failure the count relies only on broadcasts.
			@Override
			public void onFailed(String msg) {

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so no tick can run against a destroyed activity and start a finish
		// request.
		mHandler.removeMessages(0);
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	protected void findView() {

	}


	/**
	 * The countdown calls this with null, and the view argument is not used. The tick loop stops
	 * first so the timer cannot start a second finish while this one is pending; the user id
	 * string is trimmed and parsed, and Integer.valueOf throws NumberFormatException if it is not
	 * numeric.
	 */
	public void finishAttendance(View view) {
		mHandler.removeMessages(0);
		mAttendanceManager.finishAttendance(Integer.valueOf(mUser.getUserID().trim()), mClass.getClassID(), mAttendance.getId(), new AttendanceManager.AttendanceCallback() {
			@Override
			public void publickSuccessed(HashMap<String, Object> rtn) {
			}

			@Override
			public void getLastAttendanceSuccessed(HashMap<String, Object> rtn) {

			}

			@Override
			public void finishSuccessed() {
				// On success the session is removed through AttendanceUtil, then the result screen
				// opens with the attendance id and class before this one closes.
				AttendanceUtil.remove(mAttendance);
				Intent intent = new Intent(Attendance1Activity.this, AttendanceResultActivity.class);
				intent.putExtra("attendanceID", mAttendance.getId());
				intent.putExtra("class", mClass);
				startActivity(intent);
				finish();
			}

			@Override
			public void getAttendanceSuccessed(AttendanceHis attendanceHis) {

			}

			@Override
			public void updateAttendanceSuccessed() {

			}

			@Override
			public void requestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {

			}

			@Override
			public void onFailed(String msg) {
				// Only a toast is shown; the countdown stays stopped and nothing retries on its
				// own.
				showMsg("结束考勤失败！", Toast.LENGTH_SHORT);
			}
		});
	}
}
