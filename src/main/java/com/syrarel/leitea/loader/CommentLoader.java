/*
 * Wraps a remote course-comment service: each public request method records which of seven request
 * kinds is in flight, stores the ids it needs, builds a URL from SERVICE_HOST and sends a GET,
 * POST or DELETE through BaseLoader. handleResponse then parses the JSON body into Comment objects
 * or a count, keyed on that recorded kind. handleSucceed and handleFail pass the outcome to a
 * single CommentLoaderCallback and clear the fields that request used. All request kinds share the
 * same instance fields, so the handlers act on whichever request was started last.
 */
package com.syrarel.leitea.loader;

import android.content.Context;

import com.syrarel.leitea.entity.Comment;
import com.syrarel.leitea.util.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentLoader extends BaseLoader {

    /**
     * Request-kind codes kept in mCommentLoaderRequestType; every handler branches on them with
     * the same if/else chain, so a new kind needs a branch in handleResponse, handleSucceed and
     * handleFail.
     */
    private static final int COMMENT_LOADER_REQUEST_TYPE_LIST = 0;
    private static final int COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST = 1;
    private static final int COMMENT_LOADER_REQUEST_TYPE_USER_LIST = 2;
    private static final int COMMENT_LOADER_REQUEST_TYPE_CREATE = 3;
    private static final int COMMENT_LOADER_REQUEST_TYPE_REPLY = 4;
    private static final int COMMENT_LOADER_REQUEST_TYPE_DELETE = 5;
    private static final int COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT = 6;

    /**
     * Every template takes SERVICE_HOST first and ends in the same role query. COUNT and DELETE
     * expand to the same path for an id, and only the HTTP method (GET or DELETE) tells them
     * apart. For example, requestComments("c1", 20) yields SERVICE_HOST +
     * "/course/comments/c1/20?role=8".
     */
    private static final String COMMENT_LOADER_LIST_FORMAT = "%s/course/comments/%s/%d?role=8";
    private static final String COMMENT_LOADER_COUNT_FORMAT = "%s/course/comments/%s?role=8";
    private static final String COMMENT_LOADER_REPLY_LIST_FORMAT = "%s/course/comments/replies/%s/?role=8";
    private static final String COMMENT_LOADER_USER_LIST_FORMAT = "%s/course/comments/%s/%s/%d?role=8";
    private static final String COMMENT_LOADER_CREATE_FORMAT = "%s/course/comments/%s/%s?role=8";
    private static final String COMMENT_LOADER_DELETE_FORMAT = "%s/course/comments/%s?role=8";

    /**
     * Receives every result. While it is null, handleResponse skips parsing and returns true, and
     * handleSucceed and handleFail do nothing.
     */
    private CommentLoaderCallback mCommentLoaderCallback;

    /**
     * Set by each request method before it executes and read by all three handlers to choose a
     * branch.
     */
    private int mCommentLoaderRequestType;

    private String mUserId;
    private String mUserName;

    private String mCourseId;
    /**
     * Filled from "total" in a list response or from "count" in a count response. It is reset to 0
     * only after a count request ends.
     */
    private int mCount;
    private String mCommentId;
    /**
     * Results from handleResponse, read by handleSucceed. A null value there is reported as a
     * failure, so request methods clear them first.
     */
    private ArrayList<Comment> mComments;
    private Comment mComment;

    public CommentLoader(Context context) {
        super(context);
    }

    public void setCommentLoaderCallback(CommentLoaderCallback commentLoaderCallback) {
        mCommentLoaderCallback = commentLoaderCallback;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * The start index is formatted with %d as the last path segment, so a caller pages by passing
     * the offset of the first comment wanted.
     */
    public void requestComments(String courseId, int startIndex) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_LIST;

        mCourseId = courseId;
        // Clearing here makes an empty response end up as onCommentsRequestFail, because
        // handleResponse then leaves mComments null.
        mComments = null;
        setUrl(String.format(COMMENT_LOADER_LIST_FORMAT, SERVICE_HOST, courseId, startIndex));

        executeGet();
    }

    public void requestReplyComments(String commentId) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST;

        mCommentId = commentId;
        mComments = null;

        setUrl(String.format(COMMENT_LOADER_REPLY_LIST_FORMAT, SERVICE_HOST, commentId));

        executeGet();
    }

    public void requestCommentsCount(String courseId) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT;

        mCourseId = courseId;
        // The count result is held in mCount, not mComment; an empty response leaves mCount at its
        // previous value.
        mComment = null;

        setUrl(String.format(COMMENT_LOADER_COUNT_FORMAT, SERVICE_HOST, courseId));

        executeGet();
    }

    /**
     * The user id comes from setUserId, which must be called first; a null id is formatted as the
     * text "null" in the path.
     */
    public void requestUserComments(String courseId, int startIndex) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_USER_LIST;

        setUrl(String.format(COMMENT_LOADER_USER_LIST_FORMAT, SERVICE_HOST, courseId, mUserId, startIndex));

        executeGet();
    }

    /**
     * Posts a JSON body such as {"username":"ann","text":"hi"} to the course/user URL. With
     * org.json, put with a null value removes the key, so a null user name or content is left out
     * of the body.
     */
    public void requestCreateComment(String courseId, String content) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_CREATE;

        mCourseId = courseId;

        setUrl(String.format(COMMENT_LOADER_CREATE_FORMAT, SERVICE_HOST, mCourseId, mUserId));

        JSONObject commentObj = new JSONObject();

        try {
            commentObj.put("username", mUserName);
            commentObj.put("text", content);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        String commentObjString = commentObj.toString();
        executePost(commentObjString);
    }

    /**
     * Uses the same URL as requestCreateComment. The added "parentid" key is what marks the post
     * as a reply to commentId.
     */
    public void requestReplyComment(String courseId, String commentId, String content) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_REPLY;

        mCourseId = courseId;
        mCommentId = commentId;

        setUrl(String.format(COMMENT_LOADER_CREATE_FORMAT, SERVICE_HOST, mCourseId, mUserId));

        JSONObject commentObj = new JSONObject();

        try {
            commentObj.put("username", mUserName);
            commentObj.put("text", content);
            commentObj.put("parentid", commentId);
        } catch (Exception e) {

            e.printStackTrace();
        }

        String commentObjString = commentObj.toString();
        executePost(commentObjString);
    }

    /**
     * The outcome reported later is mCommentId itself, since the delete response body is never
     * parsed.
     */
    public void requestDeleteComment(String commentId) {
        mCommentLoaderRequestType = COMMENT_LOADER_REQUEST_TYPE_DELETE;

        mCommentId = commentId;

        setUrl(String.format(COMMENT_LOADER_DELETE_FORMAT, SERVICE_HOST, mCommentId));

        executeDelete();
    }

    /**
     * Returns false only when parsing throws: malformed JSON, a missing "total", "comments" or
     * "count" key, or a non-numeric number field. An empty or null body counts as success but
     * leaves the result fields unset.
     */
    @Override
    public boolean handleResponse(String response) {

        if (mCommentLoaderCallback != null) {

            if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST) {

                try {

                    if (response != null && !response.equals("")) {

                        JSONObject commentsJsonObject = new JSONObject(response);
                        // The value is turned to a string and parsed, so both 12 and "12" give 12.
                        mCount = Integer.valueOf(commentsJsonObject.get("total").toString());
                        JSONArray commentsJsonArray = commentsJsonObject.getJSONArray("comments");

                        if (commentsJsonArray != null) {

                            mComments = parseCommentsData(commentsJsonArray);
                        }
                    }

                    return true;
                } catch (Exception e) {

                    return false;
                }

            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST) {

                // Reply and user lists arrive as a bare JSON array, unlike the main list, which
                // wraps the array with a total.
                try {

                    if (response != null && !response.equals("")) {

                        JSONArray commentsJsonArray = new JSONArray(response);

                        mComments = parseCommentsData(commentsJsonArray);
                    }

                    return true;
                } catch (Exception e) {

                    return false;
                }

            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_USER_LIST) {

                try {

                    if (response != null && !response.equals("")) {

                        JSONArray commentsJsonArray = new JSONArray(response);

                        mComments = parseCommentsData(commentsJsonArray);
                    }

                    return true;
                } catch (Exception e) {

                    return false;
                }

            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_CREATE) {

                try {

                    if (response != null && !response.equals("")) {

                        JSONObject commentJson = new JSONObject(response);
                        mComment = parseCommentData(commentJson);
                    }

                    return true;
                } catch (Exception e) {

                    return false;
                }

            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY) {

                try {

                    if (response != null && !response.equals("")) {

                        JSONObject commentJson = new JSONObject(response);
                        mComment = parseCommentData(commentJson);
                    }

                    return true;
                } catch (Exception e) {

                    return false;
                }

            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_DELETE) {

                // Nothing is parsed for a delete; the body is ignored.
                return true;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT) {

                try {
                    if (response != null && !response.equals("")) {

                        JSONObject countJson = new JSONObject(response);

                        // A non-numeric value such as "abc" makes Integer.valueOf throw
                        // NumberFormatException, which the catch below turns into false.
                        mCount = Integer.valueOf(countJson.get("count").toString());
                    }

                    return true;
                } catch (Exception e) {

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Turns stored results into callback calls. A null result list or comment becomes the matching
     * Fail call with a null message. Afterwards it clears the fields that request used, so stale
     * data cannot leak into the next request of another kind.
     */
    @Override
    public void handleSucceed() {

        if (mCommentLoaderCallback != null) {

            if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST) {

                if (mComments != null) {

                    // An empty array still produces a non-null empty list, so the caller gets
                    // Finish with zero comments, not Fail.
                    mCommentLoaderCallback.onCommentsRequestFinish(mComments, mCount);
                } else {

                    mCommentLoaderCallback.onCommentsRequestFail(null);
                }

                mCourseId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST) {

                if (mComments != null) {

                    mCommentLoaderCallback.onCommentsReplyRequestFinish(mComments);
                } else {

                    mCommentLoaderCallback.onCommentsReplyRequestFail(null);
                }

                mCommentId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_USER_LIST) {

                if (mComments != null) {

                    mCommentLoaderCallback.onCommentsUserRequestFinish(mComments);
                } else {

                    mCommentLoaderCallback.onCommentsUserRequestFail(null);
                }

                mCourseId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_CREATE) {

                if (mComment != null) {

                    mCommentLoaderCallback.onCommentCreateRequestFinish(mComment);
                } else {

                    mCommentLoaderCallback.onCommentCreateRequestFail(null);
                }

                mCourseId = null;
                mComment = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY) {

                if (mComment != null) {

                    mCommentLoaderCallback.onCommentReplyRequestFinish(mComment);
                } else {

                    mCommentLoaderCallback.onCommentReplyRequestFail(null);
                }

                mCourseId = null;
                mCommentId = null;
                mComment = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_DELETE) {

                // mCommentId was set by requestDeleteComment; it is null here only when that
                // method was called with null.
                if (mCommentId != null) {

                    mCommentLoaderCallback.onCommentDeleteRequestFinish(mCommentId);
                } else {

                    mCommentLoaderCallback.onCommentDeleteRequestFail(null);
                }

                mCommentId = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT) {

                // The count branch never reports failure from here; a missing count shows up as
                // the previous mCount value.
                mCommentLoaderCallback.onCommentsCountRequestFinish(mCount);

                mCourseId = null;
                mCount = 0;
            }
        }
    }

    /**
     * Cancelling sends no callback and leaves the stored ids and results in place until the next
     * request overwrites them.
     */
    @Override
    public void handleCancel() {

    }

    /**
     * Reports failure for the recorded kind with a null message and clears the same fields that
     * handleSucceed would, so every request kind ends with its fields reset.
     */
    @Override
    public void handleFail() {

        if (mCommentLoaderCallback != null) {

            if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST) {

                mCommentLoaderCallback.onCommentsRequestFail(null);
                mCourseId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY_LIST) {

                mCommentLoaderCallback.onCommentsReplyRequestFail(null);
                mCommentId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_USER_LIST) {

                mCommentLoaderCallback.onCommentsUserRequestFail(null);
                mCourseId = null;
                mComments = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_CREATE) {

                mCommentLoaderCallback.onCommentCreateRequestFail(null);
                mCourseId = null;
                mComment = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_REPLY) {

                mCommentLoaderCallback.onCommentReplyRequestFail(null);
                mCourseId = null;
                mComment = null;
                mCommentId = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_DELETE) {

                mCommentLoaderCallback.onCommentDeleteRequestFail(null);
                mCommentId = null;
            } else if (mCommentLoaderRequestType == COMMENT_LOADER_REQUEST_TYPE_LIST_COUNT) {

                mCommentLoaderCallback.onCommentsCountRequestFail(null);
                mCourseId = null;
                mCount = 0;
            }
        }
    }

    @Override
    public void handleDestroy() {

    }

    /**
     * Parses each array element on its own. An element that raises JSONException is logged and
     * skipped, so [good, bad, good] yields a list of two. Any other exception, such as
     * NumberFormatException from "sub_num", is not caught and aborts the whole parse.
     */
    private ArrayList<Comment> parseCommentsData(JSONArray commentsData) {

        ArrayList<Comment> comments = new ArrayList<Comment>();

        for (int commentIndex = 0; commentIndex < commentsData.length(); commentIndex++) {

            try {

                JSONObject commentData = commentsData.getJSONObject(commentIndex);
                Comment comment = parseCommentData(commentData);
                comments.add(comment);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        return comments;
    }

    /**
     * Builds a Comment from one JSON object. "sub_num" is optional and defaults to 0. A date that
     * does not match the pattern leaves the date null instead of failing. The course id comes from
     * mCourseId at the time of parsing, not from the JSON.
     */
    private Comment parseCommentData(JSONObject commentData) throws JSONException {

        String id = JsonUtil.getString(commentData, "id");
        String content = JsonUtil.getString(commentData, "text");

        try {

            // Re-decodes the string's bytes, taken in the platform default charset, as UTF-8. If
            // UTF-8 is unsupported, the text is kept as read.
            content = new String(content.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        String userName = JsonUtil.getString(commentData, "username");
        String userId = JsonUtil.getString(commentData, "userid");
        String dateString = JsonUtil.getString(commentData, "date");

        int replyCount = 0;

        if (commentData.has("sub_num")) {

            replyCount = Integer.valueOf(commentData.get("sub_num").toString());
        }

        Comment comment = new Comment();

        comment.setId(id);
        comment.setContent(content);
        comment.setCourseId(mCourseId);
        comment.setReplyCount(replyCount);

        comment.setUserId(userId);
        comment.setUserName(userName);

        // The pattern expects a four-digit year, month, day, then 24-hour time with seconds,
        // separated by "-", a space and ":". Parsing uses the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;

        try {

            date = dateFormat.parse(dateString);
        } catch (ParseException e) {

            e.printStackTrace();
        }

        comment.setDate(date);

        return comment;
    }

    /**
     * Each request kind has one Finish/Fail pair. Every Fail call made by this class passes null
     * as the message.
     */
    public interface CommentLoaderCallback {

        public void onCommentsRequestFinish(ArrayList<Comment> comments, int count);

        public void onCommentsRequestFail(String message);

        public void onCommentsReplyRequestFinish(ArrayList<Comment> comments);

        public void onCommentsReplyRequestFail(String message);

        public void onCommentsUserRequestFinish(ArrayList<Comment> comments);

        public void onCommentsUserRequestFail(String message);

        public void onCommentCreateRequestFinish(Comment comment);

        public void onCommentCreateRequestFail(String message);

        public void onCommentReplyRequestFinish(Comment comment);

        public void onCommentReplyRequestFail(String message);

        public void onCommentDeleteRequestFinish(String commentId);

        public void onCommentDeleteRequestFail(String message);

        public void onCommentsCountRequestFinish(int count);

        public void onCommentsCountRequestFail(String message);
    }
}
