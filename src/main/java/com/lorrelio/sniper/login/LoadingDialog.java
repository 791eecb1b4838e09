/*
 * Provides a centred modal dialog for long-running steps. It switches between a progress spinner
 * and a result icon, each with a title and a message. Callers get it from create, call show, then
 * drive it with setStatus or showMessage. While LOADING it cannot be cancelled; once it shows
 * SUCCESS or FAILURE, the user may close it by tapping outside or pressing back.
 */
package com.lorrelio.sniper.login;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrelio.sniper.R;

public class LoadingDialog extends Dialog {

    /**
     * These are the status codes for setStatus and showMessage. Any other value leaves visibility
     * and cancelability unchanged.
     */
    public static final int FAILURE = -1;
    public static final int LOADING = 0;
    public static final int SUCCESS = 1;
    private static int DEFAULT_WIDTH = 280;
    private static int DEFAULT_HEIGHT = 200;
    private final ProgressBar progressBar;
    private final ImageView statusIcon;
    private final TextView titleText;
    private final TextView messageText;

    public LoadingDialog(Context context, int resource, int theme) {
        this(context, resource, DEFAULT_WIDTH, DEFAULT_HEIGHT, theme);
        // Runs after the full constructor has set up the window, and adds a blur of whatever lies
        // behind the dialog.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    private void init() {
    }

    public LoadingDialog(Context context, int resource, int width, int height, int theme) {
        super(context, theme);
        setContentView(resource);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window wraps its content and is centred, so the dialog's size comes from the layout
        // resource passed in.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.dialogWindowAnim);


        // Views are looked up only after setContentView, because before it the dialog has no
        // content to search.
        progressBar = (ProgressBar) findViewById(R.id.dialog_loading_loading);
        statusIcon = (ImageView) findViewById(R.id.dialog_loading_status);
        titleText = (TextView) findViewById(R.id.dialog_loading_title);
        messageText = (TextView) findViewById(R.id.dialog_loading_text);
        init();
    }

    public void setStatus(int status) {
        switch (status) {
            case FAILURE:
            case SUCCESS:
                statusIcon.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                setCanceledOnTouchOutside(true);
                setCancelable(true);
                break;
            case LOADING:
                progressBar.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                setCanceledOnTouchOutside(false);
                setCancelable(false);
                break;
        }
    }

    public void showMessage(int status, String title, String message) {
        titleText.setText(title);
        messageText.setText(message);
        setStatus(status);
        if (status != LOADING) {
            // Any status that is neither LOADING nor SUCCESS gets the wrong icon, for example
            // FAILURE (-1).
            statusIcon.setImageResource(status == SUCCESS ? R.drawable.verified : R.drawable.wrong);
        }
    }

    public static LoadingDialog create(Context context) {
        LoadingDialog dialog = new LoadingDialog(context, R.layout.dialog_loading, R.style.MyDialogStyle);
        // The dialog starts non-cancelable to match the LOADING state, even before any setStatus
        // call.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }
}
