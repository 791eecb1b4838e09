/*
 * Shows one user's photos and videos in a horizontal pager and animates between a full-height
 * cover image and the pager, then returns an exit choice and photo position to the launching
 * screen. On attach, initViews binds the user and views, and playEnterAnimation shrinks the cover
 * to the pager's height while sliding the content up. Every finish() call runs playExitAnimation,
 * which reverses that motion and then calls finishWithResult to set the result and really close.
 * The static coverBitmap is shared: it feeds the entry animation and the initial pager item, and
 * on exit it is replaced with the photo being viewed. onResume and onPause start or pause the
 * current item's video.
 */
package com.lorrelio.sniper.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.chat.ChatPresenter;
import com.lorrelio.sniper.model.PictureInfo;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.papa.PapaFragment;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.IntentUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.clicklistener.OnCoolDownClickListener;
import com.lorrelio.sniper.utils.iabutils.IABUtils;
import com.lorrelio.sniper.utils.iabutils.IabErrorListener;
import com.lorrelio.sniper.utils.iabutils.IabHelper;
import com.lorrelio.sniper.utils.iabutils.IabResult;
import com.lorrelio.sniper.utils.iabutils.Purchase;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.ConfirmDialog;
import com.lorrelio.sniper.widget.FixedTextureVideoView;
import com.lorrelio.sniper.widget.MarqueeLoadingView;
import com.lorrelio.sniper.widget.SpeedChatDialog;
import com.lorrelio.sniper.widget.SwipeCardView.CardLayoutManager;
import com.lorrelio.sniper.widget.TravelDetailIndicatorView;
import com.lorrelio.sniper.widget.VipDialog;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.util.List;
import java.util.Random;

public class TravelDetailActivity extends TravelDetailBaseActivity {

    /**
     * Both codes are drawn from Random once, when the class is initialised, so they stay fixed
     * within a process but differ between runs; matching a request or result means comparing
     * against these fields, not a literal number.
     */
    public static int enterRequestCode = new Random().nextInt(10000);
    public static int exitResultCode = new Random().nextInt(10000);
    /**
     * Shared image for the animated cover. It is read by initViews, by the initial item's bind and
     * by the enter animation's end, and it is overwritten by playExitAnimation with the bitmap of
     * the current photo.
     */
    public static Bitmap coverBitmap;
    /**
     * Intent keys: the entry position is read from the incoming intent, and the exit type and
     * final position are written into the result intent.
     */
    public static String ENTITY_EXTRA_KEY = "KEY_EXTRA_ENTITY";
    public static String EXIT_TYPE_KEY = "KEY_EXITTYPE";
    public static String IMAGE_POSITION_IN_KEY = "key_image_position_in";
    public static String IMAGE_POSITION_OUT_KEY = "key_image_position_out";
    private final String logTag = "TravelDetailActivity";
    /**
     * Screen size captured when the activity is constructed; onBindViewHolder passes it to the
     * ratio transformation used for each photo.
     */
    private int screenWidth = DeviceUtils.getScreenWidth();
    private int screenHeight = DeviceUtils.getScreenHeight();
    private View rootLayout;
    private View topShadow;
    private ImageView emptyImage;
    private TravelDetailIndicatorView indicator;
    private DiscreteScrollView photoPager;
    private boolean isResumed;
    private View shareLayout;
    private View closeButton;
    private View moreButton;
    private ScrollView scrollView;
    private View contentView;
    /**
     * Half the screen height. The content and bottom bar start pushed down by this amount and
     * slide to zero during the enter animation.
     */
    private int contentOffsetY;
    private ImageView coverImage;
    /**
     * Cover geometry is interpolated from the start size (near full screen) to the end size (the
     * pager height) as the animator value goes from 0 to 1.
     */
    private int coverStartHeight;
    private int coverOffsetY;
    private int coverEndWidth;
    private View likeButton;
    private View nopeButton;
    private UserInformation userInfo;
    /**
     * Position taken from the intent. The item at this position is bound straight from
     * coverBitmap, so it matches the cover on entry.
     */
    private int initialPosition;
    /**
     * Updated each time the pager settles. Read for video playback, for the exit bitmap and for
     * the result.
     */
    private int currentPosition;
    /**
     * Stays none unless the like, nope, super-like or message button sets it just before finish();
     * finishWithResult returns it.
     */
    private CardLayoutManager.ExitType exitType = CardLayoutManager.ExitType.none;
    private View superLikeButton;
    private View directMessageButton;
    private PhotoAdapter photoAdapter;
    private int contentWidth;
    private int halfScreenWidth;
    private int coverStartWidth;
    private int coverEndHeight;
    private LinearLayout bottomLayout;
    private View blurView;
    /**
     * True when the user has no photos. The empty image then stands in for the pager before and
     * after the animations.
     */
    private boolean noPhotos;
    /**
     * Set on the first idle scroll state. Until then onCurrentItemChanged does not rebind items,
     * so the initial item keeps the cover bitmap.
     */
    private boolean userScrolled;

