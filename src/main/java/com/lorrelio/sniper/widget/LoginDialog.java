/*
 * Offers a full-screen sign-in prompt: the OK area opens LoginActivityEx and then closes the
 * dialog, while a tap on the background or on the later text only closes it. The static
 * showLoginDialog factory makes the dialog cancellable, forwards dismissal to an optional
 * listener, and after showing it reapplies full-parent window size with a transparent window
 * background.
 */
package com.lorrelio.sniper.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.login.LoginActivityEx;

public class LoginDialog extends Dialog {

	private final String tag = "TAG";

	private View okLayout;
	private View laterText;
	private View backgroundLayout;

	private static int defaultWidth = 280;
	private static int defaultHeight = 440;

	public LoginDialog(Context context, int layoutRes, int width, int height, int themeId) {
		super(context, themeId);
		setContentView(layoutRes);

		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		float density = getDensity(context);
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		dialogWindow.setWindowAnimations(R.style.reportDialogWindowAnim);

		bindButtons();
		initEmpty();
	}

	public LoginDialog(Context context, int layoutRes, int themeId) {
		this(context, layoutRes, defaultWidth, defaultHeight, themeId);
	}


	/**
	 * All three views must exist in the layout passed in, since listeners are set on them without
	 * null checks.
	 */
	private void bindButtons() {
		okLayout = findViewById(R.id.layout_ok);
		laterText = findViewById(R.id.tv_later);
		backgroundLayout = findViewById(R.id.background);
		okLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), LoginActivityEx.class);
				// key_not_exit is passed as true for LoginActivityEx to read.
				intent.putExtra("key_not_exit", true);
				getContext().startActivity(intent);
				// The activity is started with the dialog's own context before the dialog is
				// dismissed.
				dismiss();
			}
		});

		// Background and later text both just dismiss, which still runs any dismiss listener set
		// by the factory.
		backgroundLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		laterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	private void initEmpty() {

	}

	private float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}


	@Override
	public void show() {
		super.show();
	}


	/**
	 * listener may be null; the wrapper calls it only when one is present.
	 */
	public static LoginDialog showLoginDialog(Context context, final DialogInterface.OnDismissListener listener) {
		LoginDialog loginDialog = new LoginDialog(context, R.layout.dialog_login, R.style.MyDialogStyle);
		loginDialog.setCanceledOnTouchOutside(true);
		loginDialog.setCancelable(true);

		DialogInterface.OnDismissListener l = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null)
					listener.onDismiss(dialog);
			}
		};
		loginDialog.setOnDismissListener(l);

		// Window settings are applied after show(), again to full parent size with a transparent
		// window background.
		loginDialog.show();

		Window window = loginDialog.getWindow();
		if (null != window) {
			window.setBackgroundDrawableResource(android.R.color.transparent);

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(lp);

			window.setWindowAnimations(R.style.reportDialogWindowAnim);
		}

		return loginDialog;
	}

}
