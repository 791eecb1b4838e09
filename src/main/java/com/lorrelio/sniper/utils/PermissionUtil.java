/*
 * Wraps EasyPermissions for checking and requesting runtime permissions, and builds a popup whose
 * allow button requests HomeSwipeFragment.locationPermissions. The popup goes through
 * requestPermission, so the grant result reaches the activity like any other request, under
 * request code 1.
 */
package com.lorrelio.sniper.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.papa.HomeSwipeFragment;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionUtil {

    /**
     * True only when every listed permission is already granted.
     */
    public static boolean checkPermission(Activity activity, String[] permissions) {
        return EasyPermissions.hasPermissions(activity, permissions);
    }

    /**
     * tips is the rationale text EasyPermissions shows when the request needs explaining; code
     * identifies the request in the activity's result callback.
     */
    public static void requestPermission(Activity activity, String tips, int code, String[] permissions) {
        EasyPermissions.requestPermissions(activity,  tips, code, permissions);
    }

    private static void showAllowAccess(final Activity context, int height) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.pop_permes, null, false);
        // Full-width popup of the given height; the final true makes it focusable.
        final PopupWindow popupWindow = new PopupWindow(inflate, LinearLayout.LayoutParams.MATCH_PARENT, height, true);

        TextView allow = (TextView) inflate.findViewById(R.id.but_allow);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission(context, "Allow Access", 1, HomeSwipeFragment.locationPermissions);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // On dismiss the activity window's alpha is set back to fully opaque.
                WindowManager.LayoutParams wlp = context.getWindow().getAttributes();
                wlp.alpha = 1.0f;
                context.getWindow().setAttributes(wlp);
            }
        });
        popupWindow.setTouchable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white)));
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.showAtLocation(inflate, Gravity.TOP, 0, 0);
    }
}
