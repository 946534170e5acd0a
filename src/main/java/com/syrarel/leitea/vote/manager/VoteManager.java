/*
 * Gives callers one method per vote operation, each taking the request arguments and a callback,
 * and forwards them to a newly constructed VoteLoader. Each method registers an anonymous adapter
 * that translates the loader's listener interface into the manager's own callback interface, then
 * starts the request. Because every call uses its own loader, concurrent operations cannot
 * overwrite each other's request type or listener. Only the stored context is shared between
 * calls.
 */
package com.syrarel.leitea.vote.manager;

import android.content.Context;

import com.syrarel.leitea.vote.loader.VoteLoader;
import com.syrarel.leitea.vote.model.TestVoteBean;
import com.syrarel.leitea.vote.model.VoteBean;
import com.syrarel.leitea.vote.model.VoteDetailBean;
import com.syrarel.leitea.vote.model.VoteOngoingBean;
import com.syrarel.leitea.vote.model.Vote_Item_nameBean;

public class VoteManager {

    /**
     * Passed to every VoteLoader this manager creates, which uses it for the base loader and to
     * fetch its cache.
     */
    private Context mContext;

    /**
     * Callback for the paged vote list; the bean passed on success is the same one the loader also
     * caches for that class.
     */
    public interface VoteManagerCallBack {
        public void requestAllVoteListSuccessed(VoteBean voteBean);

        public void requestAllVoteListFailed();
    }

    public interface VoteDetailManagerCallBack {
        public void requestVoteDetailSuccessed(VoteDetailBean voteDetailBean);

        public void requestVoteDetailFailed();
    }

    public interface VoteDeleteManagerCallBack {
        public void requestVoteDeleteSuccessed();

        public void requestVoteDeleteFailed();
    }

    public interface VoteReleaseManagerCallBack {
        public void requestVoteReleaseSuccessed();

        public void requestVoteReleaseFailed();
    }

    public interface VoteItemDetailNameManagerCallBack {
        public void requestVoteDetailNameSuccessed(Vote_Item_nameBean vote_item_nameBean);

        public void requestVoteDetailNameFailed();
    }

    /**
     * Receives the id of a newly saved vote as the decimal string the loader builds from the
     * reply.
     */
    public interface VoteTest {
        public void testSuccessed(String voteId);

        public void testFailed();
    }

    public interface VoteOngoingManagerCallBack{
        public void getVoteOngoingSuccessed(VoteOngoingBean voteOngoingBean);
        public void getVoteOngoingFailed();
    }

    public VoteManager(Context mContext) {
        this.mContext = mContext;
    }

    public void getVoteOngoing(String classId,String userId,final VoteOngoingManagerCallBack voteOngoingManagerCallBack){
         VoteLoader loader = new VoteLoader(mContext);
        // The listener is registered before the request starts because the loader dispatches to it
        // without a null check.
        loader.requestVoteOngoingCallback(new VoteLoader.RequestVoteOngoing() {
            @Override
            public void requestVoteOngoingSuccessed(VoteOngoingBean voteOngoingBean) {
                voteOngoingManagerCallBack.getVoteOngoingSuccessed(voteOngoingBean);
            }

            @Override
            public void requestVoteOngoingFailed() {
                voteOngoingManagerCallBack.getVoteOngoingFailed();
            }
        });
        loader.getVoteOngoing(classId,userId);
    }

    public void testVote(TestVoteBean test,final VoteTest voteTest) {
        VoteLoader loader = new VoteLoader(mContext);
        loader.Request_VoteTest(new VoteLoader.Request_VoteTest() {
            @Override
            public void request_TestSuccessed(String voteId) {
                voteTest.testSuccessed(voteId);
            }

            // Failure carries no reason: a false success flag and an unparsable reply arrive here
            // alike.
            @Override
            public void request_TestFailed() {
                voteTest.testFailed();
            }
        });
        // The loader serializes the bean to JSON and posts it as the request body.
        loader.test_Vote(test);
    }

    public void getVOteItemDetailName(String optionId, String classId, String userId, final VoteItemDetailNameManagerCallBack voteItemDetailNameManagerCallBack) {
        VoteLoader loader = new VoteLoader(mContext);
        loader.requestVote_ItemNameDetail(new VoteLoader.RequestVoteNameDetail() {
            @Override
            public void requestVoteNameDetailSuccessed(Vote_Item_nameBean vote_item_nameBean) {
                voteItemDetailNameManagerCallBack.requestVoteDetailNameSuccessed(vote_item_nameBean);
            }


            @Override
            public void requestVoteNameDetailFailed() {
                voteItemDetailNameManagerCallBack.requestVoteDetailNameFailed();
            }
        });
        loader.getItemVoteName(optionId, classId, userId);
    }

    public void releaseVote(String voteId, String userId, final VoteReleaseManagerCallBack voteReleaseManagerCallBack) {
        VoteLoader loader = new VoteLoader(mContext);
        loader.setRequestVoteRelease(new VoteLoader.RequestVoteRelease() {
            @Override
            public void requestVoteReleaseSuccessed() {
                voteReleaseManagerCallBack.requestVoteReleaseSuccessed();
            }

            @Override
            public void requestVoteReleaseFailed() {
                voteReleaseManagerCallBack.requestVoteReleaseFailed();
            }
        });
        loader.releaseVote(voteId, userId);
    }


    public void deleteVote(String voteId, String classId, String userId, final VoteDeleteManagerCallBack voteDeleteManagerCallBack) {
        VoteLoader loader = new VoteLoader(mContext);
        loader.setRequestVoteDelete(new VoteLoader.RequestVoteDelete() {
            @Override
            public void requestVoteDeleteSuccessed() {
                voteDeleteManagerCallBack.requestVoteDeleteSuccessed();
            }

            // The loader's delete failure method is named requestVoteFailed; it maps onto
            // requestVoteDeleteFailed here.
            @Override
            public void requestVoteFailed() {
                voteDeleteManagerCallBack.requestVoteDeleteFailed();
            }
        });

        loader.deleteVote(voteId, classId, userId);

    }

    public void getVoteDetail(String voteId, String classId, String userId, final VoteDetailManagerCallBack voteDetailManagerCallBack) {
        VoteLoader loader = new VoteLoader(mContext);
        // The loader's detail listener reuses the list method names, but these calls carry detail
        // results and are forwarded to the detail callback.
        loader.requestVoteDetailCallback(new VoteLoader.RequestVoteDatail() {
            @Override
            public void requestVoteListSuccessed(VoteDetailBean voteDetailBean) {
                voteDetailManagerCallBack.requestVoteDetailSuccessed(voteDetailBean);
            }

            @Override
            public void requestVoteListFailed() {
                voteDetailManagerCallBack.requestVoteDetailFailed();
            }
        });
        loader.getVoteDetail(voteId, classId, userId);
    }

    /**
     * pageSize and pageNumber are strings inserted directly into the request path, so callers pass
     * them already formatted, e.g. "20" and "1".
     */
    public void getVoteList(String classId, String pageSize, String pageNumber, String userId, final VoteManagerCallBack voteManagerCallBack) {
        VoteLoader loader = new VoteLoader(mContext);
        loader.requestVoteListCallback(new VoteLoader.RequestVoteList() {
            @Override
            public void requestVoteListSuccessed(VoteBean voteBean) {
                voteManagerCallBack.requestAllVoteListSuccessed(voteBean);
            }

            @Override
            public void requestVoteListFailed() {
                voteManagerCallBack.requestAllVoteListFailed();
            }
        });
        loader.getVoteList(classId, pageSize, pageNumber, userId);
    }


}
