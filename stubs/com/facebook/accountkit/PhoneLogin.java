/*
 * Each call to start shows one dialog, and every way it closes ends in a single callback posted to
 * the main thread's queue, never made during the click itself. OK with some digits gives
 * onVerified. OK with no digits, the Cancel button, or a back press gives onCancel.
 */
package com.facebook.accountkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for Facebook's phone-number sign-in kit. No SMS can be sent here: a dialog takes the
 * number (its field has the id android.R.id.edit, prefilled with "+" and the country code) and
 * hands back the number as "+" and its digits, with a token that can be checked from the number
 * alone:
 * <pre>
 * token = "FBPHONE." + 64 lower-case hex digits of SHA-256(UTF-8 "fb-phone:" + phoneNumber)
 * </pre>
 * Callbacks come later on the main thread.
 */
public final class PhoneLogin {

    public interface Callback {
        void onVerified(String phoneNumber, String token);

        void onCancel();
    }

    private PhoneLogin() {
    }

    public static void start(Activity activity, String countryCode, final Callback callback) {
        final EditText input = new EditText(activity);
        input.setId(android.R.id.edit);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setText("+" + countryCode);
        input.setSelection(input.getText().length());
        new AlertDialog.Builder(activity)
                .setTitle("Phone number")
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String digits = input.getText().toString().replaceAll("[^0-9]", "");
                        if (digits.isEmpty()) {
                            cancelLater(callback);
                        } else {
                            final String phoneNumber = "+" + digits;
                            final String token = "FBPHONE." + sha256Hex("fb-phone:" + phoneNumber);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onVerified(phoneNumber, token);
                                }
                            });
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelLater(callback);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelLater(callback);
                    }
                })
                .show();
    }

    private static void cancelLater(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
            }
        });
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
