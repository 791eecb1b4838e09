/*
 * Shows the user's own profile: profile fields and a JSON photo list are read from the "UserInfo"
 * preferences and shown in a horizontal picture scroller with a page indicator. A head image
 * animates from a small rounded avatar into the full-width header on entry, and back again on
 * exit. findViews creates the views and userInfo; onAttachedToWindow then sizes the head, loads
 * the data and starts the enter animation. finish is overridden to play the exit animation, whose
 * end calls finishActivity for the real finish. Video on the current page is started or paused
 * from the resumed flag and currentPosition, which change in onResume, onPause and when the
 * scroller settles.
 */
package com.lorrelio.sniper.personal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.activity.TravelDetailBaseActivity;
import com.lorrelio.sniper.model.PictureInfo;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.clicklistener.OnCoolDownClickListener;
import com.lorrelio.sniper.utils.clicklistener.OnIntentClickListener;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.FixedTextureVideoView;
import com.lorrelio.sniper.widget.MarqueeLoadingView;
import com.lorrelio.sniper.widget.TravelDetailIndicatorView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PerDataActivity extends TravelDetailBaseActivity {

    /**
     * Created in findViews, filled in loadUserData and handed to bindUserInformation.
     */
    private UserInformation userInfo;

    private View contentLayout;
    private ImageView emptyImage;
    private View shadowTop;
    private TravelDetailIndicatorView pictureIndicator;

    private PictureAdapter adapter;
    private List<PictureInfo> pictures = new ArrayList<>();
    private DiscreteScrollView pictureScroller;
    private RoundedImageView headView;
    private View layoutRoot;

    /**
     * Set when the photo list is empty; the empty image then stands in for the scroller in both
     * animations.
     */
    private boolean noPictures;

    /**
     * Static, so it is shared by every instance; it may be null, in which case findViews clears
     * the head image.
     */
    public static Bitmap headBitmap;
    /**
     * Half the screen height; the content layout is pushed down by this much at progress 0 of
     * either animation, e.g. 960 px on a 1920 px tall screen.
     */
    private int shift;
    /**
     * Adapter position of the settled page, 0 until the scroller first goes idle; it picks which
     * holder may play.
     */
    private int currentPosition;
    /**
     * True between onResume and onPause; video only plays while it is set.
     */
    private boolean resumed;
    private int screenWidth = DeviceUtils.getScreenWidth();
    /**
     * Collapsed head geometry in pixels: the offset from the header corner and the avatar size,
     * set in loadUserData.
     */
    private int  start_head_top;
    private int  start_head_left;
    private int  start_head_width;
    private int  start_head_height;

    /**
     * Expanded head size: full screen width by 360 dp, the same height given to the picture
     * scroller.
     */
    private int  expanded_head_height;
    private int  expanded_head_width;
    private int width_diff;
    private View shareLayout;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_per_data);
    }

    @Override
    protected void afterViewFound() {
    }

    @Override
    public void setUpPresenter() {

    }

    /**
     * Requires findViews to have run, since it uses headView, pictureScroller and userInfo. It
     * places the head in its collapsed state, hides the scroller until the enter animation ends,
     * parses the photos and fills userInfo.
     */
    private void loadUserData() {
        shift = DeviceUtils.getScreenHeight() / 2;
        width_diff = DeviceUtils.getScreenWidth() / 4;
        start_head_width = PixelUtils.getPxByDp(96);
        expanded_head_width = DeviceUtils.getScreenWidth();
        start_head_height = PixelUtils.getPxByDp(96);
        expanded_head_height = PixelUtils.getPxByDp(360);
        start_head_left = PixelUtils.getPxByDp(32);
        start_head_top = PixelUtils.getPxByDp(56);

        // 初始化头像高度
        headView.setTranslationY(start_head_top);
        headView.setTranslationX(start_head_left);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headView.getLayoutParams();
        params.height = start_head_height;
        params.width = start_head_width;
        headView.setLayoutParams(params);
        headView.setVisibility(View.VISIBLE);
        pictureScroller.getLayoutParams().height = expanded_head_height;
        // Hidden here and revealed only by the enter animation's end callbacks, so the head image
        // covers the header during the transition.
        pictureScroller.setVisibility(View.INVISIBLE);

        SharedPreferences sharedPreferences = ResProvider.sharePreferences("UserInfo");
        String name = sharedPreferences.getString("name", "");
        // A missing birth year reads as "1995"; every other field defaults to empty.
        String birthyear = sharedPreferences.getString("birthYear", "1995");
        String school = sharedPreferences.getString("school", "");
        String city = sharedPreferences.getString("city", "");
        String desc = sharedPreferences.getString("desc", "");
        String work = sharedPreferences.getString("work", "");
        String isInsPhotoOn = sharedPreferences.getString("isInsPhotoOn", "");
        String instgramId = sharedPreferences.getString("instgramId", "");
        String instgramToken = sharedPreferences.getString("instgramToken", "");
        String photos = sharedPreferences.getString("photos", "");

        // 初始图片列表数据
        Gson gson = new Gson();
        JsonParser jsonParser = new JsonParser();
        JsonElement photosElement = jsonParser.parse(photos);
        JsonArray photosArray = null;
        // A stored value that is not a JSON array leaves photosArray null, so pictures stays empty
        // and the no-pictures branch runs.
        if (photosElement.isJsonArray()) {
            photosArray = photosElement.getAsJsonArray();
        }
        if (null != photosArray) {
            Iterator<JsonElement> iterator = photosArray.iterator();
            while (iterator.hasNext()) {
                JsonElement next = iterator.next();
                // Each array element is mapped to a PictureInfo and appended to the field list,
                // which the adapter below shares.
                PictureInfo pictureInfo = gson.fromJson(next, PictureInfo.class);
                pictures.add(pictureInfo);
            }
        }

        if (pictures != null && pictures.size() > 0) {
            adapter = new PictureAdapter(pictures);
            pictureScroller.setAdapter(adapter);
            // A single picture hides the indicator; otherwise there is one dot per picture, e.g.
            // three dots for three photos.
            if (pictures.size() == 1) {
                pictureIndicator.setVisibility(View.INVISIBLE);
            } else {
                pictureIndicator.setIndicatorCount(pictures.size());
            }
        } else {
            noPictures = true;
            emptyImage.setVisibility(View.VISIBLE);
            // With no photos, tapping the empty image goes through the overridden finish, so the
            // exit animation plays.
            emptyImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        pictureScroller.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The index is updated only once the scroller settles, so intermediate items
                // during a fling never become current. updateVideoPlayback depends on this value,
                // and starts the video of the page settled on.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    currentPosition = pictureScroller.getCurrentItem();
                    pictureIndicator.setSelectedNum(currentPosition);
                    updateVideoPlayback();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Copies the preference values into userInfo so that bindUserInformation can render them.
        userInfo.setName(name);
        userInfo.setBirthYear(birthyear);
        userInfo.setSchool(school);
        userInfo.setCity(city);
        userInfo.setDesc(desc);
        userInfo.setWork(work);
        userInfo.setIsInsPhotoOn(isInsPhotoOn);
        userInfo.setInstgramId(instgramId);
        userInfo.setInstgramToken(instgramToken);
        bindUserInformation(userInfo);
    }

    @Override
    public void findViews() {
        shadowTop = findViewById(R.id.shadow_top);
        contentLayout = findViewById(R.id.layout_content);
        emptyImage = (ImageView) findViewById(R.id.img_when_null);
        headView = (RoundedImageView) findViewById(R.id.iv_head_defaulr);// 圆角头像
        // The head shows the shared headBitmap, or nothing when none is set.
        if (headBitmap != null) {
            headView.setImageBitmap(headBitmap);
        } else {
            headView.setImageBitmap(null);
        }
        layoutRoot = findViewById(R.id.layout_root);
        pictureIndicator = (TravelDetailIndicatorView) findViewById(R.id.indicator);
        pictureScroller = (DiscreteScrollView) findViewById(R.id.recycler_content);
        userInfo = new UserInformation();

        shareLayout = findViewById(R.id.layout_share);
        // Logs the share event and then calls shareApp, passing through onClickWithCD.
        shareLayout.setOnClickListener(new OnIntentClickListener() {
            @Override
            public void onClickWithCD(View v) {
                analytic().logEvent("an_share_profile_click");
                shareApp();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        // Both calls need the views from findViews: loadUserData sizes the head and fills the
        // scroller before the enter animation reads those sizes.
        super.onAttachedToWindow();
        loadUserData();
        playEnterAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before updateVideoPlayback so that the current page starts; onPause
        // clears it first so that the page pauses.
        resumed = true;
        updateVideoPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        updateVideoPlayback();
    }

    /**
     * Starts or pauses only the holder at currentPosition, and only when it is laid out as a
     * PictureViewHolder whose video view is visible. An off-screen position returns no holder, so
     * nothing happens. Errors from the player are logged and swallowed.
     */
    private void updateVideoPlayback() {
        boolean playing = resumed;
        if (adapter != null) {
            if (adapter.getItemCount() > currentPosition) {
                if (pictureScroller.findViewHolderForAdapterPosition(currentPosition) instanceof PictureViewHolder) {
                    PictureViewHolder pictureViewHolder = (PictureViewHolder) pictureScroller.findViewHolderForAdapterPosition(currentPosition);
                    try {
                        if (pictureViewHolder.videoView.getVisibility() == View.VISIBLE) {
                            if (playing) {
                                pictureViewHolder.videoView.start();
                            } else {
                                pictureViewHolder.videoView.pause();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "---log---changeVideoViewStatus Exception>" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Over 200 ms, linear progress runs 0 to 1. The shadow fades in, the corner radius drops from
     * 48 dp to 0, the head offsets shrink to 0, the head size moves from collapsed to expanded,
     * and the content slides up from shift to 0.
     */
    private void playEnterAnimation() {
        shadowTop.setAlpha(0);

        final ValueAnimator enterAnimator = ValueAnimator.ofFloat(0, 1);
        enterAnimator.setInterpolator(new LinearInterpolator());
        enterAnimator.setDuration(200L);
        enterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                shadowTop.setAlpha(progress);
                headView.setCornerRadius(PixelUtils.getPxByDp(48) * (1 - progress));
                headView.setPadding(0, 0, 0, 0);
                headView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                headView.setImageBitmap(headBitmap);
                headView.setTranslationY(start_head_top * (1 - progress));
                headView.setTranslationX(start_head_left * (1 - progress));
                Log.e(TAG, "onAnimationUpdate: height" + ((expanded_head_height / 2 - start_head_height) * progress));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headView.getLayoutParams();
                // Linear interpolation between collapsed and expanded size. For example, if 96 dp
                // is 288 px on a 1080 px wide screen, the width at progress 0.5 is 288 - (288 -
                // 1080) * 0.5 = 684 px.
                params.height = (int) (start_head_height - ((start_head_height - expanded_head_height) * progress));
                params.width = (int) (start_head_width - ((start_head_width - expanded_head_width) * progress));
                headView.setLayoutParams(params);
                contentLayout.setTranslationY((1 - progress) * shift);
            }
        });
        enterAnimator.addListener(new AnimatorListenerAdapter() {
            // Whichever of the cancel or end callbacks the platform invokes, the same steps swap
            // the head view for the scroller. Without pictures, the empty image takes headBitmap
            // when one is set.
            @Override
            public void onAnimationCancel(Animator animation) {
                pictureScroller.setAlpha(1);
                headView.setVisibility(View.INVISIBLE);
                if (noPictures) {
                    if (null != headBitmap)
                        emptyImage.setImageBitmap(headBitmap);
                }
                pictureScroller.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                pictureScroller.setAlpha(1);
                headView.setVisibility(View.INVISIBLE);
                if (noPictures) {
                    if (null != headBitmap)
                        emptyImage.setImageBitmap(headBitmap);
                }
                pictureScroller.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                pictureScroller.setAlpha(1);
                headView.setVisibility(View.INVISIBLE);
                if (noPictures) {
                    if (null != headBitmap)
                        emptyImage.setImageBitmap(headBitmap);
                }
                pictureScroller.setVisibility(View.VISIBLE);
            }

        });
        enterAnimator.start();
    }

    /**
     * Reverses the entry with progress running 1 to 0. The scroller is made transparent and the
     * head view is shown at its expanded state, so the head appears to shrink back in place. The
     * vertical offset ends at 72 dp rather than the 56 dp used on entry. Any end or cancel closes
     * the activity.
     */
    private void playExitAnimation() {
        if (noPictures) {
            emptyImage.setVisibility(View.INVISIBLE);
        }
        // Alpha rather than visibility is used, so the scroller keeps its layout while the head
        // image covers the header.
        pictureScroller.setAlpha(0);
        headView.setVisibility(View.VISIBLE);
        final ValueAnimator exitAnimator = ValueAnimator.ofFloat(1, 0);
        exitAnimator.setInterpolator(new LinearInterpolator());
        exitAnimator.setDuration(200L);
        exitAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                shadowTop.setAlpha(progress);
                headView.setCornerRadius(PixelUtils.getPxByDp(48) * (1 - progress));
                headView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                headView.setImageBitmap(headBitmap);
                headView.setTranslationY(PixelUtils.getPxByDp(72) * (1 - progress));
                headView.setTranslationX(start_head_left * (1 - progress));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headView.getLayoutParams();
                params.height = (int) (start_head_height - ((start_head_height - expanded_head_height) * progress));
                params.width = (int) (start_head_width - ((start_head_width - expanded_head_width) * progress));
                headView.setLayoutParams(params);
                contentLayout.setTranslationY((1 - progress) * shift);
            }
        });
        // The real finish happens only here, once the animation stops.
        exitAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                finishActivity();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finishActivity();
            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                finishActivity();
            }
        });
        exitAnimator.start();
    }

    public void edit(View view) {
        startActivity(new Intent(PerDataActivity.this, MyProfileActivity.class));
    }

    public void back(View view) {
        // Goes through the overridden finish, so the exit animation plays first.
        finish();
    }

    /**
     * Every finish request, including taps on pictures and the empty image, is routed through the
     * exit animation; finishActivity performs the actual finish.
     */
    @Override
    public void finish() {
        playExitAnimation();
    }

    /**
     * Suppresses the default window transition, since the exit animation has already moved the
     * views.
     */
    public void finishActivity(){
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Holds the same list that loadUserData fills; a null list counts as zero items.
     */
    private class PictureAdapter extends RecyclerView.Adapter<PictureViewHolder> {

        List<PictureInfo> pictures;

        public PictureAdapter(List<PictureInfo> pictures) {
            this.pictures = pictures;
        }

        @Override
        public PictureViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
            return createPictureHolder(container, viewType);
        }

        @Override
        public void onBindViewHolder(PictureViewHolder holder, int position) {
            bindPicture(holder, position);
        }

        @Override
        public int getItemCount() {
            return pictures == null ? 0 : pictures.size();
        }

        public PictureViewHolder createPictureHolder(ViewGroup container, int viewType) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_travel_detail, container, false);
            PictureViewHolder holder = new PictureViewHolder(view);

            // Tapping any page closes the screen through the animated finish.
            holder.itemView.setOnClickListener(new OnCoolDownClickListener() {
                @Override
                public void onClickWithCD(View v) {
                    finish();
                }
            });
            return holder;
        }

        /**
         * Picks one of four displays. Page 0 shows headBitmap when PersonalFragment.avatarLoaded
         * is set; otherwise a non-empty video URL plays a video, a non-empty picture URL loads an
         * image, and anything else shows the placeholder. The loading view spins until the media
         * is ready or fails.
         */
        public void bindPicture(final PictureViewHolder holder, final int position) {
            // The sound button is hidden by default, so only video pages show it, including pages
            // whose holder was recycled.
            holder.soundButton.setVisibility(View.INVISIBLE);
            if (position == 0 && PersonalFragment.avatarLoaded) {
                holder.image.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.INVISIBLE);
                holder.loadingView.stopLoading();
                holder.loadingView.setVisibility(View.INVISIBLE);
                holder.image.setImageBitmap(headBitmap);
            } else {
                holder.loadingView.startLoading();
                holder.loadingView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(pictures.get(position).getVideo())) {
                    holder.image.setVisibility(View.INVISIBLE);
                    holder.videoView.setVisibility(View.VISIBLE);
                    // The icon mirrors the global SessionState.soundOn flag, which every video
                    // page shares.
                    if (SessionState.soundOn) {
                        holder.soundButton.setImageResource(R.drawable.icons_onbar_sound);
                    } else {
                        holder.soundButton.setImageResource(R.drawable.icons_onbar_sound_off);
                    }
                    holder.soundButton.setVisibility(View.VISIBLE);
                    holder.soundButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the global flag and applies the volume at once if the video is
                            // playing; otherwise onPrepared applies the flag when the video loads.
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
                    // The URI is set on a post so the view is laid out first. A holder that is
                    // already playing is only rewound, not reloaded. Only the current page of a
                    // resumed screen starts; a neighbour starts when the scroller settles on it.
                    if (!holder.videoView.isPlaying()) {
                        holder.videoView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Sizes the video surface to the screen width by the expanded
                                // header height, matching the scroller height set in loadUserData.
                                holder.videoView.setFixedSize(DeviceUtils.getScreenWidth(), expanded_head_height);
                                holder.videoView.setVideoURI(Uri.parse(pictures.get(position).getVideo()));
                                if (resumed && position == currentPosition) {
                                    holder.videoView.start();
                                } else {
                                    holder.videoView.pause();
                                }
                            }
                        });

                        holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // Volume is set only after preparation, when the media player
                                // exists; 0 mutes and 1 is full volume.
                                if (SessionState.soundOn) {
                                    mediaPlayer.setVolume(1.0f, 1.0f);
                                } else {
                                    mediaPlayer.setVolume(0, 0);
                                }
                                holder.loadingView.stopLoading();
                                holder.loadingView.setVisibility(View.INVISIBLE);
                            }
                        });
                        holder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                // Returning true marks the error as handled; the loading view is
                                // hidden so it does not spin forever.
                                holder.loadingView.stopLoading();
                                holder.loadingView.setVisibility(View.INVISIBLE);
                                return true;
                            }
                        });

                    } else {
                        // An already-playing holder is rewound to the start instead of being
                        // reloaded, and its loading view is cleared.
                        holder.videoView.seekTo(0);
                        holder.loadingView.stopLoading();
                        holder.loadingView.setVisibility(View.INVISIBLE);
                    }

                } else if (!TextUtils.isEmpty(pictures.get(position).getPic())) {
                    // A recycled holder may still be playing an earlier video; it is stopped
                    // before the image takes the page.
                    if (holder.videoView.isPlaying()) {
                        holder.videoView.stopPlayback();
                    }
                    holder.image.setVisibility(View.VISIBLE);
                    holder.videoView.setVisibility(View.INVISIBLE);

                    // The image is scaled to fill the view. Success and failure both hide the
                    // loading view.
                    PicassoUtils.with(PerDataActivity.this).load(pictures.get(position).getPic()).fit().centerCrop().into(holder.image, new Callback() {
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
                } else {
                    holder.image.setImageResource(R.drawable.placeholder);
                }
            }
        }
    }

    /**
     * Caches the image, loading indicator, video view and sound button of one page so that
     * bindPicture can switch between them.
     */
    private class PictureViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView image;
        MarqueeLoadingView loadingView;
        FixedTextureVideoView videoView;
        ImageView soundButton;

        public PictureViewHolder(View itemView) {
            super(itemView);
            image = (RoundedImageView) itemView.findViewById(R.id.image);
            loadingView = (MarqueeLoadingView) itemView.findViewById(R.id.loading_view);
            videoView = (FixedTextureVideoView) itemView.findViewById(R.id.portrait_video);
            soundButton = (ImageView) itemView.findViewById(R.id.video_sound);
        }
    }
}
