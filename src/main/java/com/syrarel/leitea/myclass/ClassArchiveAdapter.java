/*
 * Draws each archived class as a row showing name, code, student count, creation date and an
 * unarchive button. Rows are reused through a ViewHolder kept as the view tag. A click shows the
 * loading dialog and asks MyClassManager to unarchive that class. On success it shows a toast,
 * broadcasts "classupdate" and calls ClassArchiveActivity.getClassData to reload the list this
 * adapter shares. On failure it shows the server message or a default.
 */
package com.syrarel.leitea.myclass;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.util.ToastUtil;

import java.util.ArrayList;

/**
 * Package: com.syrarel.leitea.myclass
 * Description: 归档班级
 */
public class ClassArchiveAdapter extends BaseAdapter{
	
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Classes> classList;
	private ClassArchiveActivity mActivity;

	public ClassArchiveAdapter(Context context, ArrayList<Classes> archiveList) {
		mContext=context;
		mInflater=LayoutInflater.from(mContext);
		classList = archiveList;
		// Any context other than a ClassArchiveActivity throws ClassCastException here; mActivity
		// also supplies mUser for the unarchive request.
		mActivity = (ClassArchiveActivity)context;
	}
	
	@Override
	public int getCount() {
		return classList == null ? 0 : classList.size();
	}

	@Override
	public Object getItem(int position) {
		return classList == null ? null : classList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only new rows are inflated; a reused row takes its holder from the tag, and every field
		// is set again below, so no data from the old position stays.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_classarchive_item, null);
			holder.className = (TextView)convertView.findViewById(R.id.class_title);
			holder.classcode = (TextView)convertView.findViewById(R.id.class_code);
			holder.stus = (TextView)convertView.findViewById(R.id.class_stus);
			holder.time = (TextView)convertView.findViewById(R.id.class_createtime);
			holder.cancel = (Button)convertView.findViewById(R.id.cancel_archive);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		final Classes classes = classList.get(position);
		holder.className.setText(classes.getClassname());
		holder.classcode.setText(classes.getCode());
		holder.stus.setText(classes.getStudents()+" 学生");
		holder.time.setText("创建时间:" + DateUtil.getTimeSt("yyyy/MM/dd", classes.getCreateDate()));
		// The listener is replaced on every bind, so a reused button acts on the class now at this
		// position.
		holder.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.showLoadingDialog(mActivity);
				unArchiveClass(classes);
			}
		});
		return convertView;
	}
	
	public class ViewHolder{
		TextView className,classcode,stus,time;
		Button cancel;
	}

	/**
	 * 取消归档
	 */
	private void unArchiveClass(Classes mClass) {
	    // Makes a new manager for each click, built from this adapter's context.
	    MyClassManager myClassManager = new MyClassManager(mContext);
	    myClassManager.unArchiveClass(mActivity.mUser.getUserID(), mClass.getClassID() + "", new MyClassManager.MyClassUpdateArchiveCallBack() {
			
			@Override
			public void onUpdateClassUNArchiveSuccessed() {
				ToastUtil.showToast(mActivity, "取消归档成功");
				mContext.sendBroadcast(new Intent("classupdate"));
				// The reload clears and refills the shared list, and then the activity redraws
				// this adapter.
				mActivity.getClassData();
				CommonUtils.dialog.dismiss();
			}
			
			@Override
			public void onUpdateClassUNArchiveFailed(String errMsg) {
				showErrmsg(errMsg, "取消归档失败!");
				CommonUtils.dialog.dismiss();
			}
			
			@Override
			public void onUpdateClassArchiveSuccessed() {
			}
			
			@Override
			public void onUpdateClassArchiveFailed(String errMsg) {
			}
		});
	}

	public void showErrmsg(String errMsg, String defaultMessage) {
		String message = null;
		// A null or empty errMsg falls back to the given default, so the toast always has text.
		if (errMsg == null || errMsg.equals("")) {
			message = defaultMessage;
		} else {
			message = errMsg;
		}
		ToastUtil.showToast(mActivity, "" + message);
	}
	
}
