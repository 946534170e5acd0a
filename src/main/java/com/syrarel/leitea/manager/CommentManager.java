/*
 * Wraps a single CommentLoader to list, count, create, reply to and delete comments, passing each
 * result to the CommentManagerCallback given with the latest request. Each public request stores
 * its callback, makes sure the loader exists and then calls the matching loader method. The loader
 * is built once with the token, user ID and name of the AccountManager's current user. Each later
 * request first cancels the request in flight.
 */
package com.syrarel.leitea.manager;

import android.content.Context;

import com.syrarel.leitea.entity.Comment;
import com.syrarel.leitea.loader.CommentLoader;

import java.util.ArrayList;

public class CommentManager {

    /**
     * Registered once on the loader and kept for its lifetime. Each event goes to whatever
     * callback the field holds at that moment and is dropped when the field is null. Because every
     * request overwrites the field, any answer still arriving from an earlier request reaches the
     * newest caller.
     */
    private CommentLoader.CommentLoaderCallback mCommentLoaderCallback = new CommentLoader.CommentLoaderCallback() {

        @Override
        public void onCommentsCountRequestFinish(int count) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsCountRequestFinish(count);
            }
        }

        @Override
        public void onCommentsCountRequestFail(String error) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsCountRequestFail(error);
            }
        }

        @Override
        public void onCommentsRequestFinish(ArrayList<Comment> comments,
                                            int lastPageIndex) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsRequestFinish(comments,
                        lastPageIndex);
            }
        }

        @Override
        public void onCommentsRequestFail(String error) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsRequestFail(error);
            }
        }

        @Override
        public void onCommentCreateRequestFinish(Comment comment) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentCreateRequestFinish(comment);
            }
        }

        @Override
        public void onCommentCreateRequestFail(String error) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentCreateRequestFail(error);
            }
        }

        @Override
        public void onCommentDeleteRequestFinish(String comment) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentDeleteRequestFinish(comment);
            }
        }

        @Override
        public void onCommentDeleteRequestFail(String error) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentDeleteRequestFail(error);
            }
        }

        @Override
        public void onCommentsReplyRequestFinish(
                ArrayList<Comment> comments) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsReplyRequestFinish(comments);
            }
        }

        @Override
        public void onCommentsReplyRequestFail(String error) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsReplyRequestFail(error);
            }
        }

        @Override
        public void onCommentReplyRequestFinish(Comment comment) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentReplyRequestFinish(comment);
            }
        }

        @Override
        public void onCommentReplyRequestFail(String error) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentReplyRequestFail(error);
            }
        }

        @Override
        public void onCommentsUserRequestFinish(ArrayList<Comment> comments) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsUserRequestFinish(comments);
            }
        }

        @Override
        public void onCommentsUserRequestFail(String error) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsUserRequestFail(error);
            }
        }
    };
    /**
     * Built lazily by checkCommentLoader and never set back to null, so the credentials it was
     * given stay in use for this manager's lifetime.
     */
    private CommentLoader mCommentLoader;
    /**
     * Callback of the most recent request; it is null until the first request.
     */
    private CommentManagerCallback mCommentManagerCallback;
    private Context mContext;

    public CommentManager(Context context) {
        // Keeps the application context, so the long-lived loader holds no reference to a
        // short-lived caller such as an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Requests one page of a course's comments. pageIndex goes to the loader unchanged, and the
     * result arrives through onCommentsRequestFinish or onCommentsRequestFail.
     */
    public void requestComments(String courseId, int pageIndex,
                                CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestComments(courseId, pageIndex);
    }

    /**
     * The count arrives through onCommentsCountRequestFinish, or an error through
     * onCommentsCountRequestFail.
     */
    public void requestCommentsCount(String courseId,
                                     CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestCommentsCount(courseId);
    }

    public void requestReplyComments(String replyId,
                                     CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestReplyComments(replyId);
    }

    /**
     * Pages like requestComments, but results come through the user-comments callback pair.
     */
    public void requestUserComments(String courseId, int pageIndex,
                                    CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestUserComments(courseId, pageIndex);
    }

    public void requestCreateComment(String courseId, String content,
                                     CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestCreateComment(courseId, content);
    }

    /**
     * Posts content as a reply; the result comes back as a single Comment through
     * onCommentReplyRequestFinish.
     */
    public void requestReplyComment(String courseID, String replyID,
                                    String content, CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestReplyComment(courseID, replyID, content);
    }

    /**
     * The id goes to the loader as is; success reports a string through
     * onCommentDeleteRequestFinish.
     */
    public void requestDeleteComment(String courseId,
                                     CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestDeleteComment(courseId);
    }

    /**
     * Must run before every loader call. On first use it reads the current user from
     * AccountManager, which must not be null, and copies its token, ID and name into the loader.
     * Later calls only cancel the request in flight, so a change of user afterwards is not picked
     * up.
     */
    private void checkCommentLoader() {
        if (mCommentLoader == null) {
            mCommentLoader = new CommentLoader(mContext);
            AccountManager accountManager = ManagerFactory.managerFactory()
                    .accountManager();
            mCommentLoader.setToken(accountManager.getUser().getToken());
            mCommentLoader.setUserId(accountManager.getUser().getUserID());
            mCommentLoader.setUserName(accountManager.getUser().getName());
            mCommentLoader.setCommentLoaderCallback(mCommentLoaderCallback);
        } else {
            mCommentLoader.cancel();
        }
    }

    /**
     * Results of the request methods above, with one success and one failure method per request
     * type.
     */
    public interface CommentManagerCallback {
        void onCommentsCountRequestFinish(int count);

        void onCommentsCountRequestFail(String error);

        public void onCommentsRequestFinish(ArrayList<Comment> comments,
                                            int lastPageIndex);

        public void onCommentsRequestFail(String error);

        void onCommentCreateRequestFinish(Comment comment);

        void onCommentCreateRequestFail(String error);

        void onCommentDeleteRequestFinish(String comment);

        void onCommentDeleteRequestFail(String error);

        void onCommentsReplyRequestFinish(
                ArrayList<Comment> comments);

        void onCommentsReplyRequestFail(String error);

        void onCommentReplyRequestFinish(Comment comment);

        void onCommentReplyRequestFail(String error);

        void onCommentsUserRequestFinish(ArrayList<Comment> comments);

        void onCommentsUserRequestFail(String error);
    }
}
