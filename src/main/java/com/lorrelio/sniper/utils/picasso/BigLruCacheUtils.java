/*
 * Sizes an in-memory cache in bytes as a fraction of the app's per-process heap limit, and uses
 * the larger limit when the app asks for a large heap.
 */
package com.lorrelio.sniper.utils.picasso;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

public class BigLruCacheUtils {
    /**
     * About one seventh of the heap; it also replaces any percent outside 0 to 1.
     */
    private static final float DEFAULT_PERCENT = 0.142857143f;

    @SuppressWarnings("unchecked")
    static <T> T getService(Context context, String service) {
        return (T) context.getSystemService(service);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class ActivityManagerHoneycomb {
        /**
         * Kept in its own class so getLargeMemoryClass, which needs API level 11, is reached only
         * after the version check.
         */
        static int getLargeMemoryClass(ActivityManager activityManager) {
            return activityManager.getLargeMemoryClass();
        }
    }


    public static int calculateMemoryCacheSize(Context context) {
        return calculateMemoryCacheSize(context, DEFAULT_PERCENT);
    }

    public static int calculateMemoryCacheSize(Context context, float percent) {
        if (percent < 0.0 || percent > 1.0) {
            percent = DEFAULT_PERCENT;
        }
        ActivityManager am = getService(context, Context.ACTIVITY_SERVICE);
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
        // With a memory class of 64 and the default percent, 1024 * 1024 * 64 = 67108864, and
        // times 0.142857143 this truncates to 9586980 bytes.
        return (int) (1024 * 1024 * memoryClass * percent);

    }
}
