package com.lorrelio.sniper.utils;

import java.util.TimeZone;

public class I18NUtils {

    /**
     * The device time zone as whole hours from UTC, e.g. 8 for UTC+8.
     */
    public static int getCurrentTimeZone() {
        return TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
    }
}
