package com.lorrelio.sniper.model;

import com.lorrelio.sniper.utils.ResProvider;

/**
 * The data of the login replies, {token, user}, and the process-wide session: getInstance() holds
 * the server token (null or "" = logged out), kept in the "UserInfo" preferences so that it
 * survives an app restart.
 */
public class UserInfoFromService {
    private static UserInfoFromService instance;

    private String token;
    private UserProfile user;

    public static synchronized UserInfoFromService getInstance() {
        if (instance == null) {
            instance = new UserInfoFromService();
            instance.token = ResProvider.sharePreferences("UserInfo").getString("token", null);
        }
        return instance;
    }

    public String getToken() {
        return token;
    }

    /**
     * Also stores the token; null removes it.
     */
    public void setToken(String token) {
        this.token = token;
        ResProvider.sharePreferences("UserInfo").edit().putString("token", token).apply();
    }

    public UserProfile getUser() {
        return user;
    }
}
