/*
 * Shows a two-button VIP prompt whose OK and exit areas each call the matching VipDialogListener
 * method and then dismiss. The listener is stored in the constructor before the buttons are bound,
 * and the static factory shows the dialog and then resizes its window to the full screen.
 */
package com.lorrelio.sniper.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.PixelUtils;

public class VipDialog extends Dialog {

	private final String tag = "DerictVIPDialog";

	private View exitLayout;
	private View okLayout;

	public static interface VipDialogListener {
		void onOk();

		void onExit();
	}

	private static int defaultWidth = 280;
	private static int defaultHeight = 440;

	/**
	 * Called with no null check, so it must be non-null whenever either button is tapped.
	 */
	private VipDialogListener listener;

	public VipDialog(Context context, int layoutRes, int width, int height, int themeId, VipDialogListener listener) {
		super(context, themeId);
		setContentView(layoutRes);

		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		float density = getDensity(context);
		lp.width = DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(64f);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialogWindow.setAttributes(lp);
		dialogWindow.setWindowAnimations(R.style.reportDialogWindowAnim);

		// Assigned before bindButtons, though the handlers read this field only when a click
		// happens.
		this.listener = listener;

		bindButtons();
	}

	public VipDialog(Context context, int layoutRes, int themeId, VipDialogListener listener) {
		this(context, layoutRes, defaultWidth, defaultHeight, themeId, listener);
	}

	private void bindButtons() {

		exitLayout = findViewById(R.id.exit);
		okLayout = findViewById(R.id.layout_ok);

		exitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onExit runs before dismiss, so the dialog is still showing while the listener
				// runs.
				VipDialog.this.listener.onExit();
				VipDialog.this.dismiss();
			}
		});

		okLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				VipDialog.this.listener.onOk();
				VipDialog.this.dismiss();
			}
		});

	}

	private float getDensity(Context context) {
		DisplayMetrics dm;
		dm = context.getResources().getDisplayMetrics();
		return dm.density;
	}


	@Override
	public void show() {
		super.show();
	}


	public static VipDialog showVipDialog(Context context, VipDialogListener listener) {
		VipDialog vipDialog = new VipDialog(context, R.layout.dialog_vip_message, R.style.MyDialogStyle, listener);
		// Back and outside touches close it without calling onOk or onExit.
		vipDialog.setCanceledOnTouchOutside(true);
		vipDialog.setCancelable(true);

		vipDialog.show();

		// After show(), the constructor's screen-minus-64dp width and wrap-content height are
		// replaced by the full screen size.
		Window window = vipDialog.getWindow();
		if (null != window) {
			window.setBackgroundDrawableResource(android.R.color.transparent);

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = DeviceUtils.getScreenWidth();
			lp.height = DeviceUtils.getScreenHeight();
			window.setAttributes(lp);

			window.setWindowAnimations(R.style.reportDialogWindowAnim);
		}

		return vipDialog;
	}

}
