/*
 * Collects a phone number for the phone login. It shows the dialing code from the arguments, lets
 * the user replace it from a country picker, and enables Next only while the typed text passes
 * isValidPhone. The Next button's selected state is the validity flag that both the click handler
 * and the Enter key handler read. countryCode is the shared state that the picker updates and both
 * submit paths put after a "+". Results go to the PhoneNumberInputListener, which must be set with
 * setListener before any click or key press; the login activity sets it before attaching the
 * fragment.
 */
package com.lorrelio.sniper.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.model.CountryCode;
import com.lorrelio.sniper.utils.Util;
import com.lorrelio.sniper.widget.countrypicker.CountryPickerDialog;
import com.lorrelio.sniper.widget.countrypicker.CountryPickerListener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PhoneNumberInputFragment extends Fragment {

    private EditText phoneNumberInput;
    private View backButton;
    private TextView countryCodeView;
    private TextView nextButton;
    private PhoneNumberInputListener listener;
    private ImageView dropArrow;

    /**
     * The dialing code without a leading plus. It comes from the arguments, then from the country
     * picker.
     */
    private String countryCode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.fragment_phone_number_input, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {

        backButton = view.findViewById(R.id.phone_number_input_back);
        nextButton = (TextView) view.findViewById(R.id.phone_number_input_next);
        countryCodeView = (TextView) view.findViewById(R.id.phone_number_input_country_code);
        dropArrow = (ImageView) view.findViewById(R.id.down_arrow);

        phoneNumberInput = (EditText) view.findViewById(R.id.phone_number_input_phone_number);
        setupInput();

    }

    private void setupInput() {
        Bundle arguments = getArguments();
        // A missing or empty code leaves the label text the layout defines.
        countryCode = arguments != null ? arguments.getString("country_code") : null;

        if (countryCode != null && !"".equals(countryCode)) {
            countryCodeView.setText("+" + countryCode);
        }
        // Next starts disabled, because an empty field fails isValidPhone.
        nextButton.setSelected(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(getActivity());
                listener.onNumberInputBack();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nextButton.isSelected()) {
                    // For example, countryCode "86" and input "13812345678" give "+8613812345678".
                    // The typed text is used as it is, with no trimming.
                    listener.onNumberConfirmed("+" + countryCode + phoneNumberInput.getText().toString());
                } else {
                    Toast.makeText(getContext(), getString(R.string.phone_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e("msc", "phone number = " + s.toString());
                // The whole text is checked again on every change, so Next stays enabled only
                // while the full content matches. A twelfth digit, for example, disables it again.
                if (isValidPhone(s.toString())) {
                    nextButton.setSelected(true);
                } else {
                    nextButton.setSelected(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.e("msc", "onKey: keyCode = " + keyCode);
                boolean result = false;
                // Only the key-down half of Enter is handled. Returning true consumes it even when
                // the number is invalid, so it is not passed on.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.e("msc", "onKey: event.getAction() = " + event.getAction());

                    String phoneNumber = phoneNumberInput.getText().toString();

                    // Submits only when the current text matches and Next is enabled. Otherwise
                    // the key press is swallowed with no feedback, unlike the Next button, which
                    // shows a toast.
                    if (isValidPhone(phoneNumber) && nextButton.isSelected()) {
                        listener.onNumberSubmitted("+" + countryCode + phoneNumber);
                    }
                    result = true;

                }
                return result;
            }
        });
        phoneNumberInput.setFocusable(true);
        phoneNumberInput.setFocusable(true);
        phoneNumberInput.setFocusableInTouchMode(true);
        phoneNumberInput.requestFocus();
        // The keyboard is requested 300 ms later, after focus has been requested on the field.
        showKeyboardLater();

        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(getActivity());
                // The picker opens 100 ms after the keyboard is hidden. The TimerTask runs on a
                // background thread, so showCountryPicker switches to the UI thread itself.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        showCountryPicker();
                    }
                }, 100);
            }
        });
        dropArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(getActivity());
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        showCountryPicker();
                    }
                }, 100);
            }
        });
    }

    private void showKeyboardLater() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) phoneNumberInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(phoneNumberInput, 0);
            }
        }, 300);
    }

    public void setListener(PhoneNumberInputListener listener) {
        this.listener = listener;
    }

    public interface PhoneNumberInputListener {
        void onNumberInputBack();

        void onNumberConfirmed(String phoneNumber);

        void onNumberSubmitted(String phoneNumber);
    }

    public static boolean isValidPhone(String value) throws PatternSyntaxException {
        // Accepts exactly 11 digits: a three-digit prefix from the listed groups followed by 8
        // more digits. For example, "13812345678" passes, while "15412345678" fails because 15 may
        // not be followed by 4. The pattern is compiled on every call.
        String regExp = "^((13[0-9])|(15[^4])|(166)|(17[0-8])|(18[0-9])|(19[8-9])|(147)|(145))\\d{8}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(value);
        return m.matches();
    }

    public void showCountryPicker() {

        // Called from a TimerTask thread, so the dialog is built on the UI thread. getActivity
        // must still return an activity when the timer fires.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               final CountryPickerDialog dialog = CountryPickerDialog.create(getContext());
               dialog.setListener(new CountryPickerListener() {
                   @Override
                   public void onCountryPicked(CountryCode mcc) {
                           String dial_code = mcc.getDial_code();
                           // The label uses "+ %s" with a space, for example "+ 44", unlike the
                           // "+44" form set from the arguments. The stored code has no plus, so
                           // submits still build "+44" followed by the digits.
                           countryCodeView.setText(String.format("+ %s", dial_code));
                             countryCode = dial_code;
                           dialog.dismiss();

                   }
               });
               dialog.show();
            }
        });
    }
}
