/*
 * Lists the vote types on a choice screen. Row 0 is single choice and row p offers up to p+1
 * options, with a check icon marking the preselected row.
 */
package com.syrarel.leitea.vote.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leitea.R;

import java.util.ArrayList;

public class VoteStyle_Item_Adapter extends BaseAdapter {
	private Context context;//运行上下文
	private LayoutInflater inflater;
	public ArrayList arr;
	private int voteStyleCount;
	
	public VoteStyle_Item_Adapter(Context context,int size,int select) {
		this.context =context;
		voteStyleCount=select;
		inflater = LayoutInflater.from(context);
		arr =new ArrayList();
		// Builds size+1 rows, numbered 0 through size: size 4 gives five rows.
		for(int i=0;i<size+1;i++){
			arr.add(i);
		}
	}

	@Override
	public int getCount() {
		return arr.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertview == null) {
			convertview = inflater.inflate(R.layout.vote_item_style, null);
			
			holder = new ViewHolder();
			holder.count = (TextView) convertview.findViewById(R.id.vote_count_style);

			holder.check = (ImageView) convertview.findViewById(R.id.vote_style_choose);
			convertview.setTag(holder);
		} else { 
			holder = (ViewHolder) convertview.getTag(); 
		}
		if(position==0){
			holder.count.setText("单选");
		}
		else{
			// For example, row 2 reads "最多3个选项".
			holder.count.setText("最多"+(position+1)+"个选项");
		}
		// The default icon depends on whether the parent is clickable. The row at voteStyleCount-1
		// is then forced to checked: select 3 checks row 2, while select 0 matches no row.
		holder.check.setImageResource(parent.isClickable()  ? R.drawable.uncho : R.drawable.cho);
		//投票类别中，默认 最多选项个数 显示为全选中
		if(position==voteStyleCount-1){
			holder.check.setImageResource(R.drawable.cho);
		}
		return convertview;
	}

	class ViewHolder {
		public TextView count; 
		public ImageView check;

	}
}
