/*
 * Shows the current user's past roll calls for one class as a paged list. loadData requests page
 * mPage and appends the returned records to mAttendanceHises. The "more" footer is attached only
 * while a response holds exactly 20 records, and pressing it loads the next page. Each row is a
 * ListItemView that binds one record and lists its attendees in a nested grid. Tapping a row opens
 * AttendanceResultActivity for that record and closes this screen.
 */
package com.syrarel.leitea.attendance.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.group.ui.view.LoadingPage;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.view.ListViewItemGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class AttendanceHisActivity extends BaseActivity {

    private ImageButton       back;

    private ListView          mListView;
    private View              mFooterView;
    private Button         mMoreImageView;
    private LoadingPage mLoadView;

    /**
     * Built during field initialisation with this activity as its context.
     */
    private AttendanceManager mAttendanceManager = new AttendanceManager(this);

    private ArrayList<AttendanceHis> mAttendanceHises;

    /**
     * mLoading blocks the "more" button while a request is pending. mPage is 1-based and rolled
     * back when a request fails.
     */
    private boolean                  mLoading    = false;
    private int                      mPage       = 1;

    private Classes                  mClass;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_his);
        CommonUtils.notificationBarView(this, R.color.black_color);
        back = (ImageButton) findViewById(R.id.header_left_button);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mClass = (Classes) getIntent().getSerializableExtra("class");
        mLoadView = (LoadingPage) findViewById(R.id.load_view);
        // Shows state 1 of the loading page before the first request; a response later hides the
        // page, or a failure switches it to state 0.
        mLoadView.showPagerView(1);
        mListView = (ListView) findViewById(R.id.listView);

        // The adapter is set before any footer exists; the footer is attached only when a full
        // page arrives.
        mListView.setAdapter(listAdapter);

        mFooterView = ViewUtil.inflate(this, null, R.layout.commentactivity_commentlistview_more_item);

        mMoreImageView = (Button) mFooterView.findViewById(R.id.listview_more_imagebutton);

        mMoreImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Increments the page before loading; onFailed undoes the increment, so the next
                // press retries the same page.
                if(!mLoading){
                    mPage++;
                    loadData();
                }
            }
        });
        loadData();
    }

    /**
     * Requests one page for the user from the inherited mUser, whose ID must be a numeric string,
     * and for the class passed in the intent.
     */
    private void loadData() {
        mLoading = true;
        mAttendanceManager.getAttendanceHis(Integer.valueOf(mUser.getUserID().trim()), mClass.getClassID(), mPage,
                new AttendanceManager.AttendanceCallback() {

                    @Override
                    public void updateAttendanceSuccessed() {

                    }

                    @Override
                    public void requestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {
                        mLoading = false;
                        // Created on the first response, so the adapter counts 0 rows until then.
                        if (mAttendanceHises == null) {
                            mAttendanceHises = new ArrayList<AttendanceHis>();
                        }
                        // 返回满页时保留“加载更多”，否则移除
                        if(attendanceHises!=null&&attendanceHises.size()==20){
                            if(mListView.getFooterViewsCount()==0){
                                mListView.addFooterView(mFooterView);
                            }
                        }else if(mListView.getFooterViewsCount()>0){
                            mListView.removeFooterView(mFooterView);
                        }
                        if (attendanceHises != null) {
                            mAttendanceHises.addAll(attendanceHises);
                        }
                        // The list only accumulates, so it can be empty only when the first page
                        // returns nothing or null.
                        if (mAttendanceHises.size() == 0) {
                            mLoadView.setEmpText("您还没有发布过点名！");
                            mLoadView.showPagerView(2);
                        }
                        else {
                            mLoadView.setVisibility(View.GONE);
                        }
                        listAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void publickSuccessed(HashMap<String, Object> rtn) {

                    }

                    @Override
                    public void onFailed(String msg) {
                        mLoading = false;
                        // Page 1 is never decremented; a failed first load leaves mPage at 1 and
                        // shows state 0.
                        if (mPage > 1) {
                            mPage--;
                        }
                        mLoadView.showPagerView(0);
                    }

                    @Override
                    public void getLastAttendanceSuccessed(HashMap<String, Object> rtn) {

                    }

                    @Override
                    public void getAttendanceSuccessed(AttendanceHis attendanceHis) {

                    }

                    @Override
                    public void finishSuccessed() {

                    }
                });
    }

    @Override
    protected void findView() {

    }

    /**
     * One history row. Views are reused through convertView, so setHis rebinds all fields and the
     * click target to the current record.
     */
    class ListItemView extends LinearLayout {

        private AttendanceHis    mAttendanceHis;

        private TextView         createDate;
        private TextView         count;
        private ListViewItemGridView mGridView;

        public ListItemView(Context context) {
            super(context);
            ViewUtil.inflate(context, this, R.layout.attendance_his_listitem);
            createDate = (TextView) findViewById(R.id.create_date);
            count = (TextView) findViewById(R.id.count);
            mGridView = (ListViewItemGridView) findViewById(R.id.gridView);
            // Each row owns its grid adapter, which reads this row's mAttendanceHis.
            mGridView.setAdapter(gridViewAdapter);
            setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uses whichever record is bound at click time, not the one bound when the
                    // view was created.
                    onItemClick(mAttendanceHis);
                }
            });
        }

        public void setHis(AttendanceHis attendanceHis) {
            this.mAttendanceHis = attendanceHis;
            // The count is the number of attendance users, shown as "0" when the list is null.
            createDate.setText(DateUtil.format(attendanceHis.getCreateDate()));
            if (attendanceHis.getAttendanceUsers() != null)
                count.setText(attendanceHis.getAttendanceUsers().size() + "");
            else {
                count.setText("0");
            }
            // Refreshes the grid so it reflects the newly bound record's attendees.
            gridViewAdapter.notifyDataSetChanged();
        }

        /**
         * Lists each attendee as "studentID name", one per line.
         */
        private BaseAdapter gridViewAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView;
                if (convertView != null) {
                    textView = (TextView) convertView;
                }
                else {
                    textView = new TextView(getContext());
                    // Each line is 24 dp high, converted to pixels for the current screen.
                    textView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, MetrisUtil.dip2Pixel(
                            getContext(), 24)));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setSingleLine(true);
                    textView.setTextColor(getResources().getColor(R.color.color_969696));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                }
                // getView is called only for positions below getCount, which returns 0 when the
                // record or its user list is null, so the list is present here.
                textView.setText(String.format("%s %s", mAttendanceHis.getAttendanceUsers().get(position).getStudentID(),
                        mAttendanceHis.getAttendanceUsers().get(position).getName()));
                return textView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Returns the position rather than the record; nothing shown here relies on getItem.
            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return mAttendanceHis == null ? 0
                        : mAttendanceHis.getAttendanceUsers() == null ? 0
                                : mAttendanceHis.getAttendanceUsers().size();
            }
        };

    }
    /**
     * Passes the attendance ID, the class and his=true to the result screen, then closes this
     * list.
     */
    private void onItemClick(AttendanceHis item) {
        Intent intent = new Intent(getBaseContext(), AttendanceResultActivity.class);
        intent.putExtra("attendanceID", item.getAttendanceID());
        intent.putExtra("class", mClass);
        intent.putExtra("his", true);
        startActivity(intent);
        finish();
    }

    private BaseAdapter listAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItemView itemView;
            if (convertView != null) {
                itemView = (ListItemView) convertView;
            }
            else {
                itemView = new ListItemView(AttendanceHisActivity.this.getBaseContext());
            }
            // Indexing is in range because getCount reports the size of mAttendanceHises.
            itemView.setHis(mAttendanceHises.get(position));
            return itemView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // Stays 0 until the first response creates the list, so no row is drawn before then.
            return mAttendanceHises == null ? 0 : mAttendanceHises.size();
        }
    };
}
