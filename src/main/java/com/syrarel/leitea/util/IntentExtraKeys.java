/*
 * Central string constants for Intent actions and Intent extra keys, so that the sender and the
 * receiver of an Intent use one shared value instead of repeating literals.
 */
package com.syrarel.leitea.util;

public class IntentExtraKeys
{

    /**
     * The action strings share one prefix and must stay distinct from each other, since matching
     * uses the full string.
     */
    public static final String ACTION_CLASS_DETAIL_UPDATE = "com.syrarel.leiapp.action.classdetailupdate";
    public static final String ACTION_JOIN_EXIT_CLASS = "com.syrarel.leiapp.action.joinexitclass";
    public static final String ACTION_MY_CLASS_RECV_MSG = "com.syrarel.leiapp.action.myclassrecvmsg";

    public static final String ACTION_CLASS_DETAIL = "com.syrarel.leiapp.action.classdetail";
    public static final String ACTION_MY_STORE_COURSES_UPDATE = "com.syrarel.leiapp.action.mystorecourseupdate";
    public static final String ACTION_SYNC_COURSE = "com.syrarel.leiapp.action.sync_course";
    /**
     * Each extra key constant names the screen and the value it carries and ends with that value's
     * type, such as Int, Bool, String or Object, which tells the receiving side which getter to
     * use.
     */
    public static final String GENERIC_ACTIVITY_SUBJECT_POSITION_INT = "GenericActivitySubjectPositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_POSITION_INT = "GenericActivityCoursePositionInt";
    public static final String TUTORIAL_ACTIVITY_SPLASH_BOOL = "TutorialActivitySplashBool";
    public static final String PAY_ACTIVITY_URL_STRING = "PayActivityUrlString";
    public static final String GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT = "GenericActivityCourseLessonPositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT = "GenericActivityCourseLessonSectionPositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_ITEM_POSITION_INT = "GenericActivityCourseLessonSectionItemPositionInt";
    public static final String COURSE_LEARN_IMAGE_ACTIVITY_IMAGE_STRING = "CourseLearnImageActivityImageString";
    public static final String COURSE_LEARN_TRANSCRIPT_ACTIVITY_CONTENT_STRING = "CourseLearnTranscriptActivityContentString";
    /**
     * The stored text differs from the constant's name; only the text travels in the Intent, so it
     * must match on both sides exactly as written.
     */
    public static final String COURSE_LEARN_OPTION_TEST_ANSWER_ACTIVITY_SPLASH_BOOL = "CourseLearnOptionTestAnswerActivityFowwardBool";
    public static final String COMMENT_COMPOSE_ACTIVITY_COMMENT_OBJECT = "CommentComposeActivityCommentObject";
    public static final String COMMENT_ACTIVITY_USER_COMMENT_BOOL = "CommentActivityUserCommentBool";
    public static final String COMMENT_ACTIVITY_USER_COMMENT_CHANGED_BOOL = "CommentActivityUserCommentChangedBool";
    public static final String COMMENT_ACTIVITY_COMMENT_POSITION_INT = "CommentActivityCommentPositionInt";
}
