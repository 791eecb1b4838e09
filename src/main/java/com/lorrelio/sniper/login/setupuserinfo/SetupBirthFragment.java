/*
 * Holds a single birth-date text field that inserts "/" after the fourth and seventh characters as
 * the user types, and trims the text back when one of those slashes is deleted. After every edit,
 * the full formatted text goes to the host through BirthCallback.onBirthChanged. Pressing Enter
 * with non-empty text sends it through onBirthSubmitted. The callback is taken from the attaching
 * context in onAttach, which Android runs before onCreateView wires the listeners. The soft
 * keyboard is raised on a Timer 300 ms after the field requests focus.
 */
package com.lorrelio.sniper.login.setupuserinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;

import java.util.Timer;
import java.util.TimerTask;

public class SetupBirthFragment extends BaseFragment {
    EditText birthInput;
    /**
     * Set only when the attaching context implements BirthCallback; otherwise it stays null.
     */
    private BirthCallback callback;

    public SetupBirthFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof BirthCallback){
            callback = (BirthCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_birth, container,false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        birthInput = view.findViewById(R.id.setup_birth);
        birthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e("msc", "start = " + start + "  before = " + before + "  count = " + count);
                // before is the number of characters replaced, so 0 means plain typing and 1 means
                // a single-character delete or replace. For example, typing the fourth digit of
                // "1990" gives length 4, so "/" is appended and the text becomes "1990/".
                if (before != 1) {
                    if (s.length() == 4) {
                        // append re-enters this watcher with length 5, which matches neither
                        // check, so no second slash is added.
                        birthInput.append("/");
                    }
                    if (s.length() == 7) {
                        birthInput.append("/");
                    }
                } else {
                    // Deleting at index 4 of "1990/" leaves "1990", and substring(0, 3) cuts it to
                    // "199", so the slash and the digit before it go together. Any
                    // single-character deletion at index 4 truncates the text to its first three
                    // characters, whatever followed.
                    if (start == 4) {
                        // The setText call re-enters the watcher with before equal to the old
                        // length, not 1, so this branch does not run again.
                        birthInput.setText(birthInput.getText().toString().substring(0, 3));
                        birthInput.setSelection(3);
                    }
                    // The same applies at the second slash: deleting it from "1990/05/" leaves
                    // "1990/05", which is cut to "1990/0" with the cursor at 6.
                    if (start == 7) {
                        birthInput.setText(birthInput.getText().toString().substring(0, 6));
                        birthInput.setSelection(6);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This also fires for the programmatic append and setText edits, so the host
                // always receives the slash-formatted text.
                callback.onBirthChanged(s.toString());
            }
        });
        birthInput.requestFocus();
        birthInput.setFocusable(true);
        birthInput.setFocusable(true);
        birthInput.setFocusableInTouchMode(true);
        birthInput.requestFocus();
        showKeyboard();
        //监听回车键
        birthInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.e(className, "onKey: keyCode = " + keyCode);
                // Only the key-down of Enter is consumed, even when the text is empty, so the
                // field never handles that event itself.
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (event.getAction() == KeyEvent.ACTION_DOWN)) {//监听的是回车键
                    Log.e(className, "onKey: event.getAction() = " + event.getAction());
                    String s = birthInput.getText().toString();
                    if(!"".equals(s)){
                        callback.onBirthSubmitted(s);
                    }
                    return true;
                } else {
                    return false;
                }

            }
        });
    }

    /**
     * The TimerTask runs on the Timer's own thread after 300 ms, giving the focused field time to
     * be shown before the keyboard is requested.
     */
    private void showKeyboard() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) birthInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(birthInput, 0);
            }
        }, 300);
    }

    public interface BirthCallback{
        void onBirthChanged(String birth);
        void onBirthSubmitted(String birth);
    }
}
