package com.lorrelio.sniper.utils.clicklistener;

import android.os.SystemClock;
import android.view.View;

/**
 * Handles a click only when the cool-down after the previous handled click has passed, so
 * repeated taps do not run the action twice.
 */
public abstract class OnCoolDownClickListener implements View.OnClickListener {
    private final long coolDownMs;

    private long lastClickTime;

    public OnCoolDownClickListener() {
        this(1000);
    }

    protected OnCoolDownClickListener(long coolDownMs) {
        this.coolDownMs = coolDownMs;
        // so that the first click always passes
        lastClickTime = -coolDownMs;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= coolDownMs) {
            lastClickTime = now;
            onClickWithCD(v);
        }
    }

    public abstract void onClickWithCD(View v);
}
