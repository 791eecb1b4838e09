package com.google.android.gms.common;

import android.app.Activity;

/**
 * Stand-in for Google Play services' availability check. No service of Google Play is used
 * through it here, so there is nothing to make available.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public void makeGooglePlayServicesAvailable(Activity activity) {
    }
}
