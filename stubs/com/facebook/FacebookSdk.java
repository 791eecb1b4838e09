package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point. Nothing here needs setting up, so initialising
 * does nothing.
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
