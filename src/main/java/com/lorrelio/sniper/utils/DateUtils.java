package com.lorrelio.sniper.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * Formats epoch milliseconds with the given pattern in the default time zone.
     */
    public static String longToString(long millis, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
