package com.lorrelio.sniper.utils.clicklistener;

import android.os.SystemClock;
import android.view.View;

/**
 * Handles a click only when the cool-down after the previous handled click has passed, so one tap
 * starts one screen or step.
 */
public abstract class OnIntentClickListener implements View.OnClickListener {
    private static final long COOL_DOWN_MS = 500;

    // so that the first click always passes
    private long lastClickTime = -COOL_DOWN_MS;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= COOL_DOWN_MS) {
            lastClickTime = now;
            onClickWithCD(v);
        }
    }

    public abstract void onClickWithCD(View v);
}
