package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: one push token per install, a random UUID made once and
 * kept in the preferences file "firebase_instance_id". It knows the app once FirebaseInitProvider
 * or FirebaseInstanceIdService has been created; before that getToken answers null, as the real
 * one does while it has no token yet.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private static Context context;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    public String getToken() {
        if (context == null) {
            return null;
        }
        makeToken();
        return preferences().getString("token", null);
    }

    /**
     * True when this call made the install's token.
     */
    static boolean makeToken() {
        if (preferences().contains("token")) {
            return false;
        }
        preferences().edit().putString("token", UUID.randomUUID().toString()).commit();
        return true;
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }
}
