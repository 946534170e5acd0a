/*
 * Shows the glossary entries of one of the user's store courses, chosen by the position passed in
 * the intent extra "GenericActivityCoursePositionInt". The list keeps at most one expanded row,
 * tracked in mGlossariesListViewExtendedIndex. The click listener updates that index and refreshes
 * the adapter, and getView and getItemViewType read it to draw that row with name and meaning and
 * every other row with the name only. Both row kinds share a LinearLayout base that keeps the
 * context used for inflating.
 */
package com.syrarel.leitea.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Glossary;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.view.GenericHeaderView;

import java.util.ArrayList;

public class GlosarryActivity extends BaseActivity {

	private GenericHeaderView mHeaderView;
	private GlossariesListViewAdapter mGlossariesListViewAdapter;
	private StoreCourse mStoreCourse;
	/**
	 * -1 means no row is expanded; otherwise it holds the position of the single expanded row.
	 */
	private int mGlossariesListViewExtendedIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_header_listview_layout);
		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mHeaderView.setTitle(R.string.course_menu_glossaries_title);
		mHeaderView.setBackButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		
		Intent intent = getIntent();
		// Falls back to -1 when the extra is missing, and that value is passed to getMyStoreCourse
		// unchanged.
		int coursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);

		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(coursePosition);
		ListView listView = (ListView) findViewById(R.id.listView1);
		mGlossariesListViewAdapter = new GlossariesListViewAdapter();
		listView.setAdapter(mGlossariesListViewAdapter);
		// Tapping an item expands it; tapping the expanded item collapses it
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With the index at -1, tapping row 2 sets it to 2; tapping row 5 moves it to 5
				// and collapses row 2; tapping row 5 again resets it to -1.
				if (mGlossariesListViewExtendedIndex != position) {
					mGlossariesListViewExtendedIndex = position;
					mGlossariesListViewAdapter.notifyDataSetChanged();
				} else {
					mGlossariesListViewExtendedIndex = -1;
					mGlossariesListViewAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	private class GlossariesListViewAdapter extends BaseAdapter {
		public GlossariesListViewAdapter() {
		}

		public int getCount() {

			// A null glossary list yields zero rows instead of a NullPointerException.
			return mStoreCourse.getCourse().getGlossaries() == null ? 0 : mStoreCourse.getCourse()
					.getGlossaries().size();

		}

		@Override
		public int getItemViewType(int position) {

			// Type 1 marks the expanded row and 0 every other row, matching getViewItemType of the
			// two row classes and the count of 2 below.
			if (mGlossariesListViewExtendedIndex != -1
					&& mGlossariesListViewExtendedIndex == position) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public Object getItem(int position) {
			return mStoreCourse.getCourse().getGlossaries().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// The recycled view is discarded and a fresh row is built on every call, so a row of
			// the wrong kind is never reused.
			convertView = null;
			if (mGlossariesListViewExtendedIndex != -1
					&& mGlossariesListViewExtendedIndex == position) {
				
				GlossariesDetailListViewItem glossariesDetailListViewItem = new GlossariesDetailListViewItem(GlosarryActivity.this);
				convertView = glossariesDetailListViewItem;
				
				ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
				Glossary glossary = glossaries.get(position);
				glossariesDetailListViewItem.setTitle(glossary.getName());
				glossariesDetailListViewItem.setMeaning(glossary.getContent());
				
			} else {
				
				GlossariesSimpleListViewItem glossariesSimpleListViewItem = new GlossariesSimpleListViewItem(GlosarryActivity.this);
				convertView = glossariesSimpleListViewItem;
				
				ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
				Glossary glossary = glossaries.get(position);
				glossariesSimpleListViewItem.setTitle(glossary.getName());
			}

			return convertView;
		}
	}
	
	/**
	 * The context is stored in the base constructor because the subclasses call initView only
	 * after super returns and need it there to get the inflater.
	 */
	private abstract class GlossariesListViewItem extends LinearLayout {
		
		protected Context mContext;
		
		public GlossariesListViewItem(Context context) {
			super(context);
			mContext = context;
		}
		
		public GlossariesListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			mContext = context;
		}
		
		/**
		 * Reports the row kind, 0 for name-only and 1 for name and meaning, mirroring the
		 * adapter's getItemViewType.
		 */
		public abstract int getViewItemType();
	}
	
	private class GlossariesSimpleListViewItem extends GlossariesListViewItem {
		
		private TextView mTitleTextView;

		public GlossariesSimpleListViewItem(Context context) {
			super(context);
			initView();
		}

		public GlossariesSimpleListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView();
		}
		
		private void initView() {
			LayoutInflater layoutInflater = (LayoutInflater) 
					mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with this row as root attaches the layout's views directly to the row.
			View rootView = layoutInflater.inflate(R.layout.coursemenuactivity_glossarieslistview_item_a, this);
			mTitleTextView = (TextView)rootView.findViewById(R.id.more_card);
		}
		
		public void setTitle(String title) {
			mTitleTextView.setText(title);
		}

		@Override
		public int getViewItemType() {
			return 0;
		}
	}
	
	private class GlossariesDetailListViewItem extends GlossariesListViewItem {
		
		private TextView mTitleTextView;
		private TextView mMeaningTextView;

		public GlossariesDetailListViewItem(Context context) {
			super(context);
			initView();
		}

		public GlossariesDetailListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView();
		}
		
		private void initView() {
			LayoutInflater layoutInflater = (LayoutInflater) 
					mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The detail layout adds the meaning text view under the same title id the simple
			// layout uses.
			View rootView = layoutInflater.inflate(R.layout.coursemenuactivity_glossarieslistview_item_b, this);
			mTitleTextView = (TextView)rootView.findViewById(R.id.more_card);
			mMeaningTextView = (TextView)rootView.findViewById(R.id.listview_meaning_textview);
		}
		
		public void setTitle(String title) {
			mTitleTextView.setText(title);
		}
		
		public void setMeaning(String meaning) {
			mMeaningTextView.setText(meaning);
		}

		@Override
		public int getViewItemType() {
			return 1;
		}
	}

	@Override
	protected void findView() {
	}
}
