/*
 * Shows a ban notice whose OK action depends on an integer type: 0 and 1 just close, while any
 * other value signs the user out. Type 1 also counts down a stored ban duration on a Timer,
 * posting the formatted time to the UI thread and clearing the static isBanning flag at zero.
 * Sign-out clears local data and restarts MainActivity only after the IM SDK reports success.
 */
package com.lorrelio.sniper.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.model.im.UserInfo;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.SaveUserInfoUtils;
import com.lorrelio.sniper.utils.TlsBusiness;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

import java.util.Timer;
import java.util.TimerTask;

public class BanDialog extends Dialog {

	private final String tag = "BanDialog";

	private View okLayout;
	private TextView tipText;
	/**
	 * Decremented on the Timer thread and read again inside the UI-thread runnable.
	 */
	private int remainingSeconds;

	private static int defaultWidth = 280;
	private static int defaultHeight = 440;
	/**
	 * This class only ever sets it to false, when a type 1 countdown reaches exactly zero.
	 */
	public static boolean isBanning = false;

	public BanDialog(Context context, int layoutRes, int width, int height, int themeId, int type) {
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

		setupViews(context, type);

		initLayout();
	}

	public BanDialog(Context context, int layoutRes, int themeId, int type) {
		this(context, layoutRes, defaultWidth, defaultHeight, themeId, type);
	}


	private void setupViews(final Context context, final int type) {

		okLayout = findViewById(R.id.layout_ok);

		// 设置确定按钮功能, 退出当前操作界面,退出到上次的操作界面
		okLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (type) {
					case 0:
					case 1:
						dismiss();
						break;
					default://封号，直接退出
						// Logout is asynchronous, so the dialog closes before the restart of
						// MainActivity happens.
						logout(context);
						dismiss();
						break;
				}
			}
		});
		tipText = (TextView) findViewById(R.id.text2);

		switch (type) {
			case 0:
				break;
			case 1:
				// The context must be a MainActivity for type 1, since each tick casts it to post
				// UI updates.
				final Timer timer = new Timer();
				remainingSeconds = SaveUserInfoUtils.getBantime();
				// Ticks every second until the count reaches zero.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Example: a stored 3 gives 2, 1, 0 on successive ticks, and the timer is
						// cancelled at 0; a start of 0 gives -1 and stops on the first tick.
						remainingSeconds--;
						if (remainingSeconds <= 0) {
							timer.cancel();
						}
						// formatTime drops one more second, so a remaining 125 is shown as
						// 00:02:04.
						String remainingTimeText = formatTime(remainingSeconds);
						((MainActivity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (remainingSeconds == 0) {
									tipText.setText(context.getResources().getString(R.string.ban_time) + " " + remainingTimeText);
									isBanning = false;
								} else {
									tipText.setText(context.getResources().getString(R.string.ban_time) + " " + remainingTimeText);
								}
							}
						});
						Log.e(tag, "time: ");
					}
				}, 1000, 1000);
				break;
			case 2:
				tipText.setText(context.getResources().getString(R.string.ban_account));
				break;
			case 3:
				tipText.setText(context.getResources().getString(R.string.ban_uuid));
				break;
		}

	}

	/**
	 * On error only a log line is written; stored session data stays and nothing restarts.
	 */
	private void logout(final Context context) {

		TIMManager.getInstance().logout(new TIMCallBack() {
			@Override
			public void onError(int i, String s) {
				Log.e(tag, "onError: logout Error");
			}

			@Override
			public void onSuccess() {
				Log.e(tag, "onSuccess: logout success");
				SharedPreferences sharedPreferences = ResProvider.sharePreferences("UserInfo");
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Clearing first and then writing ifShowComplete keeps that one flag true while
				// every other UserInfo entry is removed.
				editor.clear();
				editor.putBoolean("ifShowComplete", true);
				editor.commit();
				// The id is read here, before the next line sets it to null.
				TlsBusiness.logout(UserInfo.getInstance().getId());
				UserInfo.getInstance().setId(null);
				UserInfoFromService.getInstance().setToken(null);
				if (AccessToken.getCurrentAccessToken() != null) {
					LoginManager.getInstance().logOut();
				}
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("showDialog", true);
				// MainActivity starts as the root of a new task, with the old activity stack
				// cleared.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
		});
	}


	private void initLayout() {

	}

	private float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}


	@Override
	public void show() {
		super.show();
	}


	/**
	 * listener may be null; the wrapper forwards dismissal only when one is given.
	 */
	public static BanDialog showBanDialog(Context context, final DialogInterface.OnDismissListener listener, int type) {
		BanDialog banDialog = new BanDialog(context, R.layout.dialog_ban, R.style.MyDialogStyle, type);
		banDialog.setCanceledOnTouchOutside(true);
		banDialog.setCancelable(true);

		DialogInterface.OnDismissListener l = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null)
					listener.onDismiss(dialog);
			}
		};
		banDialog.setOnDismissListener(l);

		// Window attributes set after show() replace the constructor's sizing with the full screen
		// size.
		banDialog.show();

		Window window = banDialog.getWindow();
		if (null != window) {
			window.setBackgroundDrawableResource(android.R.color.transparent);

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = DeviceUtils.getScreenWidth();
			lp.height = DeviceUtils.getScreenHeight();
			window.setAttributes(lp);

			window.setWindowAnimations(R.style.reportDialogWindowAnim);
		}

		return banDialog;
	}

	/**
	 * Formats one second less than totalSeconds as HH:MM:SS. Example: 3725 becomes 3724, or 62
	 * minutes, giving hours 1, minutes 2, seconds 4, shown as 01:02:04. Input of 1 or less gives
	 * 00:00:00, and 100 hours or more is capped at 99:59:59.
	 */
	public String formatTime(int totalSeconds) {

		totalSeconds--;

		if (totalSeconds <= 0) {
			return "00:00:00";
		}

		int minutes = totalSeconds / 60;
		if (minutes < 60) {  // less than 1 hour
			int seconds = totalSeconds % 60;
			return "00:" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
		} else {
			int hours = minutes / 60;
			if (hours > 99) {  // more than 99 hours is shown as the maximum
				return "99:59:59";
			}

			minutes = minutes % 60;
			int seconds = totalSeconds - hours * 3600 - minutes * 60;
			return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
		}

	}

	/**
	 * Pads only 0 to 9: 7 gives 07, while 12 and -3 are returned unchanged.
	 */
	public static String padTwoDigits(int n) {
		return (n >= 0 && n < 10) ? ("0" + Integer.toString(n)) : (n + "");
	}

}
