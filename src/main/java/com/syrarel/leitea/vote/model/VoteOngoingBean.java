/*
 * Holds a success flag and a list of UnfinishedEntity records, each pairing a vote id with a voted
 * count; all members are plain getters and setters, and unfinished stays null until set.
 */
package com.syrarel.leitea.vote.model;

import java.util.List;

public class VoteOngoingBean {

    private boolean success;
    private List<UnfinishedEntity> unfinished;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setUnfinished(List<UnfinishedEntity> unfinished) {
        this.unfinished = unfinished;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<UnfinishedEntity> getUnfinished() {
        return unfinished;
    }

    /**
     * One record per vote, holding its id and its voted count as plain ints.
     */
    public static class UnfinishedEntity {

        private int voteId;
        private int votedCount;

        public void setVoteId(int voteId) {
            this.voteId = voteId;
        }

        public void setVotedCount(int votedCount) {
            this.votedCount = votedCount;
        }

        public int getVoteId() {
            return voteId;
        }

        public int getVotedCount() {
            return votedCount;
        }
    }
}
