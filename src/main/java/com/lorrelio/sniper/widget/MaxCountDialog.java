/*
 * A one-second Timer on a background thread only posts message 1 to a main-looper Handler, which
 * formats remainingSeconds into the text view and decrements it, so all view work stays on the UI
 * thread. The countdown starts while the views are bound in the constructor, and only when
 * SessionState.nextLikeTime is still in the future.
 */
package com.lorrelio.sniper.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.PixelUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts down to SessionState.nextLikeTime and closes itself once the time has passed.
 */
public class MaxCountDialog extends Dialog {

	private final String tag = "MaxCountDialog";

	private View okLayout;
	private TextView timeText;
	/**
	 * Whole seconds left, seeded by startCountdown and then written and read only by the Handler.
	 */
	private long remainingSeconds;
	private Timer timer;

	private static int defaultWidth = 280;
	private static int defaultHeight = 440;

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (timeText != null) {
				// The last value shown is 00h:00m:00s; the next tick sees -1 and closes the
				// dialog.
				if (remainingSeconds < 0) {
					timer.cancel();
					timeText.setVisibility(View.INVISIBLE);

					dismiss();
				} else {
					// Example: 3725 gives hours 1, minutes 62 % 60 = 2 and seconds 5, shown as
					// 01h:02m:05s.
					long hours = remainingSeconds / 60 / 60 % 60;
					long minutes = remainingSeconds / 60 % 60;
					long seconds = remainingSeconds % 60;

					timeText.setText(padTwoDigits(hours) + "h:" + padTwoDigits(minutes) + "m:" + padTwoDigits(seconds) + "s");
					remainingSeconds--;
				}
			}
		}
	};

	public MaxCountDialog(Context context, int layoutRes, int width, int height, int themeId) {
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

		bindViews();
		initEmpty();
	}

	public MaxCountDialog(Context context, int layoutRes, int themeId) {
		this(context, layoutRes, defaultWidth, defaultHeight, themeId);
	}


	private void bindViews() {
		okLayout = findViewById(R.id.layout_ok);
		timeText = (TextView) findViewById(R.id.tv_time);
		okLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Started from the constructor, so the countdown runs from creation rather than from
		// show().
		startCountdown();
	}

	private void initEmpty() {

	}

	private void startCountdown() {
		// If the time has already passed, timer stays null and the layout's own text is left in
		// place.
		if (SessionState.nextLikeTime > System.currentTimeMillis()) {
			// Integer division drops the fraction: 2500 ms left gives 2 seconds.
			remainingSeconds = (SessionState.nextLikeTime - System.currentTimeMillis()) / 1000;

			timer = new Timer();
			// No initial delay, so the first value appears as soon as the main looper handles the
			// message.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(1);
				}
			}, 0, 1000);
		}
	}

	/**
	 * Pad number with 0
	 */
	private String padTwoDigits(long num) {
		// Only one-character strings get a zero, so 5 gives 05 and 12 stays 12.
		String numStr = String.valueOf(num);

		if (numStr.length() == 1) {
			return "0" + numStr;
		} else {
			return numStr;
		}
	}

	private float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}


	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		// Closed by the button, an outside touch or back, the countdown ends with the dialog.
		if (timer != null) {
			timer.cancel();
		}
		// Removing message 1 keeps a tick that is already queued from updating the view after
		// closing.
		handler.removeMessages(1);
		super.dismiss();
	}


	/**
	 * listener may be null; only a given one is called on dismissal.
	 */
	public static MaxCountDialog showMaxCountDialog(Context context, final DialogInterface.OnDismissListener
		listener) {
		MaxCountDialog maxCountDialog = new MaxCountDialog(context, R.layout.dialog_max_count, R.style.MyDialogStyle);
		maxCountDialog.setCanceledOnTouchOutside(true);
		maxCountDialog.setCancelable(true);

		DialogInterface.OnDismissListener l = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null)
					listener.onDismiss(dialog);
			}
		};
		maxCountDialog.setOnDismissListener(l);
		maxCountDialog.show();

		Window window = maxCountDialog.getWindow();
		if (null != window) {
			window.setBackgroundDrawableResource(android.R.color.transparent);

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = DeviceUtils.getScreenWidth();
			lp.height = DeviceUtils.getScreenHeight();
			window.setAttributes(lp);

			window.setWindowAnimations(R.style.reportDialogWindowAnim);
		}

		return maxCountDialog;
	}


}
