/*
 * Shows one page (lesson section) of a downloaded lesson at a time, lets the learner move between
 * pages, and records study time, completion and score for each page. onCreate resolves the course,
 * lesson and starting page from intent extras or the saved last page, then wires the toolbar, the
 * overlay panels and the page view's callback. initPageData loads the records, note and bookmark
 * for the current page; countPageView adds the seconds spent on the page and saves them when the
 * page is left, on pause, or on sync. Several fields hold the item view that is currently playing
 * LEI audio or video, recording, or running a role play, and most user actions first stop
 * whichever of these is active and only act when nothing is. A MediaPlayer drawn on a SurfaceView
 * plays course video full width, with a progress bar driven by a one-second timer.
 */
package com.syrarel.leitea.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.course.activity.LessonActivitiesActivity;
import com.syrarel.leitea.course.bookmark.dao.BookmarkDao;
import com.syrarel.leitea.course.bookmark.model.BookMarkModel;
import com.syrarel.leitea.course.note.dao.NoteDao;
import com.syrarel.leitea.course.note.model.NoteModel;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.courseparse.StoreCourseRecord;
import com.syrarel.leitea.entity.Glossary;
import com.syrarel.leitea.manager.AccountManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.model.view.LessonLEIAudioResponseItem;
import com.syrarel.leitea.model.view.LessonLEIPracticeItem;
import com.syrarel.leitea.model.view.LessonLEIRolePlayDialog;
import com.syrarel.leitea.model.view.LessonLEIRolePlayItem;
import com.syrarel.leitea.model.view.LessonNoteTextItem;
import com.syrarel.leitea.model.view.LessonOptionTestItem;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.model.view.LessonSectionItem;
import com.syrarel.leitea.model.view.LessonStatementTestItem;
import com.syrarel.leitea.record.dao.StudyRecordDao;
import com.syrarel.leitea.record.dao.SyncRecordDao;
import com.syrarel.leitea.record.manager.StudyRecordManager;
import com.syrarel.leitea.record.table.StudyRecord;
import com.syrarel.leitea.util.ApplicationSettings;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.StyleUtil;
import com.syrarel.leitea.view.CourseLearnPageItemView;
import com.syrarel.leitea.view.CourseLearnPageLEIAudioItemView;
import com.syrarel.leitea.view.CourseLearnPageLEIAudioResponseItemView;
import com.syrarel.leitea.view.CourseLearnPageLEIAudioTextItemView;
import com.syrarel.leitea.view.CourseLearnPageLEIPracticeItemView;
import com.syrarel.leitea.view.CourseLearnPageLEIRolePlayItemView;
import com.syrarel.leitea.view.CourseLearnPageLEIVideoItemView;
import com.syrarel.leitea.view.CourseLearnPageView;
import com.syrarel.leitea.view.CourseLearnPageView.CourseLearnPageViewCallback;
import com.syrarel.receiver.SyncRecordReceiver;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the Integer-keyed HashMap created when a correct statement test adds
 * a page record, and the Integer-keyed record map read in onCreate.
 */
@SuppressLint("UseSparseArrays") public class CourseLearnActivity extends BaseActivity {
    /**
     * Request code for a section picker; onActivityResult reads the chosen page index from its
     * result and jumps there if it differs from the current page.
     */
    private static final int COURSE_LEARN_ACTIVITY_DIRECTORY_REQUEST = 0;
    /**
     * Request code used when opening the option-test answer screen; a RESULT_OK reply moves
     * straight on to the next page.
     */
    private static final int COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST = 1;
    /**
     * Swipe thresholds in pixels used by FlingGestureDetector.onScroll. The horizontal travel must
     * exceed 50 while the vertical drift stays at or below 20. For example, a drag from x=300 to
     * x=240 with a 10 px vertical change turns the page forward, while the same drag with a 25 px
     * vertical change does not.
     */
    private static final int SWIPE_MIN_DISTANCE = 50;
    private static final int SWIPE_MAX_OFF_PATH = 20;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy. It stays null when onCreate
     * finishes early because the saved page is out of range.
     */
    private SyncRecordReceiver mSyncResultReceiver;
    private StoreCourse mStoreCourse;
    /**
     * Index into the user's own course list passed to the course manager. It is forwarded
     * unchanged to the comment, answer and transcript screens so that they can load the same
     * course.
     */
    private int mStoreCoursePosition;
    private ImageButton mCourseVideoControlButton;
    private SeekBar mCourseVideoControlProgressBar;
    private TextView mCourseVideoControlProgressTextView;
    private RelativeLayout mVideoViewLayout;
    private RelativeLayout mSyncViewLayout;
    private RelativeLayout mFontViewLayout;
    private RelativeLayout mGlossaryViewLayout;
    private RelativeLayout mRuleViewLayout;
    private RelativeLayout mLEIRolePlayViewLayout;
    private RelativeLayout mCourseAudioControlLayout;
    private ProgressBar mCourseAudioControlProgressBar;
    private ImageView mCourseLearnSnapImaveView;
    private ImageView mCourseBackButton;
    private ImageView mCourseNextButton;
    private ImageButton mCourseBookmarkButton;
    private ImageView mCourseNoteButton;
    private ImageView mCourseCommentButton;
    private TextView mCourseAudioControlProgressTextView;
    private SurfaceView mVideoSufaceView;

    private RelativeLayout mMainProgressBarLayout;
    private ProgressBar mMainProgressBar;

    /**
     * Index of the lesson within the course. The record, note and bookmark lookups pass it both as
     * the lesson argument and as the section argument.
     */
    private int mLessonPosition;
    /**
     * Zero-based index of the page shown. It is -1 when the intent has no page, in which case
     * onCreate resolves it from the saved last page or falls back to 0. Every page change goes
     * through performPageDown, performPageUp or onActivityResult.
     */
    private int mCurrentLessonSectionIndex;
    private Lesson mLesson;
    /**
     * The lesson's pages. Its size bounds page navigation, and the page number label shows its
     * size as the total.
     */
    private ArrayList<LessonSection> mLessonSections;

    private ScrollView mCourseLearnPageScrollView;
    private TextView mPageNumberTextView;
    /**
     * Receives the delayed message 0 that showPageView posts, and fades the page number out when
     * it arrives.
     */
    private Handler mPageNumberHandler;
    private SeekBar mFontSeekBar;
    private LinearLayout mFontSeekBarLayout;
    private Button mSyncButton;
    private TextView mSyncTextView;

    private TextView mRuleDetailTextView;
    private TextView mGlossaryTextView;

    private TextView mLEIRolePlayOptionATextView;
    private ImageView mLEIRolePlayOptionAImageView;
    private View mLEIRolePlayOptionAView;
    private TextView mLEIRolePlayOptionBTextView;
    private ImageView mLEIRolePlayOptionBImageView;
    private View mLEIRolePlayOptionBView;
    private TextView mLEIRolePlayOptionCTextView;
    private ImageView mLEIRolePlayOptionCImageView;
    private View mLEIRolePlayOptionCView;
    private Button mLEIRolePlayOptionButton;

    private CourseLearnPageView mCourseLearnPageView;

    /**
     * Player for page audio. Together with its timer and handler it is torn down by
     * stopCourseAudio. No code here starts it, so the audio branches only run while it is
     * non-null.
     */
    private MediaPlayer mAudioPlayer;
    private Timer mAudioPlayerTimer;
    private Handler mAudioPlayerHandler;

    /**
     * Player for course video. It is created lazily by playCourseVideo, and stopCourseVideo
     * releases it and removes its surface and play button from the layout.
     */
    private MediaPlayer mVideoPlayer;
    private Timer mVideoPlayerTimer;
    private Handler mVideoPlayerHandler;
    /**
     * Path of the video file. onPlayCourseVideo sets it, and the surface callback in
     * playCourseVideo opens it with a FileInputStream.
     */
    private String mVideoFile;
    /**
     * True while the user drags the video seek bar. While it is set, the progress handler skips
     * updates so that the thumb is not pulled back under the finger.
     */
    private boolean mVideoPlayerSeeking;
    /**
     * Playback position in milliseconds to restore; -1 means none. When it is 0 or more,
     * onPrepared seeks there before starting, and onResume shows the video layout again when no
     * player exists.
     */
    private int mVideoPlayerLastPosition;
    /**
     * Item view whose video was handed to the full player. For item types 21 and 19, playback is
     * handed back to this view through resumeVideoPlaying when the full player stops.
     */
    private CourseLearnPageItemView mVideoPlayerItemView;

    private StudyRecordManager mRecordManager;
    /**
     * Record of the current page loaded by initPageData. countPageView adds elapsed seconds to it,
     * sets complete and score, and then saves it.
     */
    private StudyRecord mStudyRecord;
    /**
     * Fresh record created for each page by initPageData. It receives the same time, completion
     * and score as mStudyRecord and is saved in the same call.
     */
    private StudyRecord mSyncRecord;

    /**
     * Null when the current page has no bookmark. The bookmark button's selected state is set from
     * this value after every page load.
     */
    private BookMarkModel mBookmarkModel; // 当前书签
    private NoteModel mNote; // 当前笔记
    /**
     * Non-null while a LEI audio item plays. isCourseLEIAudioPlaying only checks for null, so the
     * view must be cleared whenever playback ends, or later actions will keep trying to stop it.
     */
    private CourseLearnPageItemView mCourseLearnPageAudioPlayView;
    /**
     * Item view whose role play is in progress. It is set when the speaker panel opens and reset
     * to the selecting stage and nulled by most actions that leave or interrupt the page.
     */
    private CourseLearnPageLEIRolePlayItemView mCourseLearnPageLEIRolePlayItemView;
    /**
     * Non-null while a LEI audio response item is recording; stopCourseLEIAudioRecording stops it
     * and clears the field.
     */
    private CourseLearnPageItemView mCourseLearnPageAudioRecordView;

    /**
     * Non-null while a LEI video or role-play item plays its video inside the page; onPause and
     * onResume also read it to switch a type 19 view's audio.
     */
    private CourseLearnPageItemView mCourseLearnPageVideoPlayView;
    /**
     * Set to true before the option-test and LEI practice answer screens are opened, and reset to
     * false at the end of onCreate.
     */
    private boolean mUpdateNeeded;

    /**
     * Start of the current page visit, in milliseconds. countPageView turns the difference from
     * pageStayEndTime into whole seconds and then moves this value forward, so no time is counted
     * twice.
     */
    private long pageStayBeginTime = 0;
    private long pageStayEndTime = 0;

    @Override protected void findView() {
    }

