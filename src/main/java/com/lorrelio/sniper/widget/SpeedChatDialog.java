/*
 * Shows a quick-message input over the whole screen: the send icon turns from white to a red tint
 * while the field has text, the soft keyboard is requested shortly after the views are bound, and
 * an optional SpeedChatListener hears either onSend with the typed text or onCancel when the
 * background is tapped. Both actions then dismiss the dialog.
 */
package com.lorrelio.sniper.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.TypeChange;

import java.util.Timer;
import java.util.TimerTask;

public class SpeedChatDialog extends Dialog {

	private final String tag = "TAG";

	private ImageView sendImage;
	private View rootLayout;
	private EditText inputEdit;

	/**
	 * Needed by the keyboard request that runs on the Timer thread.
	 */
	private Context context;

	public static interface SpeedChatListener {
		void onSend(String text);

		void onCancel();
	}

	private static int defaultWidth = 280;
	private static int defaultHeight = 440;

	private SpeedChatListener listener;

	public SpeedChatDialog(Context context, int layoutRes, int width, int height, int themeId) {
		super(context, themeId);
		this.context = context;

		setContentView(layoutRes);

		bindViews();
		initEmpty();
	}

	public SpeedChatDialog(Context context, int layoutRes, int themeId) {
		this(context, layoutRes, defaultWidth, defaultHeight, themeId);
		this.context = context;
	}


	private void bindViews() {
		sendImage = (ImageView) findViewById(R.id.img_send);
		rootLayout = findViewById(R.id.layout_root);
		inputEdit = (EditText) findViewById(R.id.et_speed);

		// Starts white because the field is empty when bound.
		sendImage.setColorFilter(Color.parseColor("#ffffff"));
		inputEdit.setFocusable(true);
		inputEdit.requestFocus();

		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = TypeChange.object2String(s);
				// Any non-empty text, even a single space, switches to the red tint.
				if (text.length() > 0) {
					sendImage.setColorFilter(Color.parseColor("#FC0F42"));
				} else {
					sendImage.setColorFilter(Color.parseColor("#ffffff"));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// One-shot task 222 ms later on the Timer's background thread; it asks InputMethodManager
		// to show the keyboard for the focused field.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				//InputMethodManager 类是管理输入法的
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(inputEdit, 0);
			}
		}, 222);

		sendImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (listener != null) {
					// Sends even when the field is empty; the text goes through
					// TypeChange.editable2String.
					listener.onSend(TypeChange.editable2String(inputEdit.getText()));
				}

				dismiss();
			}
		});
		// onCancel comes only from this tap; back closes the dialog without calling the listener.
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
				}
				dismiss();
			}
		});

	}

	private void initEmpty() {
	}


	public static SpeedChatDialog showSpeedChatDialog(Context context, SpeedChatListener listener) {
		SpeedChatDialog speedDialog = new SpeedChatDialog(context, R.layout.activity_speed_chat, R.style.MyDialogStyle);
		// Outside touches do not close it, but back does.
		speedDialog.setCanceledOnTouchOutside(false);
		speedDialog.setCancelable(true);
		// The listener is set before show(), so it is in place before any click.
		speedDialog.setListener(listener);

		speedDialog.show();

		// The constructor sets no size, so the window gets the full screen size only here, after
		// show().
		Window window = speedDialog.getWindow();
		if (null != window) {
			window.setBackgroundDrawableResource(android.R.color.transparent);

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = DeviceUtils.getScreenWidth();
			lp.height = DeviceUtils.getScreenHeight();
			window.setAttributes(lp);

			window.setWindowAnimations(R.style.reportDialogWindowAnim);
		}

		return speedDialog;
	}

	public void setListener(SpeedChatListener listener) {
		this.listener = listener;
	}
}
