/*
 * BaseAdapter that draws one row per AllApplyBean, showing the class name and its application
 * count. setRefre swaps in a new list and asks the ListView to redraw, and getView reuses recycled
 * rows through a ViewHolder kept in each row's tag.
 */
package com.syrarel.leitea.myclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarel.leitea.R;

import java.util.ArrayList;
import java.util.List;

public class ClassAllApAdapter extends  BaseAdapter{
	private Context mContext;
	private List<AllApplyBean> mAllApplyList = new ArrayList<AllApplyBean>();
	private LayoutInflater mInflater;
	
	public ClassAllApAdapter(Context context) {
		super();
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	/**
	 * Keeps the caller's list reference rather than a copy, so it must be non-null; later changes
	 * to that list show after the next notify.
	 */
	public void setRefre(List<AllApplyBean> mAllApplyList) {
		this.mAllApplyList = mAllApplyList;
	    this.notifyDataSetChanged();
		
	}
	@Override
	public int getCount() {
		// Both branches return the list size, so an empty list yields 0 rows.
		return mAllApplyList.size()==0 ? 0 : mAllApplyList.size();
	}

	@Override
	public Object getItem(int position) {
		// Null only for an empty list; otherwise the position must be within range.
		return mAllApplyList.size()==0 ? null : mAllApplyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// New rows are inflated and their text views looked up once, and recycled rows take the
		// holder back from their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_classallaplist_item, null);
			holder.className = (TextView) convertView.findViewById(R.id.classname_text);
			holder.applyCount= (TextView) convertView.findViewById(R.id.applycount_text);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		AllApplyBean allApplyBean = mAllApplyList.get(position);
		holder.className.setText(allApplyBean.getClassName());
		
		// Prefixing "" turns the int count into text, so setText shows the number instead of
		// treating it as a string resource id.
		holder.applyCount.setText(""+allApplyBean.getApplyCount());
		return convertView;
	}

	class ViewHolder {
		TextView className;
		TextView applyCount;
	}
}
