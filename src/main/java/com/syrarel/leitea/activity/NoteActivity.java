/*
 * Lists the notes saved for one course and lets the user delete a note or open the lesson page it
 * belongs to. onCreate resolves the course from the position extra and binds an adapter to an
 * initially empty list. onResume then refills that shared list from NoteDao each time the screen
 * becomes visible. The adapter, the delete dialog and the item-click handler all index into the
 * same mStoreCourseNotes list by row position. mDialogPosition carries the row from the delete tap
 * to the dialog's confirm button.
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
import com.syrarel.leitea.course.note.dao.NoteDao;
import com.syrarel.leitea.course.note.model.NoteModel;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.StoreCourseNote;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.model.view.LessonSectionItem;
import com.syrarel.leitea.view.GenericHeaderView;

import java.util.ArrayList;

public class NoteActivity extends BaseActivity {
    /**
     * Comes from the launching Intent, with -1 if missing; it is used to look up the course and is
     * forwarded to CourseLearnActivity.
     */
    private int mStoreCoursePosition;
    private GenericHeaderView mHeaderView;
    private NotesListViewAdapter mNotesListViewAdapter;
    private StoreCourse mStoreCourse;
    /**
     * Adapter positions map one-to-one onto this list, so any change to it must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<StoreCourseNote> mStoreCourseNotes;

    /**
     * Written when a row's delete icon is tapped and read when the dialog is confirmed, so it
     * always refers to the most recently tapped row.
     */
    private int mDialogPosition;

    /**
     * Lets a row report a delete tap together with its own list position back to the adapter.
     */
    private interface OnDeleteListener {
        public void onDelete(View view, int position);
    }

    private class NotesListViewItem extends LinearLayout {
        private OnDeleteListener mOnDeleteListener;
        private TextView mTitleTextView;
        private TextView mLessonTextView;
        private ImageView mDeleteImageView;
        private int mPosition;

        public NotesListViewItem(Context context) {
            super(context);
            initView(context);
        }

        public NotesListViewItem(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        private void initView(Context context) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(
                    R.layout.coursemenuactivity_notelistview_item, this);
            mTitleTextView = (TextView) view.findViewById(R.id.more_card);
            mLessonTextView = (TextView) view
                    .findViewById(R.id.listview_lesson_textview);
            mDeleteImageView = (ImageView) view
                    .findViewById(R.id.listview_setting_hotline);
            // The row itself only forwards the tap; the confirmation and the deletion are handled
            // by the adapter's listener.
            mDeleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // A row with no listener set ignores taps on its delete icon.
                    if (mOnDeleteListener != null) {
                        mOnDeleteListener.onDelete(NotesListViewItem.this,
                                mPosition);
                    }
                }
            });
        }

        public void setTitle(String title) {
            mTitleTextView.setText(title);
        }

        public void setLesson(int index) {
            // The note's stored lesson index selects the lesson whose title is shown; an index
            // outside the lesson list makes ArrayList.get throw.
            Lesson lesson = mStoreCourse.getCourse().getLessons().get(index);
            mLessonTextView.setText(lesson.getTitle());
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        public void setOnDeleteListener(OnDeleteListener listener) {
            mOnDeleteListener = listener;
        }
    }

    private class NotesListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mStoreCourseNotes.size();
        }

        @Override
        public Object getItem(int index) {
            return mStoreCourseNotes.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused, so every call inflates a fresh row.
            NotesListViewItem item = new NotesListViewItem(NoteActivity.this);
            StoreCourseNote storeCourseNote = mStoreCourseNotes.get(position);
            // Pages are stored zero-based, so they are shown one-based: a note on page 0 is
            // labelled with 1 through the format resource.
            item.setTitle(String.format(
                    "%s %s",
                    storeCourseNote.getText(),
                    String.format(getResources().getString(R.string.course_menu_notes_page_number), 
                            storeCourseNote.getPage() + 1)));
            item.setLesson(storeCourseNote.getLesson());
            item.setPosition(position);
            item.setOnDeleteListener(new OnDeleteListener() {
                @Override
                public void onDelete(View view, final int position) {
                    // Kept in a field because the confirm handler runs later, after getView has
                    // returned.
                    mDialogPosition = position;
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            NoteActivity.this);
                    builder.setMessage(R.string.course_menu_notes_delete_dialog_message);
                    builder.setPositiveButton(R.string.dialog_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    StoreCourseNote storeCourseNote = mStoreCourseNotes
                                            .get(mDialogPosition);
                                    int lessonIndex = storeCourseNote
                                            .getLesson();
                                    int lessonPageIndex = storeCourseNote
                                            .getPage();

                                    try {
                                        NoteDao dao = NoteDao.getInstance(getBaseContext());
                                        // The record is found by the numeric course id plus the
                                        // note's lesson and page, then deleted before the
                                        // in-memory list is touched.
                                        dao.deleteNoteModel(dao.findOne(Integer.valueOf(mStoreCourse.getId()),
                                                lessonIndex, lessonIndex, lessonPageIndex));
                                    } catch (DbException e) {
                                        // A database failure is only printed, and the row is still
                                        // removed from the list below.
                                        e.printStackTrace();
                                    }

                                    // Removing an item shifts later items down, and the refresh
                                    // rebinds every row with its new position.
                                    mStoreCourseNotes.remove(mDialogPosition);
                                    mNotesListViewAdapter.notifyDataSetChanged();
                                }
                            });
                    builder.setNegativeButton(R.string.dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            });
            return item;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_header_listview_layout);

        mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mHeaderView.setTitle(R.string.course_menu_notes_title);
        mHeaderView.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        // -1 when the extra is missing; it is passed straight to the course manager.
        mStoreCoursePosition = intent.getIntExtra(
                "GenericActivityCoursePositionInt", -1);

        ManagerFactory factory = ManagerFactory.managerFactory();
        mStoreCourse = factory.courseManager().getMyStoreCourse(
                mStoreCoursePosition);

        // Stays empty until onResume fills it; onResume runs after onCreate, so the first load
        // happens there.
        mStoreCourseNotes = new ArrayList<StoreCourseNote>();

        ListView listView = (ListView) findViewById(R.id.listView1);
        mNotesListViewAdapter = new NotesListViewAdapter();
        listView.setAdapter(mNotesListViewAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
                // The clicked position indexes the same list the adapter displays.
                StoreCourseNote courseNote = mStoreCourseNotes.get(position);

                int bookmarkCourseLessonIndex = courseNote.getLesson();
                int bookmarkCourseLessonPageIndex = courseNote
                        .getPage();

                ArrayList<Lesson> lessons = mStoreCourse.getCourse()
                        .getLessons();
                ArrayList<LessonSection> sections = lessons.get(0)
                        .getSections();
                LessonSection section = sections.get(0);
                LessonSectionItem item = (LessonSectionItem) section.getItems()
                        .get(0);

                Intent intent = new Intent(NoteActivity.this,
                        CourseLearnActivity.class);
                // The page index goes under the section key and the lesson index under the lesson
                // key, so CourseLearnActivity opens at the note's page.
                intent.putExtra(
                        "GenericActivityCourseLessonSectionPositionInt",
                        bookmarkCourseLessonPageIndex);
                intent.putExtra(
                        "GenericActivityCourseLessonPositionInt",
                        bookmarkCourseLessonIndex);
                intent.putExtra(
                        "GenericActivityCoursePositionInt",
                        mStoreCoursePosition);

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt from the database on every resume, so notes added on other screens
        // appear on return.
        if (mNotesListViewAdapter != null) {
            mStoreCourseNotes.clear();
            try {
                // The course id string is parsed with Integer.valueOf, which throws
                // NumberFormatException if it is not numeric. Each NoteModel is copied into a
                // StoreCourseNote holding its lesson, page and text.
                for (NoteModel model : NoteDao.getInstance(getBaseContext()).findByCourseId(Integer.valueOf(mStoreCourse.getId()))) {
                    StoreCourseNote note = new StoreCourseNote();
                    note.setLesson(model.getLessonId());
                    note.setPage(model.getPageId());
                    note.setText(model.getNote());
                    mStoreCourseNotes.add(note);
                }
            } catch (DbException e) {
                // On a DbException the list keeps only the notes added before the failure.
                e.printStackTrace();
            }
            
            // The refresh runs even after a failure, so the view always matches the list's current
            // contents.
            mNotesListViewAdapter.notifyDataSetChanged();
        }
    }

	@Override
	protected void findView() {
	}
}