    @Override
    protected void afterViewFound() {

    }

    @Override
    public void setContentView() {
        // The window is neither resized nor panned when the soft keyboard appears, so the animated
        // layout keeps its positions.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.activity_travel_detail);
    }

    @Override
    public void findViews() {

    }

    @Override
    public void setUpPresenter() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before updateVideoPlayback so that the call sees the new state and
        // starts the current video.
        isResumed = true;
        updateVideoPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag first makes updateVideoPlayback pause the current video instead of
        // starting it.
        isResumed = false;
        updateVideoPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 退出动画
    @Override
    public void onBackPressed() {
        // The result set here carries exit type none. finish() is overridden, though, and once the
        // exit animation ends, finishWithResult sets a new result from exitType and
        // currentPosition.
        Intent intent = new Intent();
        intent.putExtra(EXIT_TYPE_KEY, CardLayoutManager.ExitType.none);
        intent.putExtra(IMAGE_POSITION_OUT_KEY, currentPosition);
        setResult(exitResultCode, intent);
        finish();
    }

    private void initViews() {
        // The user comes from IntentUtils rather than from the intent extras. A null user is
        // replaced by an empty UserInformation so that later calls such as getPhotos() have an
        // object to work on.
        userInfo = IntentUtils.getUserInformation();
        if (getIntent() != null) {
            initialPosition = getIntent().getIntExtra(IMAGE_POSITION_IN_KEY, 0);
            currentPosition = initialPosition;
        }

        if (userInfo == null) {
            userInfo = new UserInformation();
        }
        bindUserInformation(userInfo);

        // On a 1920 px tall screen, contentOffsetY is 960, so the content starts 960 px below its
        // resting place.
        contentOffsetY = DeviceUtils.getScreenHeight() / 2;
        contentWidth = DeviceUtils.getScreenWidth();
        halfScreenWidth = DeviceUtils.getScreenWidth() / 2;
        coverStartWidth = DeviceUtils.getScreenWidth();
        coverEndWidth = DeviceUtils.getScreenWidth();
        // The start height is PapaFragment.screenHeightPx minus 24 dp, and the end height is 360
        // dp. At 3x density that is, for example, 1800 px shrinking to 1080 px.
        coverStartHeight = PapaFragment.screenHeightPx - PixelUtils.getPxByDp(24);
        coverEndHeight = PixelUtils.getPxByDp(360);
        coverOffsetY = PixelUtils.getPxByDp(0);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        contentView = findViewById(R.id.layout_content);
        coverImage = (ImageView) findViewById(R.id.img_cover);
        shareLayout = findViewById(R.id.layout_share);
        closeButton = findViewById(R.id.img_close);
        moreButton = findViewById(R.id.img_more);
        emptyImage = (ImageView) findViewById(R.id.img_when_null);
        rootLayout = findViewById(R.id.layout_root);
        topShadow = findViewById(R.id.shadow_top);
        indicator = (TravelDetailIndicatorView) findViewById(R.id.indicator);
        photoPager = (DiscreteScrollView) findViewById(R.id.recycler_content);
        likeButton = findViewById(R.id.btn_like);
        nopeButton = findViewById(R.id.btn_nope);
        directMessageButton = findViewById(R.id.tv_speed);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_view);
        blurView= findViewById(R.id.blur);
        superLikeButton = findViewById(R.id.btn_superLike);

