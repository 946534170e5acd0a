/*
 * Carries the data for one vote as a plain bean: a VoteEntity with the vote's header fields, a
 * list of OptionsEntity entries, the ids of the classes it targets and a user id. Every member is
 * a bare getter or setter with no checks, so nulls and any int values pass through unchanged, and
 * the lists are stored and returned as the same references the caller supplied.
 */
package com.syrarel.leitea.vote.model;

import java.io.Serializable;
import java.util.List;

public class TestVoteBean {

    private VoteEntity vote;
    /**
     * Kept apart from VoteEntity.userId; setting one never updates the other.
     */
    private int userId;
    private List<OptionsEntity> options;
    /**
     * Ids of the classes the vote is aimed at; null until setClassIds is called.
     */
    private List<Integer> classIds;

    public void setVote(VoteEntity vote) {
        this.vote = vote;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setOptions(List<OptionsEntity> options) {
        this.options = options;
    }

    public void setClassIds(List<Integer> classIds) {
        this.classIds = classIds;
    }

    public VoteEntity getVote() {
        return vote;
    }

    public int getUserId() {
        return userId;
    }

    public List<OptionsEntity> getOptions() {
        return options;
    }

    public List<Integer> getClassIds() {
        return classIds;
    }

    /**
     * Nested static so it can be built and serialized without an outer instance; holds the vote's
     * title, selectable count, state, user id, start and end times and picture as plain fields.
     */
    public static class VoteEntity implements Serializable {

        private String title;
        private int selectableCount;
        private int state;
        private int userId;
        private long startDate;
        private long endDate;
        private String picture;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSelectableCount(int selectableCount) {
            this.selectableCount = selectableCount;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public void setStartDate(long startDate) {
            this.startDate = startDate;
        }

        public void setEndDate(long endDate) {
            this.endDate = endDate;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getTitle() {
            return title;
        }

        public int getSelectableCount() {
            return selectableCount;
        }

        public int getState() {
            return state;
        }

        public int getUserId() {
            return userId;
        }

        public long getStartDate() {
            return startDate;
        }

        public long getEndDate() {
            return endDate;
        }

        public String getPicture() {
            return picture;
        }
    }

    /**
     * One option: an int type paired with a string value, both stored exactly as given.
     */
    public static class OptionsEntity implements Serializable {

        private int type;
        private String value;

        public void setType(int type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }
}
