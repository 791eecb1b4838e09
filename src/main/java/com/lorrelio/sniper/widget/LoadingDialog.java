/*
 * Shows a bare ProgressBar on a transparent window and dismisses itself 2 s after each show
 * through a main-thread handler. dismiss removes that pending runnable first, so closing early by
 * back, by a tap outside or by the caller leaves no callback behind.
 */
package com.lorrelio.sniper.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Spinner dialog that closes by itself after a short time; back or a tap outside closes it
 * earlier.
 */
public class LoadingDialog extends Dialog {

    private static final long SHOW_DURATION = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                dismiss();
            }
        }
    };

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        super.show();
        // Each show posts the same runnable again; removeCallbacks in dismiss removes every
        // pending post of it.
        handler.postDelayed(dismissRunnable, SHOW_DURATION);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        super.dismiss();
    }

    /**
     * Shows a new dialog; listener is told when it closes.
     */
    public static LoadingDialog show(Context context, DialogInterface.OnDismissListener listener) {
        LoadingDialog dialog = new LoadingDialog(context);
        // Set before show, so the listener also hears the automatic dismissal.
        dialog.setOnDismissListener(listener);
        dialog.show();
        return dialog;
    }
}
