/*
 * Maps the users who chose one vote option: the option's text and each user's name. Unlike the
 * other vote beans, this class and its nested classes are not Serializable.
 */
package com.syrarel.leitea.vote.model;

import java.util.List;

/**
 * 投票选项的投票人 /vote/getVotedUser 的返回（Gson 解析）
 */
public class Vote_Item_nameBean {

    private OptionEntity option;
    private List<UsersEntity> users;

    public OptionEntity getOption() {
        return option;
    }

    public List<UsersEntity> getUsers() {
        return users;
    }

    public static class OptionEntity {

        private String value;

        public String getValue() {
            return value;
        }
    }

    public static class UsersEntity {

        private String name;

        public String getName() {
            return name;
        }
    }
}
