package com.lorrelio.sniper.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Yes/no dialog. The buttons and back or a tap outside (where allowed) report to the listener;
 * the dialog then closes.
 */
public class ConfirmDialog {

    private static final String REPORT_TITLE = "Report this user?";

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Asks whether to report the user shown.
     */
    public static AlertDialog showConfirmDialog(Context context, ConfirmDialogListener listener) {
        return show(REPORT_TITLE, true, context, listener);
    }

    /**
     * Same question as showConfirmDialog.
     */
    public static AlertDialog showDialog(Context context, ConfirmDialogListener listener) {
        return showConfirmDialog(context, listener);
    }

    /**
     * Shows title as the question; cancelOnTouchOutside lets a tap outside cancel it.
     */
    public static AlertDialog show(String title, boolean cancelOnTouchOutside, Context context, final ConfirmDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
        return dialog;
    }
}
