/*
 * Lists students' requests to join or leave a class and sends an approve or reject decision for
 * one student at a time through the class manager. getView builds a new row each call. It picks an
 * icon from the sex field and labels the row as a join or exit request from its status. It hides
 * the buttons when the status is 1 or -1. A button click shows the loading dialog, and setOneApply
 * then posts the decision with the shared opt value. On success it broadcasts "classupdate" and
 * lowers the shared pending count for any registered listener; on failure it shows the error.
 * setNotify swaps in a new list and redraws.
 */
package com.syrarel.leitea.myclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.entity.UserInfo;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.StringUtil;

import java.util.List;

public class ClassApplyListAdapter extends BaseAdapter {

	private Context mContext;
	private Activity mActivity;
	private LayoutInflater mInflater;
	private AllApplyBean mApplyBean;
	private List<StudentBean> mStudentsList;
	private final MyClassManager myClassManager;
	protected UserInfo mUser;
	/**
	 * opt is static, so every instance and every row shares one value; getView overwrites it each
	 * time a row is bound.
	 */
	private static String opt;
	
	public ClassApplyListAdapter(Context context,AllApplyBean applyBean,List<StudentBean> studentsList){
		mContext=context;
		mActivity=(Activity) mContext;
		mInflater=LayoutInflater.from(mContext);
		mApplyBean=applyBean;
		mStudentsList=studentsList;
		myClassManager = ManagerFactory.managerFactory().myClassManager();
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
	}
	/**
	 * Keeps the caller's list by reference instead of copying it, then redraws all rows.
	 */
	public void setNotify(List<StudentBean> studentsList){
		mStudentsList=studentsList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mStudentsList == null ? 0 : mStudentsList.size();
	}

	@Override
	public Object getItem(int position) {
		// Has no null guard; with a null list getCount returns 0, so no position is asked for.
		return mStudentsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		// convertView is ignored, so every call inflates a fresh row and no visibility state
		// carries over from an earlier row.
		View view=mInflater.inflate(R.layout.class_applylist_item, null);
		final ImageView person_icon=(ImageView)view.findViewById(R.id.person_icon);
		TextView apply_pname=(TextView) view.findViewById(R.id.apply_pname);
		final TextView apply_pcon=(TextView) view.findViewById(R.id.apply_pcon);
		Button item_ok_bt=(Button) view.findViewById(R.id.item_ok_bt);
		Button item_no_bt=(Button) view.findViewById(R.id.item_no_bt);
		final TextView apply_end=(TextView) view.findViewById(R.id.apply_end);
		final StudentBean student=mStudentsList.get(position);
		/**
		 * 头像
		 */
		String sex;
		// When StringUtil.valid rejects the value, sex defaults to "1", which gives the male icon;
		// only a parsed 0 selects the female icon, and a non-numeric string makes parseInt throw.
		if(StringUtil.valid(student.getSex())){
			sex=student.getSex();
		}else{
			sex=1+"";
		}
		int sexInt=Integer.parseInt(sex);
		person_icon.setImageResource(sexInt==0?R.drawable.int_stu_famale:R.drawable.int_stu_male);
		/**
		 * 名字
		 */
		apply_pname.setText(student.getName());
		/**
		 * 申请原因
		 */
		if(student.getStatus()==1||student.getStatus()==0){
			apply_pcon.setText("申请加入"+"\""+mApplyBean.getClassName()+"\"");
			opt="1";
			if(student.getStatus()==1){//已同意
				item_no_bt.setVisibility(View.GONE);
				item_ok_bt.setVisibility(View.GONE);
				apply_end.setVisibility(View.VISIBLE);
				apply_end.setText("已同意");
			}
		}else{
			apply_pcon.setText("申请退出"+"\""+mApplyBean.getClassName()+"\"");
			opt="0";
			if(student.getStatus()==-1){//已拒绝
				item_no_bt.setVisibility(View.GONE);
				item_ok_bt.setVisibility(View.GONE);
				apply_end.setVisibility(View.VISIBLE);
				apply_end.setTextColor(mContext.getResources().getColor(R.color.color_969696));
				apply_end.setText("已拒绝");
			}
		}
		// opt of this row, restored on click so the request matches the clicked student
		final String studentOpt=opt;
		
		person_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		
		// The first argument is the decision, "1" to approve and "0" to reject; the student ID is
		// passed as a string.
		item_ok_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CommonUtils.showLoadingDialog(mActivity);
				opt=studentOpt;
				setOneApply("1",student.getUserID()+"");
			}
		});
		
		item_no_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CommonUtils.showLoadingDialog(mActivity);
				opt=studentOpt;
				setOneApply("0",student.getUserID()+"");
			}
		});
		
		return view;
	}
	
	/**
	 * 单个申请处理
	 */
	
	private void setOneApply(String status,String applyPersonId) {
		// opt is read when the request is sent, so it holds the value the clicked row restored
		// just before this call.
		myClassManager.onOneApply(mUser.getUserID(), mApplyBean.getClassID()+"", applyPersonId, status, opt,
				new MyClassManager.MyClassApplyCallBack() {
					@Override
					public void onOneApplySuccessed() {
						// Sends the same "classupdate" broadcast that ClassArchiveAdapter sends
						// after unarchiving.
						mContext.sendBroadcast(new Intent("classupdate"));
						if(applyCountListener!=null){
							// applyCount is static and shared; it is lowered only while a listener
							// is registered, and the new value is passed on, so three successes
							// after a start of 5 report 4, 3, then 2.
							applyCount=applyCount-1;
							applyCountListener.getApplyCount(applyCount);
						}
						// Closes the dialog that the click handler opened through
						// CommonUtils.showLoadingDialog.
						CommonUtils.dialog.dismiss();
					}
					
					@Override
					public void onOneApplyFailed(String errMsg) {
						CommonUtils.dialog.dismiss();
						CommonUtils.showErrmsg(errMsg,"请检查网络!",mActivity);
					}
					@Override
					public void onAllApplySuccessed() {
					}
					@Override
					public void onAllApplyFailed(String errMsg) {
					}
				});
	}
	
	private ApplyCountListener applyCountListener;
	private static int applyCount;
	
	/**
	 * 申请人数据
	 */
	public interface ApplyCountListener{
		public void getApplyCount(int count);
	}
	
	/**
	 * Only one listener is held; a later call replaces the earlier one.
	 */
	public void adapterApplyCount(ApplyCountListener appListener){
		applyCountListener=appListener;
	}
	
}
