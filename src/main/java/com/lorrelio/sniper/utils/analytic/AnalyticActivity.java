/*
 * Base activity that gives each screen its own event-logging helper and keeps a static flag on the
 * application recording whether the app session counts as started. onCreate builds the helper
 * before the parent's onCreate runs. onResume sets the flag. onStop clears the flag once no
 * process with this package name is in the foreground. onDestroy makes the helper drop its logger.
 */
package com.lorrelio.sniper.utils.analytic;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.base.BaseActivity;

import java.util.List;

public abstract class AnalyticActivity extends BaseActivity {

    /**
     * Null until onCreate runs; analytic() returns this same reference.
     */
    public AnalyticUtils mAnalyticUtils;

    public AnalyticUtils analytic() {
        return mAnalyticUtils;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Created before super.onCreate so that anything the parent's onCreate triggers already
        // finds a non-null helper through analytic().
        mAnalyticUtils = new AnalyticUtils(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void startUXCam() {
        if (MyApplication.isDebugMode()) {
        }
    }

    @Override
    protected void stopApplicationAndUploadUXCam() {
        if (MyApplication.isDebugMode()) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is static and shared by every activity, so only the first resume after it was
        // cleared changes it.
        if (!MyApplication.uxCamStarted) {
            MyApplication.uxCamStarted = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop caused by moving to another screen of the same app leaves the flag set, because
        // that app process is still in the foreground.
        if (MyApplication.uxCamStarted) {
            if (!isAppOnForeground()) {
                MyApplication.uxCamStarted = false;
            }
        }
    }

    @Override
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = "com.lorrelio.sniper";
        // A null list is treated the same as the app not being in front.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        try {
            // Both conditions must hold for a match. A process that matches the name but has a
            // lower importance, such as visible or service, makes the method return false.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // The name of the process that this object is associated with.
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception during the scan is only printed, and the method falls through to
            // false.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // close() only clears the helper's logger and leaves the helper object in place.
        if (mAnalyticUtils != null) {
            mAnalyticUtils.close();
        }
    }
}
