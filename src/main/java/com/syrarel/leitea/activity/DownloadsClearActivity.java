/*
 * Lists the user's store courses whose status is 3 or 2 and lets the user clear each one from the
 * device after a confirm/cancel dialog. onCreate builds mDownloadedCourses, and the adapter reads
 * it for both the row count and each row. Each row's clear button forwards to the list's item
 * click listener, so button presses and row taps run the same code. Confirming deletes the
 * extracted folder and the downloaded file, resets the course in the course manager, cancels an
 * unfinished package download, drops the lesson manager, broadcasts an update and removes the row.
 * When no rows remain, the list is hidden and the empty layout is shown.
 */
package com.syrarel.leitea.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.CourseManager;
import com.syrarel.leitea.manager.LessonManagerPool;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.PackageManager;
import com.syrarel.leitea.manager.PackageManagerPool;
import com.syrarel.leitea.view.GenericHeaderView;

import java.io.File;
import java.util.ArrayList;

public class DownloadsClearActivity extends BaseActivity {

	/**
	 * Rows are drawn from this list in the same order, so a click position indexes straight into
	 * it; every removal must be followed by notifyDataSetChanged to keep rows and entries aligned.
	 */
	private ArrayList<StoreCourse> mDownloadedCourses;
	private GenericHeaderView mGenericHeaderView;
	private View mDownloadsEmptyView;
	private ListView mDownloadsListView;
	private DownloadsListViewAdapter mDownloadsListViewAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadclearactivity);

		mGenericHeaderView = (GenericHeaderView) this.findViewById(R.id.generic_header_view);
		mGenericHeaderView.setTitle(getResources().getString(R.string.downloads_clear_activity_title));
		mGenericHeaderView.setBackButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mDownloadedCourses = new ArrayList<StoreCourse>();

		// Only courses with status 3 or 2 have local files that can be cleared
		ArrayList<StoreCourse> storeCourses = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
		for (StoreCourse storeCourse : storeCourses) {
			// The filtered list keeps the order returned by getMyStoreCourses.
			if (storeCourse.getStatus() == 3) {
				mDownloadedCourses.add(storeCourse);
			} else if (storeCourse.getStatus() == 2) {
				mDownloadedCourses.add(storeCourse);
			}
		}

		mDownloadsListView = (ListView) this.findViewById(R.id.downloads_clear_listview);
		mDownloadsListViewAdapter = new DownloadsListViewAdapter();
		mDownloadsListView.setAdapter(mDownloadsListViewAdapter);
		mDownloadsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder;
				// For SDK_INT 12 and above the dialog gets the Holo light theme through the
				// two-argument builder; older platforms use the default builder.
				if (Build.VERSION.SDK_INT > 11) {
					builder = new AlertDialog.Builder(DownloadsClearActivity.this, AlertDialog.THEME_HOLO_LIGHT);
				} else {
					builder = new AlertDialog.Builder(DownloadsClearActivity.this);
				}
				builder.setTitle("确定删除");
				builder.setMessage("您确定要删除已下载的课程吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// position was captured when the row was tapped but is read only on
						// confirm, and the same index is removed further down.
						StoreCourse storeCourse = mDownloadedCourses.get(position);

						// The extract path is treated as a directory tree; deleteRecursive leaves
						// it alone if it is a plain file, and a null or empty path skips the step.
						String extract = storeCourse.getExtract();
						if (extract != null && extract.length() > 0) {
							File highestFile = new File(extract);
							if (highestFile.exists()) {
								deleteRecursive(highestFile);
							}
						}

						// The download path is removed as a single file; the result of delete is
						// not checked.
						String fullName = storeCourse.getDownload();
						if (fullName != null && fullName.length() > 0) {
							File lessonsFile = new File(fullName);
							if (lessonsFile.exists()) {
								lessonsFile.delete();
							}
						}

						CourseManager courseManager = ManagerFactory.managerFactory().courseManager();
						courseManager.clearStoreCourse(storeCourse);

						// 删除之后，要停止下载
						PackageManagerPool packageManagerPool = ManagerFactory.managerFactory()
								.packageManagerPool();
						// A download still registered in the pool is cancelled and its manager
						// removed only when its progress is below 97; at 97 or more the manager
						// stays in the pool.
						if (packageManagerPool.hasPackageManager(storeCourse)) {
							if (storeCourse.getProgress() < 97) {
								PackageManager packageManager = packageManagerPool
										.getPackageManager(storeCourse);
								packageManager.cancelPackageRequest();

								packageManagerPool.removePackageManager(storeCourse);
							}
						}
						LessonManagerPool.getInstance().pop(storeCourse.getId(), true);

						// Any receiver registered for this action is told that the user's store
						// courses changed.
						Intent intent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
						DownloadsClearActivity.this.sendBroadcast(intent);

						// Removal comes after every step that reads storeCourse from this index,
						// and the notify right after it keeps the adapter's count equal to the
						// list size.
						mDownloadedCourses.remove(position);
						mDownloadsListViewAdapter.notifyDataSetChanged();

						// The adapter's notifyDataSetChanged already shows the empty layout; this
						// branch also hides the list itself.
						if (mDownloadedCourses.size() <= 0) {

							mDownloadsListView.setVisibility(View.GONE);
							mDownloadsEmptyView.setVisibility(View.VISIBLE);
						}
					}

				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}

		});
		

		mDownloadsListView.setBackgroundColor(getResources().getColor(R.color.white));

		// This is looked up after the click listener is installed, but the listener reads it only
		// on confirm, after onCreate has returned.
		mDownloadsEmptyView = (View) this.findViewById(R.id.downloads_clear_empty_layout);
		mDownloadsEmptyView.setBackgroundColor(getResources().getColor(R.color.white));

		// Covers the case where no course passed the status filter at all.
		if (mDownloadedCourses.size() <= 0) {

			mDownloadsListView.setVisibility(View.GONE);
			mDownloadsEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Deletes depth-first so each directory is already empty when its own delete runs; a
	 * non-directory argument is not deleted, and failed deletes are ignored.
	 */
	private void deleteRecursive(File highestFile) {
		if (highestFile.isDirectory()) {
			String[] children = highestFile.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(highestFile, children[i]);
				if (temp.isDirectory()) {
					deleteRecursive(temp);
				} else {
					temp.delete();
				}
			}
			highestFile.delete();
		}
	}

	private class DownloadsListViewAdapter extends BaseAdapter {

		public DownloadsListViewAdapter() {
		}

		public int getCount() {
			return mDownloadedCourses.size();
		}

		public Object getItem(int position) {
			return mDownloadedCourses.get(position);
		}

		/**
		 * The id is just the position, so ids shift after a row is removed.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			StoreCourse storeCourse = mDownloadedCourses.get(position);

			DownloadedCourseListViewItem courseListViewItem;
			if (convertView == null) {
				courseListViewItem = new DownloadedCourseListViewItem(DownloadsClearActivity.this);
			} else {
				// The cast holds because this adapter only ever creates
				// DownloadedCourseListViewItem rows.
				courseListViewItem = (DownloadedCourseListViewItem) convertView;
			}
			courseListViewItem.setStoreCourse(storeCourse);

			final int itemPosition = position;
			// The row's overridden setOnClickListener attaches this to the clear button, which
			// then calls the list's item listener with the row position as both position and id.
			courseListViewItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mDownloadsListView.getOnItemClickListener().onItemClick(mDownloadsListView,
							mDownloadsListView, itemPosition, itemPosition);
				}

			});

			return courseListViewItem;
		}

		/**
		 * Switches the empty layout before the list redraws; the list's own visibility is not
		 * changed here.
		 */
		public void notifyDataSetChanged() {
			if (getCount() > 0) {
				mDownloadsEmptyView.setVisibility(View.GONE);
			} else {
				mDownloadsEmptyView.setVisibility(View.VISIBLE);
			}
			super.notifyDataSetChanged();
		}
	}

	private class DownloadedCourseListViewItem extends LinearLayout {

		private Context mContext;

		private TextView mTitleTextView;
		private Button mClearButton;

		public DownloadedCourseListViewItem(Context context) {
			super(context);
			initView(context);
		}

		public DownloadedCourseListViewItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		/**
		 * Routes the listener to the clear button instead of the whole row.
		 */
		public void setOnClickListener(OnClickListener onClickListener) {

			mClearButton.setOnClickListener(onClickListener);
		}

		private void initView(Context context) {
			mContext = context;
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rootView = layoutInflater.inflate(R.layout.downloadclearactivity_listview_item, this);
			mTitleTextView = (TextView) rootView.findViewById(R.id.more_card);
			mClearButton = (Button) rootView.findViewById(R.id.listview_clear_button);
		}

		@SuppressLint("SimpleDateFormat")
		public void setStoreCourse(StoreCourse storeCourese) {

			// Status 3 takes the title from the nested course and status 2 from the store course;
			// any other status leaves a recycled row's old text in place.
			if (storeCourese.getStatus() == 3) {
				mTitleTextView.setText(storeCourese.getCourse().getTitle());
			} else if (storeCourese.getStatus() == 2) {
				mTitleTextView.setText(storeCourese.getTitle());
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The activity finishes on back, and the key is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void findView() {
	}

}
