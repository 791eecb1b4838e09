/*
 * Mutable holder for one chat entry. It pairs a Tencent IM TIMConversation with the partner's
 * TIMUserProfile, a user_id, an IM username, an end time and two boolean flags, ifShowVIP and
 * ifShowSpeed. It has no logic: each getter returns what was last set, and unset fields stay null,
 * false or zero.
 */
package com.lorrelio.sniper.model;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMUserProfile;

public class ChatInfo {
    public boolean isIfShowVIP() {
        return ifShowVIP;
    }

    public void setIfShowVIP(boolean ifShowVIP) {
        this.ifShowVIP = ifShowVIP;
    }

    private boolean ifShowVIP;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    private String user_id;

    public boolean isIfShowSpeed() {
        return ifShowSpeed;
    }

    public void setIfShowSpeed(boolean ifShowSpeed) {
        this.ifShowSpeed = ifShowSpeed;
    }

    private boolean ifShowSpeed;

    public String getImUsername() {
        return imUsername;
    }

    public void setImUsername(String imUsername) {
        this.imUsername = imUsername;
    }

    private String imUsername;

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * No unit is implied here; the value is stored and returned as given.
     */
    private long endTime;

    /**
     * The accessors for userProfile are at the end of the class, after the conversation ones.
     */
    private TIMUserProfile userProfile;

    public TIMConversation getConversation() {
        return conversation;
    }

    public void setConversation(TIMConversation conversation) {
        this.conversation = conversation;
    }

    private TIMConversation conversation;

    public void setUserProfile(TIMUserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public TIMUserProfile getUserProfile() {
        return userProfile;
    }
}
