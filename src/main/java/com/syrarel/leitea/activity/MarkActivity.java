/*
 * Lists the bookmarks saved for one stored course and lets the user open or delete each one. The
 * course is the one at the position given by the "GenericActivityCoursePositionInt" extra in the
 * course manager's list. Each onResume reloads the rows from BookmarkDao into
 * mStoreCourseBookMarks. That one list backs the adapter's count and rows, the item-click
 * navigation and the delete dialog, so list index and ListView position always match. A tap opens
 * CourseLearnActivity at the bookmarked lesson and page; the delete icon asks first, then removes
 * the row from the database and from the list.
 */
package com.syrarel.leitea.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.R;
import com.syrarel.leitea.course.bookmark.dao.BookmarkDao;
import com.syrarel.leitea.course.bookmark.model.BookMarkModel;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.StoreCourseBookmark;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.view.GenericHeaderView;

import java.util.ArrayList;

public class MarkActivity extends BaseActivity
{
	private GenericHeaderView mHeaderView;
	/**
	 * Rebuilt on every resume; index i is ListView row i.
	 */
	private ArrayList<StoreCourseBookmark> mStoreCourseBookMarks;
	private BookmarksListViewAdapter mBookmarksListViewAdapter;
	private StoreCourse mStoreCourse;
	/**
	 * Kept so it can be sent on to CourseLearnActivity, which finds the same course by position.
	 */
	private int mStoreCoursePosition;
	/**
	 * Carries the row index from the delete icon tap to the dialog's confirm button; opening
	 * another dialog overwrites it.
	 */
	private int mDialogPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_header_listview_layout);
		mHeaderView = (GenericHeaderView) this.findViewById(R.id.generic_header_view);
		mHeaderView.setTitle(R.string.course_menu_bookmarks_title);
		mHeaderView.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				MarkActivity.this.finish();
			}
		});

		// If the extra is missing, -1 is passed as is to getMyStoreCourse.
		mStoreCoursePosition = getIntent().getIntExtra("GenericActivityCoursePositionInt", -1);
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);

		ListView mBookmarksListView = (ListView) findViewById(R.id.listView1);

		mStoreCourseBookMarks = new ArrayList<StoreCourseBookmark>();
		
		mBookmarksListViewAdapter = new BookmarksListViewAdapter();
		mBookmarksListView.setAdapter(mBookmarksListViewAdapter);
		mBookmarksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The click position indexes the shared list directly; this holds because getCount
				// returns that list's size.
				StoreCourseBookmark storeCourseBookmark = mStoreCourseBookMarks.get(position);
				int bookmarkCourseLessonIndex = storeCourseBookmark.getLesson();
				int bookmarkCourseLessonPageIndex = storeCourseBookmark.getPage();

				ArrayList<Lesson> lessons = mStoreCourse.getCourse().getLessons();

				ArrayList<LessonSection> sections = lessons.get(0).getSections();

				LessonSection section = sections.get(0);

				Intent intent = new Intent(MarkActivity.this, CourseLearnActivity.class);

				// The bookmark's page goes under the section key, its lesson under the lesson key,
				// and the course position is sent unchanged.
				intent.putExtra("GenericActivityCourseLessonSectionPositionInt",
						bookmarkCourseLessonPageIndex);
				intent.putExtra("GenericActivityCourseLessonPositionInt", bookmarkCourseLessonIndex);
				intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);

				MarkActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Clearing and reloading on each resume picks up bookmarks added or removed while another
		// screen was on top.
		mStoreCourseBookMarks.clear();

		// If the query throws DbException, the trace is printed, the list stays empty and the
		// adapter still refreshes, so no rows show.
		try
		{
			for (BookMarkModel model : BookmarkDao.getInstance(getBaseContext()).findByCourseId(Integer.valueOf(mStoreCourse.getId())))
			{
				StoreCourseBookmark bookmark = new StoreCourseBookmark();
				bookmark.setLesson(model.getLessonId());
				bookmark.setPage(model.getPageId());
				bookmark.setDate(model.getDate());
				mStoreCourseBookMarks.add(bookmark);
			}
		}
		catch (DbException e)
		{
			e.printStackTrace();
		}
		mBookmarksListViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void findView()
	{

	}

	private class BookmarksListViewAdapter extends BaseAdapter
	{
		public BookmarksListViewAdapter()
		{
			super();
		}

		@Override
		public int getCount()
		{
			return mStoreCourseBookMarks.size();
		}

		/**
		 * Returns the position itself, not the bookmark; code in this class reads rows from
		 * mStoreCourseBookMarks.
		 */
		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row view is built on every call; convertView is never reused.
			BookmarksListViewItem itemView = new BookmarksListViewItem(MarkActivity.this);

			StoreCourseBookmark storeCourseBookmark = mStoreCourseBookMarks.get(position);

			String bookmarkDate = DateUtil.toDateString(storeCourseBookmark.getDate());

			// The line is the bookmark text, a space, then the date and the page-number resource,
			// which needs one format slot for the page. Pages are stored from zero, so page 2
			// shows as 3.
			String bookmarkDateText = String.format("%s %s", storeCourseBookmark.getText(),
					String.format("%s "
							+ MarkActivity.this.getResources().getString(
									R.string.course_menu_bookmarks_page_number), bookmarkDate, storeCourseBookmark
							.getPage() + 1));

			itemView.setTitle(bookmarkDateText);
			// The position is stored in the row so the delete callback can report which bookmark
			// was tapped.
			itemView.setPosition(position);
			itemView.setOnDeleteListener(new OnDeleteListener() {
				@Override
				public void onDelete(View view, int position)
				{
					mDialogPosition = position;

					AlertDialog.Builder builder = new AlertDialog.Builder(MarkActivity.this);
					builder.setMessage(R.string.course_menu_bookmarks_delete_dialog_message);
					builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The index comes from mDialogPosition, set when this dialog was
							// opened.
							StoreCourseBookmark bookMark = mStoreCourseBookMarks.get(mDialogPosition);
							int lessonIndex = bookMark.getLesson();
							int pageIndex = bookMark.getPage();

							try
							{
								BookmarkDao dao = BookmarkDao.getInstance(getBaseContext());
								// The database row is found by course id, lesson index and page
								// index, then deleted.
								dao.deleteBookmark(dao.findOne(Integer.valueOf(mStoreCourse.getId()), lessonIndex, lessonIndex, pageIndex));
							}
							catch (DbException e)
							{
								e.printStackTrace();
							}

							// The row leaves the in-memory list even when the database call threw;
							// remove(int) drops it by index, and later rows move up one.
							mStoreCourseBookMarks.remove(mDialogPosition);
							// Refreshing rebuilds every row view, so each one gets its new
							// position for later deletes.
							mBookmarksListViewAdapter.notifyDataSetChanged();
						}
					});

					builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					builder.create().show();
				}
			});

			return itemView;
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Row view: it inflates the bookmark item layout into itself and sends taps on the delete icon
	 * to the listener it was given.
	 */
	private class BookmarksListViewItem extends LinearLayout
	{
		private TextView mTitleTextView;
		private ImageView mDeleteImageView;
		private int mPosition;
		private OnDeleteListener mOnDeleteListener;

		public BookmarksListViewItem(Context context)
		{
			super(context);
			this.initView(context);
		}

		public BookmarksListViewItem(Context context, AttributeSet set)
		{
			super(context, set);
			this.initView(context);
		}

		private void initView(Context context)
		{
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.coursemenuactivity_bookmarklistview_item, this);

			mTitleTextView = (TextView) view.findViewById(R.id.more_card);
			mDeleteImageView = (ImageView) view.findViewById(R.id.listview_setting_hotline);
			mDeleteImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					// With no listener set, a tap on the delete icon does nothing.
					if (mOnDeleteListener != null)
						mOnDeleteListener.onDelete(BookmarksListViewItem.this, mPosition);
				}
			});
		}

		public void setTitle(String title)
		{
			mTitleTextView.setText(title);
		}

		public void setPosition(int position)
		{
			mPosition = position;
		}

		public void setOnDeleteListener(OnDeleteListener listener)
		{
			mOnDeleteListener = listener;
		}
	}

	/**
	 * Callback from a row's delete icon, giving the row view and its list position.
	 */
	private interface OnDeleteListener
	{
		public void onDelete(View view, int position);
	}

}
