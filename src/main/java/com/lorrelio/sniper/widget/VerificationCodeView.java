/*
 * A four-box verification-code entry whose typed text lives in an inner EditText inflated from a
 * layout. This view watches that field, copying each character into one of four TextViews and
 * marking the box for the next character as selected. After each change, the registered
 * OnCodeInputListener receives the new length. Callers read the result through getCode or the
 * exposed EditText. A listener must be set before the first edit.
 */
package com.lorrelio.sniper.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrelio.sniper.R;

/**
 * Registers itself as the TextWatcher of its inner EditText, so the three callbacks below run on
 * every edit of that field.
 */
public class VerificationCodeView extends LinearLayout implements TextWatcher {

    /**
     * Set on the first initView call so the layout is inflated and the child views looked up only
     * once per instance.
     */
    private boolean inflated;
    /**
     * Each digit TextView sits inside a LinearLayout whose selected state marks the box that will
     * receive the next character.
     */
    private TextView codeOne;
    private LinearLayout codeOneBackground;
    private TextView codeTwo;
    private LinearLayout codeTwoBackground;
    private TextView codeThree;
    private LinearLayout codeThreeBackground;
    private TextView codeFour;
    private LinearLayout codeFourBackground;
    /**
     * Holds the actual text; the four TextViews only mirror it.
     */
    private EditText editText;
    private OnCodeInputListener codeInputListener;

    public VerificationCodeView(Context context) {
        super(context);
        initView(context);
    }

    public VerificationCodeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VerificationCodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VerificationCodeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Inflates the layout into this LinearLayout, caches the children and shows the empty state.
     * Every constructor calls it after its super call.
     */
    private void initView(Context context){
        if(!inflated){
            inflated = true;
            View.inflate(context, R.layout.layout_verification_code_view, this);

            codeOne = (TextView) findViewById(R.id.verification_code_one);
            codeOneBackground = (LinearLayout) findViewById(R.id.verification_code_one_background);
            codeTwo = (TextView) findViewById(R.id.verification_code_two);
            codeTwoBackground = (LinearLayout) findViewById(R.id.verification_code_two_background);
            codeThree = (TextView) findViewById(R.id.verification_code_three);
            codeThreeBackground = (LinearLayout) findViewById(R.id.verification_code_three_background);
            codeFour = (TextView) findViewById(R.id.verification_code_four);
            codeFourBackground = (LinearLayout) findViewById(R.id.verification_code_four_background);
            editText = (EditText) findViewById(R.id.edit_text);
            // Hooking the watcher here means any later text change, including one made in code
            // through getmEditText, refreshes the boxes.
            editText.addTextChangedListener(this);

            codeOne.setText("");
            codeTwo.setText("");
            codeThree.setText("");
            codeFour.setText("");

            // Matches the length-0 branch of onTextChanged, so the first box starts highlighted.
            codeOneBackground.setSelected(true);
            codeTwoBackground.setSelected(false);
            codeThreeBackground.setSelected(false);
            codeFourBackground.setSelected(false);
        }
    }

    /**
     * True only between onAttachedToWindow and onDetachedFromWindow.
     */
    private boolean attached = false;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    public String getCode() {
        // Only the length is logged so the code itself stays out of the log
        Log.e("msc","mEditText.getText().length() = " + editText.getText().length());
        return editText.getText().toString();
    }


    /**
     * Returns the live field, so callers can set or clear its text and the boxes follow through
     * onTextChanged.
     */
    public EditText getmEditText() {
        return editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.e("msc","beforeTextChanged " + s.length());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.e("msc","onTextChanged " + s.length());

        String content = s.toString();
        // Picks the box layout from the new length. For "381", the boxes show 3, 8 and 1 with the
        // fourth selected. Lengths above four match no case, leaving the boxes as they were.
        switch (s.length()) {
            case 0:
                codeOne.setText("");
                codeTwo.setText("");
                codeThree.setText("");
                codeFour.setText("");

                codeOneBackground.setSelected(true);
                codeTwoBackground.setSelected(false);
                codeThreeBackground.setSelected(false);
                codeFourBackground.setSelected(false);
                break;
            case 1:
                // With one character, the whole content is that character, so no substring is
                // needed.
                codeOne.setText(content);
                codeTwo.setText("");
                codeThree.setText("");
                codeFour.setText("");

                codeOneBackground.setSelected(false);
                codeTwoBackground.setSelected(true);
                codeThreeBackground.setSelected(false);
                codeFourBackground.setSelected(false);
                break;
            case 2:
                String codeOneStr = content.substring(0, 1);
                String codeTwoStr = content.substring(1, 2);
                codeOne.setText(codeOneStr);
                codeTwo.setText(codeTwoStr);
                codeThree.setText("");
                codeFour.setText("");

                codeOneBackground.setSelected(false);
                codeTwoBackground.setSelected(false);
                codeThreeBackground.setSelected(true);
                codeFourBackground.setSelected(false);
                break;
            case 3:
                String codeThreeStr = content.substring(2, 3);
                String codeTwoStrThree = content.substring(1, 2);
                String codeOneStrThree = content.substring(0, 1);
                codeOne.setText(codeOneStrThree);
                codeTwo.setText(codeTwoStrThree);
                codeThree.setText(codeThreeStr);
                codeFour.setText("");

                codeOneBackground.setSelected(false);
                codeTwoBackground.setSelected(false);
                codeThreeBackground.setSelected(false);
                codeFourBackground.setSelected(true);
                break;
            case 4:
                String codeOneStrFour = content.substring(0, 1);
                String codeTwoStrFour = content.substring(1, 2);
                String codeThreeStrFour = content.substring(2, 3);
                String codeFourStr = content.substring(3, 4);
                codeOne.setText(codeOneStrFour);
                codeTwo.setText(codeTwoStrFour);
                codeThree.setText(codeThreeStrFour);
                codeFour.setText(codeFourStr);

                // A full code leaves no box selected, since there is no next position.
                codeOneBackground.setSelected(false);
                codeTwoBackground.setSelected(false);
                codeThreeBackground.setSelected(false);
                codeFourBackground.setSelected(false);
                break;
        }

        // Runs for every length, including those the switch skips. It is called without a check,
        // so a listener must already be set.
        codeInputListener.onCodeLengthChanged(content.length());
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.e("msc","afterTextChanged " + s.length());
    }

    /**
     * Gets the length after each edit, for example to enable a submit action at four.
     */
    public interface OnCodeInputListener{
        void onCodeLengthChanged(int codeLength);
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setOnCodeInputListener(OnCodeInputListener listener){
        this.codeInputListener = listener;
    }
}
