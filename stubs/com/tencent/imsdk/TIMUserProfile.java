// Stand-in for the Tencent IM SDK's user profile.
package com.tencent.imsdk;

public class TIMUserProfile {

    private final String identifier;
    String nickName = "";
    String faceUrl = "";
    long birthday;

    TIMUserProfile(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getNickName() {
        return nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    /**
     * The birth year the app stored.
     */
    public long getBirthday() {
        return birthday;
    }
}
