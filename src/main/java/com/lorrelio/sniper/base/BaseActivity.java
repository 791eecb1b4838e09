/*
 * Abstract activity base that fixes the creation sequence for every screen and shares common
 * chores. onCreate sets TAG, asks Play services to become available, registers with the
 * BusProvider bus, runs the subclass hooks and adds the activity to MyApplication, and onDestroy
 * unregisters from the bus. onResume and onStop use the static MyApplication.uxCamStarted flag as a
 * process-wide latch, so UXCam start and stop run once for the whole app rather than once per
 * screen.
 */
package com.lorrelio.sniper.base;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.utils.BusProvider;
import com.uxcam.OnVerificationListener;
import com.uxcam.UXCam;

import java.util.List;

/**
 * Base type of activity
 *
 */

public abstract class BaseActivity extends AppCompatActivity  implements View.OnClickListener{
    /**
     * Holds the runtime class name once onCreate runs; it is empty before that, so anything logged
     * earlier gets an empty tag.
     */
    public String TAG = "";

    /**
     * Routes clicks of every given view to this activity's onClick, which subclasses override. A
     * null varargs array is skipped, but a null element inside it would throw.
     */
    protected void setListeners(View... views) {
        if (views != null) {
            for (View view : views) {
                view.setOnClickListener(this);
            }
        }
    }


    @Override
    public void onClick(View v) {

    }

    public abstract void setContentView();

    public abstract void setUpPresenter();

    public abstract void findViews();

    protected abstract void afterViewFound();

    @CallSuper
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        TAG = this.getClass().getName();
        super.onCreate(savedInstanceState);
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        BusProvider.getInstance().register(this);

        // Hook order matters: findViews must run after setContentView has inflated the layout, and
        // afterViewFound may rely on the fields that findViews assigned.
        setContentView();
        setUpPresenter();
        findViews();
        afterViewFound();

        MyApplication.addActivity(this);
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        // uxCamStarted is static and shared by all activities, so only the first resume after the
        // flag is cleared calls startUXCam; resumes of other screens skip it.
        if (!MyApplication.uxCamStarted) {
            MyApplication.uxCamStarted = true;
            startUXCam();
        }
    }

    @CallSuper
    @Override
    protected void onStop() {
        super.onStop();
        // Clears the shared latch and stops the session only when isAppOnForeground reports false,
        // so the next resume will start it again.
        if (!isAppOnForeground() && MyApplication.uxCamStarted) {
            MyApplication.uxCamStarted = false;
            stopApplicationAndUploadUXCam();
        }
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }


    protected void startUXCam() {
        if (!MyApplication.isDebugMode()) {
            UXCam.startWithKey("YOUR_UXCAM_APP_KEY");
            UXCam.startApplicationWithKeyForCordova(this, "YOUR_UXCAM_APP_KEY");
            UXCam.addVerificationListener(new OnVerificationListener() {
                @Override
                public void onVerificationSuccess() {
                }

                @Override
                public void onVerificationFailed(String message) {
                }
            });
        }
    }

    protected void stopApplicationAndUploadUXCam() {
        if (!MyApplication.isDebugMode()) {
            if (UXCam.isRecording()) {
                UXCam.stopApplicationAndUploadData();
            }
        }
    }


    /**
     * True when some activity can handle the intent; callers can check this before startActivity
     * to avoid an ActivityNotFoundException.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        String packageName = "com.lorrelio.sniper";
        try {
            // Matches the exact process name against the hard-coded package, so a process with a
            // suffixed name does not count. Any exception while scanning is printed and the method
            // falls through to false, as it does when the system returns a null list.
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // The name of the process that this object is associated with.
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        Log.e("msc", getLocalClassName() + "  " + msg);
    }

    protected void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    protected void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
}
