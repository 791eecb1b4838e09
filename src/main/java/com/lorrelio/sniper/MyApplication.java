/*
 * Application subclass that starts crash reporting, foreground tracking, analytics and
 * offline-push display when the process starts. It also keeps process-wide state in static fields.
 * Other code reaches it through the static instance, which is set during onCreate. It derives a
 * device UUID and keeps it in private preferences so the UUID survives restarts, and it builds a
 * guest tag from that UUID. It resolves a country code from the network, the SIM or the locale,
 * and keeps it for the rest of the process. Activities register in a static list so exitApp can
 * finish them all and end the process.
 */
package com.lorrelio.sniper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.lorrelio.sniper.utils.Foreground;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushListener;
import com.tencent.imsdk.TIMOfflinePushNotification;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class MyApplication extends Application{

    /**
     * Null until getDeviceUuid first resolves it; after that, every call in this process returns
     * this same object.
     */
    public UUID deviceUuid = null;

    public static MyApplication instance;

    public static boolean uxCamStarted = false;
    public static int pushCount = 0;
    public static HashMap<Integer, HashMap<String, String>> paramsCache = new HashMap<>();
    //用户所在国家，只获取一次
    public static String countryCode = "";
    /**
     * Returns null until onCreate has assigned instance, so getAppContext would throw if called
     * before then.
     */
    public static MyApplication getInstance(){
        return instance;
    }
    public static Context getAppContext(){
        return getInstance().getApplicationContext();
    }
    /**
     * addActivity appends to this list and exitApp reads it; registering the same activity twice
     * adds it twice.
     */
    public static List<Activity> activities = new ArrayList<>();
    /**
     * Hard-wired to false, so any check on it takes the non-debug path.
     */
    public static boolean isDebugMode(){
        return false;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts before the other SDK calls below, so failures in those later
        // steps can be reported.
        Fabric.with(this, new Crashlytics());
        // Assigned before Foreground.init and the SDK setup, so anything they trigger can already
        // reach getInstance.
        instance = this;
        Foreground.init(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // Each offline push from the IM SDK is logged and posted as a system notification with the
        // small push icon.
        TIMManager.getInstance().setOfflinePushListener(new TIMOfflinePushListener() {
            @Override
            public void handleNotification(TIMOfflinePushNotification timOfflinePushNotification) {
                Log.d("MyApplication", "recv offline push");
                Log.e("msc", "content = "+timOfflinePushNotification.getContent());
                timOfflinePushNotification.doNotify(getApplicationContext(), R.drawable.heyoo_push_logo_small);
            }
        });

        if(Build.VERSION.SDK_INT>=24){
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load on older runtimes.
        MultiDex.install(this);
    }

    /**
     * Reads the versionCode of this app's own package; the result stays 0 only if the lookup
     * throws NameNotFoundException.
     */
    public int getVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = getPackageManager();
        try {
            versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    public String getGuestTag(){
       // Example: device UUID 123e4567-e89b-12d3-a456-426614174000 gives the tag
       // G-123e4567-e89b-12d3-a456-426614174000.
       return "G"+"-"+getDeviceUuid().toString();
    }
    public UUID getDeviceUuid() {
        // Resolution order: the in-memory field, then the stored device_id preference, then a
        // value derived from the Android ID. After that comes the telephony device ID when
        // READ_PHONE_STATE is granted, and a random UUID otherwise.
        if (deviceUuid == null) {

            SharedPreferences settings = getSharedPreferences("device_id.xml",Context.MODE_PRIVATE);
            String id = settings.getString("device_id", null);
            if (id != null) {
                // A stored value is reused as it is, so once written the UUID stays fixed across
                // launches even if the source IDs change.
                deviceUuid = UUID.fromString(id);
            } else {
                final String androidId =Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                try {
                    // Any Android ID other than the single fixed value compared here is hashed
                    // into a name-based UUID, so the same ID always yields the same UUID.
                    if (!"9774d56d682e549c".equals(androidId)) {
                        try {
                            deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Reached only for that fixed Android ID with the phone permission
                        // granted; a null device ID falls back to a random UUID.
                        final String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        deviceUuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();

                    } else {
                        deviceUuid = UUID.randomUUID();
                    }
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 encoding fails in this outer block, a random UUID is used instead,
                    // and it is persisted like any other result.
                    deviceUuid = UUID.randomUUID();
                }
                // apply saves asynchronously; the field is already set, so later calls in this
                // process do not depend on the write finishing.
                settings.edit().putString("device_id", deviceUuid.toString()).apply();
            }

        }
        return deviceUuid;
    }


    /**
     * Returns a lowercase two-letter code and caches it in the static countryCode, so once a
     * non-empty code is found, later calls skip TelephonyManager. An empty result leaves the cache
     * empty, so the next call searches again.
     */
    public String getCountryCode() {
        String COUNTRYCODE = "";
        if (!TextUtils.isEmpty(countryCode)){
            COUNTRYCODE = countryCode;
        }else {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Non-CDMA phones fall back from the network country to the SIM country and then to
            // the locale. CDMA phones in the else branch skip the network value.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // not a CDMA device: the network country code is used first
                String NetworkCountryIso = telephonyManager.getNetworkCountryIso();
                // Only a value of exactly two characters is accepted; null or empty falls through
                // to the SIM check.
                if (NetworkCountryIso != null && NetworkCountryIso.length() == 2) { // network country code is available
                    // Lowercasing with Locale.US keeps the result independent of the device
                    // language; for example, network ISO "US" becomes "us".
                    COUNTRYCODE = NetworkCountryIso.toLowerCase(Locale.US);
                    countryCode = COUNTRYCODE;
                }
                else
                {
                    String SimCountryIso = telephonyManager.getSimCountryIso();
                    if (SimCountryIso != null && SimCountryIso.length() == 2){ // SIM country code is available
                        COUNTRYCODE = SimCountryIso.toLowerCase(Locale.US);
                        countryCode = COUNTRYCODE;
                    }else {
                        Locale locale;
                        // From API 24 the first entry of the configured locale list is used;
                        // earlier versions read the single locale field.
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                            locale = getResources().getConfiguration().getLocales().get(0);
                        }else {
                            locale = getResources().getConfiguration().locale;
                        }

                        // The locale country is not length-checked, so a locale without a country
                        // gives "" here, and that empty value is retried on the next call.
                        if (locale != null && locale.getCountry() != null){
                            COUNTRYCODE = locale.getCountry().toLowerCase(Locale.US);
                            countryCode = COUNTRYCODE;
                        }else {
                            COUNTRYCODE = "";
                            countryCode = "";
                        }
                    }
                }
            }
            else { // CDMA device
                // CDMA phones are not asked for a network country; the SIM value comes first, then
                // the same locale fallback as above.
                String SimCountryIso = telephonyManager.getSimCountryIso();
                if (SimCountryIso != null && SimCountryIso.length() == 2) { // SIM country code is available
                    COUNTRYCODE = SimCountryIso.toLowerCase(Locale.US);
                    countryCode = COUNTRYCODE;
                }
                else {
                    Locale locale;
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                        locale = getResources().getConfiguration().getLocales().get(0);
                    }else {
                        locale = getResources().getConfiguration().locale;
                    }

                    if (locale != null && locale.getCountry() != null){
                        COUNTRYCODE = locale.getCountry().toLowerCase(Locale.US);
                        countryCode = COUNTRYCODE;
                    }else {
                        COUNTRYCODE = "";
                        countryCode = "";
                    }
                }
            }
        }
        return COUNTRYCODE;
    }



    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Does nothing when no activity is registered. Otherwise it finishes each registered non-null
     * activity and then ends the process with status 0, so no code after the call runs.
     */
    public static void exitApp(){

        if ((activities != null) && (activities.size() > 0)) {
            for (int i = 0; i < activities.size(); i++) {
                Activity activity = activities.get(i);
                if (activity != null){
                    activity.finish();
                }
            }
            System.exit(0);
        }
    }
}
