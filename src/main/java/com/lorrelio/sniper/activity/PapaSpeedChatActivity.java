/*
 * Text entry screen that focuses its input field, raises the keyboard shortly after opening, and
 * slides out toward the bottom when closed. The send button and root layout are given empty click
 * listeners.
 */
package com.lorrelio.sniper.activity;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PapaSpeedChatActivity extends BaseActivity {

    private EditText speedInput;
    private View sendButton;
    private View rootLayout;

    @Override
    protected void afterViewFound() {
        sendButton = this.findViewById(R.id.img_send);
        rootLayout = this.findViewById(R.id.layout_root);
        speedInput = (EditText) this.findViewById(R.id.et_speed);
        speedInput.setFocusable(true);
        speedInput.requestFocus();
        // The keyboard request waits 222 ms on a Timer, which runs the task on its own background
        // thread rather than the UI thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(speedInput,0);
            }
        },222);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void setContentView() {
        Window window = getWindow();
        // ADJUST_RESIZE is set before the layout is inflated, so the window shrinks above the
        // keyboard instead of being covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setContentView(R.layout.activity_speed_chat);
    }

    @Override
    public void setUpPresenter() {

    }

    @Override
    public void findViews() {

    }

    @Override
    public void finish() {
        super.finish();
        // Runs right after super.finish so the exit plays the slide-out-bottom animation, with no
        // enter animation for the screen behind.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish so it gets the same exit animation.
        finish();
    }
}
