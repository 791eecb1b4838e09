/*
 * Shows a horizontally paged deck of user cards and turns taps, swipes and pager scrolls into like
 * and pass requests. Cards come from a local cache file when it yields users, and otherwise from
 * the network: by a stored page offset while there is no login token, or by the saved coordinates
 * when there is one. Each batch goes into CardAdapter, whose list keeps a search placeholder after
 * the user cards. Scroll callbacks scale and fade neighbouring cards and the action buttons. Page
 * changes and card exits trigger refills when the deck runs low, removed cards are kept for an
 * undo button, and video on the current card plays only while the fragment is both resumed and not
 * hidden.
 */
package com.lorrelio.sniper.papa;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.TravelDetailActivity;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.chat.ChatActivity;
import com.lorrelio.sniper.chat.ChatPresenter;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.event.FlagHolder;
import com.lorrelio.sniper.event.RefreshDataEvent;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.model.PictureInfo;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.utils.BusProvider;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.FileUtil;
import com.lorrelio.sniper.utils.IntentUtils;
import com.lorrelio.sniper.utils.JsonUtils;
import com.lorrelio.sniper.utils.MathUtils;
import com.lorrelio.sniper.utils.PermissionUtil;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.TypeChange;
import com.lorrelio.sniper.utils.Util;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.FixedTextureVideoView;
import com.lorrelio.sniper.widget.InterruptAllView;
import com.lorrelio.sniper.widget.LoginDialog;
import com.lorrelio.sniper.widget.MarqueeLoadingView;
import com.lorrelio.sniper.widget.MatchDialog;
import com.lorrelio.sniper.widget.PaPaCardGestureView;
import com.lorrelio.sniper.widget.RecyclerViewPagerPaPa;
import com.lorrelio.sniper.widget.SearchView;
import com.lorrelio.sniper.widget.SpeedChatDialog;
import com.lorrelio.sniper.widget.SwipeCardView.CardEvents;
import com.lorrelio.sniper.widget.SwipeCardView.CardLayoutManager;
import com.lorrelio.sniper.widget.TravelDetailIndicatorView;
import com.lorrelio.sniper.widget.VipDialog;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as the click listener for the action buttons and as the SwipeListener of the card stack,
 * whose callbacks (onCardExited, onCardDrag, onSwipeLeft/Right/Up) send like requests and move the
 * like and nope overlays.
 */
public class PapaFragment extends BaseFragment implements View.OnClickListener, CardEvents.SwipeListener {
    /**
     * Static, so it is shared by every instance of this fragment. onCardExited clears it when it
     * starts a refill, and only a loadPage or loadMoreByLocation response with at least one user
     * sets it back to true. An empty or failed response leaves it false, so later exits start no
     * further refill until some other path loads a batch.
     */
    private static boolean canLoadMore = true;

