/*
 * Shows the absentees of one roll call and lets the teacher correct them. onCreate reads the
 * attendance ID and class from the launching Intent, asks AttendanceManager for the record, and
 * fills mUsers with only the users whose status is 0. mUsers backs both the adapter and the absent
 * counter. The OK button sets a shared update flag that unlocks row toggling and the status
 * labels, and a second press sends mUsers back through updateAttendance. The header back button,
 * the hardware back key and a successful update all leave through goHis.
 */
package com.syrarel.leitea.attendance.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.attendance.manager.AttendanceManager;
import com.syrarel.leitea.attendance.model.AttendanceHis;
import com.syrarel.leitea.attendance.model.AttendanceUser;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AttendanceResultActivity extends BaseActivity {


    /**
     * Stays null until getAttendanceSuccessed delivers a record, and this gates submission in the
     * OK handler.
     */
    private AttendanceHis mAttendanceHis;

    private int mAttendanceID;
    private Classes mClass;
    private ListView mListView;
    private TextView absentCount;

    private TextView title;
    private ImageButton back;
    private AttendanceManager mAttendanceManager = new AttendanceManager(this);
    private boolean fromHis;

    private Button mBtnOk;

    /**
     * Edit-mode flag read by the row click listener and by ListItem to show or hide status labels;
     * nothing here resets it, since a successful submit leaves the screen.
     */
    private boolean update = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_result);
        CommonUtils.notificationBarView(this, R.color.black_color);
        // The ID is -1 when the launching Intent carries no attendanceID extra.
        mAttendanceID = getIntent().getIntExtra("attendanceID", -1);
        mClass = (Classes) getIntent().getSerializableExtra("class");

        fromHis = getIntent().getBooleanExtra("his", false);

        title = (TextView) findViewById(R.id.header_title_textview);
        title.setText("点名结果");
        back = (ImageButton) findViewById(R.id.header_left_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHis();
            }
        });

        absentCount = (TextView)findViewById(R.id.absentcount);

        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First click switches to edit mode, second click submits the changes
                if (!update) {
                    mBtnOk.setText("确定");
                    update = true;

                    // Rebinding the rows makes each ListItem re-read update and reveal its status
                    // label.
                    listAdapter.notifyDataSetChanged();
                } else {
                    // Before the load callback has stored a record, the second press does nothing.
                    if (mAttendanceHis != null) {
                        update();
                    }
                }
            }
        });

        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(listAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored outside edit mode.
                if (update) {
                    int status = mUsers.get(position).getStatus();
                    // Toggles between present (1) and absent (0); any status other than 1 becomes
                    // 1.
                    mUsers.get(position).setStatus(status == 1 ? 0 : 1);

                    // Recounts rather than adjusting, over mUsers only: with three listed
                    // absentees, marking one present gives 2, and that row stays in the list.
                    int cnt=0;
                    for (AttendanceUser user : mUsers) {
                        if (user.getStatus()==0)
                            cnt++;
                    }
                    absentCount.setText(cnt+"");

                    listAdapter.notifyDataSetChanged();
                }
            }
        });

        mAttendanceManager.getAttendance(mAttendanceID, new AttendanceManager.AttendanceCallback() {
            @Override
            public void requestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {

            }

            @Override
            public void updateAttendanceSuccessed() {

            }

            @Override
            public void getAttendanceSuccessed(AttendanceHis attendanceHis) {
                // Stored as given, so a null result keeps the OK button's submit step disabled.
                mAttendanceHis = attendanceHis;
                if (attendanceHis != null) {
                    title.setText(String.format("%s 点名结果", DateUtil.format(attendanceHis.getCreateDate())));
                }
                if (attendanceHis != null && attendanceHis.getAttendanceUsers() != null)
                {
                    // Only absentees are listed, so editing can mark them present or absent again
                    // but cannot reach students who were already present.
                    for (AttendanceUser u : attendanceHis.getAttendanceUsers()) {
                        if (u.getStatus() == 0)
                            mUsers.add(u);
                    }

                    absentCount.setText(mUsers.size()+"");
                }
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void finishSuccessed() {

            }

            @Override
            public void publickSuccessed(HashMap<String, Object> rtn) {

            }

            @Override
            public void getLastAttendanceSuccessed(HashMap<String, Object> rtn) {

            }

            @Override
            public void onFailed(String msg) {
                // Messages that StringUtil.valid rejects are dropped silently here, while the
                // update failure path substitutes a default text.
                if (StringUtil.valid(msg)) {
                    showMsg(msg, 0);
                }
            }
        });
    }

    @Override
    protected void findView() {

    }

    private void update() {
        // Sends the whole mUsers list, with every toggled status, under the loaded record's own ID
        // rather than mAttendanceID from the Intent.
        mAttendanceManager.updateAttendance(mAttendanceHis.getAttendanceID(), mUsers, new AttendanceManager.AttendanceCallback() {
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

            }

            @Override
            public void updateAttendanceSuccessed() {
                // Leaves only after success is reported; on failure the screen stays in edit mode
                // so the user can press again.
                goHis();
            }

            @Override
            public void requestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {

            }

            @Override
            public void onFailed(String msg) {
                if (!StringUtil.valid(msg)) {
                    msg = "修改考勤名单失败,请重试";
                }
                showMsg(msg, 0);
            }
        });
    }


    private void goHis() {
        // Opens a new history screen for the same class and finishes this one, instead of
        // returning to the activity below.
        Intent his = new Intent(getBaseContext(), AttendanceHisActivity.class);
        his.putExtra("class", mClass);
        startActivity(his);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back is consumed so the system does not just pop this activity; other keys keep the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goHis();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Initialised at construction, before onCreate runs, so the callbacks and the adapter find an
     * empty list rather than null.
     */
    private ArrayList<AttendanceUser> mUsers = new ArrayList<AttendanceUser>();

    private BaseAdapter listAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem itemView;
            // A recycled row can be cast to ListItem because this getView creates every row of the
            // list.
            if (convertView != null) {
                itemView = (ListItem) convertView;
            } else {
                itemView = new ListItem(getBaseContext());

            }
            itemView.setAttendanceUser(mUsers.get(position));
            return itemView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Returns the position, not the user; code that needs the user reads mUsers directly, as
        // the click listener does.
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mUsers == null ? 0 : mUsers.size();
        }
    };

    /**
     * Inner class so that binding can read the activity's update flag.
     */
    class ListItem extends LinearLayout {
        private TextView sidName,status;


        public ListItem(Context context) {
            super(context);
            ViewUtil.inflate(context, this, R.layout.attendance_listitem_layout);
            sidName = (TextView) findViewById(R.id.sid_name);
            status = (TextView)findViewById(R.id.status);
        }

        public void setAttendanceUser(AttendanceUser attendanceUser) {
            sidName.setText(attendanceUser.getStudentID() + " " + attendanceUser.getName());
            // Present rows use the white colour resource, absent rows a fixed muted blue.
            if(attendanceUser.getStatus() == 1){
                status.setText("已到");
                sidName.setTextColor(getResources().getColor(R.color.white));
                status.setTextColor(getResources().getColor(R.color.white));
            }else {
                status.setText("未到");
                sidName.setTextColor(Color.rgb(131,157,190));
                status.setTextColor(Color.rgb(131,157,190));
            }
            status.setText(attendanceUser.getStatus() == 1 ? "已到" : "未到");


            // INVISIBLE keeps the label's space, so row layout does not shift when edit mode turns
            // on.
            if (update) {
                status.setVisibility(VISIBLE);
            } else {
                status.setVisibility(INVISIBLE);
            }
        }
    }
}
