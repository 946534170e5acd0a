/*
 * Shows a list of comments for one course, picked from the course manager by a position passed in
 * the intent. It runs in one of three modes: the course's comments, the signed-in user's own
 * comments (mUserComment), or the replies to one comment (mComment, found by a second position).
 * Every load goes through CommentManager with the single shared callback, which fills mComments,
 * advances mCommentPage, switches the trailing "more" row on or off through mMore and fades out
 * the progress overlay. Writing opens CommentComposeActivity for a result, and deleting goes
 * through a confirmation dialog and then a delete request. Each path updates the list and the
 * title counts. The list is also written back onto the course, so a reply screen started for a row
 * can find that comment by its index.
 */
package com.syrarel.leitea.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Comment;
import com.syrarel.leitea.manager.AccountManager;
import com.syrarel.leitea.manager.CommentManager;
import com.syrarel.leitea.manager.ManagerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CommentActivity extends BaseActivity
{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
	 * child screen finished.
	 */
	private static final int COMMENT_ACTIVITY_COMPOSE_CREATE_REQUEST = 0;
	private static final int COMMENT_ACTIVITY_COMPOSE_REPLY_REQUEST = 1;
	private static final int COMMENT_ACTIVITY_MY_COMMENT_REQUEST = 3;
	
	private ImageView mUpateImageView;
	private TextView mHeadTextView;
	private TextView mTitleTextView;
	private ListView mCommentListView;
	private View mCommentComposeView;
	private TextView mCommentComposeTextView;
	private View mCommentMyComposeView;
	private TextView mCommentMyComposeTextView;
	private RelativeLayout mMainProgressBarLayout;	
	private ProgressBar mMainProgressBar;

	/**
	 * Backs the adapter and stays null until the first page or a new comment arrives; getCount
	 * treats null as zero rows.
	 */
	private ArrayList<Comment> mComments;
	private CommentListViewAdapter mCommentListViewAdapter;
	private StoreCourse mStoreCourse;
	/**
	 * True when this screen lists only the signed-in user's comments. It picks requestUserComments
	 * over requestComments, and each list callback checks it so only the matching mode's result is
	 * applied.
	 */
	private boolean mUserComment;
	/**
	 * Set when a reply screen is opened for a row, so onResume redraws the title and rows once the
	 * user comes back.
	 */
	private boolean mUpdateCheck;
	/**
	 * Set after a create, reply or delete in user mode; the back key then returns it to the caller
	 * so that screen reloads.
	 */
	private boolean mUserCommentsUpdated;
	/**
	 * When true the adapter adds one extra row after the comments. That row loads the next page.
	 */
	private boolean mMore;
	private int mStoreCoursePosition;
	/**
	 * Next page number to request; starts at 1, grows after each page that has items, and page 1
	 * means an existing list is replaced instead of appended.
	 */
	private int mCommentPage;
	/**
	 * Index captured when a reply or delete starts, read back when the compose result or delete
	 * callback arrives.
	 */
	private int mCommentPositionForReply;
	private int mCommentPositionForDelete;
	/**
	 * Parent comment whose replies are shown; null for the top-level and user lists.
	 */
	private Comment mComment;
	
	/**
	 * One callback instance serves every request this screen makes. The create, reply and count
	 * methods are empty because no shown code here starts those requests.
	 */
	private CommentManager.CommentManagerCallback mCommentManagerCallback = new CommentManager.CommentManagerCallback()
	{
		
		@Override
		public void onCommentReplyRequestFinish(Comment comment)
		{
		}
		
		@Override
		public void onCommentReplyRequestFail(String error)
		{
		}
		
		// Removes the row saved in mCommentPositionForDelete and then fixes the matching counter.
		// For example, a course title showing 12 comments drops to 11, and in reply mode the
		// parent's reply count is lowered instead. In user mode only the changed flag is set.
		@Override
		public void onCommentDeleteRequestFinish(String id)
		{
			hideProgressView();
			
			mComments.remove(mCommentPositionForDelete);
			
			if (!mUserComment)
			{
				if (mComment == null)
				{
					// Writes the shortened list back onto the course so screens that look up
					// comments by index see the removal.
					mStoreCourse.getCourse().setComments(mComments);
					mStoreCourse.getCourse().setCommentCount(mStoreCourse.getCourse().getCommentCount() - 1);
	
					mTitleTextView.setText(String.format(getResources().getString(R.string.comment_activity_title_with_count), mStoreCourse.getCourse().getCommentCount()));
				}
				else
				{
					mComment.setReplyCount(mComment.getReplyCount() - 1);
					
					mTitleTextView.setText(String.format(getResources().getString(R.string.comment_activity_reply_title_with_count), mComment.getReplyCount()));
				}
				
			}
			else
			{
				mUserCommentsUpdated = true;
			}
			
			mCommentListViewAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onCommentDeleteRequestFail(String error)
		{
			hideProgressView();
		}
		
		@Override
		public void onCommentCreateRequestFinish(Comment comment)
		{
		}
		
		@Override
		public void onCommentCreateRequestFail(String error)
		{
		}
		
		// Ignored unless this screen is in user mode. A page of exactly 20 turns the more row on,
		// and it stays on until a request comes back empty or fails. Trace: 20 items give mMore
		// true, page 2 and 21 rows; then 7 items give 27 comments, page 3 and the row still shown;
		// then an empty result turns the row off.
		@Override
		public void onCommentsUserRequestFinish(ArrayList<Comment> comments)
		{
			if (mUserComment)
			{
				if (comments != null && comments.size() > 0)
				{
					if (!mMore && comments.size() == 20)
					{
						mMore = true;
					}
					
					// After a refresh mCommentPage is 1, so the old rows are dropped before the
					// fresh first page is added rather than duplicated.
					if (mCommentPage == 1 && mComments != null && mComments.size() > 0)
					{
						mComments.clear();
					}
					
					mCommentPage++;
					
					if (mComments == null)
					{
						mComments = new ArrayList<Comment>();
					}
					mComments.addAll(comments);
					
					// The user's list replaces the course's stored comments; the parent screen
					// puts its own list back in onActivityResult.
					mStoreCourse.getCourse().setComments(mComments);
					
					mCommentListViewAdapter.notifyDataSetChanged();
				}
				else if (mMore)
				{
					mMore = false;
					
					mCommentListViewAdapter.notifyDataSetChanged();
				}
				
				hideProgressView();
			}
		}
		
		@Override
		public void onCommentsUserRequestFail(String error)
		{
			if (mUserComment)
			{
				if (mMore)
				{
					mMore = false;
					
					mCommentListViewAdapter.notifyDataSetChanged();
				}
				
				hideProgressView();
			}
		}
		
		// Replies come in one request with no page argument, so mMore is never touched here and no
		// more row appears in reply mode.
		@Override
		public void onCommentsReplyRequestFinish(ArrayList<Comment> comments)
		{
			if (comments != null && comments.size() > 0)
			{
				if (mCommentPage == 1 && mComments != null && mComments.size() > 0)
				{
					mComments.clear();
				}
				
				mCommentPage++;
				
				if (mComments == null)
				{
					mComments = new ArrayList<Comment>();
				}
				mComments.addAll(comments);
				
				mCommentListViewAdapter.notifyDataSetChanged();
			}
			
			hideProgressView();
		}
		
		@Override
		public void onCommentsReplyRequestFail(String error)
		{
			hideProgressView();
		}
		
		// Same paging as the user callback, but a non-null empty list still takes the first
		// branch. So a page-1 refresh with no comments empties the list, and only a null result
		// switches the more row off. The server total replaces the course's comment count before
		// the title is redrawn.
		@Override
		public void onCommentsRequestFinish(ArrayList<Comment> comments, int total)
		{
			if (!mUserComment)
			{
				if (comments != null)
				{
					if (!mMore && comments.size() == 20)
					{
						mMore = true;
					}
					
					if (mCommentPage == 1 && mComments != null && mComments.size() > 0)
					{
						mComments.clear();
					}
					
					mCommentPage++;
					
					if (mComments == null)
					{
						mComments = new ArrayList<Comment>();
					}
					mComments.addAll(comments);
					
					mStoreCourse.getCourse().setComments(mComments);
					mStoreCourse.getCourse().setCommentCount(total);
					
					mCommentListViewAdapter.notifyDataSetChanged();
				}
				else if (mMore)
				{
					mMore = false;
					
					mCommentListViewAdapter.notifyDataSetChanged();
				}
				
				if (mComment != null)
				{
					mTitleTextView.setText(String.format(getResources().getString(R.string.comment_activity_reply_title_with_count), mComment.getReplyCount()));
				}
				else
				{
					mTitleTextView.setText(String.format(getResources().getString(R.string.comment_activity_title_with_count), mStoreCourse.getCourse().getCommentCount()));
				}
					
				hideProgressView();
			}
		}
		
		@Override
		public void onCommentsRequestFail(String error)
		{
			if (!mUserComment)
			{
				if (mMore)
				{
					mMore = false;
					
					mCommentListViewAdapter.notifyDataSetChanged();
				}
				
				hideProgressView();
			}
		}
		
		@Override
		public void onCommentsCountRequestFinish(int total)
		{
		}
		
		@Override
		public void onCommentsCountRequestFail(String error)
		{
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before the content view is set, so this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.commentactivity);

		Intent intent = this.getIntent();
		
		// Missing extras fall back to -1 and false, which means no parent comment and not user
		// mode.
		mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);
		int commentPosition = intent.getIntExtra("CommentActivityCommentPositionInt", -1);
		mUserComment = intent.getBooleanExtra("CommentActivityUserCommentBool", false);
		
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);

		mHeadTextView = (TextView)this.findViewById(R.id.course_head_textview);
		mTitleTextView = (TextView)this.findViewById(R.id.course_title_textview);
		
		mHeadTextView.setText(mStoreCourse.getCourse().getTitle());
		
		if (commentPosition != -1)
		{
			// The parent screen stored its list on the course, so the same index it passed picks
			// the same comment here.
			mComment = mStoreCourse.getCourse().getComments().get(commentPosition);
		}
			
		if (!mUserComment)
		{
			if (mComment != null)
			{
				mTitleTextView.setText(String.format(getResources().getString(R.string.comment_activity_reply_title_with_count), mComment.getReplyCount()));				
			}
			else
			{
				mTitleTextView.setText(String.format(getResources().getString(R.string.comment_activity_title_with_count), mStoreCourse.getCourse().getCommentCount()));
			}
			
		}
		else
		{
			mUserCommentsUpdated = false;
			
			if (mComment != null)
			{
				mTitleTextView.setText(R.string.comment_activity_reply_title_my);
			}
			else
			{
				mTitleTextView.setText(R.string.comment_activity_title_my);
			}
		}
		
		mUpateImageView = (ImageView)this.findViewById(R.id.comment_update_imageview);
		// The update icon reloads from page 1 in the current mode.
		mUpateImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performCommentsUpdate();
			}
		});		

		mCommentListView = (ListView)this.findViewById(R.id.comment_listview);

		mCommentListViewAdapter = new CommentListViewAdapter();

		mCommentListView.setAdapter(mCommentListViewAdapter);
		// Taps act only in the top-level lists. A comment row opens another instance of this
		// screen in reply mode. The trailing more row shows the overlay and asks for the next page
		// 200 ms later through a Handler on the main thread.
		mCommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				if (mComment == null)
				{
					if (position < mComments.size())
					{
						// Flags a refresh for onResume when the reply screen closes.
						mUpdateCheck = true;
						
						Intent intent = new Intent(CommentActivity.this, CommentActivity.class);
						
						intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
						intent.putExtra("CommentActivityCommentPositionInt", position);
						
						CommentActivity.this.startActivity(intent);				
					}
					else
					{
						showProgressView();
						
						Handler handler = new Handler();
						
						handler.postDelayed(new Runnable()
						{
							
							@Override
							public void run()
							{
								if (!mUserComment)
								{
									ManagerFactory.managerFactory().commentManager().requestComments(mStoreCourse.getCourse().getId(), mCommentPage, mCommentManagerCallback);
								}
								else
								{
									ManagerFactory.managerFactory().commentManager().requestUserComments(mStoreCourse.getCourse().getId(), mCommentPage, mCommentManagerCallback);
								}
								
							}
						}, 200);
					}
				}
			}
		});
		// For the more row the position equals the list size, so no menu is built. At top level
		// the reply item takes Menu.FIRST and the delete item takes Menu.FIRST + 1. In reply mode
		// delete takes Menu.FIRST. Delete appears only when the comment's user name equals the
		// signed-in user's name.
		mCommentListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				if (mComment == null)
				{

					int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;

					if (position >= mComments.size())
					{
						return;
					}

					Comment comment = mComments.get(position);
					AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
				
					menu.add(0, Menu.FIRST, 0, R.string.comment_activity_menu_reply).setIcon(R.drawable.course_comment_edit_normal);
					
					if (comment.getUserName().equals(accountManager.getUser().getName()))
					{
						menu.add(0, Menu.FIRST + 1, 1, R.string.comment_activity_menu_delete).setIcon(R.drawable.course_comment_delete_normal);
					}
				}
				else
				{
					int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;

					if (position >= mComments.size())
					{
						return;
					}

					Comment comment = mComments.get(position);
					AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
				
					if (comment.getUserName().equals(accountManager.getUser().getName()))
					{
						menu.add(0, Menu.FIRST, 0, R.string.comment_activity_menu_delete).setIcon(R.drawable.course_comment_delete_normal);
					}				
				}
							
			}
		});
		
		mCommentComposeView = this.findViewById(R.id.comment_compose_view);
		mCommentMyComposeView = this.findViewById(R.id.comment_my_compose_view);
		mCommentComposeTextView = (TextView)this.findViewById(R.id.comment_compose_textview);
		mCommentMyComposeTextView = (TextView)this.findViewById(R.id.comment_my_compose_textview);
		
		// In reply and user modes the entry that opens "my comments" is hidden, leaving only the
		// compose entry.
		if (!mUserComment)
		{
			if (mComment != null)
			{
				mCommentMyComposeView.setVisibility(View.GONE);
				
				mCommentComposeTextView.setText(R.string.comment_activity_comment_reply);
				mCommentMyComposeTextView.setText(R.string.comment_activity_comment_my_reply);
			}
			else
			{
				mCommentComposeTextView.setText(R.string.comment_activity_comment_compose);
				mCommentMyComposeTextView.setText(R.string.comment_activity_comment_my_compose);
			}
		}
		else
		{
			mCommentMyComposeView.setVisibility(View.GONE);
			
			if (mComment != null)
			{
				mCommentComposeTextView.setText(R.string.comment_activity_comment_reply);
			}
			else
			{
				mCommentComposeTextView.setText(R.string.comment_activity_comment_compose);
			}
		}	
		
		// Uses the create request code even in reply mode, with the parent comment attached. The
		// result then adds the new reply at the top and raises the parent's reply count.
		mCommentComposeView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(CommentActivity.this, CommentComposeActivity.class);
				
				intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
				
				if (mComment != null)
				{
					intent.putExtra("CommentComposeActivityCommentObject", mComment);
				}

				CommentActivity.this.startActivityForResult(intent, COMMENT_ACTIVITY_COMPOSE_CREATE_REQUEST);	
			}
		});
		
		// Opens this screen in user mode; its back key reports whether anything changed.
		mCommentMyComposeView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(CommentActivity.this, CommentActivity.class);
				
				intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
				intent.putExtra("CommentActivityUserCommentBool", true);
				
				CommentActivity.this.startActivityForResult(intent, COMMENT_ACTIVITY_MY_COMMENT_REQUEST);	
			}
		});

		mMainProgressBarLayout = (RelativeLayout)this.findViewById(R.id.main_progress_bar_layout);
		mMainProgressBar = (ProgressBar)this.findViewById(R.id.main_progress_bar);

		// Paging state is set before the first request so its callback treats the result as page
		// 1.
		mCommentPage = 1;
		mMore = false;
		mUpdateCheck = false;
		
		this.showProgressView();
		
		if (mComment == null)
		{	
			if (!mUserComment)
			{
				ManagerFactory.managerFactory().commentManager().requestComments(mStoreCourse.getCourse().getId(), mCommentPage, mCommentManagerCallback);
			}
			else
			{
				ManagerFactory.managerFactory().commentManager().requestUserComments(mStoreCourse.getCourse().getId(), mCommentPage, mCommentManagerCallback);
			}
		}
		else
		{
			// Reply mode loads by the parent comment's id, not the course id.
			ManagerFactory.managerFactory().commentManager().requestReplyComments(mComment.getId(), mCommentManagerCallback);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Runs only after returning from a reply screen opened by a row tap. It redraws the title
	 * count and rows, which may now show changed reply counts.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (mUpdateCheck)
		{
			mUpdateCheck = false;
			
			if (!mUserComment)
			{
				if (mComment != null)
				{
					mTitleTextView.setText(String.format(getResources().getString(R.string.comment_activity_reply_title_with_count), mComment.getReplyCount()));
				}
				else
				{
					mTitleTextView.setText(String.format(getResources().getString(R.string.comment_activity_title_with_count), mStoreCourse.getCourse().getCommentCount()));
				}
			}

			mCommentListViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Item ids mean different actions by mode, mirroring how onCreateContextMenu numbered them: at
	 * top level Menu.FIRST replies and Menu.FIRST + 1 deletes, and in reply mode Menu.FIRST
	 * deletes.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = menuInfo.position;
		
		if (mComment == null)
		{
			if (item.getItemId() == Menu.FIRST)
			{
				Intent intent = new Intent(CommentActivity.this, CommentComposeActivity.class);
				
				intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
				
				Comment comment = mComments.get(position);

				// Saved so onActivityResult knows which row's reply count to raise.
				mCommentPositionForReply = position;
				
				intent.putExtra("CommentComposeActivityCommentObject", comment);

				CommentActivity.this.startActivityForResult(intent, COMMENT_ACTIVITY_COMPOSE_REPLY_REQUEST);	
				
			}
			else if (item.getItemId() == Menu.FIRST + 1)
			{
				performRemoveComment(position);
			}
		}
		else 
		{
			if (item.getItemId() == Menu.FIRST)
			{
				performRemoveComment(position);
			}
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Asks for confirmation with a message chosen by mode. Nothing is sent until the delete button
	 * is pressed, and the position is saved at that moment for the delete callback.
	 */
	private void performRemoveComment(final int position)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (mComment == null)
		{
			if (mUserComment)
			{
				builder.setMessage(R.string.comment_activity_delete_user_comment_dialog_message);
			}
			else
			{
				builder.setMessage(R.string.comment_activity_delete_comment_dialog_message);
			}
		}
		else
		{
			builder.setMessage(R.string.comment_activity_delete_reply_comment_dialog_message);
		}
		
		
		builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{	
				showProgressView();
				
				mCommentPositionForDelete = position;
				
				String commentId = mComments.get(position).getId();
				
				ManagerFactory.managerFactory().commentManager().requestDeleteComment(commentId, mCommentManagerCallback);
			}
		});
		

		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}

	@Override
	protected void findView()
	{
	}

	/**
	 * Create results insert the returned comment at index 0 and raise either the course count, say
	 * 5 to 6, or the parent's reply count. Reply results raise the reply count of the row saved in
	 * mCommentPositionForReply. A return from the user-mode screen first puts this list back onto
	 * the course, because that screen replaced it with the user's comments. It then reloads only
	 * if the child reported a change.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == COMMENT_ACTIVITY_COMPOSE_CREATE_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				Comment comment = data.getParcelableExtra("CommentComposeActivityCommentObject");
				
				if (mComments == null)
				{
					mComments = new ArrayList<Comment>();
				}
				
				mComments.add(0, comment);
				
				if (!mUserComment)
				{
					if (mComment == null)
					{
						mStoreCourse.getCourse().setComments(mComments);
						mStoreCourse.getCourse().setCommentCount(mStoreCourse.getCourse().getCommentCount() + 1);
						
						mTitleTextView.setText(String.format(getResources().getString(R.string.comment_activity_title_with_count), mStoreCourse.getCourse().getCommentCount()));
					}
					else
					{
						mComment.setReplyCount(mComment.getReplyCount() + 1);
						
						mTitleTextView.setText(String.format(getResources().getString(R.string.comment_activity_reply_title_with_count), mComment.getReplyCount()));
					}
				}
				else
				{
					mUserCommentsUpdated = true;
				}
			
				mCommentListViewAdapter.notifyDataSetChanged();				
			}
		}
		else if (requestCode == COMMENT_ACTIVITY_COMPOSE_REPLY_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				Comment comment = mComments.get(mCommentPositionForReply);
		
				if (mUserComment)
				{
					mUserCommentsUpdated = true;
				}
				
				comment.setReplyCount(comment.getReplyCount() + 1);
				
				mCommentListViewAdapter.notifyDataSetChanged();				
			}
		}
		else if (requestCode == COMMENT_ACTIVITY_MY_COMMENT_REQUEST)
		{
			// Runs for every result code, including when the user left the child screen without
			// changes.
			mStoreCourse.getCourse().setComments(mComments);
			
			if (resultCode == RESULT_OK)
			{
				boolean userCommentChanged = data.getBooleanExtra("CommentActivityUserCommentChangedBool", false);
				
				if (userCommentChanged)
				{
					performCommentsUpdate();
				}
			}
		}
	}

	/**
	 * Resets paging and the more row so the first callback replaces the list, then reissues the
	 * request for the current mode.
	 */
	private void performCommentsUpdate()
	{
		mCommentPage = 1;
		mMore = false;
		mUpdateCheck = false;

		this.showProgressView();

		if (mComment == null)
		{
			if (!mUserComment)
			{
				ManagerFactory.managerFactory().commentManager().requestComments(mStoreCourse.getCourse().getId(), mCommentPage, mCommentManagerCallback);
			}
			else
			{
				ManagerFactory.managerFactory().commentManager().requestUserComments(mStoreCourse.getCourse().getId(), mCommentPage, mCommentManagerCallback);
			}
		}
		else
		{
			ManagerFactory.managerFactory().commentManager().requestReplyComments(mComment.getId(), mCommentManagerCallback);
		}
	}

	/**
	 * Clearing first cancels a fade still running. A fade-in starts only from INVISIBLE, and its
	 * listener makes the layout visible when the animation starts.
	 */
	private void showProgressView()
	{
		mMainProgressBarLayout.clearAnimation();
		
		if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE)
		{
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			
			animation.setAnimationListener(new ProgressViewAnimationListener(true));

			mMainProgressBarLayout.startAnimation(animation);
		}
	}
	
	/**
	 * Fades out only while visible. The listener hides the bar and layout when the fade ends, so
	 * the fade is seen before they vanish.
	 */
	private void hideProgressView()
	{
		mMainProgressBarLayout.clearAnimation();
		
		if (mMainProgressBarLayout.getVisibility() == View.VISIBLE)
		{
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			
			animation.setAnimationListener(new ProgressViewAnimationListener(false));

			mMainProgressBarLayout.startAnimation(animation);
		}
	}
	
	/**
	 * Only in user mode after a change does back return RESULT_OK with the changed flag. Other
	 * back presses keep the default behaviour, and the caller then sets no reload.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mUserComment && mUserCommentsUpdated) 
		{
			Intent intent = new Intent();
			
			intent.putExtra("CommentActivityUserCommentChangedBool", true);
			
			this.setResult(RESULT_OK, intent);
	
			this.hideProgressView();
			this.finish();
			
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}	

	/**
	 * Row view for one comment, built by inflating its layout straight into this LinearLayout.
	 */
	private class CommentListViewItem extends LinearLayout
	{
		private TextView mUserTextView;
		private TextView mDetailTextView;
		private TextView mReplyTextView;
		private TextView mDateTextView;
		
		private Context mContext;
		
		public CommentListViewItem(Context context)
		{
			super(context);

			this.mContext = context;
			
			initView();
		}
		
		public CommentListViewItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);

			this.mContext = context;
			
			initView();
		}

		private void initView()
		{
			LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = layoutInflater.inflate(R.layout.commentactivity_commentlistview_item, this);
			mUserTextView = (TextView)view.findViewById(R.id.listview_user_textview);
			mDetailTextView = (TextView)view.findViewById(R.id.listview_detail_textview);
			mReplyTextView = (TextView)view.findViewById(R.id.listview_reply_textview);
			mDateTextView = (TextView)view.findViewById(R.id.listview_date_textview);
		}
		
		/**
		 * Reply rows hide the reply-count text. The date shows month, day, hour and minute with no
		 * year, and a null date leaves the layout's default text.
		 */
		public void setComment(Comment comment, boolean isReply)
		{
			mUserTextView.setText(comment.getUserName());
			
			if (isReply)
			{
				mReplyTextView.setVisibility(View.GONE);
			}
			else
			{
				mReplyTextView.setVisibility(View.VISIBLE);
				
				mReplyTextView.setText(String.format(getResources().getString(R.string.comment_activity_reply_count), comment.getReplyCount()));		
			}
			
			if (comment.getDate() != null)
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd HH:mm");
				
				mDateTextView.setText(simpleDateFormat.format(comment.getDate()));
			}
			
			mDetailTextView.setText(comment.getContent());
		}
	}

	/**
	 * Trailing row whose button asks for the next page at once. Unlike a tap on the row itself, it
	 * shows no overlay and has no delay.
	 */
	private class CommentListViewMoreItem extends LinearLayout
	{
		private Button mMoreImageView;
		private Context mContext;

		public CommentListViewMoreItem(Context context)
		{
			super(context);

			this.mContext = context;

			initView();
		}

		public CommentListViewMoreItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);

			this.mContext = context;

			initView();
		}

		private void initView()
		{
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = layoutInflater.inflate(
					R.layout.commentactivity_commentlistview_more_item, this);
			mMoreImageView = (Button) view.findViewById(R.id.listview_more_imagebutton);
			mMoreImageView.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (!mUserComment)
					{
						ManagerFactory.managerFactory().commentManager().requestComments(mStoreCourse.getCourse().getId(), mCommentPage, mCommentManagerCallback);
					}
					else
					{
						ManagerFactory.managerFactory().commentManager().requestUserComments(mStoreCourse.getCourse().getId(), mCommentPage, mCommentManagerCallback);
					}
					
				}
			});			
		}
	}
	
	/**
	 * Positions below mComments.size() are comments, and the one position equal to it is the more
	 * row. Every getView call builds a new view rather than reusing convertView.
	 */
	private class CommentListViewAdapter extends BaseAdapter
	{
		public CommentListViewAdapter()
		{
		}
		
		@Override
		public int getCount()
		{
			if (mComments != null)
			{
				return mMore ? (mComments.size() + 1) : mComments.size();
			}
			else
			{
				return 0;
			}		
		}

		@Override
		public Object getItem(int position)
		{
			return mComments.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout view = null;
			
			if (position < mComments.size())
			{
				Comment comment = mComments.get(position);
				
				CommentListViewItem commentListViewItem = new CommentListViewItem(CommentActivity.this);

				commentListViewItem.setComment(comment, mComment != null);
				
				view = commentListViewItem;
			}
			else
			{
				view = new CommentListViewMoreItem(CommentActivity.this);
			}

			return view;
		}	
	}
	
	/**
	 * Applies visibility at the right end of a fade: on start when showing, so the fade-in is
	 * seen, and on end when hiding.
	 */
	private class ProgressViewAnimationListener implements Animation.AnimationListener
	{
		boolean mIsShow;
		
		ProgressViewAnimationListener(boolean isShow)
		{
			mIsShow = isShow;
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (!mIsShow)
			{
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);				
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			if (mIsShow)
			{
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);				
			}
		}
	}
}
