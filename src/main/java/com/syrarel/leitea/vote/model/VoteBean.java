/*
 * Maps the vote list response: a total count plus one entry per vote. Each entry holds the vote's
 * own fields, its publisher, the voted and student counts, and the options with their own counts.
 * Only getters are given, and the fields are filled from the parsed response. Every nested class
 * is Serializable too, because Java serialization of the whole bean needs each object it reaches
 * to be serializable.
 */
package com.syrarel.leitea.vote.model;

import java.io.Serializable;
import java.util.List;

/**
 * 投票列表 /vote/list 的返回（Gson 解析，整体存入 ACache，故须可序列化）
 */
public class VoteBean implements Serializable {

    private int totalSize;
    private List<ListEntity> list;

    public int getTotalSize() {
        return totalSize;
    }

    public List<ListEntity> getList() {
        return list;
    }

    /**
     * One vote in the list; VoteDetailBean's vote, publisher and option classes extend the nested
     * classes here, so both responses share these fields.
     */
    public static class ListEntity implements Serializable {

        private VoteEntity vote;
        private PublisherEntity publisher;
        /**
         * Votes cast so far, reported next to studentCount; neither value is derived on the
         * client.
         */
        private int votedCount;
        private int studentCount;
        private List<OptionsEntity> options;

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

        public static class VoteEntity implements Serializable {

            private int id;
            private String title;
            /**
             * Start and end times as raw long values from the response; any conversion into a date
             * is left to the code that shows them.
             */
            private long startDate;
            private long endDate;
            /** 1 草稿，2 已发布 */
            private int state;
            private String picture;
            private int selectableCount;

            public int getId() {
                return id;
            }

            public String getTitle() {
                return title;
            }

            public long getStartDate() {
                return startDate;
            }

            public long getEndDate() {
                return endDate;
            }

            public int getState() {
                return state;
            }

            public String getPicture() {
                return picture;
            }

            public int getSelectableCount() {
                return selectableCount;
            }
        }

        public static class PublisherEntity implements Serializable {

            private String name;
            /** "0" / "1" */
            private String sex;

            public String getName() {
                return name;
            }

            public String getSex() {
                return sex;
            }
        }

        /**
         * One choice of a vote with its own vote count; the same fields are reused by the detail
         * response.
         */
        public static class OptionsEntity implements Serializable {

            private int id;
            private String value;
            private int votedCount;

            public int getId() {
                return id;
            }

            public String getValue() {
                return value;
            }

            public int getVotedCount() {
                return votedCount;
            }
        }
    }
}
