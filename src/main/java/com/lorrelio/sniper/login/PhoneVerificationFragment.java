/*
 * Shows a screen where the user types a code sent to a phone number, which is read from the
 * fragment arguments under "number", and passes submit, resend and back actions to a Listener
 * supplied from outside. onCreateView inflates the layout, then binds the views, then wires their
 * handlers. The handlers call the Listener without a null check, so setListener must run before
 * the user can interact. The code view reports its length, and the next button is marked selected
 * only at four characters. That selected state also decides whether Enter submits. Resending
 * starts a 30-second countdown that blocks the request button until it ends.
 */
package com.lorrelio.sniper.login;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.widget.VerificationCodeView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnLayoutChangeListener only so the root view can report layout changes back to this
 * fragment, and the callback just logs geometry.
 */
public class PhoneVerificationFragment extends Fragment implements View.OnLayoutChangeListener {

    private ImageView backButton;
    private TextView nextButton;
    private TextView requestButton;
    private TextView timerText;
    private VerificationCodeView codeView;
    private Listener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_phone_verification, container, false);
        view.addOnLayoutChangeListener(this);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        codeView = (VerificationCodeView) view.findViewById(R.id.phone_number_verification_code_view);
        backButton = (ImageView) view.findViewById(R.id.phone_number_verification_back);
        nextButton = (TextView) view.findViewById(R.id.phone_number_verification_next);
        requestButton = (TextView) view.findViewById(R.id.phone_number_verification_request);
        timerText = (TextView) view.findViewById(R.id.phone_number_verification_timer);
        setupListeners(view);
    }

    private void setupListeners(View view) {
        // The arguments must carry a "number" string before the view is created. It is captured
        // once, so every handler reports the same number.
        final String number = getArguments().getString("number");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBack();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSubmit(number, codeView.getCode());
            }
        });
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onResendCode(number);
                showResendTimer();
            }
        });
        codeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboardDelayed(300);
            }
        });
        codeView.getmEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                Log.e("msc", "onKey: keyCode = " + keyCode);
                // Only the key-down half of Enter is handled, so a single press submits at most
                // once. Other keys return false and reach the edit text normally.
                if (KeyEvent.KEYCODE_ENTER == keyCode && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.e("msc", "onKey: event.getAction() = " + keyEvent.getAction());
                    String str = codeView.getmEditText().getText().toString();
                    // Submits only when text is present and the next button is selected, which
                    // means exactly four characters were entered.
                    if (!"".equals(str) && nextButton.isSelected()) {
                        listener.onSubmitOnEnter(number, codeView.getCode());
                        return true;
                    }

                    // Enter is consumed even when nothing is submitted, so it never falls through
                    // to the edit text's own handling.
                    return true;
                }
                return false;
            }
        });
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus and the delayed keyboard are requested only if the input method service was
        // obtained.
        if (inputMethodManager != null) {
            codeView.getmEditText().setFocusable(true);
            codeView.getmEditText().setFocusableInTouchMode(true);
            codeView.getmEditText().requestFocus();
            showKeyboardDelayed(300);
        }

        codeView.setOnCodeInputListener(new VerificationCodeView.OnCodeInputListener() {
            @Override
            public void onCodeLengthChanged(int length) {
                // For example, typing a fourth character selects the button, and deleting one
                // deselects it again.
                if (length == 4) {
                    nextButton.setSelected(true);
                }else {
                    nextButton.setSelected(false);
                }

            }
        });


    }

    private void showResendTimer() {
        requestButton.setTextColor(getResources().getColor(R.color.color_33black));

        // Shows the full 30 seconds at once, because the first tick updates the text in its own
        // format.
        timerText.setText("(" + String.valueOf(30) + "s)");
        startCountdown();
    }

    private void startCountdown() {
        final long futureInMillis = 30 * 1000L;
        CountDownTimer countDownTimer = new CountDownTimer(futureInMillis, 990) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 15 before the integer division keeps tick jitter from dropping a second.
                // For example, 29985 ms left gives 30000 / 1000 = 30, and 28995 ms gives 29.
                timerText.setText(String.format("( %d s)", (int) ((millisUntilFinished + 15) / 1000)));
            }

            @Override
            public void onFinish() {
                // The timer can finish after the fragment has been detached, when getResources
                // would throw, so the button is re-enabled only while the fragment is added.
                if (isAdded()) {
                    requestButton.setTextColor(getResources().getColor(R.color.color_ff003c));
                    requestButton.setClickable(true);
                    timerText.setText("");
                }
            }
        };
        countDownTimer.start();

        requestButton.setTextColor(getResources().getColor(R.color.color_33black));
        // Keeps the request button from handling clicks until onFinish makes it clickable again.
        requestButton.setClickable(false);
    }

    /**
     * Runs on a new java.util.Timer thread after the delay, so that the keyboard is requested once
     * the edit text has focus.
     */
    private void showKeyboardDelayed(int delayMillis){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                EditText editText = codeView.getmEditText();
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);

            }
        }, delayMillis);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.e("msc", "width = " + PixelUtils.getPxByDp(getResources().getConfiguration().screenWidthDp) + "\n" +
                "height = " + PixelUtils.getPxByDp(getResources().getConfiguration().screenHeightDp));
        System.out.println(oldLeft + " " + oldTop + " " + oldRight + " " + oldBottom);
        System.out.println(left + " " + top + " " + right + " " + bottom);
    }

    public interface Listener{
        void onSubmit(String number, String code);
        /**
         * Kept apart from onSubmit so the host can tell an Enter-key submission from a button tap.
         */
        void onSubmitOnEnter(String number, String code);
        void onResendCode(String number);
        void onBack();

    }

    public void clearCode() {
        // The null check lets this be called before onCreateView has bound the views.
        if(codeView != null) {
            codeView.getmEditText().setText("");
        }
    }
}
