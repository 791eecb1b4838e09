package com.lorrelio.sniper.utils;

import android.content.res.Resources;

/**
 * dp to px without a Context, so it also works in field initialisers of views.
 */
public class PixelUtils {

    public static int getPxByDp(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
