/*
 * Maps the detail response of one vote: the same vote, publisher and option fields as a list
 * entry, plus the names of users who have not voted. Its nested vote, publisher and option classes
 * are empty subclasses of VoteBean's classes. They inherit those fields and Serializable, so the
 * whole bean can be passed on as one object.
 */
package com.syrarel.leitea.vote.model;

import java.io.Serializable;
import java.util.List;

/**
 * 投票详情 /vote/detail 的返回（Gson 解析，经 Intent 传递，故须可序列化）
 */
public class VoteDetailBean implements Serializable {

    private VoteEntity vote;
    private PublisherEntity publisher;
    private int votedCount;
    private int studentCount;
    private List<OptionsEntity> options;
    private List<NotVoteUserEntity> notVoteUser;

    public VoteEntity getVote() {
        return vote;
    }

    public PublisherEntity getPublisher() {
        return publisher;
    }

    public int getVotedCount() {
        return votedCount;
    }

    public int getStudentCount() {
        return studentCount;
    }

    public List<OptionsEntity> getOptions() {
        return options;
    }

    public List<NotVoteUserEntity> getNotVoteUser() {
        return notVoteUser;
    }

    /** The same vote fields as in the list (VoteBean). */
    public static class VoteEntity extends VoteBean.ListEntity.VoteEntity {
    }

    public static class PublisherEntity extends VoteBean.ListEntity.PublisherEntity {
    }

    public static class OptionsEntity extends VoteBean.ListEntity.OptionsEntity {
    }

    /**
     * Only the name of each user who has not voted is read from the response.
     */
    public static class NotVoteUserEntity implements Serializable {

        private String name;

        public String getName() {
            return name;
        }
    }
}
