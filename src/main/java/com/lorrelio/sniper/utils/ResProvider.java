package com.lorrelio.sniper.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.lorrelio.sniper.MyApplication;

/**
 * App-wide access to the application, its strings, drawables and preferences. Nothing
 * initialises it: it uses the instance MyApplication sets in onCreate.
 */
public class ResProvider {

    public static Application application() {
        return MyApplication.getInstance();
    }

    public static String string(int resId) {
        return application().getString(resId);
    }

    public static Drawable drawable(int resId) {
        return ContextCompat.getDrawable(application(), resId);
    }

    public static SharedPreferences sharePreferences(String name) {
        return application().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