        ((ImageView) findViewById(R.id.iv_location)).setColorFilter(getResources().getColor(R.color.white));
        // Initial state for the enter animation: the content and bottom bar are pushed down, and
        // the blur is hidden until the animation ends.
        contentView.setTranslationY(contentOffsetY);
        bottomLayout.setTranslationY(contentOffsetY);
        blurView.setVisibility(View.GONE);
        coverImage.setTranslationY(coverOffsetY);
        coverImage.setVisibility(View.VISIBLE);
        // The pager is sized to the cover's end height and kept transparent, so during the
        // animation only the cover image is seen.
        photoPager.getLayoutParams().height = coverEndHeight;
        photoPager.setAlpha(0);

        // With no shared bitmap, the cover is cleared so that no image from a previous use
        // remains.
        if (coverBitmap != null) {
            coverImage.setImageBitmap(coverBitmap);
        } else {
            coverImage.setImageBitmap(null);
        }

        List<PictureInfo> pictures = userInfo.getPhotos();
        // The adapter is created only when photos exist. Otherwise photoAdapter stays null, which
        // updateVideoPlayback checks for.
        if (pictures != null && pictures.size() > 0) {
            photoAdapter = new PhotoAdapter(pictures);
            photoPager.setAdapter(photoAdapter);
            photoPager.scrollToPosition(initialPosition);
            // With a single photo there is nothing to page through, so the indicator is hidden but
            // keeps its space.
            if (pictures.size() == 1) {
                indicator.setVisibility(View.INVISIBLE);
            } else {
                indicator.setIndicatorCount(pictures.size());
                indicator.setSelectedNum(initialPosition);
            }
        } else {
            // No photos: the empty image is shown, and tapping it calls the overridden finish(),
            // which plays the exit animation before closing.
            noPhotos = true;
            emptyImage.setVisibility(View.VISIBLE);
            emptyImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        photoPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Position and indicator are updated only once scrolling has stopped, not during
                // the swipe.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    currentPosition = photoPager.getCurrentItem();
                    indicator.setSelectedNum(currentPosition);
                    userScrolled = true;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        photoPager.setOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
            @Override
            public void onCurrentItemChanged(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

                //关闭旁边的视频
                if (position + 1 < photoAdapter.getItemCount()) {
                    // Only the neighbour to the right is checked. Its video is stopped if it is
                    // playing, so audio does not carry over after paging back.
                    View rightView = photoPager.getLayoutManager().findViewByPosition(position + 1);
                    if (rightView != null) {
                        FixedTextureVideoView videoView = (FixedTextureVideoView) rightView.findViewById(R.id.portrait_video);
                        if (videoView.isPlaying()) {
                            videoView.stopPlayback();
                        }
                    }
                }

                //重播当前视频
                View view = photoPager.getLayoutManager().findViewByPosition(position);
                // The current item's video, if it is shown, is rewound to the start. Any exception
                // from seekTo is ignored.
                if (view != null) {
                    FixedTextureVideoView videoView = (FixedTextureVideoView) view.findViewById(R.id.portrait_video);
                    if (videoView.getVisibility() == View.VISIBLE) {
                        try {
                            videoView.seekTo(0);
                        } catch (Exception e) {
                        }
                    }
                }
                // After the user has scrolled once, the new current item is rebound, and
                // onBindViewHolder reloads or rewinds its media.
                if (userScrolled) {
                    photoAdapter.notifyItemChanged(position);
                }
            }
        });

        // All buttons are dispatched through onClick by view id.
        shareLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        nopeButton.setOnClickListener(this);
        directMessageButton.setOnClickListener(this);
        superLikeButton.setOnClickListener(this);
    }


    /**
     * Runs once, from onAttachedToWindow, after initViews has set the start positions.
     */
    private void playEnterAnimation() {
        topShadow.setAlpha(0);
        // The value runs linearly from 0 to 1 over 200 ms, and each frame places every view from
        // that value alone.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        topShadow.setAlpha(value);
                        bottomLayout.setTranslationY(contentOffsetY * (1 - value));
                        coverImage.setTranslationY(coverOffsetY * (1 - value));
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
                        // The height moves from start to end: with 1800 and 1080, a value of 0.5
                        // gives 1800 - 720 * 0.5 = 1440. Start and end widths are both the screen
                        // width, so the width stays constant.
                        layoutParams.height = (int) (coverStartHeight - (coverStartHeight - coverEndHeight) * value);
                        Log.e(logTag, "onAnimationUpdate: " + layoutParams.height);
                        layoutParams.width = (int) (coverStartWidth - (coverStartWidth - coverEndWidth) * value);
                        coverImage.setLayoutParams(layoutParams);
                        // The content slides from contentOffsetY to 0, in step with the bottom
                        // bar.
                        contentView.setTranslationY((1 - value) * contentOffsetY);
                    }
                }
        );
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The pager takes over from the cover: the pager becomes opaque, the cover is
                // hidden and the blur appears. With no photos, the empty image shows the shared
                // bitmap.
                photoPager.setAlpha(1);
                coverImage.setVisibility(View.INVISIBLE);
                blurView.setVisibility(View.VISIBLE);
                if (noPhotos && coverBitmap != null) {
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyImage.setImageBitmap(coverBitmap);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                photoPager.setAlpha(1);
                coverImage.setVisibility(View.INVISIBLE);
                blurView.setVisibility(View.VISIBLE);
                if (noPhotos && coverBitmap != null) {
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyImage.setImageBitmap(coverBitmap);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel, the pager is shown and the cover hidden as on a normal end, but the
                // blur stays hidden.
                photoPager.setAlpha(1);
                coverImage.setVisibility(View.INVISIBLE);
                if (noPhotos && coverBitmap != null) {
                    emptyImage.setVisibility(View.VISIBLE);
                    emptyImage.setImageBitmap(coverBitmap);
                }
            }
        });
        valueAnimator.start();
    }

    @Override
    public void onAttachedToWindow() {
        // Views are set up here rather than in findViews or afterViewFound, which are empty, and
        // the enter animation starts only after initViews has run.
        super.onAttachedToWindow();
        initViews();
        playEnterAnimation();
    }

    /**
     * Reached only through the overridden finish(). It puts the cover back over the pager and runs
     * the enter motion backwards.
     */
    private void playExitAnimation() {
        if (noPhotos) {
            emptyImage.setVisibility(View.GONE);
        }
        blurView.setVisibility(View.GONE);
        // The scroll offset of the ScrollView is added, so during the exit the cover translates
        // from 0 down to that offset.
        coverOffsetY += scrollView.getScrollY();
        // The current item's drawable is cast to RoundedDrawable, and its source bitmap becomes
        // the new shared coverBitmap, so the launcher can show the photo the user ended on. If no
        // PhotoViewHolder is found at that position, the cover keeps its earlier bitmap.
        if (photoPager.getViewHolder(currentPosition) != null && photoPager.getViewHolder(currentPosition) instanceof PhotoViewHolder) {
            Drawable coverDrawable = ((PhotoViewHolder) photoPager.getViewHolder(currentPosition)).image.getDrawable();
            if (photoPager.getViewHolder(currentPosition) != null && ((PhotoViewHolder) photoPager.getViewHolder(currentPosition)).image.getDrawable() != null) {
                RoundedDrawable drawable = (RoundedDrawable) coverDrawable;
                coverBitmap = drawable.getSourceBitmap();

            } else {
                coverBitmap = null;
            }
            coverImage.setImageBitmap(coverBitmap);
        }
        // The pager is hidden at once, so only the cover is seen shrinking back.
        photoPager.setAlpha(0);
        coverImage.setVisibility(View.VISIBLE);

        // The value runs from 1 to 0 through the same formulas as the enter animation. The cover
        // grows from the end size back to the start size, and the content slides down by
        // contentOffsetY.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1, 0);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        topShadow.setAlpha(value);
                        bottomLayout.setTranslationY(contentOffsetY * (1 - value));
                        coverImage.setTranslationY(coverOffsetY * (1 - value));
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
                        layoutParams.height = (int) (coverStartHeight - (coverStartHeight - coverEndHeight) * value);
                        Log.e(logTag, "onAnimationUpdate: " + layoutParams.height);
                        layoutParams.width = (int) (coverStartWidth - (coverStartWidth - coverEndWidth) * value);
                        coverImage.setLayoutParams(layoutParams);
                        contentView.setTranslationY((1 - value) * contentOffsetY);
                    }
                }
        );
        // Each end or cancel callback closes the activity through finishWithResult.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishWithResult();
            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                finishWithResult();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                finishWithResult();
            }
        });
        valueAnimator.start();
    }

    @Override
    public void finish() {
        playExitAnimation();
    }

    public void finishWithResult() {
        // The result carries exitType and the final photo position under exitResultCode.
        Intent intent = new Intent();
        intent.putExtra(EXIT_TYPE_KEY, exitType);
        intent.putExtra(IMAGE_POSITION_OUT_KEY, currentPosition);
        setResult(exitResultCode, intent);
        super.finish();
        // The window transition is turned off because the view animation has already moved the
        // cover.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        // The like, nope and super-like buttons only record the direction in exitType and close.
        // The launcher receives that direction in the result.
        switch (view.getId()) {
            case R.id.layout_share:
                shareApp();
                break;
            case R.id.img_close:
                finish();
                break;
            case R.id.img_more:
                // Confirming only shows the report-success toast, and cancelling does nothing.
                ConfirmDialog.showConfirmDialog(this, new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onConfirm() {
                        Toast.makeText(activity, R.string.report_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case R.id.btn_like:
                analytic().logEvent("an_newlike_click");
                exitType = CardLayoutManager.ExitType.right;

                finish();
                break;
            case R.id.btn_nope:
                exitType = CardLayoutManager.ExitType.left;
                finish();
                break;
            case R.id.btn_superLike:
                exitType = CardLayoutManager.ExitType.up;
                finish();
                break;
            case R.id.tv_speed:

                // With no session token, the activity closes with exit type login instead of
                // opening a chat.
                if (TextUtils.isEmpty(UserInfoFromService.getInstance().getToken())) {
                    exitType = CardLayoutManager.ExitType.login;
                    finish();
                } else {

                    analytic().logEvent("an_directmessage_click");
                    // The stored "ifDiectVIP" flag in the UserInfo preferences decides whether the
                    // message dialog opens or the subscription dialog is offered.
                    if (ResProvider.sharePreferences("UserInfo").getBoolean("ifDiectVIP", false)) {
                        SpeedChatDialog.showSpeedChatDialog(this, new SpeedChatDialog.SpeedChatListener() {
                            @Override
                            public void onSend(String text) {
                                // The typed text is sent to the shown user's IM username.
                                ChatPresenter.sendVipMessage(userInfo.getImUsername(), text);

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else {
                        VipDialog.showVipDialog(this, new VipDialog.VipDialogListener() {
                            @Override
                            public void onOk() {
                                // Starts a subscription purchase of type "subs" with request code
                                // 1001. The purchase result comes back through onActivityResult
                                // and the helper, and it sets the preference flag.
                                IABUtils.getInstance().sub(TravelDetailActivity.this, "heyoo_sub_m", "subs", null, 1001
                                        , new IabHelper.OnIabPurchaseFinishedListener() {
                                            @Override
                                            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                                // Success stores the flag as true, and failure
                                                // stores it as false, so the flag reflects the last
                                                // purchase attempt.
                                                if (result.isSuccess()) {
                                                    Log.e(logTag, "onIabPurchaseFinished: " + info.getSku());
                                                    ResProvider.sharePreferences("UserInfo").edit().putBoolean("ifDiectVIP", true).apply();
                                                    analytic().logEvent("an_suss_direct");

                                                } else {
                                                    ResProvider.sharePreferences("UserInfo").edit().putBoolean("ifDiectVIP", false).apply();
                                                    Log.e(logTag, "onIabPurchaseFinished: is Failed");
                                                }
                                            }
                                        }, "", new IabErrorListener() {
                                            @Override
                                            public void onError(String error) {
                                                // Errors reported by the billing helper are passed
                                                // to complain.
                                                complain(error);
                                            }
                                        });
                            }

                            @Override
                            public void onExit() {

                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (IABUtils.getInstance().getmHelper() != null) {
            // The result is examined only when a billing helper exists. Results the helper does
            // not claim go on to the superclass.
            if (!IABUtils.getInstance().getmHelper().handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(logTag, "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Starts or pauses the current item's video according to isResumed. It is called from onResume
     * and onPause.
     */
    private void updateVideoPlayback() {
        boolean videoPlaying = isResumed;
        // Returns early when there are no photos, or when currentPosition is outside the adapter's
        // range.
        if (photoAdapter == null || photoAdapter.getItemCount() <= currentPosition) {
            return;
        }
        // The holder is null while the item is not laid out, so the instanceof check also skips
        // that case. Only a visible video is touched, and any exception is logged.
        if (photoPager.findViewHolderForAdapterPosition(currentPosition) instanceof PhotoViewHolder) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) photoPager.findViewHolderForAdapterPosition(currentPosition);
            try {
                if (viewHolder.videoView.getVisibility() == View.VISIBLE) {
                    if (videoPlaying) {
                        viewHolder.videoView.start();
                    } else {
                        viewHolder.videoView.pause();
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "---log---changeVideoViewStatus Exception>" + e.getMessage());
            }
        }
    }

    /**
     * Binds each PictureInfo as either a video or an image, depending on which of its fields is
     * non-empty.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

        List<PictureInfo> photos;

        public PhotoAdapter(List<PictureInfo> photos) {
            this.photos = photos;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_travel_detail, parent, false);
            PhotoViewHolder photoViewHolder = new PhotoViewHolder(itemView);
            // The listener body is empty, so tapping an item does nothing.
            photoViewHolder.itemView.setOnClickListener(new OnCoolDownClickListener() {
                @Override
                public void onClickWithCD(View v) {

                }
            });
            return photoViewHolder;
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, final int position) {

            // The sound button is hidden on every bind and shown again only for video items,
            // because holders are reused.
            holder.soundButton.setVisibility(View.INVISIBLE);
            // The initial item with a shared bitmap skips loading and shows coverBitmap directly,
            // matching the entry cover. Every other item loads its media.
            if (position != TravelDetailActivity.this.initialPosition
                    || TravelDetailActivity.coverBitmap == null) {
                holder.loadingView.startLoading();
                holder.loadingView.setVisibility(View.VISIBLE);

                // 视频判定
                if (!TextUtils.isEmpty(photos.get(position).getVideo())) {
                    // A non-empty video URL takes priority over the picture URL. When both are
                    // empty, only the loading view runs.
                    holder.image.setVisibility(View.INVISIBLE);
                    holder.videoView.setVisibility(View.VISIBLE);
                    if (SessionState.soundOn) {
                        holder.soundButton.setImageResource(R.drawable.icons_onbar_sound);
                    } else {
                        holder.soundButton.setImageResource(R.drawable.icons_onbar_sound_off);
                    }
                    holder.soundButton.setVisibility(View.VISIBLE);
                    // SessionState.soundOn is global, so toggling it here also sets the volume
                    // that later videos get when they are prepared. The current video's volume
                    // changes only if it is playing.
                    holder.soundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (SessionState.soundOn) {
                                SessionState.soundOn = false;
                                holder.soundButton.setImageResource(R.drawable.icons_onbar_sound_off);
                                if (holder.videoView.isPlaying()) {
                                    holder.videoView.getMediaPlayer().setVolume(0, 0);
                                }
                            } else {
                                SessionState.soundOn = true;
                                holder.soundButton.setImageResource(R.drawable.icons_onbar_sound);
                                if (holder.videoView.isPlaying()) {
                                    holder.videoView.getMediaPlayer().setVolume(1, 1);
                                }
                            }
                        }
                    });

                    if (!holder.videoView.isPlaying()) {
                        // URI setup is posted so that it runs after the view is attached. The
                        // video is sized to the screen width and the pager height.
                        holder.videoView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.videoView.setFixedSize(DeviceUtils.getScreenWidth(), coverEndHeight);
                                        holder.videoView.setVideoURI(Uri.parse(photos.get(position).getVideo()));
                                        holder.videoView.start();
                                    }
                                }
                        );

                        // Once prepared, the volume follows the global sound flag and the loading
                        // view is removed.
                        holder.videoView.setOnPreparedListener(
                                new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        if (SessionState.soundOn) {
                                            mp.setVolume(1, 1);
                                        } else {
                                            mp.setVolume(0, 0);
                                        }
                                        holder.loadingView.stopLoading();
                                        holder.loadingView.setVisibility(View.INVISIBLE);
                                    }
                                }
                        );

                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to its completion callback. Only the loading view is cleared.
                        holder.videoView.setOnErrorListener(
                                new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        holder.loadingView.stopLoading();
                                        holder.loadingView.setVisibility(View.INVISIBLE);
                                        return true;
                                    }
                                }
                        );
                    } else {
                        // A video that is already playing is rewound instead of being reloaded.
                        holder.videoView.seekTo(0);
                        holder.loadingView.stopLoading();
                        holder.loadingView.setVisibility(View.INVISIBLE);
                    }
                } else if (!TextUtils.isEmpty(photos.get(position).getPic())) {
                    // A reused holder may still be playing a video, so playback is stopped before
                    // the image is shown.
                    if (holder.videoView.isPlaying()) {
                        holder.videoView.stopPlayback();
                    }
                    holder.image.setVisibility(View.VISIBLE);
                    holder.videoView.setVisibility(View.INVISIBLE);
                    // Picasso loads the picture with a ratio transformation based on the screen
                    // size. The loading view is cleared on both success and failure.
                    PicassoUtils.with(TravelDetailActivity.this).load(photos.get(position).getPic())
                            .transform(new PicassoUtils.RatioTransformation(new int[]{screenWidth, screenHeight})).into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.loadingView.stopLoading();
                            holder.loadingView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.loadingView.stopLoading();
                            holder.loadingView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } else {
                // Initial item: the shared bitmap is shown as the image, and the video is hidden.
                holder.image.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.INVISIBLE);
                holder.image.setImageBitmap(TravelDetailActivity.coverBitmap);
                holder.loadingView.stopLoading();
                holder.loadingView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // A null photo list counts as zero items.
            return photos == null ? 0 : photos.size();
        }
    }

    /**
     * Caches the four views of an item layout. The exit animation reads image, and the playback
     * code reads videoView.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {

        RoundedImageView image;
        MarqueeLoadingView loadingView;
        FixedTextureVideoView videoView;
        ImageView soundButton;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            image = (RoundedImageView) itemView.findViewById(R.id.image);
            loadingView = (MarqueeLoadingView) itemView.findViewById(R.id.loading_view);
            videoView = (FixedTextureVideoView) itemView.findViewById(R.id.portrait_video);
            soundButton = (ImageView) itemView.findViewById(R.id.video_sound);
        }
    }
}
