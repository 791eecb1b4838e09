package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Stand-in for the Facebook SDK's login manager. There is no Facebook app or server here, so
 * logIn signs in the one account of this install at once, without a screen: a 15-digit user id
 * made on the first login and kept in the preferences file "facebook_stand_in". Its token can be
 * checked from the token alone:
 * <pre>
 * token = "FB." + userId + "." + first 16 lower-case hex digits of SHA-256(UTF-8 "fb-login:" + userId)
 * </pre>
 */
public class LoginManager {

    public interface LoginCallback {
        void onLoggedIn(AccessToken accessToken);
    }

    private static LoginManager instance;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Sets the current token and hands it back later on the main thread.
     */
    public void logIn(Activity activity, final LoginCallback callback) {
        String userId = userIdOfThisInstall(activity);
        final AccessToken accessToken = new AccessToken("FB." + userId + "." + sha256Hex("fb-login:" + userId).substring(0, 16), userId);
        AccessToken.setCurrentAccessToken(accessToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLoggedIn(accessToken);
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static String userIdOfThisInstall(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
        String userId = preferences.getString("user_id", null);
        if (userId == null) {
            userId = String.valueOf(100000000000000L + (long) (new Random().nextDouble() * 900000000000000L));
            preferences.edit().putString("user_id", userId).apply();
        }
        return userId;
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
