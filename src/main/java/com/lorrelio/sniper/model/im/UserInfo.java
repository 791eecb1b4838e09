package com.lorrelio.sniper.model.im;

/**
 * The IM identity of the signed-in user for this process: identifier and user signature.
 */
public class UserInfo {
    private static UserInfo instance = new UserInfo();

    private String id;
    private String userSig;

    public static UserInfo getInstance() {
        return instance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }
}
