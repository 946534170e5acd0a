/*
 * Binds a list of SysNotify records to rows showing date, title and content, reusing recycled
 * views through a holder. A null list counts as empty. Notices marked as web activities get a
 * "more" marker and a click that opens WebActivity with their URL under "weburl".
 */
package com.syrarel.leitea.message.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrarel.cordova.WebActivity;
import com.syrarel.leitea.R;
import com.syrarel.table.SysNotify;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 系统通知列表：时间、标题、内容；带链接的通知（活动等）点击后打开网页。
 */
public class SysMessageAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	public List<SysNotify> messages;

	public SysMessageAdapter(Context context, List<SysNotify> messages) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.message_sys_item, parent, false);
			holder = new ViewHolder();
			holder.date = (TextView) convertView.findViewById(R.id.sys_msg_date);
			holder.title = (TextView) convertView.findViewById(R.id.sys_msg_title);
			holder.content = (TextView) convertView.findViewById(R.id.sys_msg_content);
			holder.more = (TextView) convertView.findViewById(R.id.sys_msg_more);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SysNotify notify = messages.get(position);
		if (notify.getNotifyDate() != null) {
			// A missing date leaves the field blank instead of formatting null.
			holder.date.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(notify.getNotifyDate()));
		} else {
			holder.date.setText("");
		}
		holder.title.setText(notify.getTitle());
		holder.content.setText(notify.getContent());
		// Both branches set the click state because rows are recycled; without the else branch, a
		// reused row could keep a link item's listener.
		if (notify.isWebActivity()) {
			holder.more.setVisibility(View.VISIBLE);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, WebActivity.class);
					// Uses the notice captured when the row was bound.
					intent.putExtra("weburl", notify.getOpenUrl());
					mContext.startActivity(intent);
				}
			});
		} else {
			holder.more.setVisibility(View.GONE);
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		}
		return convertView;
	}

	class ViewHolder {
		TextView date;
		TextView title;
		TextView content;
		TextView more;
	}
}
