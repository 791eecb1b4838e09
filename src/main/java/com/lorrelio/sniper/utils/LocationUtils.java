package com.lorrelio.sniper.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * The device location through the framework LocationManager: the network provider when enabled,
 * else GPS. Callers hold the location permission.
 */
@SuppressLint("MissingPermission")
public class LocationUtils {
    private static final long MIN_TIME_MS = 60 * 1000;

    private static LocationUtils instance;

    private LocationManager locationManager;
    private LocationListener listener;

    private LocationUtils(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUtils(context);
        }
        return instance;
    }

    /**
     * The last known location, or null when there is none yet.
     */
    public Location showLocation() {
        return locationManager.getLastKnownLocation(provider());
    }

    /**
     * Sends location updates to listener until removeLocationUpdatesListener().
     */
    public void setRequestLocationUpdater(LocationListener listener) {
        this.listener = listener;
        locationManager.requestLocationUpdates(provider(), MIN_TIME_MS, 0, listener);
    }

    public void removeLocationUpdatesListener() {
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }

    private String provider() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    }
}
