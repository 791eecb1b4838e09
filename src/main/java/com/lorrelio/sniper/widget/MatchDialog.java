/*
 * Presents a match screen pairing the avatar passed in with the current user's stored avatar, plus
 * two actions that report to an optional MatchDialogListener before closing. The name row is
 * hidden when no name is given. Each avatar is loaded through Picasso only when its URL is
 * non-empty, and its placeholder is hidden only after a successful load; the current user's URL
 * comes from the UserInfo shared preferences. The factory makes the dialog non-cancellable, so
 * only the two buttons close it.
 */
package com.lorrelio.sniper.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.squareup.picasso.Callback;

public class MatchDialog extends Dialog {

	private final String tag = "TAG";

	private View layoutSwiping;
	private View layoutSend;
	private View layoutName;
	private TextView nameText;
	private ImageView youImage;
	private ImageView meImage;
	private ImageView youPlaceholder;
	private ImageView mePlaceholder;
	/**
	 * Held for Picasso loading and set before bindViews runs.
	 */
	private Context context;

	private String name;
	private String avatarUrl;

	/**
	 * Callbacks for the two buttons; each is called before the dialog dismisses.
	 */
	public static interface MatchDialogListener {
		void onSend();

		void onSwipe();
	}

	private static int defaultWidth = 280;
	private static int defaultHeight = 440;

	private MatchDialogListener listener;

	public MatchDialog(Context context, int layoutRes, int width, int height, int themeId, String name, String
		avatarUrl) {
		super(context, themeId);
		setContentView(layoutRes);

		this.context = context;
		this.name = name;
		// name and avatarUrl must be set before bindViews, which reads them immediately.
		this.avatarUrl = avatarUrl;

		bindViews();
		initEmpty();
	}

	public MatchDialog(Context context, int layoutRes, int themeId, String name, String avatarUrl) {
		this(context, layoutRes, defaultWidth, defaultHeight, themeId, name, avatarUrl);
		this.context = context;
	}


	private void bindViews() {

		layoutName = findViewById(R.id.layout_name);
		nameText = (TextView) findViewById(R.id.tv_name);

		layoutSend = findViewById(R.id.layout_send);
		layoutSwiping = findViewById(R.id.layout_swiping);
		youImage = (ImageView) findViewById(R.id.img_you);
		meImage = (ImageView) findViewById(R.id.img_me);
		mePlaceholder = (ImageView) findViewById(R.id.img_me_ph);
		youPlaceholder = (ImageView) findViewById(R.id.img_you_ph);

		// A null or empty name hides the whole name row.
		if (TextUtils.isEmpty(name)) {
			layoutName.setVisibility(View.GONE);
		} else {
			layoutName.setVisibility(View.VISIBLE);
			nameText.setText(name);
		}

		layoutSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener is allowed; the dialog still closes.
				if (listener != null) {
					listener.onSend();
				}
				dismiss();
			}
		});
		layoutSwiping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSwipe();
				}
				dismiss();
			}
		});

		if (!TextUtils.isEmpty(avatarUrl)) {
			// Both avatars use the same transformation with a 200dp by 200dp target.
			PicassoUtils.with(context)
				.load(avatarUrl)
				.transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(200), PixelUtils.getPxByDp(200)}))
				.into(youImage, new Callback() {
					@Override
					public void onSuccess() {
						youPlaceholder.setVisibility(View.INVISIBLE);
					}

					// On a failed load the placeholder stays visible.
					@Override
					public void onError(Exception e) {

					}
				});

		}


		// A missing avatar key yields an empty string, which skips loading and leaves the
		// placeholder shown.
		String meUrl = ResProvider.sharePreferences("UserInfo").getString("avatar", "");
		if (!TextUtils.isEmpty(meUrl)) {
			PicassoUtils.with(context)
				.load(meUrl)
				.transform(new PicassoUtils.RatioTransformation(new int[]{PixelUtils.getPxByDp(200), PixelUtils.getPxByDp(200)}))
				.into(meImage, new Callback() {
					@Override
					public void onSuccess() {
						mePlaceholder.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onError(Exception e) {

					}
				});
		}
	}

	private void initEmpty() {
	}


	@Override
	public void show() {
		super.show();
	}


	public static MatchDialog showMatchDialog(Context context, MatchDialogListener listener, String name, String
		avatarUrl) {
		MatchDialog matchDialog = new MatchDialog(context, R.layout.dialog_match, R.style.MyDialogStyle, name,
			avatarUrl);
		// Neither back nor an outside touch closes it; only Send and Swipe do.
		matchDialog.setCanceledOnTouchOutside(false);
		matchDialog.setCancelable(false);

		matchDialog.show();
		// Clicks are handled on the UI thread after this method returns, so setting the listener
		// after show() still comes before any button callback.
		matchDialog.setListener(listener);

		// Window attributes are overwritten after show() with the full screen size.
		Window window = matchDialog.getWindow();
		if (null != window) {
			window.setBackgroundDrawableResource(android.R.color.transparent);

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = DeviceUtils.getScreenWidth();
			lp.height = DeviceUtils.getScreenHeight();
			window.setAttributes(lp);

			window.setWindowAnimations(R.style.reportDialogWindowAnim);
		}

		return matchDialog;
	}

	public void setListener(MatchDialogListener listener) {
		this.listener = listener;
	}
}