    /**
     * The argument bundle is empty; all state is rebuilt from preferences and the network in
     * onCreateView.
     */
    public static PapaFragment newInstance() {
        PapaFragment fragment = new PapaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Guards loadHomeCards and loadCardsByLocation against overlapping. It is cleared on a cache
     * hit, in the response handler, on completion and on error. loadPage and loadMoreByLocation
     * ignore it and only clear it.
     */
    private boolean isLoading;
    /**
     * Every user loaded so far that has not exited through onCardExited. It is created in
     * initViews, so it stays null while the permission view is shown.
     */
    private List<UserInformation> allUsers;

    /**
     * Requested with request code 1 by the button in the permission view; checkPermission over
     * this array decides which view onCreateView returns.
     */
    public static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private LinearLayoutManager layoutManager;
    private RecyclerViewPagerPaPa cardPager;
    /**
     * Adapter position of the page the pager rests on. Set only by onPageChanged and read by every
     * button action, by the scroll listener and by updateVideoPlayback.
     */
    private int currentPosition;
    private int lastPosition;
    private View nopeLayout;
    private View likeLayout;
    private ImageView nopeButton;
    private ImageView likeButton;
    private ImageView superLikeButton;
    private ImageView backButton;
    private ImageView likeImage;
    private TextView speedView;
    private RelativeLayout guideLikeLayout;
    private int cardWidth;
    private CardAdapter cardAdapter;
    /**
     * 0-to-1 animator, linear over 300 ms. It is created in onCreateView before any view exists,
     * because the scroll listener and animateSpeedScale read isRunning on it.
     */
    private ValueAnimator scaleAnimator;
    /**
     * Video plays only when this and isUserVisible are both true; it is set in onStart and
     * onResume and cleared in onPause and onStop.
     */
    private boolean isResumed;
    private boolean isUserVisible = true;
    /**
     * Set by likeCard and cleared by a task posted one second later, so a second like click within
     * that second is ignored.
     */
    private boolean isLikeBlocked;
    /**
     * Set on every page change and cleared when a new drag begins. When scrolling goes idle with
     * it still set, the current card is rebound so its media reloads; a drag that starts before
     * settling cancels this.
     */
    private boolean pendingCardRefresh;
    private int screenWidth;
    private int screenHeight;
    /**
     * Static and public, so the value from the last initViews call is visible to any class,
     * whichever fragment instance set it.
     */
    public static int screenHeightPx;

    /**
     * The four guide flags make each guide check run at most once per fragment instance; whether a
     * guide actually appears is decided by a persisted key in sp_config.
     */
    private boolean isLeftRightGuideShown;
    private boolean isRightClickGuideShown;
    private boolean isUpSlideGuideShown;
    private boolean isLikeGuideShown;

    /**
     * Main-thread handler for the delayed guide checks, the like unblock, the touch-interrupt
     * reset, the card removal after a like and the actions replayed from the detail screen.
     */
    private Handler handler;


    /**
     * Read as strings from the UserInfo preferences in setupContent, with "" when absent. They go
     * into the location requests and into the distance shown on each card.
     */
    private String longitude;
    private String latitude;
    /**
     * Its interrupt flag is set while the pager is touched or auto-scrolling, and cleared by
     * resetInterruptTask after a short delay.
     */
    private InterruptAllView interruptView;

    // Registered on the bus for the refresh event that refreshData takes.
    @Override
    protected boolean shouldRegisterBus() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen size is cached here, before any view exists, because resetLikeLayout,
        // resetNopeLayout, onCardDrag and the image transformations all use it.
        screenWidth = DeviceUtils.getScreenWidth();
        screenHeight = DeviceUtils.getScreenHeight();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holds either the permission prompt or the card screen, whichever onCreateView chose.
     */
    private View rootView;

    /**
     * Builds the location prompt. The request goes through the activity, so the platform delivers
     * the result to the activity's onRequestPermissionsResult rather than to this fragment.
     */
    private View createPermissionView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_permes, null, false);
        view.findViewById(R.id.but_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(getActivity(), locationPermissions, 1);
            }
        });
        return view;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs on both branches so scaleAnimator exists even when the content is not set up.
        initScaleAnimator();

        // Without location permission only the prompt is built. cardAdapter and cardPager then
        // stay null, which is why updateVideoPlayback and refreshData test cardAdapter before
        // using either.
        if (!PermissionUtil.checkPermission(getActivity(), locationPermissions)) {
            rootView = createPermissionView();
        } else {
            setupContent();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        isResumed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Restarts the current card's video once the fragment is both resumed and not hidden.
        updateVideoPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        // isResumed is already false here, so the current video is paused.
        updateVideoPlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onHiddenChanged fires when a fragment transaction hides or shows this fragment; hiding
        // pauses the current video through updateVideoPlayback.
        isUserVisible = !hidden;
        updateVideoPlayback();
    }

    /**
     * Looks up the holder at currentPosition and acts only when it is a CardHolder, so the search
     * card is skipped. Only a visible video view is touched. For example, resumed but hidden gives
     * isEnable false, so the video pauses. Player exceptions are only logged.
     */
    private void updateVideoPlayback() {
        boolean isEnable = isUserVisible && isResumed;
        if (cardAdapter != null && cardAdapter.getItemCount() > currentPosition && cardPager.findViewHolderForAdapterPosition(currentPosition) instanceof CardHolder) {

            CardHolder holder = (CardHolder) (cardPager.findViewHolderForAdapterPosition(currentPosition));
            try {
                if (holder.videoView.getVisibility() == View.VISIBLE) {
                    if (isEnable) {
                        holder.videoView.start();
                    } else {
                        holder.videoView.pause();
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "---log---changeVideoViewStatus Exception>" + e.getMessage());
            }
        }
    }

    /**
     * Builds the card screen, parks the like and nope overlays off-centre, and then picks the
     * loading path. With an empty token it takes the paged guest feed from the stored offset;
     * otherwise it takes the location feed.
     */
    private void setupContent() {
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_papapa_new, null, false);
        longitude = ResProvider.sharePreferences("UserInfo").getString("longitude", "");
        latitude = ResProvider.sharePreferences("UserInfo").getString("latitude", "");

        initViews();
        resetCardLayout();
        if (TextUtils.isEmpty(UserInfoFromService.getInstance().getToken())) {
            // The guest offset is restored from the "paging" preferences (0 when absent), so a
            // guest continues from the last page that was fetched.
            pagingOffset = ResProvider.sharePreferences("paging").getInt("paging", 0);
            loadHomeCards(pagingOffset);
        } else {
            loadCardsByLocation();
        }
    }

    /**
     * Returns at once while another home or location load is running. A cached list with at least
     * one user is shown without any request. Otherwise the page is requested on the io scheduler
     * and the result is handled on the main thread.
     */
    private void loadHomeCards(final int page) {
        if (!isLoading) {
            isLoading = true;
            Log.e(logTag, "loadData: 开始加载...");
            List<UserInformation> list = loadCachedCards();
            if (null != list && list.size() > 0) {
                // allUsers is passed whole to addCards, so everything already held in it is
                // appended to the adapter again.
                allUsers.addAll(list);
                Log.e(logTag, "loadData 如果有缓存，缓存数量：" + list.size() + "    第一个用户图片数组长度：" + (list.get(0).getPhotos() == null ? 0 : list.get(0).getPhotos().size()) + " alltemplist.size():" + allUsers.size());
                cardAdapter.addCards(allUsers);
                isLoading = false;
            } else {
                // The subscriber's onNext hands the JSON to handleResponse; onCompleted and
                // onError clear isLoading as well, so an error does not leave loading locked.
                RESTfulFactory.getInstance().createJson(DataService.class).getHomeItemList(UserInfoFromService.getInstance().getToken(), page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResponse((JSONObject) o);
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading = false;

                        Log.i(logTag, "---log---onError>" + e.getMessage());
                    }

                    public void handleResponse(JSONObject response) {
                        isLoading = false;
                        try {
                            // When the "like" object has limited equal to 1, the shared session is
                            // marked as like-limited and nextTime is multiplied by 1000 (60
                            // becomes 60000). A missing or malformed "like" object only prints a
                            // stack trace, and the card list is still parsed.
                            if (TypeChange.object2Integer(response.getJSONObject("like").getString("limited")) == 1) {
                                SessionState.likeLimited = true;
                                SessionState.nextLikeTime = 1000L * TypeChange.object2Long(response.getJSONObject("like").getString("nextTime"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Type type = new TypeToken<ArrayList<UserInformation>>() {
                        }.getType();
                        Log.e(logTag, "onNext stringHttpResponse: " + response.toString());
                        List<UserInformation> templist = JsonUtils.getTypeListFromData(type, response);
                        // An empty or unparsable batch shows the no-more-data toast; nothing is
                        // added and the page is not saved.
                        if (templist == null || templist.size() == 0) {
                            showToast(ResProvider.string(R.string.main_no_mor_data));
                        } else {
                            // Images for the first users of the new batch are requested before the
                            // cards are bound, so the first pages can show sooner.
                            preloadImages(templist);
                            allUsers.addAll(templist);
                            cardAdapter.addCards(allUsers);
                            Log.e(logTag, "onCardExited: 存前alltemplist.size()：" + allUsers.size());
                            discardMessage(new Gson().toJson(allUsers));
                            // The page is stored only after a non-empty batch, so the next guest
                            // launch starts from it.
                            ResProvider.sharePreferences("paging").edit().putInt("paging", page).apply();
                        }
                    }
                });
            }
        }
    }

    /**
     * Guest refill used by loadMore and onCardExited. It has no isLoading check and no cache
     * lookup, and callers have already advanced and saved pagingOffset. Only the new batch goes to
     * the adapter, through setCardList, and a non-empty batch re-enables canLoadMore.
     */
    private void loadPage(final int page) {
        RESTfulFactory.getInstance().createJson(DataService.class).getHomeItemList(UserInfoFromService.getInstance().getToken(), page).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResponse((JSONObject) o);
            }

            @Override
            public void onCompleted() {
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                isLoading = false;

                Log.i(logTag, "---log---onError>" + e.getMessage());
            }

            public void handleResponse(JSONObject response) {
                isLoading = false;
                try {
                    if (TypeChange.object2Integer(response.getJSONObject("like").getString("limited")) == 1) {
                        SessionState.likeLimited = true;
                        SessionState.nextLikeTime = 1000L * TypeChange.object2Long(response.getJSONObject("like").getString("nextTime"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Type type = new TypeToken<ArrayList<UserInformation>>() {
                }.getType();
                Log.e(logTag, "onNext stringHttpResponse: " + response.toString());
                List<UserInformation> templist = JsonUtils.getTypeListFromData(type, response);
                if (templist == null || templist.size() == 0) {
                    showToast(ResProvider.string(R.string.main_no_mor_data));
                } else {
                    preloadImages(templist);
                    allUsers.addAll(templist);
                    Log.e(logTag, "onNext:未登录数量少于11个 请求网络后得到的所有alltemplist： " + allUsers.size() + "  从服务器拉下来的数量：" + templist.size());
                    // Unlike loadHomeCards, only templist is appended, so cards already in the
                    // adapter are not added twice.
                    cardAdapter.setCardList(templist);
                    canLoadMore = true;
                    discardMessage(new Gson().toJson(allUsers));
                }
            }
        });
    }

    private final String logTag = "papa";

    /**
     * allUsers is created here, so it exists only after setupContent. The like image and speed
     * view start hidden and become visible when addCards or setCardList receives a non-empty
     * batch.
     */
    private void initViews() {
        allUsers = new ArrayList<>();
        likeButton = (ImageView) rootView.findViewById(R.id.btn_like);
        guideLikeLayout = (RelativeLayout) rootView.findViewById(R.id.guide_like_button);
        likeImage = (ImageView) rootView.findViewById(R.id.img_like);
        nopeButton = (ImageView) rootView.findViewById(R.id.btn_nope);
        backButton = (ImageView) rootView.findViewById(R.id.btn_back);
        superLikeButton = (ImageView) rootView.findViewById(R.id.btn_superLike);
        likeLayout = rootView.findViewById(R.id.layout_like);
        nopeLayout = rootView.findViewById(R.id.layout_nope);
        cardPager = (RecyclerViewPagerPaPa) rootView.findViewById(R.id.recyclerView);
        speedView = (TextView) rootView.findViewById(R.id.tv_speed);
        interruptView = (InterruptAllView) rootView.findViewById(R.id.interruptView);

        likeImage.setVisibility(View.INVISIBLE);
        speedView.setVisibility(View.INVISIBLE);

        speedView.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        likeImage.setOnClickListener(this);
        nopeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        superLikeButton.setOnClickListener(this);

        // 40 dp narrower than the screen.
        cardWidth = DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(40f);
        screenHeightPx = DeviceUtils.getScreenHeight();
        // Runs after the first layout pass and only logs the root height, the screen height and
        // the root's vertical position on screen.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Log.e(logTag, "run: " + rootView.getHeight());
                Log.e(logTag, "run: " + screenHeightPx);

                int[] locationOfView = new int[]{-1, -1};
                rootView.getLocationOnScreen(locationOfView);
                Log.e(logTag, "run: " + locationOfView[1]);
            }
        });

        // Must follow the findViewById calls, because the pager listeners use likeImage,
        // speedView, interruptView and the overlays bound above.
        setupCardPager();
        guideLikeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideLikeGuide();
            }
        });
    }

    /**
     * How far, in pixels, a card's photo indicator slides when that card is one full card width
     * away from centre.
     */
    private final float indicatorTravel = PixelUtils.getPxByDp(100f);

    /**
     * Runs when scrolling settles. When scaleAnimator is idle, it drops old listeners and, if the
     * buttons are not at scale 1, attaches an update step that blends from startScale toward 1 as
     * scale = startScale·(1−t)+t. For example, startScale 0.8 at t = 0.5 gives 0.9.
     */
    private void animateSpeedScale() {
        if (!scaleAnimator.isRunning()) {
            scaleAnimator.removeAllUpdateListeners();
            scaleAnimator.removeAllListeners();

            final float startScale = speedView.getScaleX();
            if (startScale != 1f) {
                scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float t = (float) animation.getAnimatedValue();
                        float currentScale = startScale * (1 - t) + t;
                        setSpeedScale(currentScale);
                    }
                });
            }
        }
    }

    private void initScaleAnimator() {
        scaleAnimator = ValueAnimator.ofFloat(0, 1f);
        scaleAnimator.setInterpolator(new LinearInterpolator());
        scaleAnimator.setDuration(300);
    }

    /**
     * The speed button and the like image always share one scale, so they shrink and recover
     * together.
     */
    private void setSpeedScale(float currentScale) {
        speedView.setScaleX(currentScale);
        speedView.setScaleY(currentScale);

        likeImage.setScaleX(currentScale);
        likeImage.setScaleY(currentScale);
    }

    /**
     * Guarded twice: the instance flag stops repeat checks in this fragment, and the preference
     * flipped from 0 to 1 stops the guide on every later launch. The cast requires the host
     * activity to be MainActivity, as in the three guides below.
     */
    private void showLeftRightGuide() {
        if (!isLeftRightGuideShown) {
            isLeftRightGuideShown = true;
            SharedPreferences sp = ResProvider.sharePreferences("sp_config");
            if (sp.getInt("sp_config_guide_left_right_slide", 0) == 0) {
                sp.edit().putInt("sp_config_guide_left_right_slide", 1).apply();
                // 显示
                ((MainActivity) getActivity()).showGuideStepOne();
            }
        }
    }

    /**
     * Same two-level guard as showLeftRightGuide, for the tap-right-for-more-photos guide, shown
     * as MainActivity step three.
     */
    private void showRightClickGuide() {
        if (!isRightClickGuideShown) {
            isRightClickGuideShown = true;
            SharedPreferences sp = ResProvider.sharePreferences("sp_config");
            if (sp.getInt("sp_config_guide_right_click", 0) == 0) {
                sp.edit().putInt("sp_config_guide_right_click", 1).apply();
                // 显示
                ((MainActivity) getActivity()).showGuideStepThree();
            }
        }
    }

    /**
     * Same guard again, for the swipe-up guide, shown as MainActivity step two when page index 3
     * is reached.
     */
    private void showUpSlideGuide() {
        if (!isUpSlideGuideShown) {
            isUpSlideGuideShown = true;
            SharedPreferences sp = ResProvider.sharePreferences("sp_config");
            if (sp.getInt("sp_config_guide_up_slide", 0) == 0) {
                sp.edit().putInt("sp_config_guide_up_slide", 1).apply();
                // 显示
                ((MainActivity) getActivity()).showGuideStepTwo();
            }
        }
    }

    /**
     * Same guard, but the like guide is an overlay inside this fragment rather than a MainActivity
     * step.
     */
    private void showLikeGuide() {
        if (!isLikeGuideShown) {
            isLikeGuideShown = true;
            SharedPreferences sp = ResProvider.sharePreferences("sp_config");
            if (sp.getInt("sp_config_guide_like", 0) == 0) {
                sp.edit().putInt("sp_config_guide_like", 1).apply();
                // 显示
                showLikeGuideView();
            }
        }
    }

    /**
     * The overlay closes when it is tapped (listener in initViews) or when a like goes through
     * onClick.
     */
    private void showLikeGuideView() {

        guideLikeLayout.setVisibility(View.VISIBLE);

    }

    private void hideLikeGuide() {
        guideLikeLayout.setVisibility(View.GONE);
    }

    /**
     * Sets up a horizontal LinearLayoutManager that moves one page per fling. Change animations
     * are turned off so that notifyItemChanged rebinds a card in place without a cross-fade.
     */
    private void setupCardPager() {
        cardAdapter = new CardAdapter();

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        cardPager.setLayoutManager(layoutManager);
        cardPager.setHasFixedSize(true);
        cardPager.setLongClickable(true);
        cardPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        cardPager.setHorizontalScrollBarEnabled(false);
        cardPager.setClipToPadding(false);
        cardPager.setClipChildren(false);
        cardPager.setSinglePageFling(true);
        cardPager.setTriggerOffset(0.25f);
        cardPager.setUseDefaultSmoothScrollToPosition(true);

        ((SimpleItemAnimator) cardPager.getItemAnimator()).setSupportsChangeAnimations(false);

        cardPager.setAdapter(cardAdapter);
        cardPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A new drag means the user is leaving the page, so the rebind queued by
                // onPageChanged is dropped.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    pendingCardRefresh = false;
                }

                // Once settled, the buttons are scaled back toward 1, and the page reached after a
                // page change is rebound so bindCard restarts its photo or video.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    animateSpeedScale();

                    if (pendingCardRefresh) {
                        cardAdapter.notifyItemChanged(currentPosition);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Uses the width of the first attached child as the card width for every child.
                int childCount = cardPager.getChildCount();
                View scrollChild = cardPager.getChildAt(0);
                int childWidth = scrollChild.getWidth();

                // 卡片居中时距离recyclerview左边的距离
                int centerLeft = (cardPager.getWidth() - childWidth) / 2;
                for (int i = 0; i < childCount; i++) {

                    View view = recyclerView.getChildAt(i);
                    View contentLayout = view.findViewById(R.id.layout_content);
                    View indicatorView = view.findViewById(R.id.indicator);

                    float mScale = 0;
                    float mindistance = 0;
                    // Left branch: mScale is how far the card has moved left of centre, as a
                    // fraction of its width, and is 1 beyond one full width. Content shrinks to
                    // 1−0.2·m and fades to 1−m, and the indicator slides right by
                    // m·indicatorTravel. For example, width 1000, centerLeft 40 and left −460 give
                    // m = 0.5, so scale 0.9 and alpha 0.5.
                    if (view.getLeft() <= centerLeft) {
                        if (view.getLeft() >= centerLeft - view.getWidth()) {
                            mindistance = (centerLeft - view.getLeft()) * 1.0f;
                            mScale = mindistance / view.getWidth();
                        } else {
                            mScale = 1;
                        }
                        if (contentLayout != null) {

                            contentLayout.setScaleY(1f - 0.2f * mScale);
                            contentLayout.setScaleX(1f - 0.2f * mScale);
                            contentLayout.setAlpha(1.0f - mScale);
                        }
                        if (indicatorView != null) {
                            indicatorView.setTranslationX(mScale * indicatorTravel);
                        }
                    } else {

                        // Right branch: mScale grows from 0 at the far right toward 1 as the card
                        // approaches centre, and content scales as 0.8+0.2·m with alpha m. For
                        // example, pager 1080, centerLeft 40, left 540 and width 1000 give m =
                        // 0.5, so scale 0.9 and alpha 0.5. A card starting past 1040 gets 0.
                        if (view.getLeft() <= recyclerView.getWidth() - centerLeft) {
                            mindistance = (recyclerView.getWidth() - centerLeft - view.getLeft()) * 1.0f;
                            mScale = mindistance / view.getWidth();
                        } else {
                            mScale = 0;
                        }
                        if (contentLayout != null) {

                            contentLayout.setScaleY(0.8f + 0.2f * mScale);
                            contentLayout.setScaleX(0.8f + 0.2f * mScale);
                            contentLayout.setAlpha(mScale);
                        }
                        if (indicatorView != null) {
                            indicatorView.setTranslationX((1 - mScale) * indicatorTravel);
                        }
                    }
                }

                // Button scale follows the current card's left edge as a fraction of the card
                // width. For example, left −250 with width 1000 gives 0.25, so scale 0.95. This is
                // skipped while scaleAnimator runs, so the two do not fight.
                View currentView = layoutManager.findViewByPosition(currentPosition);
                if (currentView != null) {
                    float offsetFraction = Math.abs((float) currentView.getLeft() / childWidth);
                    if (!scaleAnimator.isRunning()) {
                        setSpeedScale(1f - 0.2f * offsetFraction);
                    }
                }
            }
        });
        cardPager.addOnPageChangedListener(new RecyclerViewPagerPaPa.PageChangeListener() {

            // Records both positions and queues a rebind for when scrolling settles. Reaching the
            // last item (the search card), or having only that item, hides the like and speed
            // buttons, posts a hide flag for the bottom bar and asks for more cards.
            @Override
            public void onPageChanged(int lastPos, int newPos) {
                lastPosition = lastPos;
                currentPosition = newPos;
                pendingCardRefresh = true;

                if (cardAdapter.getItemCount() == 1 || currentPosition == cardAdapter.getItemCount() - 1) {
                    likeImage.setVisibility(View.INVISIBLE);
                    speedView.setVisibility(View.INVISIBLE);
                    postBottomBarVisibility(false);

                    loadMore();
                } else {
                    likeImage.setVisibility(View.VISIBLE);
                    speedView.setVisibility(View.VISIBLE);
                }

                // On any page except index 3, a card with more than one photo triggers the
                // tap-right guide 200 ms later. An exception from the lookup, such as a card with
                // no photo list, is swallowed and no guide is shown.
                if (!isRightClickGuideShown && newPos != 3) {
                    try {
                        if (cardAdapter.getCard(newPos).getPhotos().size() > 1) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showRightClickGuide();
                                }
                            }, 200);
                        }
                    } catch (Exception ignored) {
                    }
                }

                // Reaching page index 3 exactly triggers the swipe-up guide, 200 ms later.
                if (!isUpSlideGuideShown && newPos == 3) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showUpSlideGuide();
                        }
                    }, 200);
                }
            }
        });
        // Touches switch the interrupt view on at once. On release, any pending reset is removed
        // before a new one is posted, so the flag clears 300 ms after the last release.
        cardPager.setOnCustomTouchListener(new RecyclerViewPagerPaPa.TouchListener() {

            @Override
            public void onTouchDown() {
                interruptView.setShouldInterrupt(true);
            }

            @Override
            public void onTouchUp() {
                handler.removeCallbacks(resetInterruptTask);
                handler.postDelayed(resetInterruptTask, 300);
            }
        });
    }

    /**
     * Guest: advances the offset by 10 and saves it before requesting, so 20 becomes 30 even if
     * the request then fails. Logged in: requests again with the same stored coordinates.
     */
    private void loadMore() {
        if (TextUtils.isEmpty(UserInfoFromService.getInstance().getToken())) {
            pagingOffset += 10;
            ResProvider.sharePreferences("paging").edit().putInt("paging", pagingOffset).apply();
            loadPage(pagingOffset);
        } else {
            loadMoreByLocation();
        }
    }

    /**
     * Kept in one field so that removeCallbacks can cancel an earlier posted reset before a new
     * one is scheduled.
     */
    private Runnable resetInterruptTask = new Runnable() {
        @Override
        public void run() {
            interruptView.setShouldInterrupt(false);
        }
    };

    /**
     * Does nothing for a null holder or an empty URL. A URL ending in ".mp4" shows the video view
     * and sound button; anything else shows the portrait image. The loading marquee runs until the
     * media is ready or fails.
     */
    private void showCardMedia(final CardHolder holder, final String url, boolean shouldNotPlay) {
        if (holder == null || TextUtils.isEmpty(url)) {
            return;
        }

        holder.loadingView.startLoading();
        holder.loadingView.setVisibility(View.VISIBLE);

        if (url.endsWith(".mp4")) {
            holder.soundButton.setVisibility(View.VISIBLE);
            holder.videoView.setVisibility(View.VISIBLE);
            holder.portraitView.setVisibility(View.INVISIBLE);

            // Every caller in this class passes false, so this branch always runs.
            if (!shouldNotPlay) {
                if (holder.videoView.isPlaying()) {
                    holder.videoView.stopPlayback();
                }

                // Posted so the video view has been measured; its real width and height are then
                // fixed before the URI is set.
                holder.videoView.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.videoView.setFixedSize(holder.videoView.getWidth(), holder.videoView.getHeight());

                        holder.videoView.setVideoURI(Uri.parse(url));
                        holder.videoView.start();
                    }
                });

                // Applies the shared sound setting. It also pauses a player that becomes ready
                // after the fragment paused or after the video view was hidden, so late
                // preparation does not start sound off-screen.
                holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (SessionState.soundOn) {
                            mp.setVolume(1, 1);
                        } else {
                            mp.setVolume(0, 0);
                        }


                        if (!isResumed) {
                            mp.pause();
                        }


                        if (holder.videoView.getVisibility() != View.VISIBLE){
                            mp.pause();
                        }

                        holder.loadingView.stopLoading();
                        holder.loadingView.setVisibility(View.INVISIBLE);
                    }
                });
                // Returning true marks the error as handled by this listener, which only stops the
                // loading marquee.
                holder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        holder.loadingView.stopLoading();
                        holder.loadingView.setVisibility(View.INVISIBLE);
                        return true;
                    }
                });
            }
        } else {
            // Switching a card from video to picture stops any playing video before the image view
            // takes its place.
            if (holder.videoView.isPlaying()) {
                holder.videoView.stopPlayback();
            }

            holder.soundButton.setVisibility(View.INVISIBLE);
            holder.videoView.setVisibility(View.INVISIBLE);
            holder.portraitView.setVisibility(View.VISIBLE);

            // The image is transformed with the screen dimensions, fitted to the view and
            // centre-cropped; success and failure both hide the marquee.
            PicassoUtils.with(getActivity()).load(url).transform(new PicassoUtils.RatioTransformation(new int[]{screenWidth, screenHeight})).fit().centerCrop().into(holder.portraitView, new Callback() {
                @Override
                public void onSuccess() {
                    holder.loadingView.stopLoading();
                    holder.loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(final Exception e) {
                    holder.loadingView.stopLoading();
                    holder.loadingView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Puts both overlays back at their rest positions below centre and out to the sides.
     */
    private void resetCardLayout() {
        resetNopeLayout();
        resetLikeLayout();
    }

    /**
     * Rest position: half a screen height down and sideOffset to the right, fully opaque at scale
     * 1. For example, a 1920 px screen gives 960 px down.
     */
    private void resetLikeLayout() {
        likeLayout.setTranslationY(screenHeight / 2);
        likeLayout.setTranslationX(sideOffset);
        likeLayout.setAlpha(1f);
        likeLayout.setScaleX(1f);
        likeLayout.setScaleY(1f);
    }

    /**
     * The mirror of resetLikeLayout: same height, sideOffset to the left.
     */
    private void resetNopeLayout() {

        nopeLayout.setTranslationY(screenHeight / 2);
        nopeLayout.setTranslationX(-sideOffset);
        nopeLayout.setAlpha(1f);
        nopeLayout.setScaleX(1f);
        nopeLayout.setScaleY(1f);
    }

    /**
     * Sends the flag on the shared bus; whichever subscriber listens for FlagHolder shows or hides
     * the bottom bar.
     */
    private void postBottomBarVisibility(boolean visible) {
       BusProvider.getInstance().post(new FlagHolder(visible));
    }

    /**
     * Called by the card stack when the front card leaves. Index 0 is dropped from the adapter and
     * from allUsers. The item count includes the search card, so for a guest "< 5" means three or
     * fewer user cards left, and for a logged-in user "< 11" means nine or fewer. Below that
     * count, and with canLoadMore true, a refill starts.
     */
    @Override
    public void onCardExited() {
        cardAdapter.removeCardAt(0);
        if (allUsers.size() > 0) {
            allUsers.remove(0);
        }

        Log.e(logTag, "onCardExited: 还剩list数量：" + cardAdapter.cardList.size() + "移除list数量：" + cardAdapter.removedCards.size() + "alltemplist.size" + allUsers.size());

        if (TextUtils.isEmpty(UserInfoFromService.getInstance().getToken())) {
            if (cardAdapter.getItemCount() < 5 && canLoadMore) {
                canLoadMore = false;
                pagingOffset += 10;
                ResProvider.sharePreferences("paging").edit().putInt("paging", pagingOffset).apply();
                loadPage(pagingOffset);
            } else {
                Log.e(logTag, "onCardExited: 未登录状态多余 11个每滑走一个 存一次 存前alltemplist.size()：" + allUsers.size());
                discardMessage(new Gson().toJson(allUsers));
            }
        } else {
            if (cardAdapter.getItemCount() < 11 && canLoadMore) {
                canLoadMore = false;
                loadMoreByLocation();
            } else {
                Log.e(logTag, "onCardExited: 多余 11个每滑走一个 存一次 存前alltemplist.size()：" + allUsers.size());
                discardMessage(new Gson().toJson(allUsers));
            }
        }


        // The overlays fade out over 100 ms and are then returned to their rest positions at full
        // opacity, ready for the next drag.
        nopeLayout.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resetNopeLayout();
            }
        }).start();

        likeLayout.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resetLikeLayout();
            }
        }).start();
    }

    @Override
    public void onCardTouch(MotionEvent motionEvent, View view, Object o) {

    }

    /**
     * verticalOffset is how far the overlays rise at full drag; sideOffset is their horizontal
     * rest distance from centre.
     */
    private int verticalOffset = PixelUtils.getPxByDp(100);
    private int sideOffset = PixelUtils.getPxByDp(160);

    /**
     * progress is signed. Both overlays move by the same amount, so the one on the side opposite
     * the drag slides toward centre. Scale and alpha both equal |p|/2+1/2, with scale capped at 1.
     * For example, with a 1080 px screen, sideOffset 480 px and p = −1, the nope overlay's X is
     * −480+780 = 300.
     */
    @Override
    public void onCardDrag(float range, float progress) {
        float amplitude = Math.abs(progress);
        float scale = amplitude * 0.5f + 0.5f;
        if (scale > 1) {
            scale = 1f;
        }
        nopeLayout.setTranslationY((screenHeight / 2) - Math.abs(verticalOffset * progress));
        nopeLayout.setTranslationX(-sideOffset - (((screenWidth / 2) + (sideOffset / 2)) * progress));
        nopeLayout.setAlpha(Math.abs(progress) * 0.5f + 0.5f);
        nopeLayout.setScaleX(scale);
        nopeLayout.setScaleY(scale);

        likeLayout.setTranslationY((screenHeight / 2) - Math.abs(verticalOffset * progress));
        likeLayout.setTranslationX(sideOffset - (((screenWidth / 2) + (sideOffset / 2)) * progress));
        likeLayout.setAlpha(Math.abs(progress) * 0.5f + 0.5f);
        likeLayout.setScaleX(scale);
        likeLayout.setScaleY(scale);
    }

    /**
     * refreshTapTime resets this to Long.MIN_VALUE whenever it is later than the current clock.
     */
    private long lastTapTime = -700000000L;

    /**
     * An empty token shows the login dialog and returns false; callers skip their action in that
     * case.
     */
    private boolean ensureLoggedIn() {
        boolean isLogin = true;
        if (TextUtils.isEmpty(UserInfoFromService.getInstance().getToken())) {
            isLogin = false;
           LoginDialog.showLoginDialog(getActivity(), null);
        }

        return isLogin;
    }

    /**
     * Back restores the last removed card. Nope sends a pass (type 0) for the current card and
     * removes it without animation. Like and super like share one path, which needs a token and no
     * like from the last second. The speed button needs a token and then either offers a
     * subscription or opens a message dialog.
     */
    @Override
    public void onClick(View v) {
        long currentTapTime = refreshTapTime();

        switch (v.getId()) {
            case R.id.btn_back:
                if (cardAdapter != null) {
                    cardAdapter.restoreLastCard();
                }
                break;
            case R.id.btn_nope:
                likeUser(0, cardAdapter.getCard(currentPosition));
                cardAdapter.removeCardAt(currentPosition);
                break;
            case R.id.btn_superLike:
            case R.id.img_like:
                if (ensureLoggedIn()&&!isLikeBlocked) {
                    hideLikeGuide();

                    getAnalytics().logEvent("an_newlike_click");
                    cardAdapter.likeCard(currentPosition);
                }
                break;
            case R.id.tv_speed:
                if (ensureLoggedIn()) {
                    getAnalytics().logEvent("an_directmessage_click");

                    // Users without the stored flag see the subscription dialog, whose OK starts a
                    // purchase through MainActivity. Flagged users type a message, which is sent
                    // to the current card's IM user, and the card is then liked.
                    if (!ResProvider.sharePreferences("UserInfo").getBoolean("ifDiectVIP", false)) {
                        VipDialog.showVipDialog(getActivity(), new VipDialog.VipDialogListener() {
                            @Override
                            public void onOk() {
                                ((MainActivity)getActivity()).purchaseSub("heyoo_sub_m", "subs", null, 1001, "");
                            }

                            @Override
                            public void onExit() {

                            }
                        });
                    }else {
                        SpeedChatDialog.showSpeedChatDialog(getActivity(), new SpeedChatDialog.SpeedChatListener() {
                            @Override
                            public void onSend(String content) {
                                ChatPresenter.sendVipMessage(cardAdapter.getCard(currentPosition).getImUsername(), content);
                                cardAdapter.likeCard(currentPosition);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the current wall-clock time in milliseconds for this click.
     */
    private long refreshTapTime() {
        long currentTapTime = System.currentTimeMillis();

        // the stored tap time lies in the future (clock changed), so reset it
        if (lastTapTime > currentTapTime) {
            lastTapTime = Long.MIN_VALUE;
        }

        return currentTapTime;
    }

    /**
     * cardList holds the user cards followed by one empty placeholder that renders as the search
     * card; addCards, setCardList and removeCardAt all keep that placeholder last. photoIndices
     * runs in step with cardList and records which photo each card shows. removedCards is the undo
     * stack.
     */
    private class CardAdapter extends RecyclerView.Adapter {
        ArrayList<UserInformation> cardList = new ArrayList<>();
        ArrayList<UserInformation> removedCards = new ArrayList<>();
        ArrayList<Integer> photoIndices = new ArrayList<>();
        /**
         * Formats distances with at most two decimals: 3.14159 gives "3.14" and 2.0 gives "2".
         */
        DecimalFormat format = new DecimalFormat("#.##");

        public CardAdapter() {
            // the last item is always the search card
            cardList.add(new UserInformation());
        }

        /**
         * Inserts the batch just before the placeholder and adds a 0 photo index for each user,
         * keeping photoIndices in step. A non-empty batch shows the action buttons and the bottom
         * bar. Guides are checked afterwards; the like guide needs a token and at least one item
         * in the list.
         */
        public void addCards(List<UserInformation> templist) {
            if (templist != null) {
                Log.i(logTag, "---log---addAll>" + templist.size());
                if (templist.size() > 0) {
                    likeImage.setVisibility(View.VISIBLE);
                    speedView.setVisibility(View.VISIBLE);
                    postBottomBarVisibility(true);
                }
                cardList.addAll(cardList.size() - 1, templist);
                notifyDataSetChanged();
                ArrayList<Integer> temp = new ArrayList<>();
                for (int k = 0; k < templist.size(); k++) {
                    temp.add(0);
                }
                this.photoIndices.addAll(photoIndices.size(), temp);

                showLeftRightGuide();
                if (!TextUtils.isEmpty(UserInfoFromService.getInstance().getToken()) && cardList.size() > 1) {
                    showLikeGuide();
                }
            }
        }

        /**
         * Appends to the deck in the same way as addCards; the two differ only in the order of the
         * index update and the notify call. The size is logged before the null check.
         */
        public void setCardList(List<UserInformation> templist) {
            Log.i(logTag, "---log---setmList>" + templist.size());
            if (templist != null) {
                if (templist.size() > 0) {
                    likeImage.setVisibility(View.VISIBLE);
                    speedView.setVisibility(View.VISIBLE);
                    postBottomBarVisibility(true);
                }
                cardList.addAll(cardList.size() - 1, templist);
                ArrayList<Integer> temp = new ArrayList<>();
                for (int k = 0; k < templist.size(); k++) {
                    temp.add(0);
                }
                photoIndices.addAll(photoIndices.size(), temp);
                notifyDataSetChanged();

                showLeftRightGuide();
                if (!TextUtils.isEmpty(UserInfoFromService.getInstance().getToken()) && cardList.size() > 1) {
                    showLikeGuide();
                }
            }
        }

        /**
         * Leaves only the placeholder, empties the undo stack and photo indices, and hides the
         * buttons if the views exist.
         */
        public void clearCards() {
            if (likeImage != null && speedView != null) {
                likeImage.setVisibility(View.INVISIBLE);
                speedView.setVisibility(View.INVISIBLE);
            }

            photoIndices.clear();
            cardList.clear();
            removedCards.clear();
            cardList.add(new UserInformation());
            notifyDataSetChanged();
        }

        /**
         * The placeholder is added in the constructor and in clearCards and is never removed by
         * removeCardAt, so once the adapter exists this returns false.
         */
        public boolean isCardListEmpty() {
            return cardList.isEmpty();
        }

        /**
         * Only indices of user cards are removed; the final index, the search card, is rejected.
         * The removed user goes onto the undo stack, and the neighbours are rebound so their
         * scroll effects are recomputed. The buttons are hidden when only the placeholder is left
         * or when index i now points at it. For example, three users plus the search card with i =
         * 2 leaves a size of 3, so they hide.
         */
        public void removeCardAt(int i) {

            if (i > -1 && i < cardList.size() - 1) {
                photoIndices.remove(i);
                removedCards.add(cardList.remove(i));
                notifyItemRemoved(i);
                if (i - 1 >= 0) {
                    notifyItemChanged(i - 1);
                }
                if (i < cardList.size()) {
                    notifyItemChanged(i);
                }
            }

            if (cardList.size() == 1 || cardList.size() - 1 == i) {
                likeImage.setVisibility(View.INVISIBLE);
                speedView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Index 0 is the placeholder itself when no user cards remain.
         */
        public UserInformation getFirstCard() {
            return cardList.get(0);
        }

        public UserInformation getCard(int position) {
            return cardList.get(position);
        }

        /**
         * Reinserts the most recently removed card at the current page, unless a card animation
         * is running. Its photo index starts at 0.
         */
        public void restoreLastCard() {
            if (removedCards.size() > 0 && !CardLayoutManager.cardAnimating) {
                CardLayoutManager.restoringCard = true;
                // Taken from the end of the stack, so undo is last-in-first-out: after removing A
                // and then B, the first back tap returns B.
                UserInformation restoredCard = removedCards.remove(removedCards.size() - 1);
                cardList.add(currentPosition, restoredCard);
                photoIndices.add(currentPosition, 0);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // View type 2 marks the trailing placeholder, which is inflated as the search card;
            // every other position is type 1.
            if (position == cardList.size() - 1) {
                return 2;
            }

            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCardHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCard((BaseCardHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return cardList.size();
        }


        public BaseCardHolder createCardHolder(ViewGroup parent, int viewType) {
            BaseCardHolder viewHolder;
            if (viewType == 2) {
                View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_papapa_new_card_search, parent, false);
                SearchCardHolder holder = new SearchCardHolder(card);
                viewHolder = holder;
                // Tapping search on the last card runs the same loadMore as reaching that page.
                holder.searchView.setOnSearchClickListener(new SearchView.OnSearchClickListener() {
                    @Override
                    public void onSearchClick() {
                        loadMore();
                    }
                });
            } else {
                View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fragment_papapa_new_card, parent, false);
                CardHolder holder = new CardHolder(card);
                viewHolder = holder;
            }

            return viewHolder;
        }

        private float touchProgress;

        /**
         * Blocks further likes for one second and runs four animations on the card at this
         * position. The like badge shrinks from 1.8 to 1 (200 ms, immediately), the card shrinks
         * to 0.8 (150 ms from 100 ms), the card slides up one screen height (300 ms from 180 ms),
         * and the buttons dip and recover over 1000 ms. The card is removed at 350 ms.
         */
        public void likeCard(final int position) {
            isLikeBlocked = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isLikeBlocked = false;
                }
            }, 1000);

            touchProgress = 0;
            // The card at this position must currently be laid out, because its view is read
            // directly for the animations.
            final View cardView = layoutManager.findViewByPosition(position);
            final View statusLikeView = cardView.findViewById(R.id.img_status_like);
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float k = (float) animation.getAnimatedValue();

                    // At k = 1 the card has moved up by a full screen height, out of view.
                    cardView.setTranslationY(-k * DeviceUtils.getScreenHeight());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The like badge is hidden again once the slide ends.
                    if (statusLikeView != null) {
                        statusLikeView.setAlpha(0f);
                    }
                }
            });


            ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0, 1f);
            scaleAnimator.setInterpolator(new DecelerateInterpolator());
            scaleAnimator.setDuration(150);
            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float k = (float) animation.getAnimatedValue();

                    cardView.setScaleX(1 - 0.2f * k);
                    cardView.setScaleY(1 - 0.2f * k);
                }
            });
            scaleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });

            ValueAnimator likeScaleAnimator = ValueAnimator.ofFloat(0, 1f);
            likeScaleAnimator.setInterpolator(new DecelerateInterpolator());
            likeScaleAnimator.setDuration(200);
            likeScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (statusLikeView != null) {
                        float k = (float) animation.getAnimatedValue();

                        statusLikeView.setScaleX((1.8f - 0.8f * k));
                        statusLikeView.setScaleY((1.8f - 0.8f * k));
                    }
                }
            });
            likeScaleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (statusLikeView != null) {
                        statusLikeView.setScaleX(1.8f);
                        statusLikeView.setScaleY(1.8f);
                        statusLikeView.setAlpha(1f);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });

            ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0, 1f);
            fadeAnimator.setInterpolator(new DecelerateInterpolator());
            fadeAnimator.setDuration(1000);
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float k = (float) animation.getAnimatedValue();
                    // The buttons' alpha falls from 1 to 0 and climbs back: k = 0.25 gives 0.5, k
                    // = 0.5 gives 0 and k = 0.75 gives 0.5. The decelerating interpolator means k
                    // advances faster at the start than at the end.
                    if (k < 0.5f) {
                        likeImage.setAlpha((0.5f - k) * 2);
                        speedView.setAlpha((0.5f - k) * 2);
                    } else {
                        likeImage.setAlpha((k - 0.5f) * 2);
                        speedView.setAlpha((k - 0.5f) * 2);
                    }
                }
            });
            fadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    likeImage.setAlpha(1f);
                    speedView.setAlpha(1f);
                }
            });

            likeScaleAnimator.start();

            scaleAnimator.setStartDelay(100);
            scaleAnimator.start();

            animator.setStartDelay(180);
            animator.start();

            fadeAnimator.start();

            // The position captured at call time is used, so the removal applies to whatever card
            // sits there after 350 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeCardAt(position);
                }
            }, 350);

            // The like (type 1) is requested immediately, for the card at currentPosition.
            likeUser(1, cardList.get(currentPosition));
        }

        BaseCardHolder currentHolder;

        /**
         * Holders are recycled, so every translation, scale and alpha left behind by likeCard or
         * the scroll listener is reset first. The search card needs nothing more. User cards get
         * distance, photo indicator, gesture handling, media, name, school and age.
         */
        public void bindCard(BaseCardHolder holder, final int position) {
            if (position >= cardList.size()) {
                return;
            }

            currentHolder = holder;
            holder.itemView.setTranslationY(0);
            holder.itemView.setScaleY(1);
            holder.itemView.setScaleX(1);
            holder.itemView.setAlpha(1);
            if (holder instanceof SearchCardHolder) {
                SearchCardHolder holderSearch = (SearchCardHolder) holder;
            } else {

                final CardHolder cardHolder = (CardHolder) holder;

                cardHolder.likeStatusView.setAlpha(0);
                cardHolder.photoIndicator.setTranslationX(0);
                cardHolder.layoutContent.setScaleY(1f);
                cardHolder.layoutContent.setScaleX(1f);
                cardHolder.layoutContent.setAlpha(1f);
                cardHolder.soundButton.setVisibility(View.INVISIBLE);
                if (SessionState.soundOn) {
                    cardHolder.soundButton.setImageResource(R.drawable.icons_onbar_sound);
                } else {
                    cardHolder.soundButton.setImageResource(R.drawable.icons_onbar_sound_off);
                }
                // Flips the shared sound setting, which every card reads. The volume of this
                // card's player changes only if it is playing; other players pick the setting up
                // in onPrepared.
                cardHolder.soundButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SessionState.soundOn) {
                            SessionState.soundOn = false;
                            cardHolder.soundButton.setImageResource(R.drawable.icons_onbar_sound_off);
                            if (cardHolder.videoView.isPlaying()) {
                                cardHolder.videoView.getMediaPlayer().setVolume(0, 0);
                            }
                        } else {
                            SessionState.soundOn = true;
                            cardHolder.soundButton.setImageResource(R.drawable.icons_onbar_sound);
                            if (cardHolder.videoView.isPlaying()) {
                                cardHolder.videoView.getMediaPlayer().setVolume(1, 1);
                            }
                        }
                    }
                });

                UserInformation cardData = cardList.get(position);

                // The distance is hidden when either side's coordinates are missing or the card's
                // coordinates convert to zero. Otherwise it is computed in longitude-then-latitude
                // order; exactly 0 shows as 0.1, and anything above 160 hides the row.
                if (TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude) || TextUtils.isEmpty(cardData.getLongitude()) || TextUtils.isEmpty(cardData.getLatitude()) || (TypeChange.object2Double(cardData.getLongitude()) == 0 || TypeChange.object2Double(cardData.getLatitude()) == 0)) {
                    cardHolder.distanceLayout.setVisibility(View.GONE);
                } else {
                    double mLongitude = Double.parseDouble(longitude);
                    double mLatitude = Double.parseDouble(latitude);
                    double cLongitude = Double.parseDouble(cardData.getLongitude());
                    double cLatitude = Double.parseDouble(cardData.getLatitude());
                    cardHolder.distanceLayout.setVisibility(View.VISIBLE);
                    double distance = MathUtils.getDistance(mLongitude, mLatitude, cLongitude, cLatitude);
                    if (distance == 0.0) {
                        distance = 0.1;
                    }
                    cardHolder.distanceView.setText(format.format(distance));
                    if (distance > 160) {
                        cardHolder.distanceLayout.setVisibility(View.GONE);
                    } else {
                        cardHolder.distanceView.setText(format.format(distance));
                    }
                }

                cardHolder.speedLayout.setVisibility(View.GONE);


                final List<PictureInfo> photos = cardData.getPhotos();
                // Using the stored index lets a card that is scrolled away and rebound keep the
                // photo the user had reached.
                int photoIndex = photoIndices.get(position);
                if (photos != null && photos.size() > 1) {
                    cardHolder.photoIndicator.setVisibility(View.VISIBLE);
                    cardHolder.photoIndicator.setIndicatorCount(photos.size());
                    cardHolder.photoIndicator.setSelectedNum(photoIndex);
                } else {
                    cardHolder.photoIndicator.setVisibility(View.INVISIBLE);
                }

                // The listeners capture the position and photo list from this bind; each bind
                // installs fresh ones.
                cardHolder.gestureView.setGestureListener(new PaPaCardGestureView.GestureListener() {

                    @Override
                    public void onLeftTap() {
                        // The old bitmap is cleared first so the previous photo does not linger
                        // while the next one loads. On the first photo it scrolls to the previous
                        // card and blocks touches for 350 ms; the index stays 0 and the first
                        // photo reloads. For example, index 2 becomes 1.
                        cardHolder.portraitView.setImageBitmap(null);

                        int photoIndex = photoIndices.get(position);
                        if (photoIndex > 0) {
                            photoIndex--;
                        } else {
                            cardPager.smoothScrollToPosition(currentPosition - 1);
                            interruptView.setShouldInterrupt(true);
                            handler.removeCallbacks(resetInterruptTask);
                            handler.postDelayed(resetInterruptTask, 350);
                        }

                        // A photo entry with a video URL plays that video with the sound button
                        // shown; otherwise its picture URL is used and the button is hidden.
                        if (photos != null && photos.size() > photoIndex && photos.get(photoIndex) != null) {
                            String mediaUrl;
                            if (TextUtils.isEmpty(photos.get(photoIndex).getVideo())) {
                                mediaUrl = photos.get(photoIndex).getPic();
                                cardHolder.soundButton.setVisibility(View.INVISIBLE);
                            } else {
                                mediaUrl = photos.get(photoIndex).getVideo();
                                cardHolder.soundButton.setVisibility(View.VISIBLE);
                            }

                            showCardMedia(cardHolder, mediaUrl, false);
                        }

                        cardHolder.photoIndicator.setSelectedNum(photoIndex);
                        photoIndices.set(position, photoIndex);
                    }

                    @Override
                    public void onRightTap() {
                        // Moves forward until the last photo; from the last photo, or with no
                        // photo list, it scrolls to the next card instead and the index stays. For
                        // example, three photos at index 2 leads to a scroll.
                        cardHolder.portraitView.setImageBitmap(null);

                        int photoIndex = photoIndices.get(position);
                        if (photos != null && photoIndex < photos.size() - 1) {
                            photoIndex++;
                        } else {
                            cardPager.smoothScrollToPosition(currentPosition + 1);
                            interruptView.setShouldInterrupt(true);
                            handler.removeCallbacks(resetInterruptTask);
                            handler.postDelayed(resetInterruptTask, 350);
                        }

                        if (photos != null && photos.size() > photoIndex && photos.get(photoIndex) != null) {
                            final String mediaUrl;
                            if (TextUtils.isEmpty(photos.get(photoIndex).getVideo())) {
                                mediaUrl = photos.get(photoIndex).getPic();
                                cardHolder.soundButton.setVisibility(View.INVISIBLE);
                            } else {
                                mediaUrl = photos.get(photoIndex).getVideo();
                                cardHolder.soundButton.setVisibility(View.VISIBLE);
                            }


                            showCardMedia(cardHolder, mediaUrl, false);
                        }

                        cardHolder.photoIndicator.setSelectedNum(photoIndex);
                        photoIndices.set(position, photoIndex);
                    }

                    @Override
                    public void onSwipeUp() {
                        // Passes the current photo index in the intent, the cover bitmap through a
                        // static field and the user through IntentUtils, then opens the detail
                        // screen with no transition. The cast expects the portrait to hold a
                        // BitmapDrawable, as set by the image loads above.
                        selectedPhotoIndex = photoIndices.get(position);
                        if (cardHolder.portraitView.getDrawable() != null) {
                            TravelDetailActivity.coverBitmap = ((BitmapDrawable) cardHolder.portraitView.getDrawable()).getBitmap();
                        } else {
                            TravelDetailActivity.coverBitmap = null;
                        }

                        // The user comes from the holder's adapter position at gesture time, not
                        // from the position captured at bind time.
                        IntentUtils.setUserInformation(cardList.get(cardHolder.getAdapterPosition()));
                        Intent intent = new Intent(getContext(), TravelDetailActivity.class);
                        intent.putExtra(TravelDetailActivity.IMAGE_POSITION_IN_KEY, selectedPhotoIndex);
                        startActivityForResult(intent, TravelDetailActivity.enterRequestCode);
                        getActivity().overridePendingTransition(0, 0);


                    }
                });


                // First display uses the stored photo if the list reaches that index, otherwise
                // the avatar, otherwise an empty portrait.
                if (cardData.getPhotos() != null && cardData.getPhotos().size() > photoIndex) {
                    String showUrl = TextUtils.isEmpty(cardData.getPhotos().get(photoIndex).getVideo()) ? cardData.getPhotos().get(photoIndex).getPic() : cardData.getPhotos().get(photoIndex).getVideo();

                    showCardMedia(cardHolder, showUrl, false);

                } else if (!TextUtils.isEmpty(cardData.getAvatar())) {
                    cardHolder.loadingView.startLoading();
                    cardHolder.loadingView.setVisibility(View.VISIBLE);
                    // Unlike showCardMedia, the avatar is loaded without fit or centre-crop.
                    PicassoUtils.with(getActivity()).load(cardData.getAvatar()).transform(new PicassoUtils.RatioTransformation(new int[]{screenWidth, screenHeight})).into(cardHolder.portraitView, new Callback() {

                        @Override
                        public void onSuccess() {
                            cardHolder.loadingView.stopLoading();
                            cardHolder.loadingView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            cardHolder.loadingView.stopLoading();
                            cardHolder.loadingView.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    cardHolder.portraitView.setImageBitmap(null);
                }

                // String.format writes "null" when the name is null.
                cardHolder.nameView.setText(String.format("%s", cardData.getName()));

                // An empty school hides the row.
                if (TextUtils.isEmpty(cardData.getSchool())) {
                    cardHolder.educationView.setVisibility(View.GONE);
                } else {
                    cardHolder.educationView.setText(cardData.getSchool());
                }

                int nowYear = Calendar.getInstance().get(Calendar.YEAR);
                int birthYear = TypeChange.object2Integer(cardData.getBirthYear());
                // Age is the current year minus the birth year; a birth year ten below the current
                // year shows 10.
                int age = nowYear - birthYear;
                cardHolder.ageView.setText(String.valueOf(age));
            }
        }
    }

    /**
     * Common holder type, so onBindViewHolder can cast every holder before bindCard separates the
     * search card from user cards.
     */
    private class BaseCardHolder extends RecyclerView.ViewHolder {

        public BaseCardHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up each card view once. The name is limited to the screen width minus 130 dp, and the
     * distance and speed icons are tinted white.
     */
    private class CardHolder extends BaseCardHolder {

        View layoutContent;
        ImageView portraitView;
        TextView nameView;
        TextView educationView;
        TextView ageView;
        MarqueeLoadingView loadingView;
        FixedTextureVideoView videoView;
        PaPaCardGestureView gestureView;
        TravelDetailIndicatorView photoIndicator;
        View distanceLayout;
        View speedLayout;
        TextView distanceView;
        View likeStatusView;
        ImageView soundButton;

        CardHolder(View itemView) {
            super(itemView);
            layoutContent = itemView.findViewById(R.id.layout_content);
            portraitView = (ImageView) itemView.findViewById(R.id.portrait);
            nameView = (TextView) itemView.findViewById(R.id.name);
            nameView.setMaxWidth(screenWidth - PixelUtils.getPxByDp(130f));
            educationView = (TextView) itemView.findViewById(R.id.education);
            ageView = (TextView) itemView.findViewById(R.id.age);
            loadingView = (MarqueeLoadingView) itemView.findViewById(R.id.loading_view);
            videoView = (FixedTextureVideoView) itemView.findViewById(R.id.portrait_video);
            gestureView = (PaPaCardGestureView) itemView.findViewById(R.id.gestureView);
            photoIndicator = (TravelDetailIndicatorView) itemView.findViewById(R.id.indicator);
            distanceLayout = itemView.findViewById(R.id.layout_distance);
            speedLayout = itemView.findViewById(R.id.layout_speed);
            distanceView = (TextView) itemView.findViewById(R.id.tv_distance);
            likeStatusView = itemView.findViewById(R.id.img_status_like);

            soundButton = (ImageView) itemView.findViewById(R.id.video_sound);
            ImageView ivDistance = (ImageView) itemView.findViewById(R.id.img_distance);
            ImageView ivSpeed = (ImageView) itemView.findViewById(R.id.img_speed);
            ivDistance.setColorFilter(Color.parseColor("#ffffff"));
            ivSpeed.setColorFilter(Color.parseColor("#ffffff"));

        }
    }

    private class SearchCardHolder extends BaseCardHolder {

        SearchView searchView;

        public SearchCardHolder(View itemView) {
            super(itemView);
            searchView = (SearchView) itemView.findViewById(R.id.searchView);
        }
    }

    /**
     * Type 0 is sent for passes and type 1 for likes and super likes. The response's data object
     * can mark the session as like-limited, just as the list responses do. Any parse failure is
     * treated as no match. A match shows the match dialog unless the top activity's name contains
     * "MatchActivity", and its send button opens a chat when the user has an IM username.
     */
    private void likeUser(int type, final UserInformation card) {
        if (card == null) {
            return;
        }

        RESTfulFactory.getInstance().createJson(DataService.class).like(card.getId(), type).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {

            @Override
            public void onNext(Object o) {
                handleResponse((JSONObject) o);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.i(logTag, "---log---likeme onError>");
            }


            public void handleResponse(JSONObject response) {
                int like_user_id = 0;
                int matched = 0;
                try {
                    like_user_id = response.getJSONObject("data").getInt("like_user_id");
                    matched = response.getJSONObject("data").getInt("matched");
                    if (TypeChange.object2Integer(response.getJSONObject("data").getString("limited")) == 1) {
                        SessionState.likeLimited = true;
                        SessionState.nextLikeTime = 1000L * TypeChange.object2Long(response.getJSONObject("data").getString("nextTime"));
                    }
                } catch (Exception ex) {
                    matched = 0;
                }

                if (matched == 1 && !Util.getTopActivity().contains("MatchActivity")) {

                    MatchDialog.showMatchDialog(getActivity(), new MatchDialog.MatchDialogListener() {
                        @Override
                        public void onSend() {
                            getAnalytics().logEvent("an_message_suss_click");
                            if (!TextUtils.isEmpty(card.getImUsername())) {
                                Intent intent = new Intent(getActivity(), ChatActivity.class);
                                intent.putExtra("identify", card.getImUsername());

                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onSwipe() {
                            getAnalytics().logEvent("an_swipe_suss_click");
                        }
                    }, card.getName(), card.getAvatar());

                }

            }


        });
    }

    private int selectedPhotoIndex = 0;

    /**
     * Only an exit result from the detail screen with data is handled. After 200 ms its exit type
     * replays the matching action on this screen: left passes through the nope button, right likes
     * through the like image, up goes through the super-like button, and login shows the login
     * prompt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TravelDetailActivity.enterRequestCode && resultCode == TravelDetailActivity.exitResultCode && data != null) {
            CardLayoutManager.ExitType exitType = (CardLayoutManager.ExitType) data.getSerializableExtra(TravelDetailActivity.EXIT_TYPE_KEY);
            switch (exitType) {
                case left:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nopeButton.performClick();
                        }
                    }, 200);
                    break;

                case right:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            likeImage.performClick();
                        }
                    }, 200);
                    break;

                case up:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            superLikeButton.performClick();
                        }
                    }, 200);
                    break;

                case login:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ensureLoggedIn();
                        }
                    }, 200);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Item offset for the guest feed, advanced by 10 per refill and persisted under "paging".
     */
    private int pagingOffset = 0;
    private int pageIndex = 0;

    /**
     * Swipe callbacks always act on index 0. A left swipe sends a pass, and right and up swipes
     * both send a like; the card itself is removed later in onCardExited.
     */
    @Override
    public void onSwipeLeft(Object object) {
        if (!cardAdapter.isCardListEmpty()) {
            likeUser(0, cardAdapter.getFirstCard());
        }
    }

    @Override
    public void onSwipeRight(Object object) {
        if (!cardAdapter.isCardListEmpty()) {
            likeUser(1, cardAdapter.getFirstCard());
        }
    }

    @Override
    public void onSwipeUp(Object object) {
        if (!cardAdapter.isCardListEmpty()) {
            likeUser(1, cardAdapter.getFirstCard());
        }
    }

    /**
     * Bus event handled only after the card screen exists. It empties the deck and allUsers, then
     * reloads through the location path whether or not a token is set; the cache file is checked
     * first.
     */
    @Subscribe
    public void refreshData(RefreshDataEvent homeRefresh) {
        if (cardAdapter != null) {
            cardAdapter.clearCards();
            allUsers.clear();
            loadCardsByLocation();
        }
    }


    /**
     * Same flow as loadHomeCards, but the request sends the token with latitude and longitude
     * instead of a page number, and no offset is saved.
     */
    private void loadCardsByLocation() {

        Log.e(logTag, "loadData:longitude: " + longitude + "latitude:" + latitude);
        if (!isLoading) {
            isLoading = true;
            Log.e(logTag, "loadData: 开始加载...");
            List<UserInformation> list = loadCachedCards();
            if (null != list && list.size() > 0) {
                allUsers.addAll(list);
                Log.e(logTag, "loadData 如果有缓存，缓存数量：" + list.size() + "    第一个用户图片数组长度：" + (list.get(0).getPhotos() == null ? 0 : list.get(0).getPhotos().size()) + " alltemplist.size():" + allUsers.size());
                cardAdapter.addCards(allUsers);
                isLoading = false;
            } else {
                RESTfulFactory.getInstance().createJson(DataService.class).getHomeItemList(UserInfoFromService.getInstance().getToken(), latitude, longitude).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleResponse((JSONObject) o);
                    }

                    @Override
                    public void onCompleted() {
                        isLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading = false;

                        Log.i(logTag, "---log---onError>" + e.getMessage());
                    }

                    public void handleResponse(JSONObject response) {
                        isLoading = false;
                        try {
                            if (TypeChange.object2Integer(response.getJSONObject("like").getString("limited")) == 1) {
                                SessionState.likeLimited = true;
                                SessionState.nextLikeTime = 1000L * TypeChange.object2Long(response.getJSONObject("like").getString("nextTime"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Type type = new TypeToken<ArrayList<UserInformation>>() {
                        }.getType();
                        Log.e(logTag, "onNext stringHttpResponse: " + response.toString());
                        List<UserInformation> templist = JsonUtils.getTypeListFromData(type, response);
                        if (templist == null || templist.size() == 0) {
                            showToast(ResProvider.string(R.string.main_no_mor_data));
                        } else {
                            preloadImages(templist);
                            allUsers.addAll(templist);
                            cardAdapter.addCards(allUsers);
                            Log.e(logTag, "onCardExited: 存前alltemplist.size()：" + allUsers.size());
                            discardMessage(new Gson().toJson(allUsers));

                        }
                    }
                });
            }
        }
    }

    /**
     * Logged-in refill used by loadMore and onCardExited. Like loadPage, it has no guard and no
     * cache, adds only the new batch through setCardList and re-enables canLoadMore when the batch
     * is non-empty.
     */
    private void loadMoreByLocation() {
        RESTfulFactory.getInstance().createJson(DataService.class).getHomeItemList(UserInfoFromService.getInstance().getToken(), latitude, longitude).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                handleResponse((JSONObject) o);
            }

            @Override
            public void onCompleted() {
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                isLoading = false;

                Log.i(logTag, "---log---onError>" + e.getMessage());
            }

            public void handleResponse(JSONObject response) {
                isLoading = false;
                try {
                    if (TypeChange.object2Integer(response.getJSONObject("like").getString("limited")) == 1) {
                        SessionState.likeLimited = true;
                        SessionState.nextLikeTime = 1000L * TypeChange.object2Long(response.getJSONObject("like").getString("nextTime"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Type type = new TypeToken<ArrayList<UserInformation>>() {
                }.getType();
                Log.e(logTag, "onNext stringHttpResponse: " + response.toString());
                List<UserInformation> templist = JsonUtils.getTypeListFromData(type, response);
                if (templist == null || templist.size() == 0) {
                    showToast(ResProvider.string(R.string.main_no_mor_data));
                } else {
                    preloadImages(templist);
                    allUsers.addAll(templist);
                    Log.e(logTag, "onNext:数量少于11个 请求网络后得到的所有alltemplist： " + allUsers.size() + "  从服务器拉下来的数量：" + templist.size());
                    cardAdapter.setCardList(templist);
                    canLoadMore = true;
                    discardMessage(new Gson().toJson(allUsers));
                }
            }
        });
    }

    /**
     * Warms the image cache for the first min(size, 10) users: the first photo at low priority, or
     * else the avatar with the same screen-ratio transform used in bindCard. The targets ignore
     * every callback.
     */
    private void preloadImages(List<UserInformation> data) {
        if (data != null) {
            int count = data.size() >= 10 ? 10 : data.size();
            for (int i = 0; i < count; i++) {
                UserInformation user = data.get(i);
                if (user.getPhotos() != null && user.getPhotos().size() > 0 && !TextUtils.isEmpty(user.getPhotos().get(0).getPic())) {
                    PicassoUtils.with(getActivity()).load(user.getPhotos().get(0).getPic()).priority(Picasso.Priority.LOW).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
                } else if (!TextUtils.isEmpty(user.getAvatar())) {
                    PicassoUtils.with(getActivity()).load(user.getAvatar()).transform(new PicassoUtils.RatioTransformation(new int[]{screenWidth, screenHeight})).into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
                }
            }
        }
    }

    private void discardMessage(final String binaryString) {
    }

    /**
     * Reads the whole cache file while holding the FileUtil class lock, adding a newline after
     * each line. It returns null when the file is missing, unreadable, unparsable or yields no
     * users, so callers fall back to the network; a returned list always has at least one user.
     */
    public List<UserInformation> loadCachedCards() {
        File f = new File(FileUtil.getHomeCacheDataJsonFilePath());
        if (f.exists()) {
            synchronized (FileUtil.class) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(f));

                    StringBuilder builder = new StringBuilder();

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    reader.close();

                    String jsonStr = builder.toString();

                    Type type = new TypeToken<ArrayList<UserInformation>>() {
                    }.getType();
                    // throws on malformed JSON, which skips the cache
                    JSONArray array = new JSONArray(jsonStr);
                    // The typed list is built separately from the JSONArray check above, using
                    // UserInformation as the element class.
                    List<UserInformation> results = JsonUtils.getListFromArrayJson(UserInformation.class, jsonStr);
                    if (null != results && results.size() > 0) {
                        Log.e(logTag, "getCacheFromLocal: 非首次进入时，从本地取到的alltemplist的长度：" + allUsers.size());
                        return results;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
