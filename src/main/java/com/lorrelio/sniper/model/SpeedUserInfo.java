/*
 * Extends UserInformation with three more settable fields: a user_id, a virtual avatar string and
 * an end time. None of them is checked or derived here, so unset ones stay null or zero.
 */
package com.lorrelio.sniper.model;

/**
 * 描述： Speed用户
 */
public class SpeedUserInfo extends UserInformation {
    private String user_id;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getVirtualAvatar() {
        return virtualAvatar;
    }

    public void setVirtualAvatar(String virtualAvatar) {
        this.virtualAvatar = virtualAvatar;
    }

    private String virtualAvatar;
    private long endTime;

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
