/*
 * Runs a countdown on a button. start() disables it, and each tick shows tmpString followed by the
 * remaining seconds in parentheses. On finish the button is re-enabled, reset to defaultString,
 * and the listener is notified if one is set.
 */
package com.lorrelio.sniper.utils;

import android.os.CountDownTimer;
import android.widget.Button;

public class CountDownButtonHelper {
    private OnFinishListener listener;
    private CountDownTimer countDownTimer;
    private Button button;

    public CountDownButtonHelper(final Button button, final String defaultString, final String tmpString, int totalSeconds, int intervalSeconds) {
        this.button = button;
        // The tick interval is shortened by 10 ms, so a 1-second step ticks every 990 ms.
        countDownTimer = new CountDownTimer(totalSeconds * 1000, intervalSeconds * 1000 - 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 15 ms before the integer division rounds a slightly low remainder up, so
                // 59990 ms shows (60).
                button.setText(tmpString + "(" + (millisUntilFinished + 15) / 1000 + ")");
            }

            @Override
            public void onFinish() {
                button.setEnabled(true);
                button.setText(defaultString);
                if (listener != null) {
                    listener.finish();
                }
            }
        };
    }

    public void start() {
        button.setEnabled(false);
        countDownTimer.start();
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    public interface OnFinishListener {
        void finish();
    }
}
