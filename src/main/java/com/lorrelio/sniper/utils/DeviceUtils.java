package com.lorrelio.sniper.utils;

/**
 * Screen size in px, from the application, so no Context is needed.
 */
public class DeviceUtils {

    public static int getScreenWidth() {
        return ResProvider.application().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return ResProvider.application().getResources().getDisplayMetrics().heightPixels;
    }
}