    @SuppressWarnings("deprecation")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.courselearnactivity);
        Window window = getWindow();
        // Keeps the display awake while the learner reads or listens.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Called again after every font change below, before the page is rendered anew.
        StyleUtil.checkSettingUpdate(CourseLearnActivity.this);
        Intent intent = getIntent();
        // All three extras default to -1. Only the page index has a fallback; the course and
        // lesson positions are used as given.
        mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);
        mLessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", -1);
        mCurrentLessonSectionIndex = intent.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
        mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);
        mLesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
        mLessonSections = mLesson.getSections();
        // Starts timing the first page visit; countPageView measures from here.
        pageStayBeginTime = System.currentTimeMillis();
        // Analytics event recording which user opened which course.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
        int userid = accountManager.getUserId();
        hashMap.put("userId", "" + userid);
        hashMap.put("courseId", mStoreCourse.getId());
        MobclickAgent.onEvent(CourseLearnActivity.this, "COURSE_OPEN", hashMap);
        // Read once here; its font level sets the seek bar further down.
        SharedPreferences setting = getSharedPreferences("BankAppSharedPreference", 0);
        // With no page in the intent, the lesson's stored record supplies the last page viewed.
        // For example, a record for lesson 3 with last page 5 reopens lesson 3 on its sixth page.
        if (mCurrentLessonSectionIndex == -1) {
            HashMap<Integer, StoreCourseRecord> records = mStoreCourse.getRecords();
            if (records != null) {
                StoreCourseRecord storeCourseRecord = records.get(mLessonPosition);
                if (storeCourseRecord != null)
                    mCurrentLessonSectionIndex = storeCourseRecord.getLastPage();
            }
        }
        // Neither the intent nor a stored record gave a page, so the lesson starts on its first
        // page.
        if (mCurrentLessonSectionIndex == -1) {
            mCurrentLessonSectionIndex = 0;
        }
        // Keeps the soft keyboard hidden on entry; it only appears when note editing starts.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mCourseBackButton = (ImageView) findViewById(R.id.course_learn_toolbar_back);
        mCourseBackButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                performPageUp();

            }
        });
        mCourseNextButton = (ImageView) findViewById(R.id.course_learn_toolbar_next);
        mCourseNextButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                performPageDown();
            }
        });
        // Only one of the two buttons is disabled here. onResume and the page turns set them again
        // after the records load.
        if (mCurrentLessonSectionIndex == 0) {
            mCourseBackButton.setEnabled(false);
        } else if (mCurrentLessonSectionIndex == mLessonSections.size() - 1) {
            mCourseNextButton.setEnabled(false);
        }
        mCourseBookmarkButton = (ImageButton) findViewById(R.id.course_learn_page_bookmark_imageview);
        // Like the note and comment buttons, this runs a priority chain. It first pauses course
        // video, or cancels a role play, or stops LEI audio, video or recording, and that tap does
        // nothing else. Only when nothing is active does it toggle the bookmark.
        mCourseBookmarkButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View arg0) {
               
                // Hides the audio bar, which also pauses page audio, before anything else.
                hideAudioControl(false);
                if (mVideoPlayer != null) {
                    pauseCourseVideo();
                } else if (mCourseLearnPageLEIRolePlayItemView != null) {
                    mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                    mCourseLearnPageLEIRolePlayItemView = null;
                } else if (isCourseLEIAudioPlaying()) {
                    stopCourseLEIAudioPlaying();
                } else if (isCourseLEIVideoPlaying()) {
                    stopCourseLEIVideoPlaying();
                } else if (isCourseLEIAudioRecording()) {
                    stopCourseLEIAudioRecording();
                } else {
                    // A bookmark with sync value 1 is deleted inside a try block. A failure shows
                    // a fixed toast and is reported to analytics. The button and field are only
                    // cleared while the activity is not finishing.
                    if (mBookmarkModel != null && mBookmarkModel.getSync() == 1) {

                        BookmarkDao dao = BookmarkDao.getInstance(getBaseContext());
                        try {
                            dao.deleteBookmark(mBookmarkModel);
                            showMsg(R.string.course_learn_page_bookmark_remove, Toast.LENGTH_SHORT);
                            if (!isFinishing()) {
                                mCourseBookmarkButton.setSelected(false);
                                mBookmarkModel = null;
                            }
                        } catch (Exception e) {
                            showMsg("删除书签失败", Toast.LENGTH_SHORT);
                            MobclickAgent.reportError(getBaseContext(), e);

                        }

                    } else if (mBookmarkModel != null) {
                        BookmarkDao dao = BookmarkDao.getInstance(getBaseContext());
                        dao.deleteBookmark(mBookmarkModel);
                        showMsg(R.string.course_learn_page_bookmark_remove, Toast.LENGTH_SHORT);
                        mCourseBookmarkButton.setSelected(false);
                        mBookmarkModel = null;
                    } else {
                        // With no bookmark yet, a new one is built for this course, lesson and
                        // page, saved, and then read back from the database, so that the field
                        // holds the stored row. If the read-back throws DbException, the in-memory
                        // model is kept.
                        mBookmarkModel = new BookMarkModel();
                        mBookmarkModel.setCourseId(Integer.valueOf(mStoreCourse.getId()));
                        mBookmarkModel.setPageId(mCurrentLessonSectionIndex);
                        mBookmarkModel.setDate(new Date());
                        mBookmarkModel.setLessonId(mLessonPosition);
                        mBookmarkModel.setSectionId(mLessonPosition);
                        // The lesson position is passed as both the lesson and the section
                        // argument, matching the lookups in initPageData.
                        BookmarkDao.getInstance(getBaseContext()).saveBookmark(mBookmarkModel);
                        try {
                            mBookmarkModel = BookmarkDao.getInstance(getBaseContext()).findOne(mBookmarkModel.getCourseId(), mLessonPosition, mLessonPosition,
                                    mCurrentLessonSectionIndex);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        mCourseBookmarkButton.setSelected(true);
                        Toast.makeText(getApplicationContext(), R.string.course_learn_page_bookmark_add, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
        mCourseNoteButton = (ImageView) findViewById(R.id.course_learn_toolbar_note);

        mCourseNoteButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
            
                // Same interruption chain as the bookmark button; note editing only starts when no
                // media or role play is active.
                hideAudioControl(false);
                if (mVideoPlayer != null) {
                    pauseCourseVideo();
                } else if (mCourseLearnPageLEIRolePlayItemView != null) {
                    mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                    mCourseLearnPageLEIRolePlayItemView = null;
                } else if (isCourseLEIAudioPlaying()) {
                    stopCourseLEIAudioPlaying();
                } else if (isCourseLEIVideoPlaying()) {
                    stopCourseLEIVideoPlaying();
                } else if (isCourseLEIAudioRecording()) {
                    stopCourseLEIAudioRecording();
                } else {
                    // Takes the page's last item, or null when the page has no items at all.
                    Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
                    ArrayList<LessonSection> lessonSections = lesson.getSections();
                    LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
                    ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
                    LessonSectionItem lastItem = null;
                    if (lessonSectionItems.size() != 0) {
                        lastItem = lessonSectionItems.get(lessonSectionItems.size() - 1);
                    }
                    // If there is no last item, or its type is 0, no new note item is added. The
                    // page still scrolls to the bottom and enters edit mode below.
                    if (lastItem == null || lastItem.getType() == 0) {
                    } else {
                        // Adds a note item to the end of the page's shared item list and renders
                        // the page again. It then creates a note record with empty text and saves
                        // it, so that confirming, deleting and countPageView have a stored note to
                        // work on.
                        LessonNoteTextItem newItem = new LessonNoteTextItem();
                        lessonSectionItems.add(newItem);
                        mCourseLearnPageView.setLessonSection(lesson.getTitle(), lessonSection);
                        mNote = new NoteModel();
                        mNote.setCourseId(Integer.valueOf(mStoreCourse.getId()));
                        mNote.setLessonId(mLessonPosition);
                        mNote.setSectionId(mLessonPosition);
                        mNote.setPageId(mCurrentLessonSectionIndex);
                        mNote.setNote("");
                        mNote.setDate(Calendar.getInstance().getTime());
                        NoteDao.getInstance(getBaseContext()).saveNoteModel(mNote);
                    }
                    // Posted so that the scroll and edit start run after the page rendered again
                    // has been laid out. Otherwise fullScroll would use the old content height and
                    // miss the new note at the bottom.
                    mCourseLearnPageScrollView.post(new Runnable() {
                        @Override public void run() {
                            mCourseLearnPageScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            mCourseLearnPageView.startNoteEdit();
                        }
                    });
                    // Analytics event for adding a note, with the user id, login name and course
                    // id.
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
                    int userid = accountManager.getUserId();
                    hashMap.put("userId", "" + userid);
                    hashMap.put("userName", mUser.getLoginName());

                    hashMap.put("courseID", mStoreCourse.getCourse().getId());
                    MobclickAgent.onEvent(CourseLearnActivity.this, "ADD_NOTE", hashMap);
                }
            }
        });
        mCourseCommentButton = (ImageView) findViewById(R.id.course_learn_toolbar_comment);
        mCourseCommentButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View arg0) {
                hideAudioControl(false);
                if (mVideoPlayer != null) {
                    pauseCourseVideo();
                } else if (mCourseLearnPageLEIRolePlayItemView != null) {
                    mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                    mCourseLearnPageLEIRolePlayItemView = null;
                } else if (isCourseLEIAudioPlaying()) {
                    stopCourseLEIAudioPlaying();
                } else if (isCourseLEIVideoPlaying()) {
                    stopCourseLEIVideoPlaying();
                } else if (isCourseLEIAudioRecording()) {
                    stopCourseLEIAudioRecording();
                } else {
                    // The comment screen only needs the course position.
                    Intent intent = new Intent(CourseLearnActivity.this, CommentActivity.class);
                    intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
                    startActivity(intent);
                }
            }
        });
        mCourseAudioControlLayout = (RelativeLayout) findViewById(R.id.course_learn_page_audio_control_layout);
        mCourseAudioControlProgressBar = (ProgressBar) findViewById(R.id.course_learn_page_audio_control_progressbar);
        mCourseAudioControlProgressTextView = (TextView) findViewById(R.id.course_learn_page_audio_control_textview);
        mCourseLearnSnapImaveView = (ImageView) findViewById(R.id.course_learn_page_snapshot_imageview);
        mCourseLearnPageScrollView = (ScrollView) findViewById(R.id.course_learn_page_scrollview);
        mPageNumberTextView = (TextView) findViewById(R.id.course_learn_page_number_textview);
        mRecordManager = new StudyRecordManager(getBaseContext());
        mCourseLearnPageView = (CourseLearnPageView) findViewById(R.id.course_learn_page_view);
        // The page height is the screen height minus a 50 dp strip and the status bar height. For
        // example, on a 1920 px screen with a 72 px status bar, where 50 dp is 150 px, the page is
        // 1698 px tall.
        int pageHeight = MetrisUtil.screenHeightInPixels(CourseLearnActivity.this) - MetrisUtil.dip2Pixel(CourseLearnActivity.this, 50) - MetrisUtil.statusHeightInPixels(CourseLearnActivity.this);
        mCourseLearnPageView.setPageHeight(pageHeight);
        mCourseLearnPageView.setStoreCourse(mStoreCourse, mLessonPosition);
        mCourseLearnPageView.setCourseLearnPageViewCallback(new CourseLearnPageViewCallback() {
            // Course video opens in a separate VideoPlayActivity, with the path passed as
            // "filePath". The path is also kept in mVideoFile, which the in-page player reads.
            @Override public void onPlayCourseVideo(CourseLearnPageItemView view, String video, int time) {
                mVideoFile = video;
                Intent i = new Intent(CourseLearnActivity.this, VideoPlayActivity.class);
                i.putExtra("filePath", mVideoFile);
                startActivity(i);
            }

            // An option test with no selections only shows an alert. Otherwise the answer screen
            // opens with the course, lesson, page and item indices, and a RESULT_OK reply advances
            // the page in onActivityResult.
            @Override public void onSubmitCourseOptionTest(CourseLearnPageView view, LessonOptionTestItem lessonOptionTestItem) {
                ArrayList<Integer> selections = lessonOptionTestItem.getSelections();
                if (selections == null || selections.size() <= 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CourseLearnActivity.this);
                    builder.setMessage(R.string.course_learn_page_option_error_message);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    Intent intent = new Intent(CourseLearnActivity.this, CourseLearnOptionTestAnswerActivity.class);
                    intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
                    intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
                    intent.putExtra("GenericActivityCourseLessonSectionPositionInt", mCurrentLessonSectionIndex);
                    intent.putExtra("GenericActivityCourseLessonSectionItemPositionInt", lessonOptionTestItem.getIndex());
                    startActivityForResult(intent, COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST);
                    mUpdateNeeded = true;
                }
            }

            @Override public void onSelectCourseImage(CourseLearnPageView view, String imageSrc) {
                Intent intent = new Intent(CourseLearnActivity.this, com.syrarel.leitea.vote.ui.activity.PictureActivity.class);
                intent.putExtra("picUrl", imageSrc);
                startActivity(intent);
            }

            // Deletes the page's stored note and, if the last item of the page is a note item,
            // removes it and renders the page again. Any exception, including one from an empty
            // item list or a null mNote, is caught and reported to analytics.
            public void onDeleteCourseNote(CourseLearnPageView view, LessonNoteTextItem lessonNoteTextItem) {
                try {
                    if (mNote.getSync() == 0) {
                        NoteDao dao = NoteDao.getInstance(getBaseContext());
                        dao.deleteNoteModel(mNote);
                        mNote = null;

                        Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
                        ArrayList<LessonSection> lessonSections = lesson.getSections();
                        LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
                        ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
                        // Assumes the page still has at least one item; an empty list makes
                        // get(-1) throw, and the catch below handles it.
                        LessonSectionItem lastItem = lessonSectionItems.get(lessonSectionItems.size() - 1);
                        if (lastItem instanceof LessonNoteTextItem) {
                            lessonSectionItems.remove(lessonSectionItems.size() - 1);

                            // Skips rendering when the activity is already closing.
                            if (!isFinishing()) {
                                mCourseLearnPageView.setLessonSection(lesson.getTitle(), lessonSection);
                            }
                        }
                    } else {
                        NoteDao dao = NoteDao.getInstance(getBaseContext());
                        dao.deleteNoteModel(mNote);
                        mNote = null;
                        Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
                        ArrayList<LessonSection> lessonSections = lesson.getSections();
                        LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
                        ArrayList<LessonSectionItem> lessonSectionItems = lessonSection.getItems();
                        LessonSectionItem lastItem = lessonSectionItems.get(lessonSectionItems.size() - 1);
                        if (lastItem instanceof LessonNoteTextItem) {
                            lessonSectionItems.remove(lessonSectionItems.size() - 1);

                            if (!isFinishing()) {
                                mCourseLearnPageView.setLessonSection(lesson.getTitle(), lessonSection);
                            }
                        }
                    }
                } catch (Exception e) {
                    MobclickAgent.reportError(getBaseContext(), e);

                }

            }

            // Updates the note text and date in memory only. The note is written to the database
            // when countPageView next saves mNote. After that, at most one active LEI media item
            // is stopped, whichever matches first.
            @Override public void onConfirmCourseNote(CourseLearnPageView view, LessonNoteTextItem lessonNoteTextItem) {
                if (mNote != null) {
                    String noting = lessonNoteTextItem.getText();
                    mNote.setDate(Calendar.getInstance().getTime());
                    mNote.setNote(noting);
                    if (isCourseLEIAudioPlaying()) {
                        stopCourseLEIAudioPlaying();
                    } else if (isCourseLEIVideoPlaying()) {
                        stopCourseLEIVideoPlaying();
                    } else if (isCourseLEIAudioRecording()) {
                        stopCourseLEIAudioRecording();
                    }
                }
            }

            // Compares the correct answers with the user's selections position by position and
            // stops at the first mismatch. For example, answers [1,0,1] and selections [1,0,0]
            // fail at index 2. The selections list must be at least as long as the answers list.
            @Override public void onSubmitCourseStatementTest(CourseLearnPageView view, LessonStatementTestItem lessonStatementTestItem) {
                boolean isright = true;
                ArrayList<Integer> answers = lessonStatementTestItem.getAnswers();
                ArrayList<Integer> answers_user = lessonStatementTestItem.getSelections();
                for (int i = 0; i < answers.size(); i++) {
                    Integer anw = answers.get(i);
                    Integer anw_user = answers_user.get(i);
                    if (anw.intValue() != anw_user.intValue()) {
                        isright = false;
                        break;
                    }
                }

                // On a correct answer, the page index is added to this lesson's record of passed
                // pages. The record map, the lesson record and its page list are each created when
                // missing.
                if (isright) {
                    HashMap<Integer, StoreCourseRecord> records = mStoreCourse.getRecords();
                    if (records == null) {
                        records = new HashMap<Integer, StoreCourseRecord>();
                        mStoreCourse.setRecords(records);
                    }

                    StoreCourseRecord record = records.get(mLessonPosition);
                    if (record == null) {
                        record = new StoreCourseRecord();
                        records.put(mLessonPosition, record);
                    }

                    ArrayList<Integer> pages = record.getPages();
                    if (pages == null) {
                        pages = new ArrayList<Integer>();
                        record.setPages(pages);
                    }

                    // contains boxes the int, so the check compares by value and the same page is
                    // never listed twice.
                    if (!pages.contains(mCurrentLessonSectionIndex)) {
                        pages.add(mCurrentLessonSectionIndex);
                    }
                }
            }

            // Looks up the glossary entry whose name matches the tapped word exactly and shows its
            // content in the glossary panel. Entries with a null name are skipped, and when
            // nothing matches nothing is shown.
            @Override public void onClickCourseGlossary(CourseLearnPageView view, String glossaryString) {
                ArrayList<Glossary> glossaries = mStoreCourse.getCourse().getGlossaries();
                for (Glossary g : glossaries) {
                    if (g.getName() != null && g.getName().equals(glossaryString)) {
                        showGlossaryView(true, g.getContent());
                        break;
                    }
                }
            }

            // An empty or null transcript only shows a toast. Otherwise the transcript screen gets
            // the page location and the text itself.
            @Override public void onShowCourseTranscript(CourseLearnPageView view, String transcriptString) {
                if (transcriptString != null && transcriptString.length() > 0) {
                    Intent intent = new Intent(CourseLearnActivity.this, CourseLearnTranscriptActivity.class);
                    intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
                    intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
                    intent.putExtra("GenericActivityCourseLessonSectionPositionInt", mCurrentLessonSectionIndex);
                    intent.putExtra("CourseLearnTranscriptActivityContentString", transcriptString);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.course_learn_page_lei_empty_transcript, Toast.LENGTH_SHORT).show();
                }
            }

            // Opens the practice answer screen for this item. It is started without a request
            // code, so no result comes back here.
            @Override public void onSubmitCourseLEIPractice(CourseLearnPageView view, LessonLEIPracticeItem courseLEIPracticeItem) {
                mUpdateNeeded = true;
                Intent intent = new Intent(CourseLearnActivity.this, CourseLearnLEIPracticeAnswerActivity.class);
                intent.putExtra("GenericActivityCoursePositionInt", mStoreCoursePosition);
                intent.putExtra("GenericActivityCourseLessonPositionInt", mLessonPosition);
                intent.putExtra("GenericActivityCourseLessonSectionPositionInt", mCurrentLessonSectionIndex);
                intent.putExtra("GenericActivityCourseLessonSectionItemPositionInt", courseLEIPracticeItem.getIndex());
                startActivity(intent);
            }

            @Override public void onShowCourseLEIRolePlayTranscript(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem rolePlayItem) {
            }

            // Logs an analytics event, stores the chosen speaker on the item and opens the options
            // panel. showLEIRolePlayView also makes this view the active role play.
            @Override public void onSelectCourseLEIRolePlaySpeaker(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem rolePlayItem, int speaker) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                AccountManager accountManager = ManagerFactory.managerFactory().accountManager();
                int userid = accountManager.getUserId();
                hashMap.put("userId", "" + userid);
                hashMap.put("courseId", mStoreCourse.getId());
                MobclickAgent.onEvent(CourseLearnActivity.this, "COURSE_ROLE_PLAY", hashMap);

                rolePlayItem.setSpeaker(speaker);
                showLEIRolePlayView(true, view);
            }

            // Role-play stage steps driven by the item view: a finished recording moves to
            // checking, and a check moves to playing.
            @Override public void onFinishCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem rolePlayItem) {
                view.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_CHECKING);
            }

            @Override public void onCheckCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem rolePlayItem) {
                view.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_PLAYING);
            }

            // Redo and a finished check both return the item to selecting and clear the active
            // role play, so that later actions do not reset it again.
            @Override public void onRedoCourseLEIRolePlayRecording(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem rolePlayItem) {
                view.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
            }

            @Override public void onFinishCourseLEIRolePlayChecking(CourseLearnPageLEIRolePlayItemView view, LessonLEIRolePlayItem rolePlayItem) {
                view.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
            }

            // When an item starts playing, any other active LEI audio, video or recording is
            // stopped first, and then this view becomes the active audio item. When it stops, the
            // field is cleared, so isCourseLEIAudioPlaying turns false.
            @Override public void onPlayCourseLEIAudio(CourseLearnPageItemView view, boolean playing) {
                if (playing) {
                    if (isCourseLEIAudioPlaying()) {
                        stopCourseLEIAudioPlaying();
                    }
                    if (isCourseLEIVideoPlaying()) {
                        stopCourseLEIVideoPlaying();
                    }
                    if (isCourseLEIAudioRecording()) {
                        stopCourseLEIAudioRecording();
                    }
                    mCourseLearnPageAudioPlayView = view;
                } else {
                    mCourseLearnPageAudioPlayView = null;
                }
            }

            // Same hand-off as the audio callback, for LEI video: only one LEI media item is
            // active at a time.
            @Override public void onPlayCourseLEIVideo(CourseLearnPageItemView view, boolean playing) {
                if (playing) {
                    if (isCourseLEIAudioPlaying()) {
                        stopCourseLEIAudioPlaying();
                    }
                    if (isCourseLEIVideoPlaying()) {
                        stopCourseLEIVideoPlaying();
                    }
                    if (isCourseLEIAudioRecording()) {
                        stopCourseLEIAudioRecording();
                    }
                    mCourseLearnPageVideoPlayView = view;
                } else {
                    mCourseLearnPageVideoPlayView = null;
                }
            }

            @Override public void onRequestCourseTurnPage(CourseLearnPageItemView view, boolean nextPageOrNot) {

            }

            // Same hand-off for recording. A new recording stops any playing LEI audio or video
            // and any earlier recording before it is tracked.
            public void onRecordCourseLEIAudio(CourseLearnPageItemView view, boolean recording) {
                if (recording) {
                    if (isCourseLEIAudioPlaying()) {
                        stopCourseLEIAudioPlaying();
                    }
                    if (isCourseLEIVideoPlaying()) {
                        stopCourseLEIVideoPlaying();
                    }
                    if (isCourseLEIAudioRecording()) {
                        stopCourseLEIAudioRecording();
                    }
                    mCourseLearnPageAudioRecordView = view;
                } else {
                    mCourseLearnPageAudioRecordView = null;
                }
            }

        });
        // Every page opens scrolled to the top.
        mCourseLearnPageScrollView.fullScroll(View.FOCUS_UP);
        // Any touch on the page ends note editing and hides the keyboard. Returning false lets the
        // scroll view still handle the gesture.
        mCourseLearnPageScrollView.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent arg1) {
                if (mCourseLearnPageView.isNoteEditing()) {
                    mCourseLearnPageView.stopNoteEdit();
                    InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                return false;
            }
        });

        // Fades the page number out whenever the delayed hide message arrives.
        mPageNumberHandler = new Handler() {
            @Override public void handleMessage(Message msg) {
                super.handleMessage(msg);

                hidePageView(true);
            }
        };
        showPageView(true);
        // A saved last page beyond the lesson's current page count cannot be shown, so a fixed
        // toast appears and the activity closes. The rest of onCreate, including receiver
        // registration, is skipped.
        if (mCurrentLessonSectionIndex > mLessonSections.size() - 1) {
            Toast.makeText(CourseLearnActivity.this, "请返回到我的课程页面重新打开课程学习。", Toast.LENGTH_LONG).show();
            finish();
        } else {
            LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);
            LessonSectionItem firstItem = null;
            int firstItemType = 0;
            if (lessonSection.getItems() != null && lessonSection.getItems().size() > 0) {
                firstItem = lessonSection.getItems().get(0);
                firstItemType = firstItem.getType();
            }
            mVideoViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_video_view_layout);
            mCourseVideoControlProgressBar = (SeekBar) findViewById(R.id.course_learn_page_video_control_seekbar);
            mCourseVideoControlProgressTextView = (TextView) findViewById(R.id.course_learn_page_video_control_textview);

            // Seek bar for the in-page video. onStartTrackingTouch sets the seeking flag, which
            // stops the timer updates; onStopTrackingTouch applies the seek.
            mCourseVideoControlProgressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    mVideoPlayerSeeking = true;
                }

                // Maps the bar position to milliseconds: newPosition = progress * duration / max.
                // For example, progress 50 of 100 on a 120000 ms video seeks to 60000. The
                // immediate message then refreshes the bar and the remaining time.
                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    int newProgress = seekBar.getProgress();
                    if (mVideoPlayer != null) {
                        int duration = mVideoPlayer.getDuration();
                        int newPosition = newProgress * duration / mCourseVideoControlProgressBar.getMax();
                        mVideoPlayer.seekTo(newPosition);

                        mVideoPlayerSeeking = false;
                        mVideoPlayerHandler.sendEmptyMessage(0);
                    }
                }
            });
            // A tap on the video area pauses playback, which shows the play button. The down event
            // is always consumed, so the page behind does not react.
            mVideoViewLayout.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View arg0, MotionEvent motionEvent) {
                    boolean consumed = false;
                    int event = motionEvent.getAction();
                    switch (event) {
                    case MotionEvent.ACTION_DOWN:
                        if (isCourseVideoPlaying()) {
                            pauseCourseVideo();
                        }
                        consumed = true;
                        break;
                    default:
                        break;
                    }
                    return consumed;
                }
            });
            mFontViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_font_view_layout);
            mFontSeekBarLayout = (LinearLayout) findViewById(R.id.course_learn_page_font_seekbar_layout);
            mFontSeekBar = (SeekBar) findViewById(R.id.course_learn_page_font_seekbar);
            // Touching outside the font controls closes the panel; every touch is consumed.
            mFontViewLayout.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                    int event = motionEvent.getAction();
                    switch (event) {
                    case MotionEvent.ACTION_DOWN:
                        hideFontView(true);
                        break;
                    default:
                        break;
                    }

                    return true;
                }
            });
            // A tap on the font bar area picks a level from the horizontal third that was hit. The
            // x position is divided by the font panel width: below 0.33 gives level 0, above 0.66
            // gives 2, and anything else gives 1. For example, x=500 on a 1080 px panel is 0.46,
            // so level 1.
            mFontSeekBarLayout.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                    int event = motionEvent.getAction();
                    switch (event) {
                    case MotionEvent.ACTION_DOWN:
                        float x = motionEvent.getX() / mFontViewLayout.getWidth();
                        boolean seek = false;
                        if (x < 0.33F) {
                            if (mFontSeekBar.getProgress() != 0) {
                                mFontSeekBar.setProgress(0);
                                seek = true;
                            }
                        } else if (x > 0.66F) {
                            if (mFontSeekBar.getProgress() != 2) {
                                mFontSeekBar.setProgress(2);
                                seek = true;
                            }
                        } else {
                            if (mFontSeekBar.getProgress() != 1) {
                                mFontSeekBar.setProgress(1);
                                seek = true;
                            }
                        }
                        // Only a real level change is saved. The bar is disabled until the
                        // slide-out ends, where hideFontView enables it again. The style is then
                        // applied and the page rendered anew, so the new size shows.
                        if (seek) {
                            mFontSeekBar.setEnabled(false);
                            SharedPreferences setting = getSharedPreferences("BankAppSharedPreference", 0);
                            Editor editor = setting.edit();
                            editor.putInt("BankAppSharedPreferenceKeySettingFont", mFontSeekBar.getProgress());
                            editor.commit();
                            hideFontView(true);
                            StyleUtil.checkSettingUpdate(CourseLearnActivity.this);
                            String title = mStoreCourse.getCourse().getLessons().get(mLessonPosition).getTitle();
                            LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);
                            mCourseLearnPageView.setLessonSection(title, lessonSection);
                        }
                    }

                    return true;
                }
            });
            mFontSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // After a drag, the level is compared with the stored one (default 1). Only a
                // different value is saved, closes the panel and renders the page again.
                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    SharedPreferences setting = getSharedPreferences("BankAppSharedPreference", 0);
                    int fontLevel = setting.getInt("BankAppSharedPreferenceKeySettingFont", 1);
                    if (seekBar.getProgress() != fontLevel) {
                        Editor editor = setting.edit();
                        editor.putInt("BankAppSharedPreferenceKeySettingFont", seekBar.getProgress());
                        editor.commit();
                        hideFontView(true);
                        StyleUtil.checkSettingUpdate(CourseLearnActivity.this);
                        String title = mStoreCourse.getCourse().getLessons().get(mLessonPosition).getTitle();
                        LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);
                        mCourseLearnPageView.setLessonSection(title, lessonSection);
                    }
                }

            });
            // The font bar starts at the stored level; 1 when none was saved.
            int fontLevel = setting.getInt("BankAppSharedPreferenceKeySettingFont", 1);
            mFontSeekBar.setProgress(fontLevel);
            mSyncViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_sync_view_layout);
            mSyncButton = (Button) findViewById(R.id.course_learn_page_sync_button);
            mSyncTextView = (TextView) findViewById(R.id.course_learn_page_sync_textview);
            // Touching outside the sync controls closes the panel.
            mSyncViewLayout.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                    int event = motionEvent.getAction();
                    switch (event) {
                    case MotionEvent.ACTION_DOWN:
                        hideSyncView(true);
                        break;
                    default:
                        break;
                    }

                    return true;
                }
            });
            // Shows the progress overlay and then syncs. performCoursesSync hides the overlay
            // again when there is no network.
            mSyncButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {

                    showProgressView(true);
                    performCoursesSync();

                }
            });
            // Shows the last sync date in a formatted string when one is stored, or an empty-state
            // message otherwise.
            SharedPreferences sharedPreferences = getSharedPreferences(ApplicationSettings.SHARED_USER_PREFERNECE_NAME, 0);
            String date = sharedPreferences.getString("BankAppSharedPreferenceKeySettingSyncDate", null);
            if (date != null) {
                mSyncTextView.setText(String.format(getResources().getString(R.string.main_menu_statistics_sync_date), date));
            } else {
                mSyncTextView.setText(R.string.main_menu_setting_sync_empty);
            }
            mRuleViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_rule_view_layout);
            mRuleDetailTextView = (TextView) findViewById(R.id.course_learn_page_rule_detail_textview);
            // The rule text gets the course's minimum page ratio and pass mark inserted; %% prints
            // a literal percent sign after the ratio.
            String rule = String.format("必须完成该课程%d%%页面的浏览，并在课程测试中获得不低于%d分的成绩方可获得相应的学时。\n在课程内容的任意页点击左下角的单元目录图标即可查看该单元下所有页面的完成情况。",
                    mStoreCourse.getCourse().getMinratio(), mStoreCourse.getCourse().getPassmark());
            mRuleDetailTextView.setText(rule);
            mRuleViewLayout.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                    int event = motionEvent.getAction();
                    switch (event) {
                    case MotionEvent.ACTION_DOWN:
                        hideRuleView(true);
                        break;
                    default:
                        break;
                    }

                    return true;
                }
            });
            mGlossaryViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_glossary_view_layout);
            mGlossaryTextView = (TextView) findViewById(R.id.course_learn_page_glossary_title_textview);
            // Touching outside the glossary text closes the glossary panel.
            mGlossaryViewLayout.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                    int event = motionEvent.getAction();
                    switch (event) {
                    case MotionEvent.ACTION_DOWN:
                        hideGlossaryView(true);
                        break;
                    default:
                        break;
                    }

                    return true;
                }
            });
            mLEIRolePlayViewLayout = (RelativeLayout) findViewById(R.id.course_learn_page_lei_role_play_view_layout);
            mLEIRolePlayOptionAView = findViewById(R.id.course_learn_page_lei_role_play_a_layout);
            mLEIRolePlayOptionAImageView = (ImageView) findViewById(R.id.course_learn_page_lei_role_play_a_imageview);
            mLEIRolePlayOptionATextView = (TextView) findViewById(R.id.course_learn_page_lei_role_play_a_textview);
            mLEIRolePlayOptionBView = findViewById(R.id.course_learn_page_lei_role_play_b_layout);
            mLEIRolePlayOptionBImageView = (ImageView) findViewById(R.id.course_learn_page_lei_role_play_b_imageview);
            mLEIRolePlayOptionBTextView = (TextView) findViewById(R.id.course_learn_page_lei_role_play_b_textview);
            mLEIRolePlayOptionCView = findViewById(R.id.course_learn_page_lei_role_play_c_layout);
            mLEIRolePlayOptionCImageView = (ImageView) findViewById(R.id.course_learn_page_lei_role_play_c_imageview);
            mLEIRolePlayOptionCTextView = (TextView) findViewById(R.id.course_learn_page_lei_role_play_c_textview);
            mLEIRolePlayOptionButton = (Button) findViewById(R.id.course_learn_page_lei_role_play_button);
            // The role-play panel swallows every touch, so the page behind is blocked. It is
            // closed only by the confirm button or by the back key.
            mLEIRolePlayViewLayout.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            // Selects option A and clears B and C. A tap on an already selected option does
            // nothing, so one option stays selected, like a radio group.
            mLEIRolePlayOptionAView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    if (!mLEIRolePlayOptionAImageView.isSelected()) {
                        if (mLEIRolePlayOptionAImageView.isSelected()) {
                            mLEIRolePlayOptionAImageView.setSelected(false);
                        } else {
                            mLEIRolePlayOptionAImageView.setSelected(true);
                        }
                        mLEIRolePlayOptionBImageView.setSelected(false);
                        mLEIRolePlayOptionCImageView.setSelected(false);
                    }
                }
            });
            // Mirrors the finger-down state onto the option's text so that it shows pressed.
            // Returning false lets the click listener above still fire.
            mLEIRolePlayOptionAView.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        mLEIRolePlayOptionATextView.setPressed(true);
                    } else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)  {
                        mLEIRolePlayOptionATextView.setPressed(false);
                    }
                    return false;
                }
            });
            mLEIRolePlayOptionBView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    if (!mLEIRolePlayOptionBImageView.isSelected()) {
                        if (mLEIRolePlayOptionBImageView.isSelected()) {
                            mLEIRolePlayOptionBImageView.setSelected(false);
                        } else {
                            mLEIRolePlayOptionBImageView.setSelected(true);
                        }
                        mLEIRolePlayOptionAImageView.setSelected(false);
                        mLEIRolePlayOptionCImageView.setSelected(false);
                    }
                }
            });
            mLEIRolePlayOptionBView.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        mLEIRolePlayOptionBTextView.setPressed(true);
                    } else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)  {
                        mLEIRolePlayOptionBTextView.setPressed(false);
                    }
                    return false;
                }
            });
            mLEIRolePlayOptionCView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    if (!mLEIRolePlayOptionCImageView.isSelected()) {
                        if (mLEIRolePlayOptionCImageView.isSelected()) {
                            mLEIRolePlayOptionCImageView.setSelected(false);
                        } else {
                            mLEIRolePlayOptionCImageView.setSelected(true);
                        }
                        mLEIRolePlayOptionAImageView.setSelected(false);
                        mLEIRolePlayOptionBImageView.setSelected(false);
                    }
                }
            });
            mLEIRolePlayOptionCView.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        mLEIRolePlayOptionCTextView.setPressed(true);
                    } else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)  {
                        mLEIRolePlayOptionCTextView.setPressed(false);
                    }
                    return false;
                }
            });
            // Copies the selected option into the role-play item as 0, 1 or 2, and leaves it
            // unchanged when none is selected. It then closes the panel and moves the item to
            // recording. The active role-play view set by showLEIRolePlayView must still be
            // non-null here.
            mLEIRolePlayOptionButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View arg0) {
                    LessonLEIRolePlayItem rolePlayItem = (LessonLEIRolePlayItem) mCourseLearnPageLEIRolePlayItemView.getLessonSectionItem();
                    if (mLEIRolePlayOptionAImageView.isSelected()) {
                        rolePlayItem.setSelection(0);
                    } else if (mLEIRolePlayOptionBImageView.isSelected()) {
                        rolePlayItem.setSelection(1);
                    } else if (mLEIRolePlayOptionCImageView.isSelected()) {
                        rolePlayItem.setSelection(2);
                    }
                    hideLEIRolePlayView(true);
                    mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_RECORDING);
                }
            });
            mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
            mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);

            // No video position is remembered and no item view owns the player at start.
            mVideoPlayerLastPosition = -1;
            mVideoPlayerItemView = null;
            mUpdateNeeded = false;
            // Listens for the course sync broadcast action for as long as this activity lives;
            // onDestroy unregisters it.
            mSyncResultReceiver = new SyncRecordReceiver();
            IntentFilter filter = new IntentFilter("com.syrarel.leiapp.action.sync_course");
            registerReceiver(mSyncResultReceiver, filter);
        }

    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * On return from another screen, Android calls this before onResume. onResume then reloads the
     * records, note and bookmark for whatever page index this method has set.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case (COURSE_LEARN_ACTIVITY_DIRECTORY_REQUEST): {
            if (resultCode == RESULT_OK) {
                int lessonSectionPosition = data.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
                // A directory result only acts when it names a different, valid page. All players
                // are stopped, the role play is reset and LEI media stopped, and then the new page
                // is rendered from the top.
                if (lessonSectionPosition != -1 && mCurrentLessonSectionIndex != lessonSectionPosition) {
                    if (mAudioPlayer != null) {
                        stopCourseAudio();
                        hideAudioControl(false);
                        resetAudioControl();
                    }
                    if (mVideoPlayer != null) {
                        stopCourseVideo();
                        hideVideoControl(false);
                        resetVideoControl();
                    }
                    if (mCourseLearnPageLEIRolePlayItemView != null) {
                        mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                        mCourseLearnPageLEIRolePlayItemView = null;
                    }
                    if (isCourseLEIAudioPlaying()) {
                        stopCourseLEIAudioPlaying();
                    }
                    if (isCourseLEIVideoPlaying()) {
                        stopCourseLEIVideoPlaying();
                    }
                    if (isCourseLEIAudioRecording()) {
                        stopCourseLEIAudioRecording();
                    }
                    mCurrentLessonSectionIndex = lessonSectionPosition;
                    String courseLessonTitle = mStoreCourse.getCourse().getLessons().get(mLessonPosition).getTitle();
                    LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);
                    mCourseLearnPageView.setLessonSection(courseLessonTitle, lessonSection);
                    mCourseLearnPageScrollView.scrollTo(0, 0);
                    showPageView(true);
                }
            }
            break;
        }
        case (COURSE_LEARN_ACTIVITY_OPTION_TEST_RESULT_REQUEST): {
            if (resultCode == RESULT_OK) {
                performPageDown();
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Stops the full video player when the activity leaves the screen. The item view is captured
     * before stopCourseVideo, because resetVideoControl clears mVideoPlayerItemView. For item
     * types 21 and 19, playback is handed back to that item view so that the page's own player
     * continues.
     */
    @Override public void onStop() {
        LogUtil.err("onpause");
        super.onStop();
        if (mVideoPlayer != null) {
            mVideoPlayerLastPosition = mVideoPlayer.getCurrentPosition();
            CourseLearnPageItemView restartVideoPlayer = null;
            if (mVideoPlayerItemView != null) {
                LessonSectionItem sectionItem = mVideoPlayerItemView.getLessonSectionItem();
                // Types 21 and 19 are the only types whose owning view is cast back below, to a
                // role-play view and a LEI video view.
                if (sectionItem.getType() == 21 || sectionItem.getType() == 19) {
                    restartVideoPlayer = mVideoPlayerItemView;
                }
            }
            stopCourseVideo();
            hideVideoControl(false);
            resetVideoControl();
            if (restartVideoPlayer != null) {
                LessonSectionItem sectionItem = restartVideoPlayer.getLessonSectionItem();
                if (sectionItem.getType() == 21) {
                    CourseLearnPageLEIRolePlayItemView view = (CourseLearnPageLEIRolePlayItemView) restartVideoPlayer;
                    view.resumeVideoPlaying(-1);
                } else if (sectionItem.getType() == 19) {
                    CourseLearnPageLEIVideoItemView view = (CourseLearnPageLEIVideoItemView) restartVideoPlayer;
                    view.resumeVideoPlaying(-1);
                }
            }
        }
        // An unfinished role play returns to its selecting stage.
        if (mCourseLearnPageLEIRolePlayItemView != null) {
            mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
            mCourseLearnPageLEIRolePlayItemView = null;
        }
    }

    @Override protected void onRestart() {
        super.onRestart();
    }

    /**
     * Stops every player and LEI media item, hides the page number without animation and
     * broadcasts a course update action. Other screens receiving that action can refresh the
     * user's course data.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        // the receiver is not registered when onCreate finished early
        if (mSyncResultReceiver != null) {
            unregisterReceiver(mSyncResultReceiver);
        }
        LogUtil.err("courselearnactivity ondestroy");
        if (mAudioPlayer != null) {
            stopCourseAudio();
        }
        if (mVideoPlayer != null) {
            stopCourseVideo();
        }
        if (mCourseLearnPageLEIRolePlayItemView != null) {
            mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
            mCourseLearnPageLEIRolePlayItemView = null;
        }
        if (isCourseLEIAudioPlaying()) {
            stopCourseLEIAudioPlaying();
        }
        if (isCourseLEIVideoPlaying()) {
            stopCourseLEIVideoPlaying();
        }
        if (isCourseLEIAudioRecording()) {
            stopCourseLEIAudioRecording();
        }
        // Hidden without animation, because no animation would run once the activity is gone.
        hidePageView(false);
        syncPageRecord();
        Intent intent = new Intent("com.syrarel.leiapp.action.mystorecourseupdate");
        sendBroadcast(intent);
    }

    /**
     * Empty; it is called after each page index change and in onDestroy.
     */
    private void syncPageRecord() {
    }

    /**
     * Resets media and role play, then reloads the current page's records, note and bookmark
     * through initPageData. The page is rendered from the top, the page number shown, and the
     * navigation and bookmark buttons set to match.
     */
    @Override protected void onResume() {

        super.onResume();
        if (mVideoPlayer != null) {
            playCourseVideo();
        } else if (mVideoPlayerLastPosition >= 0) {
            showVideoControl(true);
        }
        if (mAudioPlayer != null) {
            stopCourseAudio();
        }
        if (mVideoPlayer != null) {
            stopCourseVideo();
        }
        if (mCourseLearnPageLEIRolePlayItemView != null) {
            mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
            mCourseLearnPageLEIRolePlayItemView = null;
        }
        if (isCourseLEIAudioPlaying()) {
            stopCourseLEIAudioPlaying();
        }
        if (isCourseLEIVideoPlaying()) {
            stopCourseLEIVideoPlaying();
        }
        if (isCourseLEIAudioRecording()) {
            stopCourseLEIAudioRecording();
        }
        // Must run before the bookmark button is set below, because it loads mBookmarkModel for
        // the current page.
        initPageData();
        LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);
        String title = mLesson.getTitle();
        mCourseLearnPageView.setLessonSection(title, lessonSection);
        mCourseLearnPageScrollView.scrollTo(0, 0);
        showPageView(true);
        // On the last page, Next is disabled; on any other page after the first, Back is enabled.
        if (mCurrentLessonSectionIndex == mLessonSections.size() - 1) {
            mCourseNextButton.setEnabled(false);
        } else if (mCurrentLessonSectionIndex > 0) {
            mCourseBackButton.setEnabled(true);
        }
        if (mBookmarkModel != null) {
            mCourseBookmarkButton.setSelected(true);
        } else {
            mCourseBookmarkButton.setSelected(false);
        }
        if (isCourseLEIVideoPlaying()) {
            if (mCourseLearnPageVideoPlayView != null) {
                LessonSectionItem sectionItem = mCourseLearnPageVideoPlayView.getLessonSectionItem();
                if (sectionItem.getType() == 19) {
                    CourseLearnPageLEIVideoItemView view = (CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView;
                    view.playAudio(false);
                }
            }
        }
    }
    @Override protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Saves the time spent on the page first, through countPageView, so that the visit is recorded
     * even if the activity never returns. It then pauses audio and video, resets a role play, and
     * stops a recording.
     */
    @Override protected void onPause() {
        LogUtil.err("onpause");
        super.onPause();
        countPageView();
        hideAudioControl(false);
        if (mVideoPlayer != null) {
            pauseCourseVideo();
        }
        if (mCourseLearnPageLEIRolePlayItemView != null) {
            mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
            mCourseLearnPageLEIRolePlayItemView = null;
        }
        
        if (isCourseLEIAudioPlaying()) {
        }
        // A type 19 LEI video view gets playAudio(true) here and playAudio(false) in onResume.
        if (isCourseLEIVideoPlaying()) {
            if (mCourseLearnPageVideoPlayView != null) {
                LessonSectionItem sectionItem = mCourseLearnPageVideoPlayView.getLessonSectionItem();
                if (sectionItem.getType() == 19) {
                    CourseLearnPageLEIVideoItemView view = (CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView;
                    view.playAudio(true);
                }
            }
        }
        if (isCourseLEIAudioRecording()) {
            stopCourseLEIAudioRecording();
        }
    }

    /**
     * Back and menu are handled before the default action, so that an open panel or active media
     * is closed first. Only when no branch sets res does the default handling run, which for back
     * closes the activity.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideAudioControl(false);
            if (mVideoPlayer != null) {
                // For item types 21 and 19 the current position is captured so that the item view
                // can resume from the same point after the full player is released.
                CourseLearnPageItemView restartVideoPlayer = null;
                int postion = 0;
                if (mVideoPlayerItemView != null) {
                    LessonSectionItem sectionItem = mVideoPlayerItemView.getLessonSectionItem();
                    if (sectionItem.getType() == 21 || sectionItem.getType() == 19) {
                        postion = mVideoPlayer.getCurrentPosition();
                        restartVideoPlayer = mVideoPlayerItemView;
                    }
                }

                // Plain course video needs two back presses while playing: the first only pauses
                // and shows a toast.
                if (restartVideoPlayer == null && isCourseVideoPlaying()) {
                    pauseCourseVideo();
                    Toast.makeText(getApplicationContext(), R.string.course_learn_page_back_during_video_message, Toast.LENGTH_SHORT).show();
                    res = true;
                } else {
                    stopCourseVideo();
                    hideVideoControl(true);
                    resetVideoControl();
                    if (restartVideoPlayer != null) {
                        LessonSectionItem sectionItem = restartVideoPlayer.getLessonSectionItem();
                        if (sectionItem.getType() == 21) {
                            CourseLearnPageLEIRolePlayItemView view = (CourseLearnPageLEIRolePlayItemView) restartVideoPlayer;
                            view.resumeVideoPlaying(postion);
                            res = true;
                        } else if (sectionItem.getType() == 19) {
                            CourseLearnPageLEIVideoItemView view = (CourseLearnPageLEIVideoItemView) restartVideoPlayer;
                            view.resumeVideoPlaying(postion);
                            res = true;
                        }
                    } else {
                        res = true;
                    }
                }
            } else if (isLEIRolePlayViewShown()) {
                mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
                hideLEIRolePlayView(true);
                res = true;
            } else if (isCourseLEIAudioPlaying()) {
                stopCourseLEIAudioPlaying();
                res = true;
            } else if (isCourseLEIVideoPlaying()) {
                stopCourseLEIVideoPlaying();
                res = true;
            } else if (isCourseLEIAudioRecording()) {
                stopCourseLEIAudioRecording();
                res = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isProgressViewShown()) {
                res = true;
            } else if (isFontViewShown()) { 
                hideFontView(true);
                res = true;
            } else if (isSyncViewShown()) {
                hideSyncView(true);
                res = true;
            } else if (isRuleViewShown()) {
                hideRuleView(true);
                res = true;
            } else if (isGlossaryViewShown()) {
                hideGlossaryView(true);
                res = true;
            } else if (isLEIRolePlayViewShown()) {
                res = true;
            } else if (isCourseLEIAudioPlaying()) {
                stopCourseLEIAudioPlaying();
                res = true;
            } else if (isCourseLEIVideoPlaying()) {
                stopCourseLEIVideoPlaying();
                res = true;
            } else if (isCourseLEIAudioRecording()) {
                stopCourseLEIAudioRecording();
                res = true;
            }
        }
        if (res == false) {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * Adds the seconds since pageStayBeginTime to both records, truncating: 10000 ms to 25500 ms
     * adds 15. It then decides completion and score. On a practice page, the stored score is kept,
     * and the page is complete if it already was or if the section was submitted. On any other
     * page, at least 7 seconds of total study time are needed; below that, the page stays
     * incomplete with score 0.
     */
    public void countPageView() {
        pageStayEndTime = System.currentTimeMillis();
        int score = 0;
        int _complete = 0;
        long studyTime = ((pageStayEndTime - pageStayBeginTime)/1000);
        mStudyRecord.setStudyTime((int) (((pageStayEndTime - pageStayBeginTime)/1000)+mStudyRecord.getStudyTime()));
        mSyncRecord.setStudyTime((int) ( ((pageStayEndTime - pageStayBeginTime)/1000)+mSyncRecord.getStudyTime()));
        LogUtil.err(mStudyRecord.getStudyTime() + "---" + mSyncRecord.getStudyTime());
        LessonSection _lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);
 
        if (_lessonSection.isIsPracticeSection()) {
            score = mStudyRecord.getScore();
            if (mStudyRecord.getComplete() == 1) {
                _complete = 1;
            } else {
                if (_lessonSection.isSubmited()) {
                    _complete = 1;
                }

            }
        }else if(mStudyRecord.getStudyTime()>=7){
            _complete = 1;
            // Checks every LEI audio response item, by exact class match, on the page. Each needs
            // a stored record JSON and a non-empty response list. If either is missing, the page
            // is incomplete and the scan stops.
            ArrayList<LessonSectionItem> _items = _lessonSection.getItems();
            inner: for (int i = 0; i < _items.size(); i++) {
                if (_items.get(i).getClass().equals(LessonLEIAudioResponseItem.class)) {
                    LessonLEIAudioResponseItem _item = (LessonLEIAudioResponseItem) _items.get(i);
                    if (StringUtil.valid(mStudyRecord.getRecord()) && _item.getResponses() != null && _item.getResponses().size() != 0) {
                        try {
                            JSONArray array = new JSONArray(mStudyRecord.getRecord());
                            score = 0;
                            // Sums each entry's score, with -1 counted as 0. Any entry recorded
                            // fewer times than the section's required record count makes the page
                            // incomplete.
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject jo = array.getJSONObject(j);
                                int recordCount = JsonUtil.getInt(jo, "recordedCount");
                                int _score = JsonUtil.getInt(jo, "score");
                                if (_score == -1)
                                    _score = 0;
                                score += _score;
                                if (recordCount < _lessonSection.getRecordCount()) {
                                    _complete = 0;
                                }
                            }

                            // Averages over the item's response count. For example, scores 80, -1
                            // and 60 for 3 responses give (80 + 0 + 60) / 3 = 46, truncated by the
                            // int cast.
                            score = (int) (1.0f * score / _item.getResponses().size());
                            if (score == -1) {
                                score = 0;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        _complete = 0;
                        break inner;
                    }
                }
            }
        }
        // Practice pages keep their stored score, and pages of type 8 keep the computed audio
        // average. Every other page scores 100 when complete and 0 when not.
        if (_lessonSection.isIsPracticeSection()) {
        } else {
            if (_lessonSection.getPageType() == 8) {

            } else {
                score = _complete * 100;
            }
        }

        // Both records get the same completion and score before saving.
        mStudyRecord.setComplete(_complete);
        mStudyRecord.setScore(score);
        mSyncRecord.setComplete(_complete);
        mSyncRecord.setScore(score);
        try {
            if (mRecordManager != null)
                mRecordManager.record(mStudyRecord,mSyncRecord);
            // Writes the current note, including text changed by onConfirmCourseNote, on every
            // page save.
            if(mNote != null){
                NoteDao.getInstance(getBaseContext()).saveNoteModel(mNote);
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
        // The next visit is counted from this moment, so repeated calls never add the same
        // interval twice.
        pageStayBeginTime = pageStayEndTime;

    }
    
    

    /**
     * Shows the page number as "current-total", for example "3-12" on the third of twelve pages.
     * Any pending hide is cancelled first. If the label was hidden it fades in, and the 3000 ms
     * hide timer starts when the fade ends; if it is already visible, the timer just restarts. The
     * non-animated path does not schedule a hide.
     */
    private void showPageView(boolean animated) {
        mPageNumberHandler.removeMessages(0);
        mPageNumberTextView.setText(String.format("%d-%d", mCurrentLessonSectionIndex + 1, mLessonSections.size()));
        if (mPageNumberTextView.getVisibility() != View.VISIBLE) {
            if (animated) {
                mPageNumberTextView.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                fadeInAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationEnd(Animation fadeInAnimation) {
                        mPageNumberHandler.sendEmptyMessageDelayed(0, 3000);
                    }

                    @Override public void onAnimationRepeat(Animation fadeInAnimation) {
                    }

                    @Override public void onAnimationStart(Animation fadeInAnimation) {
                    }
                });
                mPageNumberTextView.startAnimation(fadeInAnimation);
            } else {
                mPageNumberTextView.setVisibility(View.VISIBLE);
            }
        } else {
            mPageNumberHandler.sendEmptyMessageDelayed(0, 3000);
        }
    }

    /**
     * Cancels the pending hide message, then fades the label out, or hides it at once. INVISIBLE
     * keeps its layout space.
     */
    private void hidePageView(boolean animated) {
        if (mPageNumberTextView.getVisibility() == View.VISIBLE) {
            mPageNumberHandler.removeMessages(0);
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationEnd(Animation fadeOutAnimation) {
                        mPageNumberTextView.setVisibility(View.INVISIBLE);
                    }

                    @Override public void onAnimationRepeat(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationStart(Animation fadeOutAnimation) {
                    }
                });
                mPageNumberTextView.startAnimation(fadeOutAnimation);
            } else {
                mPageNumberTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Enables the font bar, which may have been disabled by a tap, and slides the panel up if it
     * is not already visible.
     */
    private void showFontView(boolean animated) {
        if (mFontViewLayout.getVisibility() != View.VISIBLE) {
            mFontSeekBar.setEnabled(true);
            if (animated) {
                mFontViewLayout.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                mFontViewLayout.startAnimation(fadeInAnimation);
            } else {
                mFontViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Slides the panel down and sets it to GONE when the animation ends. The font bar is enabled
     * again only on the animated path, which ends the disable done when a level is tapped.
     */
    private void hideFontView(boolean animated) {
        if (mFontViewLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                fadeOutAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationRepeat(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationEnd(Animation fadeOutAnimation) {
                        mFontViewLayout.setVisibility(View.GONE);
                        mFontSeekBar.setEnabled(true);
                    }
                });
                mFontViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mFontViewLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An attached animation also counts as shown, so a panel that is still sliding away keeps
     * absorbing the menu key.
     */
    private boolean isFontViewShown() {
        return (mFontViewLayout.getVisibility() == View.VISIBLE || mFontViewLayout.getAnimation() != null);
    }

    private void showSyncView(boolean animated) {
        if (mSyncViewLayout.getVisibility() != View.VISIBLE) {
            if (animated) {
                mSyncViewLayout.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                mSyncViewLayout.startAnimation(fadeInAnimation);
            } else {
                mSyncViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideSyncView(boolean animated) {
        if (mSyncViewLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                fadeOutAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationRepeat(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationEnd(Animation fadeOutAnimation) {
                        mSyncViewLayout.setVisibility(View.GONE);
                    }
                });
                mSyncViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mSyncViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean isSyncViewShown() {
        return (mSyncViewLayout.getVisibility() == View.VISIBLE || mSyncViewLayout.getAnimation() != null);
    }

    private void showRuleView(boolean animated) {
        if (mRuleViewLayout.getVisibility() != View.VISIBLE) {
            if (animated) {
                mRuleViewLayout.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                mRuleViewLayout.startAnimation(fadeInAnimation);
            } else {
                mRuleViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideRuleView(boolean animated) {
        if (mRuleViewLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                fadeOutAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationRepeat(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationEnd(Animation fadeOutAnimation) {
                        mRuleViewLayout.setVisibility(View.GONE);
                    }
                });
                mRuleViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mRuleViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean isRuleViewShown() {
        return (mRuleViewLayout.getVisibility() == View.VISIBLE || mRuleViewLayout.getAnimation() != null);
    }

    /**
     * The glossary text is replaced even when the panel is already open, so tapping another term
     * updates it in place.
     */
    private void showGlossaryView(boolean animated, String glossaryContent) {
        mGlossaryTextView.setText(glossaryContent);
        if (mGlossaryViewLayout.getVisibility() != View.VISIBLE) {
            if (animated) {
                mGlossaryViewLayout.setVisibility(View.VISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                mGlossaryViewLayout.startAnimation(fadeInAnimation);
            } else {
                mGlossaryViewLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideGlossaryView(boolean animated) {
        if (mGlossaryViewLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                fadeOutAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationRepeat(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationEnd(Animation fadeOutAnimation) {
                        mGlossaryViewLayout.setVisibility(View.GONE);
                    }
                });
                mGlossaryViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mGlossaryViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean isGlossaryViewShown() {
        return (mGlossaryViewLayout.getVisibility() == View.VISIBLE || mGlossaryViewLayout.getAnimation() != null);
    }

    /**
     * Makes the given item view the active role play, even when no dialog matches its speaker. The
     * panel is filled from the first dialog whose speaker matches, and a negative selection is
     * treated as 0. Help scripts 0 and 1 fill options A and B. A third script sets option C to
     * empty text and selects it whenever the selection is neither 0 nor 1; for example, selection
     * 2 selects C. No match means the panel stays hidden.
     */
    private void showLEIRolePlayView(boolean animated, CourseLearnPageLEIRolePlayItemView itemView) {
        if (mLEIRolePlayViewLayout.getVisibility() != View.VISIBLE) {
            mCourseLearnPageLEIRolePlayItemView = itemView;
            LessonLEIRolePlayItem rolePlayItem = (LessonLEIRolePlayItem) mCourseLearnPageLEIRolePlayItemView.getLessonSectionItem();
            ArrayList<LessonLEIRolePlayDialog> speakerDialogs = rolePlayItem.getSpeakerDialogs();
            int dialogSize = speakerDialogs.size();
            for (int i = 0; i < dialogSize; i++) {
                LessonLEIRolePlayDialog dialog = speakerDialogs.get(i);
                int speaker = dialog.getSpeaker();
                if (speaker == rolePlayItem.getSpeaker()) {
                    ArrayList<String> helpScripts = dialog.getHelpscripts();
                    if(rolePlayItem.getSelection() < 0) {
                        rolePlayItem.setSelection(0);
                    }
                    for (int j = 0; j < helpScripts.size(); j++) {
                        if (j == 0) {
                            String content = helpScripts.get(j);
                            mLEIRolePlayOptionATextView.setText(content);
                            mLEIRolePlayOptionAImageView.setSelected((rolePlayItem.getSelection() == 0));
                        } else if (j == 1) {
                            String content = helpScripts.get(j);
                            mLEIRolePlayOptionBTextView.setText(content);
                            mLEIRolePlayOptionBImageView.setSelected((rolePlayItem.getSelection() == 1));
                        } else if (j == 2) {
                            String content = "";
                            mLEIRolePlayOptionCTextView.setText(content);
                            mLEIRolePlayOptionCImageView.setSelected((rolePlayItem.getSelection() != 0 && rolePlayItem.getSelection() != 1));
                        }
                    }
                    if (mLEIRolePlayViewLayout.getVisibility() != View.VISIBLE) {
                        if (animated) {
                            mLEIRolePlayViewLayout.setVisibility(View.VISIBLE);
                            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
                            mLEIRolePlayViewLayout.startAnimation(fadeInAnimation);
                        } else {
                            mLEIRolePlayViewLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Slides the role-play panel down and sets it to GONE at the end of the animation, or hides it
     * at once.
     */
    private void hideLEIRolePlayView(boolean animated) {
        if (mLEIRolePlayViewLayout.getVisibility() == View.VISIBLE) {
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
                fadeOutAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationRepeat(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationEnd(Animation fadeOutAnimation) {
                        mLEIRolePlayViewLayout.setVisibility(View.GONE);
                    }
                });
                mLEIRolePlayViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mLEIRolePlayViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean isLEIRolePlayViewShown() {
        return (mLEIRolePlayViewLayout.getVisibility() == View.VISIBLE || mLEIRolePlayViewLayout.getAnimation() != null);
    }

    /**
     * Public hook with an empty body.
     */
    public void syncResult(boolean msg) {
    }

    /**
     * Shows the progress overlay when a fade-in starts and hides it when a fade-out ends, so that
     * it is visible for the whole of either animation.
     */
    private class ProgressViewAnimationListener implements AnimationListener {
        boolean mIsShow;

        ProgressViewAnimationListener(boolean isShow) {
            mIsShow = isShow;
        }

        @Override public void onAnimationEnd(Animation arg0) {
            if (!mIsShow) {
                mMainProgressBar.setVisibility(View.INVISIBLE);
                mMainProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        }

        @Override public void onAnimationRepeat(Animation arg0) {
        }

        @Override public void onAnimationStart(Animation arg0) {
            if (mIsShow) {
                mMainProgressBar.setVisibility(View.VISIBLE);
                mMainProgressBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Without a network, which the check reports as -1, the overlay is hidden and a toast explains
     * why. Otherwise only the current page is counted and saved.
     */
    private void performCoursesSync() {
        if (LEIApplication.getInstance().checkNetworkInfo() == -1) {
            hideProgressView(true);
            Toast.makeText(CourseLearnActivity.this, R.string.login_error_message_no_connection, Toast.LENGTH_LONG).show();
        } else {
            countPageView();
        }
    }

    /**
     * Clears any running animation before testing visibility, so that a fade-out in progress does
     * not block the new fade-in. The layout only fades in from INVISIBLE; the listener makes it
     * visible when the fade starts.
     */
    private void showProgressView(boolean animated) {
        if (animated) {
            mMainProgressBarLayout.clearAnimation();
            if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                fadeInAnimation.setAnimationListener(new ProgressViewAnimationListener(true));
                mMainProgressBarLayout.startAnimation(fadeInAnimation);
            }
        } else {
            if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
                mMainProgressBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fades the overlay out only when it is visible; the listener hides it when the fade ends.
     */
    private void hideProgressView(boolean animated) {
        if (animated) {
            mMainProgressBarLayout.clearAnimation();
            if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new ProgressViewAnimationListener(false));
                mMainProgressBarLayout.startAnimation(fadeOutAnimation);
            }
        } else {
            if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
                mMainProgressBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private boolean isProgressViewShown() {
        return (mMainProgressBarLayout.getVisibility() == View.VISIBLE || mMainProgressBarLayout.getAnimation() != null);
    }

    /**
     * Turns a mostly horizontal drag into a page turn: right to left goes forward, left to right
     * goes back. While the snapshot image of a page transition is visible, scrolls are swallowed.
     * Exceptions, for example from a null start event, are logged and fall through to the default
     * handling.
     */
    class FlingGestureDetector extends SimpleOnGestureListener {
        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mCourseLearnSnapImaveView.getVisibility() != View.VISIBLE) {
                try {
                    if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {
                        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
                            performPageDown();
                            return true;
                        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
                            performPageUp();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            } else {
                return true;
            }
        }
    }

    /**
     * Pauses page audio before hiding the bar, so that it does not keep playing once out of view.
     */
    private void hideAudioControl(boolean animated) {
        if (mCourseAudioControlLayout.getVisibility() == View.VISIBLE) {
            pauseCourseAudio();
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationRepeat(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationEnd(Animation fadeOutAnimation) {
                        mCourseAudioControlLayout.setVisibility(View.INVISIBLE);
                    }
                });
                mCourseAudioControlLayout.startAnimation(fadeOutAnimation);
            } else {
                mCourseAudioControlLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void resetAudioControl() {
        mCourseAudioControlProgressBar.setProgress(0);
        mCourseAudioControlProgressTextView.setText("00:00");
    }

    private void pauseCourseAudio() {
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.pause();
            }
        }
    }

    /**
     * Cancels the timer, then drops the handler's pending messages, then releases the player. This
     * order stops ticks from reaching a player that has already been released.
     */
    private void stopCourseAudio() {
        if (mAudioPlayerTimer != null) {
            mAudioPlayerTimer.cancel();
            mAudioPlayerTimer.purge();
            mAudioPlayerTimer = null;
        }
        if (mAudioPlayerHandler != null) {
            mAudioPlayerHandler.removeMessages(0);
            mAudioPlayerHandler = null;
        }
        if (mAudioPlayer != null) {
            if (mAudioPlayer.isPlaying()) {
                mAudioPlayer.stop();
            }
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    /**
     * Fades the video area in with the progress text and bar hidden. Playback starts when the fade
     * ends, and the two controls then fade in over 500 ms. The non-animated path shows everything
     * and starts playback at once.
     */
    private void showVideoControl(boolean animated) {
        if (mVideoViewLayout.getVisibility() != View.VISIBLE) {
            if (animated) {
                mVideoViewLayout.setVisibility(View.VISIBLE);
                mCourseVideoControlProgressTextView.setVisibility(View.INVISIBLE);
                mCourseVideoControlProgressBar.setVisibility(View.INVISIBLE);
                Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                fadeInAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation fadeInAnimation) {
                    }

                    @Override public void onAnimationRepeat(Animation fadeInAnimation) {
                    }

                    @Override public void onAnimationEnd(Animation fadeInAnimation) {
                        playCourseVideo();
                        mCourseVideoControlProgressTextView.setVisibility(View.VISIBLE);
                        mCourseVideoControlProgressBar.setVisibility(View.VISIBLE);
                        Animation postAnimation = AnimationUtils.loadAnimation(CourseLearnActivity.this, android.R.anim.fade_in);
                        postAnimation.setDuration(500);
                        mCourseVideoControlProgressTextView.startAnimation(postAnimation);
                        mCourseVideoControlProgressBar.startAnimation(postAnimation);
                    }
                });
                mVideoViewLayout.startAnimation(fadeInAnimation);
            } else {
                mVideoViewLayout.setVisibility(View.VISIBLE);
                mCourseVideoControlProgressTextView.setVisibility(View.VISIBLE);
                mCourseVideoControlProgressBar.setVisibility(View.VISIBLE);
                playCourseVideo();
            }
        }
    }

    /**
     * Pauses first so that playback stops while the fade runs. When the fade ends, the player is
     * stopped and the state reset; the nested call finds the layout already GONE and does nothing.
     */
    private void hideVideoControl(boolean animated) {
        if (mVideoViewLayout.getVisibility() == View.VISIBLE) {
            pauseCourseVideo();
            if (animated) {
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                fadeOutAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationRepeat(Animation fadeOutAnimation) {
                    }

                    @Override public void onAnimationEnd(Animation fadeOutAnimation) {
                        mVideoViewLayout.setVisibility(View.GONE);
                        stopCourseVideo();
                        hideVideoControl(false);
                        resetVideoControl();
                    }
                });
                mVideoViewLayout.startAnimation(fadeOutAnimation);
            } else {
                mVideoViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private void resetVideoControl() {
        mVideoPlayerLastPosition = -1;
        mVideoPlayerItemView = null;
    }

    /**
     * The first call builds the player, timer, progress handler, surface and play button, and
     * starts playback once the surface exists and the file is prepared. Later calls only resume a
     * paused player and hide the play button.
     */
    private void playCourseVideo() {
        if (mVideoPlayer == null) {
            mVideoPlayer = new MediaPlayer();
            mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // On completion the full player is torn down. An item of type 21 or 19 resumes its own
            // video with -1, which is passed unchanged to resumeVideoPlaying. The owner is
            // captured before resetVideoControl clears it.
            mVideoPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer arg0) {
                    CourseLearnPageItemView restartVideoPlayer = null;
                    if (mVideoPlayerItemView != null) {
                        LessonSectionItem sectionItem = mVideoPlayerItemView.getLessonSectionItem();
                        if (sectionItem.getType() == 21 || sectionItem.getType() == 19) {
                            restartVideoPlayer = mVideoPlayerItemView;
                        }
                    }
                    stopCourseVideo();
                    hideVideoControl(true);
                    resetVideoControl();
                    if (restartVideoPlayer != null) {
                        LessonSectionItem sectionItem = restartVideoPlayer.getLessonSectionItem();
                        if (sectionItem.getType() == 21) {
                            CourseLearnPageLEIRolePlayItemView view = (CourseLearnPageLEIRolePlayItemView) restartVideoPlayer;
                            view.resumeVideoPlaying(-1);
                        } else if (sectionItem.getType() == 19) {
                            CourseLearnPageLEIVideoItemView view = (CourseLearnPageLEIVideoItemView) restartVideoPlayer;
                            view.resumeVideoPlaying(-1);
                        }
                    }
                }
            });

            // Ticks every second. The task only posts while the player is playing, which begins
            // after preparation, so the handler assigned below always exists by then.
            mVideoPlayerTimer = new Timer();
            mVideoPlayerTimer.schedule(new TimerTask() {
                @Override public void run() {
                    if (mVideoPlayer != null) {
                        if (mVideoPlayer.isPlaying()) {
                            mVideoPlayerHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }, 0, 1000);

            // Updates the bar and the remaining time. For example, position 5000 ms of 125000 ms
            // with a maximum of 100 gives progress 4 and 120 seconds left, shown as "02:00".
            // Nothing is drawn when the duration is not yet known (0 or less).
            mVideoPlayerHandler = new Handler() {
                @Override public void handleMessage(Message message) {
                    super.handleMessage(message);
                    if (!mVideoPlayerSeeking) {
                        if (mVideoPlayer != null) {
                            int position = mVideoPlayer.getCurrentPosition();
                            int duration = mVideoPlayer.getDuration();
                            if (duration > 0) {
                                long newProgress = mCourseVideoControlProgressBar.getMax() * position / duration;
                                mCourseVideoControlProgressBar.setProgress((int) newProgress);
                                int init = (duration - position) / 1000;
                                int minute = init / 60;
                                int second = init - 60 * minute;
                                mCourseVideoControlProgressTextView.setText(String.format("%02d:%02d", minute, second));
                            }
                        }
                    }
                }
            };

            // The surface starts centred with wrap-content size and is resized to the video's
            // aspect ratio once the player is prepared.
            mVideoSufaceView = new SurfaceView(this);
            LayoutParams layoutparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutparam.setMargins(0, 0, 0, 0);
            layoutparam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            mVideoSufaceView.setLayoutParams(layoutparam);
            mVideoSufaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mVideoSufaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                // The data source can only be set once the surface exists, so the file is opened
                // here, passed by descriptor and prepared asynchronously. Errors are logged, and
                // the player then never starts.
                @Override public void surfaceCreated(SurfaceHolder arg0) {
                    mVideoPlayer.setDisplay(mVideoSufaceView.getHolder());
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(mVideoFile);
                        mVideoPlayer.setDataSource(fis.getFD());
                        mVideoPlayer.prepareAsync();
                        mVideoPlayer.setOnPreparedListener(new OnPreparedListener() {
                            @Override public void onPrepared(MediaPlayer arg0) {
                                int videoWidth = mVideoPlayer.getVideoWidth();
                                int videoHeight = mVideoPlayer.getVideoHeight();
                                int viewWidth;
                                int viewHeight;
                                Display display = getWindowManager().getDefaultDisplay();
                                int displayWidth = display.getWidth();
                                viewWidth = displayWidth;
                                // Fits the video to the display width and keeps its aspect ratio.
                                // For example, a 1280x720 video on a 1080 px wide display gets a
                                // height of 720 / 1280 * 1080 = 607 px.
                                viewHeight = (int) ((float) videoHeight / videoWidth * displayWidth);
                                LayoutParams layoutparam = (LayoutParams) mVideoSufaceView.getLayoutParams();
                                layoutparam.width = viewWidth;
                                layoutparam.height = viewHeight;
                                mVideoSufaceView.setLayoutParams(layoutparam);
                                // Restores a remembered position once, then clears it so that a
                                // later prepare starts from the beginning.
                                if (mVideoPlayerLastPosition >= 0) {
                                    mVideoPlayer.seekTo(mVideoPlayerLastPosition);
                                    mVideoPlayerLastPosition = -1;
                                }
                                mVideoPlayerHandler.sendEmptyMessage(0);
                                mVideoPlayer.start();
                            }
                        });
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
                }

                @Override public void surfaceDestroyed(SurfaceHolder arg0) {
                }
            });
            mVideoViewLayout.addView(mVideoSufaceView);
            // Play button placed over the video. It starts out invisible, pauseCourseVideo shows
            // it, and a tap resumes playback.
            mCourseVideoControlButton = new ImageButton(this);
            LayoutParams layoutparam2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutparam2.setMargins(0, 0, 0, 0);
            layoutparam2.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            mCourseVideoControlButton.setLayoutParams(layoutparam2);
            mCourseVideoControlButton.setImageResource(R.drawable.course_learn_video_play);
            mCourseVideoControlButton.setBackgroundColor(android.R.color.transparent);
            mCourseVideoControlButton.setVisibility(View.INVISIBLE);
            mVideoViewLayout.addView(mCourseVideoControlButton);
            mCourseVideoControlButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    playCourseVideo();
                }
            });
        } else {
            if (!mVideoPlayer.isPlaying()) {
                mVideoPlayer.start();
                mCourseVideoControlButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the play button only when playback was actually running and has now paused.
     */
    private void pauseCourseVideo() {
        if (mVideoPlayer != null) {
            if (mVideoPlayer.isPlaying()) {
                mVideoPlayer.pause();
                mCourseVideoControlButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isCourseVideoPlaying() {
        boolean res = false;
        if (mVideoPlayer != null) {
            res = mVideoPlayer.isPlaying();
        }
        return res;
    }

    /**
     * Stops the timer and its messages before releasing the player, then removes the surface and
     * play button. The next playCourseVideo rebuilds all of them.
     */
    private void stopCourseVideo() {
        if (mVideoPlayerTimer != null) {
            mVideoPlayerTimer.cancel();
            mVideoPlayerTimer.purge();
            mVideoPlayerTimer = null;
        }
        if (mVideoPlayerHandler != null) {
            mVideoPlayerHandler.removeMessages(0);
            mVideoPlayerHandler = null;
        }
        if (mVideoPlayer != null) {
            if (mVideoPlayer.isPlaying()) {
                mVideoPlayer.stop();
            }
            mVideoPlayer.release();
            mVideoPlayer = null;
            mVideoViewLayout.removeView(mVideoSufaceView);
            mVideoSufaceView = null;
            mVideoViewLayout.removeView(mCourseVideoControlButton);
            mCourseVideoControlButton = null;
        }
    }

    /**
     * Only tests for a tracked view; the item view must clear the field through the playing=false
     * callback.
     */
    private boolean isCourseLEIAudioPlaying() {
        boolean res = false;
        if (mCourseLearnPageAudioPlayView != null) {
            res = true;

        }
        return res;
    }

    /**
     * Stops the tracked view according to its item type; each type's view class is cast to
     * explicitly. The field is cleared even for other types, so tracking always ends.
     */
    private void stopCourseLEIAudioPlaying() {
        if (mCourseLearnPageAudioPlayView != null) {
            LessonSectionItem sectionItem = mCourseLearnPageAudioPlayView.getLessonSectionItem();
            if (sectionItem.getType() == 18) {
                CourseLearnPageLEIAudioItemView view = (CourseLearnPageLEIAudioItemView) mCourseLearnPageAudioPlayView;
                view.stopAudioPlaying();
            } else if (sectionItem.getType() == 22) {
                CourseLearnPageLEIAudioTextItemView view = (CourseLearnPageLEIAudioTextItemView) mCourseLearnPageAudioPlayView;
                view.stopAudioPlaying();
            } else if (sectionItem.getType() == 17) {
                CourseLearnPageLEIAudioResponseItemView view = (CourseLearnPageLEIAudioResponseItemView) mCourseLearnPageAudioPlayView;
                view.stopAudioPlaying();
            } else if (sectionItem.getType() == 20) {
                CourseLearnPageLEIPracticeItemView view = (CourseLearnPageLEIPracticeItemView) mCourseLearnPageAudioPlayView;
                view.stopAudioPlaying();
            }
        }
        mCourseLearnPageAudioPlayView = null;
    }

    private boolean isCourseLEIVideoPlaying() {
        boolean res = false;
        if (mCourseLearnPageVideoPlayView != null) {
            res = true;

        }
        return res;
    }

    /**
     * Type 21 is stopped as a role-play view and type 19 as a LEI video view. The field is cleared
     * in every case.
     */
    private void stopCourseLEIVideoPlaying() {
        if (mCourseLearnPageVideoPlayView != null) {
            LessonSectionItem sectionItem = mCourseLearnPageVideoPlayView.getLessonSectionItem();
            if (sectionItem.getType() == 21) {
                CourseLearnPageLEIRolePlayItemView view = (CourseLearnPageLEIRolePlayItemView) mCourseLearnPageVideoPlayView;
                view.stopVideoPlaying();
            } else if (sectionItem.getType() == 19) {
                CourseLearnPageLEIVideoItemView view = (CourseLearnPageLEIVideoItemView) mCourseLearnPageVideoPlayView;
                view.stopVideoPlaying();
            }
        }
        mCourseLearnPageVideoPlayView = null;
    }

    private boolean isCourseLEIAudioRecording() {
        boolean res = false;
        if (mCourseLearnPageAudioRecordView != null) {
            res = true;

        }
        return res;
    }

    /**
     * Only type 17 views are stopped as audio response views; the field is cleared in every case.
     */
    private void stopCourseLEIAudioRecording() {
        if (mCourseLearnPageAudioRecordView != null) {
            LessonSectionItem sectionItem = mCourseLearnPageAudioRecordView.getLessonSectionItem();
            if (sectionItem.getType() == 17) {
                CourseLearnPageLEIAudioResponseItemView view = (CourseLearnPageLEIAudioResponseItemView) mCourseLearnPageAudioRecordView;
                view.stopAudioRecording();
            }
        }
        mCourseLearnPageAudioRecordView = null;
    }

    /**
     * Stops only the first active item in the chain: role play, LEI video, LEI audio, recording.
     * The page audio and video players are released only when none of those is active.
     */
    public void stopMedia() {
        if (mCourseLearnPageLEIRolePlayItemView != null) {
            mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
            mCourseLearnPageLEIRolePlayItemView = null;
        } else if (isCourseLEIVideoPlaying()) {
            stopCourseLEIVideoPlaying();
        } else if (isCourseLEIAudioPlaying()) {
            stopCourseLEIAudioPlaying();
        } else if (isCourseLEIAudioRecording()) {
            stopCourseLEIAudioRecording();
        } else {
            if (mAudioPlayer != null) {
                stopCourseAudio();
                hideAudioControl(false);
                resetAudioControl();
            }
            if (mVideoPlayer != null) {
                stopCourseVideo();
                hideVideoControl(false);
                resetVideoControl();
            }
        }
    }

    /**
     * Moves to the next page when one exists. If media or a role play is active, the tap only
     * stops it. Otherwise the visible part of the page is copied into the snapshot image, the old
     * page's time is saved before the index changes, and the new page's data is loaded and
     * rendered. The snapshot then slides out while the new page slides in. On the last page, it
     * stops a role play or LEI video, or else bounces and shows a toast.
     */
    private void performPageDown() {
        if (mCurrentLessonSectionIndex < mLessonSections.size() - 1) {
            if (mCourseLearnPageLEIRolePlayItemView != null) {
                mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
            } else if (isCourseLEIVideoPlaying()) {
                stopCourseLEIVideoPlaying();
            } else if (isCourseLEIAudioPlaying()) {
                stopCourseLEIAudioPlaying();
            } else if (isCourseLEIAudioRecording()) {
                stopCourseLEIAudioRecording();
            } else {
                try {
                    // The bitmap is the size of the scroll view, and the canvas is shifted by the
                    // scroll offset so that only the visible part of the page is drawn. If memory
                    // runs out, the error is reported and the page turns without a snapshot.
                    Bitmap snapshotBitmap = Bitmap.createBitmap(mCourseLearnPageScrollView.getWidth(), mCourseLearnPageScrollView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(snapshotBitmap);
                    canvas.translate(0, -mCourseLearnPageScrollView.getScrollY());
                    mCourseLearnPageView.draw(canvas);
                    mCourseLearnSnapImaveView.setImageBitmap(snapshotBitmap);
                    mCourseLearnSnapImaveView.setVisibility(View.VISIBLE);
                } catch (OutOfMemoryError e) {
                    MobclickAgent.reportError(this, e);
                }

                if (mAudioPlayer != null) {
                    stopCourseAudio();
                    hideAudioControl(false);
                    resetAudioControl();
                }
                if (mVideoPlayer != null) {
                    stopCourseVideo();
                    hideVideoControl(false);
                    resetVideoControl();
                }
                Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
                // Must run before the increment: countPageView saves time and scores into the
                // records loaded for the page being left.
                countPageView();
                mCurrentLessonSectionIndex++;
                syncPageRecord();
                // Loads the records, note and bookmark for the new index, before the bookmark
                // button is set below.
                initPageData();
                LessonSection lessonSection = mLessonSections.get(mCurrentLessonSectionIndex);
                mCourseLearnPageView.setLessonSection(lesson.getTitle(), lessonSection);
                mCourseLearnPageScrollView.scrollTo(0, 0);
                showPageView(true);
                if (mCurrentLessonSectionIndex == mLessonSections.size() - 1) {
                    mCourseNextButton.setEnabled(false);
                } else if (mCurrentLessonSectionIndex > 0) {
                    mCourseBackButton.setEnabled(true);
                }
                if (mBookmarkModel != null) {
                    mCourseBookmarkButton.setSelected(true);
                } else {
                    mCourseBookmarkButton.setSelected(false);

                }
                // Hides the snapshot when its slide-out ends. Until then, the gesture detector
                // swallows scrolls.
                Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
                outAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation outAnimation) {
                    }

                    @Override public void onAnimationRepeat(Animation outAnimation) {
                    }

                    @Override public void onAnimationEnd(Animation outAnimation) {
                        mCourseLearnSnapImaveView.setVisibility(View.INVISIBLE);
                    }
                });
                mCourseLearnSnapImaveView.startAnimation(outAnimation);
                Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
                inAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {
                    }

                    @Override public void onAnimationRepeat(Animation animation) {
                    }

                    @Override public void onAnimationEnd(Animation animation) {
                    }
                });
                mCourseLearnPageScrollView.startAnimation(inAnimation);
            }
        } else {
            if (mCourseLearnPageLEIRolePlayItemView != null) {
                mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
            } else if (isCourseLEIVideoPlaying()) {
                stopCourseLEIVideoPlaying();
            } else {
                Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_bounce);
                mCourseLearnPageScrollView.startAnimation(bounceAnimation);
                Toast.makeText(getApplicationContext(), R.string.course_learn_page_end_of_lesson, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mirror of performPageDown for the previous page. It has the same interruption chain,
     * snapshot, save-then-move order and data reload. At the first page it only resets media or
     * bounces, without a toast.
     */
    public void performPageUp() {
        if (mCurrentLessonSectionIndex > 0) {
            if (mCourseLearnPageLEIRolePlayItemView != null) {
                mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
            } else if (isCourseLEIVideoPlaying()) {
                stopCourseLEIVideoPlaying();
            } else if (isCourseLEIAudioPlaying()) {
                stopCourseLEIAudioPlaying();
            } else if (isCourseLEIAudioRecording()) {
                stopCourseLEIAudioRecording();
            } else {
                try {

                    Bitmap snapshotBitmap = Bitmap.createBitmap(mCourseLearnPageScrollView.getWidth(), mCourseLearnPageScrollView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(snapshotBitmap);
                    canvas.translate(0, -mCourseLearnPageScrollView.getScrollY());
                    mCourseLearnPageView.draw(canvas);
                    mCourseLearnSnapImaveView.setImageBitmap(snapshotBitmap);
                    mCourseLearnSnapImaveView.setVisibility(View.VISIBLE);
                } catch (OutOfMemoryError e) {
                    MobclickAgent.reportError(this, e);
                }
                if (mAudioPlayer != null) {
                    stopCourseAudio();
                    hideAudioControl(false);
                    resetAudioControl();
                }
                if (mVideoPlayer != null) {
                    stopCourseVideo();
                    hideVideoControl(false);
                    resetVideoControl();
                }
                Lesson lesson = mStoreCourse.getCourse().getLessons().get(mLessonPosition);
                ArrayList<LessonSection> lessonSections = lesson.getSections();
                // Saves the page being left before the index moves back.
                countPageView();
                mCurrentLessonSectionIndex--;
                syncPageRecord();
                initPageData();
                LessonSection lessonSection = lessonSections.get(mCurrentLessonSectionIndex);
                mCourseLearnPageView.setLessonSection(lesson.getTitle(), lessonSection);
                mCourseLearnPageScrollView.scrollTo(0, 0);
                showPageView(true);
                // After a step back the index is below size - 1, so Next is enabled again on every
                // page except the first. On the first page only Back is disabled.
                if (mCurrentLessonSectionIndex == 0) {
                    mCourseBackButton.setEnabled(false);
                } else if (mCurrentLessonSectionIndex != lessonSections.size()) {
                    mCourseNextButton.setEnabled(true);
                }
                if (mBookmarkModel != null) {
                    mCourseBookmarkButton.setSelected(true);
                } else {
                    mCourseBookmarkButton.setSelected(false);

                }
                Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
                outAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation outAnimation) {
                    }

                    @Override public void onAnimationRepeat(Animation outAnimation) {
                    }

                    @Override public void onAnimationEnd(Animation outAnimation) {
                        mCourseLearnSnapImaveView.setVisibility(View.INVISIBLE);
                    }
                });
                mCourseLearnSnapImaveView.startAnimation(outAnimation);
                Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
                inAnimation.setAnimationListener(new AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {
                    }

                    @Override public void onAnimationRepeat(Animation animation) {
                    }

                    @Override public void onAnimationEnd(Animation animation) {
                    }
                });
                mCourseLearnPageScrollView.startAnimation(inAnimation);
            }
        } else {
            if (mCourseLearnPageLEIRolePlayItemView != null) {
                mCourseLearnPageLEIRolePlayItemView.setStage(CourseLearnPageLEIRolePlayItemView.COURSE_LEARN_PAGE_LEI_ROLE_PLAY_STAGE_SELECTING);
                mCourseLearnPageLEIRolePlayItemView = null;
            } else if (isCourseLEIVideoPlaying()) {
                stopCourseLEIVideoPlaying();
            } else {
                Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_bounce);
                mCourseLearnPageScrollView.startAnimation(bounceAnimation);
            }
        }
    }

    /**
     * The records for the current page; initPageData replaces both on every page change.
     */
    public StudyRecord studyRecord() {
        return mStudyRecord;
    }

    public StudyRecord syncRecord() {
        return mSyncRecord;
    }
    
    /**
     * For a lesson whose status is 1, fills a dialog from CommonUtils with a fixed message and
     * button label. The button sets the status to 0, stores the lesson and broadcasts
     * LessonActivitiesActivity.ACTION so that its list refreshes, then closes this screen. It
     * dismisses the dialog through CommonUtils' static dialog field.
     */
    public void showMyDialog(){
        
    
        if(mLesson.getStatus()==1){
            Dialog diyDialog = CommonUtils.getDialog(this);
            TextView textView = (TextView) diyDialog.findViewById(R.id.forward_name);
            textView.setText("音视频文件被删除或已损坏需要重新下载才能学习");
            TextView diy_btn_no = (TextView) diyDialog.findViewById(R.id.forward_confirm);
            diy_btn_no.setText("去下载");
            diy_btn_no.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View btnView) {
                    CommonUtils.dialog.dismiss();
                    mLesson.setStatus(0);
                    ManagerFactory.managerFactory().courseManager().updateLesson(mStoreCourse.getId(), mLesson);
                    sendBroadcast(new Intent(LessonActivitiesActivity.ACTION));// 刷新
                    finish();
                }
            });
        }
    }
    
    /**
     * Loads the stored study record, creates a new sync record, and finds the note and bookmark
     * for the current course, lesson and page. The course id string is parsed as an integer. If
     * parsing or a database call fails, the error is logged, and fields not yet assigned keep the
     * previous page's values.
     */
    private void initPageData() {
        try {
            mStudyRecord = StudyRecordDao.getInstance(getBaseContext()).getStudyRecord(Integer.valueOf(mStoreCourse.getId()),
                    mLessonPosition, mLessonPosition, mCurrentLessonSectionIndex);
            mSyncRecord = SyncRecordDao.getInstance(getBaseContext()).newStudyRecord(Integer.valueOf(mStoreCourse.getId()),
                    mLessonPosition, mLessonPosition, mCurrentLessonSectionIndex);
            LogUtil.err("recordID=" + mSyncRecord.getId());
            mNote = NoteDao.getInstance(getBaseContext()).findOne(Integer.valueOf(mStoreCourse.getId()), mLessonPosition, mLessonPosition, mCurrentLessonSectionIndex);
            mBookmarkModel = BookmarkDao.getInstance(getBaseContext()).findOne(Integer.valueOf(mStoreCourse.getId()), mLessonPosition, mLessonPosition, mCurrentLessonSectionIndex);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

}
