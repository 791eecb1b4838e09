// Stand-in for the app's face of Tencent's TLS sign-in service, which is not rebuilt here. It only
// keeps the signed-in IM identifier and its signature on the device, in the application's
// SharedPreferences file "tls_user" (keys "identifier" and "userSig"), so they survive restarts.
package com.lorrelio.sniper.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrelio.sniper.MyApplication;

public class TLSService {

    private static final TLSService instance = new TLSService();

    public static TLSService getInstance() {
        return instance;
    }

    /**
     * Nothing to start: the stored user is read from the application's preferences.
     */
    public void initTlsSdk(Context context) {
    }

    /**
     * The stored identifier, or null when nobody is signed in.
     */
    public String getLastUserIdentifier() {
        return prefs().getString("identifier", null);
    }

    /**
     * The signature stored with identifier, or null.
     */
    public String getUserSig(String identifier) {
        if (identifier == null || !identifier.equals(getLastUserIdentifier())) {
            return null;
        }
        return prefs().getString("userSig", null);
    }

    /**
     * False once identifier is the one stored.
     */
    public boolean needLogin(String identifier) {
        return identifier == null || !identifier.equals(getLastUserIdentifier());
    }

    /**
     * The stand-in's sign-in: the IM password the app's server hands out is the user's signature.
     */
    public void login(String identifier, String userSig) {
        prefs().edit().putString("identifier", identifier).putString("userSig", userSig).commit();
    }

    /**
     * Forgets the stored user; only one is kept.
     */
    public void clearUserInfo(String identifier) {
        prefs().edit().remove("identifier").remove("userSig").commit();
    }

    private SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences("tls_user", Context.MODE_PRIVATE);
    }
}
