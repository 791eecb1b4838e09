/*
 * Holds a single name field that reports its raw text to the host through
 * NameCallback.onNameChanged on every edit. Pressing Enter with non-empty text calls
 * onNameSubmitted. The callback comes from the attaching context in onAttach, before onCreateView
 * wires the listeners. The field takes focus, and the soft keyboard is requested on a Timer 300 ms
 * later.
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

public class SetupNameFragment extends BaseFragment {
    EditText nameInput;
    /**
     * Set only when the attaching context implements NameCallback; otherwise it stays null.
     */
    private NameCallback callback;

    public SetupNameFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof NameCallback){
            callback = (NameCallback) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_name, container,false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        nameInput = view.findViewById(R.id.setup_name_edit);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The host receives the text from onTextChanged, before afterTextChanged,
                // untrimmed, once per edit.
                if(s !=null)callback.onNameChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Focus is requested before showKeyboard is scheduled, so the delayed showSoftInput
        // targets a field that already holds focus.
        nameInput.requestFocus();
        nameInput.requestFocus();
        nameInput.setFocusable(true);
        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        showKeyboard();
        nameInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.e(className, "onKey: keyCode = "+keyCode);
                // Only the key-down of Enter is consumed, even when the text is empty, so the
                // field never handles that event itself.
                if ((KeyEvent.KEYCODE_ENTER == keyCode)&&(event.getAction() == KeyEvent.ACTION_DOWN)) {//监听的是回车键
                    Log.e(className, "onKey: event.getAction() = "+event.getAction());
                    String s = nameInput.getText().toString();
                    // The check is an exact empty-string comparison, so text made only of spaces
                    // is still submitted.
                    if(!"".equals(s)){
                        callback.onNameSubmitted(s);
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
    private void showKeyboard(){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(nameInput, 0);
            }
        }, 300);
    }

    public interface NameCallback{
        void onNameChanged(String name);
        void onNameSubmitted(String name);
    }
}
