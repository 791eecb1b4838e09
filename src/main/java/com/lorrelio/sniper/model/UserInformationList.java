package com.lorrelio.sniper.model;

import java.util.List;

/**
 * The data of the likedMe and matches replies: {"list": [...], "num": n}.
 */
public class UserInformationList {
    private List<UserInformation> list;
    /**
     * Total count, e.g. of the users who liked me.
     */
    private int num;

    public List<UserInformation> getList() {
        return list;
    }

    public int getNum() {
        return num;
    }
}
