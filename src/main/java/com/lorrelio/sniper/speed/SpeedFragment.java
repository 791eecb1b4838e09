/*
 * Runs the speed-match screen: the user's own virtual avatar, a horizontal pager of avatars from
 * the other set, a Match/Cancel pair, a Chat now button and an online/offline switch. Pressing
 * Match lifts the avatar, and when that animation ends startMatching both scrolls the pager toward
 * a random target page and asks the server for a match. The server reply and the end of the scroll
 * meet through the shared flags cancelled and matched, which decide whether the screen shows the
 * matched user or falls back to idle. The switch opens a picker overlay whose choice is sent by
 * syncRecommendStatus and saved in the UserInfo preferences once the server answers.
 */
package com.lorrelio.sniper.speed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseFragment;
import com.lorrelio.sniper.chat.ChatActivity;
import com.lorrelio.sniper.model.SpeedUserInfo;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.JsonUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.BezierView;
import com.lorrelio.sniper.widget.RecyclerViewPager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Acts as the click listener for the five buttons wired in initViews; onClick dispatches on the
 * view id.
 */
public class SpeedFragment extends BaseFragment implements View.OnClickListener {

    /**
     * avatarList holds one ten-drawable set added twice, so it has 20 entries and list position p
     * shows entry p mod 10 of that set; boyAvatars and girlAvatars each hold ten drawable ids in a
     * fixed order.
     */
    private List<Integer> avatarList, boyAvatars, girlAvatars;
    private RecyclerViewPager avatarPager;
    private CenterLayoutManager layoutManager;
    private AvatarAdapter pagerAdapter;

    /**
     * Tracks the recommend status the user chose, and decides which switch view comes back after a
     * search; initViews clears it unless the saved status is "1" or "0".
     */
    private boolean isOnline = true;
    /**
     * searchStarted lets one press start one request, cancelled is set by Cancel, and matched is
     * set once the server returns a user with an IM username.
     */
    private boolean searchStarted;
    private boolean cancelled;
    private boolean matched;

    /**
     * In initViews this is a 0..9 pick for the user's own avatar; each Match press overwrites it
     * with 1..10, and after a match randomIndex - 1 picks the partner's avatar.
     */
    private int randomIndex;
    /**
     * Pager position the search is aimed at; onPageChanged lifts the centred item when this page
     * is reached.
     */
    private int targetPosition;
    private String genderCode;

    private View matchingButton, cancelButton, switchOnView, switchOffView, chatNowButton;

    private BezierView bezierView;
    private View titleView, contentView;
    private View progressLayout;
    private RoundedImageView avatarImage;
    private ProgressBar progressBar;
    private View statusIcon;
    private int myVirtualAvatar;
    private SharedPreferences prefs;
    /**
     * savedStatus is the last recommend status persisted, "-1" when none is stored; newStatus is
     * the one picked in the switch overlay and sent by syncRecommendStatus.
     */
    private String savedStatus, newStatus;
    private RelativeLayout rootLayout;
    private View overlayView;
    /**
     * User from the last successful search reply; Chat now reads it, so that button is shown only
     * after a match has set it.
     */
    private SpeedUserInfo speedUser;
    private long endTime;
    private String gender;
    /**
     * Drawable id shown for the matched user; it is also stored in UserInfo under that user's IM
     * username and passed to the chat.
     */
    private int templeAvatar;
    /**
     * Last pager item that onScrolled enlarged; it is lifted on reaching the target page and
     * lowered by resetAvatar or the next Match press.
     */
    private View scaledItemView;
    /**
     * While true, presses of Match and Cancel do nothing; this class only reads it.
     */
    public static boolean isBusy;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_speed, null, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        avatarList = new ArrayList<>();
        boyAvatars = new ArrayList<>();
        girlAvatars = new ArrayList<>();
        genderCode = ResProvider.sharePreferences("UserInfo").getString("gender", "");
        // -1 marks that no virtual avatar has been picked yet.
        myVirtualAvatar = ResProvider.sharePreferences("UserInfo").getInt("myvirtualAvatar", -1);
        prefs = ResProvider.sharePreferences("UserInfo");
        // A missing status reads as "-1", which the status check at the end of this method treats
        // as offline.
        savedStatus = prefs.getString("recommend_status", "-1");

        rootLayout = (RelativeLayout) view.findViewById(R.id.root_view);
        bezierView = (BezierView) view.findViewById(R.id.bezierView);
        chatNowButton = view.findViewById(R.id.but_chatnow);
        chatNowButton.setOnClickListener(this);
        statusIcon = view.findViewById(R.id.iv_status);
        switchOffView = view.findViewById(R.id.ll_switch);
        switchOffView.setOnClickListener(this);
        switchOnView = view.findViewById(R.id.ll_switch_on);
        switchOnView.setOnClickListener(this);
        matchingButton = view.findViewById(R.id.but_matching);
        matchingButton.setOnClickListener(this);
        cancelButton = view.findViewById(R.id.but_cancel);
        cancelButton.setOnClickListener(this);
        avatarPager = (RecyclerViewPager) view.findViewById(R.id.recycler_avatar);
        titleView = view.findViewById(R.id.title);
        contentView = view.findViewById(R.id.content);
        avatarImage = (RoundedImageView) view.findViewById(R.id.avatar);
        Log.i("ttt", avatarImage.getTranslationY() + "");
        progressLayout = view.findViewById(R.id.rl_progress);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        // The partner avatar is later taken from these lists by randomIndex - 1, so their order
        // must match the order the pager shows.
        girlAvatars.add(R.drawable.avater_girl_01);
        girlAvatars.add(R.drawable.avater_girl_02);
        girlAvatars.add(R.drawable.avater_girl_03);
        girlAvatars.add(R.drawable.avater_girl_04);
        girlAvatars.add(R.drawable.avater_girl_05);
        girlAvatars.add(R.drawable.avater_girl_06);
        girlAvatars.add(R.drawable.avater_girl_07);
        girlAvatars.add(R.drawable.avater_girl_08);
        girlAvatars.add(R.drawable.avater_girl_09);
        girlAvatars.add(R.drawable.avater_girl_10);

        boyAvatars.add(R.drawable.avater_boy_01);
        boyAvatars.add(R.drawable.avater_boy_02);
        boyAvatars.add(R.drawable.avater_boy_03);
        boyAvatars.add(R.drawable.avater_boy_04);
        boyAvatars.add(R.drawable.avater_boy_05);
        boyAvatars.add(R.drawable.avater_boy_06);
        boyAvatars.add(R.drawable.avater_boy_07);
        boyAvatars.add(R.drawable.avater_boy_08);
        boyAvatars.add(R.drawable.avater_boy_09);
        boyAvatars.add(R.drawable.avater_boy_10);

        // Code "1" fills the pager with the girl set and takes the user's own avatar from the boy
        // set; code "2" does the reverse. Any other code leaves the pager list empty and loads no
        // avatar.
        if (genderCode.equals("1")) {
            avatarList.addAll(girlAvatars);
            avatarList.addAll(girlAvatars);
            if (myVirtualAvatar == -1) {
                // Math.random() * 10 truncates to 0..9, a valid index into the ten-item list; the
                // pick is saved so later visits reuse the same avatar.
                randomIndex = (int) (Math.random() * 10);
                myVirtualAvatar = boyAvatars.get(randomIndex);
                ResProvider.sharePreferences("UserInfo").edit().putInt("myvirtualAvatar", myVirtualAvatar).apply();
            }
            // Loads the saved or freshly picked drawable into the user's own avatar view.
            PicassoUtils.with(getActivity()).load(myVirtualAvatar).into(avatarImage);
        } else if (genderCode.equals("2")) {
            avatarList.addAll(boyAvatars);
            avatarList.addAll(boyAvatars);
            if (myVirtualAvatar == -1) {
                randomIndex = (int) (Math.random() * 10);
                myVirtualAvatar = girlAvatars.get(randomIndex);
                ResProvider.sharePreferences("UserInfo").edit().putInt("myvirtualAvatar", myVirtualAvatar).apply();
            }
            PicassoUtils.with(getActivity()).load(myVirtualAvatar).into(avatarImage);
        }

        // Fills the location field with the avatar's on-screen position.
        avatarImage.getLocationOnScreen(location);

        // Scrolling is disabled here and opened only for a search, so the user cannot drag the
        // pager between searches.
        pagerAdapter = new AvatarAdapter(avatarList, getActivity());
        layoutManager = new CenterLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setScrollEnabled(false);
        avatarPager.setLayoutManager(layoutManager);
        avatarPager.setAdapter(pagerAdapter);
        avatarPager.setHasFixedSize(true);
        avatarPager.setLongClickable(true);
        avatarPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        avatarPager.setHorizontalScrollBarEnabled(false);
        avatarPager.setClipToPadding(false);
        avatarPager.setClipChildren(false);
        avatarPager.setSinglePageFling(true);
        avatarPager.setTriggerOffset(0.5f);
        setupPager(avatarPager);

        // "1" shows the on switch; "0" also shows it and presets newStatus to "1"; anything else,
        // including "2" and the "-1" default, shows the off switch and marks the user offline.
        if (savedStatus.equals("1")) {
            switchOffView.setVisibility(View.INVISIBLE);
            switchOnView.setVisibility(View.VISIBLE);
        } else if (savedStatus.equals("0")) {
            switchOnView.setVisibility(View.VISIBLE);
            switchOffView.setVisibility(View.INVISIBLE);
            newStatus = "1";
        } else {
            switchOffView.setVisibility(View.VISIBLE);
            switchOnView.setVisibility(View.INVISIBLE);
            isOnline = false;
        }
    }

    /**
     * Receives the avatar's on-screen x and y in initViews.
     */
    int[] location = new int[2];

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_matching:
                if (!isBusy) {
                    // Reset per press: raiseAvatar's end listener starts the search only while
                    // searchStarted and cancelled are false, a late server reply is dropped only
                    // while cancelled is true, and the scroll's idle handler resets the screen
                    // only while matched is false.
                    searchStarted = false;
                    cancelled = false;
                    matched = false;
                    // Scrolling is opened for the search scroll; the idle handler or stopMatching
                    // closes it again.
                    layoutManager.setScrollEnabled(true);
                    bezierView.start();
                    if (isOnline) {
                        switchOnView.setVisibility(View.INVISIBLE);
                        switchOffView.setVisibility(View.INVISIBLE);
                    } else {
                        switchOffView.setVisibility(View.INVISIBLE);
                        switchOnView.setVisibility(View.INVISIBLE);
                    }
                    matchingButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                    contentView.setVisibility(View.GONE);

                    // random avatar index 1..10 and the pager position the scroll should stop at
                    randomIndex = (int) (Math.random() * 10 + 1);
                    // The target always holds entry randomIndex - 1 of the set: e.g. 3 gives
                    // position 12 and 12 mod 10 = 2. 9 and 10 use the first copy (8, 9) so that
                    // targetPosition + 2 in startMatching stays at most 19, the last index of the
                    // 20-item list; 1..8 give 10..17.
                    if (randomIndex == 9 || randomIndex == 10) {
                        targetPosition = randomIndex - 1;
                    } else {
                        targetPosition = randomIndex + 9;
                    }
                    // A pager item still lifted from the last search comes down before this one
                    // scrolls it away.
                    if (scaledItemView != null) {
                        scaledItemView.animate().setDuration(10).translationY(0);
                    }

                    // The search itself starts only from raiseAvatar's end listener.
                    raiseAvatar();
                    Log.e(className, "onClick:random: " + randomIndex + "  position" + targetPosition);
                }
                break;
            case R.id.but_cancel:
                if (!isBusy) {
                    // The request already sent is not withdrawn. This flag makes startMatching
                    // ignore its reply, and keeps raiseAvatar's end listener from starting a
                    // search that has not started yet.
                    cancelled = true;
                    bezierView.stop();
                    matchingButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.VISIBLE);
                    // Lowers the avatar and pager item, then sends the pager back to position 0;
                    // stopMatching then restores the rest of the idle screen.
                    resetAvatar();
                    resetPager();
                    stopMatching();
                }
                break;
            // Opens a full-size picker over the screen; both switch views stay hidden until an
            // option is chosen.
            case R.id.ll_switch_on: {
                switchOffView.setVisibility(View.INVISIBLE);
                switchOnView.setVisibility(View.INVISIBLE);
                // A fresh overlay is inflated on each tap and each option removes it, so it lives
                // only until a choice is made.
                final View switchView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_switch_online, null, false);
                switchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rootLayout.addView(switchView);
                switchOffView.setVisibility(View.INVISIBLE);
                View onView = switchView.findViewById(R.id.ll_on);
                View offView = switchView.findViewById(R.id.ll_off);
                onView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Status "1" is online and "2" offline; syncRecommendStatus sends the
                        // choice only if it differs from the saved one.
                        newStatus = "1";
                        isOnline = true;
                        switchOffView.setVisibility(View.INVISIBLE);
                        switchOnView.setVisibility(View.VISIBLE);
                        rootLayout.removeView(switchView);
                        syncRecommendStatus();
                    }
                });
                offView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking offline shows the off switch, so the next search ends by
                        // restoring that one.
                        newStatus = "2";
                        isOnline = false;
                        switchOffView.setVisibility(View.VISIBLE);
                        switchOnView.setVisibility(View.INVISIBLE);
                        rootLayout.removeView(switchView);
                        syncRecommendStatus();
                    }
                });
            }


            break;
            // The same picker as the on switch, opened from the off switch.
            case R.id.ll_switch: {
                switchOffView.setVisibility(View.INVISIBLE);
                switchOnView.setVisibility(View.INVISIBLE);
                final View switchView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_switch_online, null, false);
                switchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                rootLayout.addView(switchView);
                switchOffView.setVisibility(View.INVISIBLE);
                View onView = switchView.findViewById(R.id.ll_on);
                View offView = switchView.findViewById(R.id.ll_off);
                onView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newStatus = "1";
                        isOnline = true;
                        switchOffView.setVisibility(View.INVISIBLE);
                        switchOnView.setVisibility(View.VISIBLE);
                        rootLayout.removeView(switchView);
                        syncRecommendStatus();
                    }
                });
                offView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newStatus = "2";
                        isOnline = false;
                        switchOffView.setVisibility(View.VISIBLE);
                        switchOnView.setVisibility(View.INVISIBLE);
                        rootLayout.removeView(switchView);
                        syncRecommendStatus();
                    }
                });
            }
            break;
            // This button is shown only after startMatching set speedUser to a user with an IM
            // username, so speedUser is non-null here.
            case R.id.but_chatnow:
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("identify", speedUser.getImUsername());
                intent.putExtra("user_id", speedUser.getUser_id());
                intent.putExtra("isfromSpeed", "1");
                intent.putExtra("endTime", endTime);
                intent.putExtra("templeAvatar", templeAvatar);
                // Reports the chat to the server without waiting for its reply, then opens the
                // chat and resets this screen for the next search.
                openChat();
                startActivity(intent);
                stopMatching();

                break;
        }
    }

    private void resetPager() {
        // Returns the pager to its resting height over 500 ms; the empty listener replaces any
        // listener left on the pager's animator. scrollToPosition then jumps back to the first
        // item without animating.
        avatarPager.animate().setDuration(500).translationY(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        avatarPager.scrollToPosition(0);
    }

    /**
     * Tells the server the user chose to chat with the matched IM user. The call runs on the IO
     * scheduler and reports on the main thread, where a code of "1" and any error are only logged.
     */
    private void openChat() {
        RESTfulFactory.getInstance().createJson(DataService.class).openChatNow(speedUser.getImUsername())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("speedMatch", "openChatNow onError: " + e.toString());
                    }

                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void onNext(Object o) {
                        handleResult((JSONObject) o);
                    }

                    @SuppressLint("ResourceAsColor")
                    public void handleResult(JSONObject o) {
                        try {
                            if (o != null) {
                                if (o.getString("code").equals("1")) {
                                    Log.e("speedMatch", "onNext: openChatNow上报成功，返回code为1");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Called from raiseAvatar's end listener, at most once per Match press. The pager scroll and
     * the search request start together, so the scroll's idle handler and the server reply can
     * arrive in either order.
     */
    private void startMatching() {
        progressLayout.setVisibility(View.VISIBLE);
        // With targets 8..17 this asks for positions 10..19, all inside the 20-item list.
        avatarPager.smoothScrollToPosition(targetPosition + 2);
        avatarPager.setSinglePageFling(true);

        // The request runs on the IO scheduler and its reply is handled on the main thread, so the
        // view changes below run on the UI thread.
        RESTfulFactory.getInstance().createJson(DataService.class).startSearchSpeed()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("speedMatch", "startMatching onError: " + e.toString());
                    }

                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void onNext(Object o) {
                        handleResult((JSONObject) o);
                    }

                    @SuppressLint("ResourceAsColor")
                    public void handleResult(JSONObject o) {
                        if (o != null) {
                            try {
                                if (o.getString("code").equals("1")) {
                                    Log.e("speedMatch", "onNext: startMatching上报成功，返回code为1");
                                    // Parsed and stored even when the press was cancelled; only
                                    // the screen changes below depend on cancelled.
                                    speedUser = JsonUtils.getSpeedUser(o.toString());
                                    if (!cancelled) {
                                        // A code of "1" with no user parsed is taken as the daily
                                        // match limit: a toast is shown and the screen goes back
                                        // to idle.
                                        if (speedUser == null) {
                                            showToast("Oops! You have reached the limit of match per day!Please try again tomorrow!");
                                            stopMatching();
                                        } else if (!speedUser.getImUsername().equals("")) {
                                            cancelButton.setVisibility(View.GONE);
                                            matchingButton.setVisibility(View.GONE);
                                            chatNowButton.setVisibility(View.VISIBLE);
                                            progressLayout.setVisibility(View.GONE);
                                            statusIcon.setVisibility(View.VISIBLE);
                                            endTime = speedUser.getEndTime();
                                            gender = speedUser.getGender();
                                            // Gender "1" takes the boy drawable and "2" the girl
                                            // drawable at randomIndex - 1; any other value leaves
                                            // templeAvatar at its previous value.
                                            if (gender.equals("1")) {
                                                templeAvatar = boyAvatars.get(randomIndex - 1);
                                            } else if (gender.equals("2")) {
                                                templeAvatar = girlAvatars.get(randomIndex - 1);
                                            }
                                            // Keeps the scroll's idle handler from resetting the
                                            // screen; if the scroll went idle first, the screen
                                            // was already reset and this reply still shows Chat
                                            // now.
                                            matched = true;
                                            // commit writes synchronously, so the partner's avatar
                                            // is stored before this handler returns.
                                            ResProvider.sharePreferences("UserInfo")
                                                    .edit().putInt(speedUser.getImUsername(), templeAvatar).commit();
                                        }
                                        Log.e(className, "onNext: " + (speedUser == null ? null : speedUser.getImUsername()));
                                    }
                                } else {
                                    // Any code other than "1" is only logged; the idle handler
                                    // takes the screen back when the scroll stops.
                                    Log.e("speedMatch", "onNext: 请求失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });
    }

    /**
     * Full return to the idle screen after a cancel, the daily limit or opening a chat: stops the
     * background animation, restores buttons and text, locks the pager and puts the avatar and
     * pager back.
     */
    private void stopMatching() {
        bezierView.stop();
        matchingButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        chatNowButton.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.GONE);
        avatarPager.setAlpha(1f);
        layoutManager.setScrollEnabled(false);
        resetAvatar();
        resetPager();
        rootLayout.removeView(overlayView);
        // Brings back the switch that matches the current status, hidden since Match was pressed.
        if (isOnline) {
            switchOnView.setVisibility(View.VISIBLE);
        } else {
            switchOffView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the avatar back to its resting place within 10 ms and hides the progress row.
     */
    private void resetAvatar() {
        Log.i("ttt", "3");
        avatarImage.animate().setDuration(10).setInterpolator(new LinearInterpolator()).translationY(0).start();
        avatarImage.animate().setDuration(10).setInterpolator(new LinearInterpolator()).translationX(0).start();
        progressLayout.setVisibility(View.GONE);
        // The pager item lifted on the target page comes down too.
        if (scaledItemView != null) {
            scaledItemView.animate().setDuration(10).translationY(0);
        }
    }

    /**
     * Lifts the user's avatar by 48 dp, converted to pixels, over 500 ms.
     */
    private void raiseAvatar() {
        Log.i("ttt", "4");
        // The search starts only when the rise finishes. If the animation is cut short,
        // onAnimationEnd still runs and starts it, unless Cancel was pressed. The listener stays on
        // the avatar's animator, so the reset animations run it too.
        avatarImage.animate().setDuration(500).translationY(-PixelUtils.getPxByDp(48.0f))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The guard keeps one press from starting more than one request, even if
                        // the end listener fires again, and a cancelled press from starting any.
                        if (!searchStarted && !cancelled) {
                            searchStarted = true;
                            startMatching();
                        }
                    }
                });
    }


    /**
     * Attaches four listeners: scroll events resize items and reset the screen when the scroll
     * stops, page changes lift the target item, layout changes shrink side items, and recycled
     * items get a tap listener.
     */
    public void setupPager(final RecyclerViewPager viewPager) {
        viewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Log.e("asdasd", "onScrollStateChanged: scrollState:" + newState);
                // When the search scroll stops with no match yet, this restores the idle screen as
                // stopMatching does, but leaves the pager on its current page and removes no
                // overlay.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!matched) {
                        cancelButton.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        bezierView.stop();
                        matchingButton.setVisibility(View.VISIBLE);
                        chatNowButton.setVisibility(View.GONE);
                        titleView.setVisibility(View.VISIBLE);
                        contentView.setVisibility(View.VISIBLE);
                        statusIcon.setVisibility(View.GONE);
                        avatarPager.setAlpha(1f);
                        layoutManager.setScrollEnabled(false);
                        resetAvatar();
                        if (isOnline) {
                            switchOnView.setVisibility(View.VISIBLE);
                        } else {
                            switchOffView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Scrolling is locked again whether or not a match arrived.
                    layoutManager.setScrollEnabled(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // middle is the left edge a centred item would have. With a 1000 px pager and 200
                // px items, middle is 400.
                int count = viewPager.getChildCount();
                int middle = (viewPager.getWidth() - viewPager.getChildAt(0).getWidth()) / 2;
                for (int i = 0; i < count; ++i) {
                    View item = recyclerView.getChildAt(i);
                    // An item whose left edge is within half a width of middle gets sa in
                    // -0.5..0.5, so never 1, and is enlarged; e.g. left 350 gives 250, inside
                    // 200..400, so sa = 0.25 and scale 1.5.
                    if (item.getLeft() - item.getWidth() / 2 <= middle) {
                        float sa = 1f;
                        if (item.getLeft() - item.getWidth() / 2 >= middle - item.getWidth()) {
                            sa = (middle - item.getLeft()) * 1.0f / item.getWidth();
                        }
                        // sa stays 1 only for items farther left, e.g. left 150 gives 50, below
                        // 200, so scale 0.8.
                        if (sa == 1) {
                            item.setScaleX(0.8f);
                            item.setScaleY(0.8f);
                        } else {
                            item.setScaleX(1.5f);
                            item.setScaleY(1.5f);
                            scaledItemView = item;
                        }
                    } else if (item.getLeft() <= recyclerView.getWidth() - middle) {
                        float sa = (recyclerView.getWidth() - middle - item.getLeft()) * 1.0f / item.getWidth();
                        item.setScaleX(0.8f);
                        item.setScaleY(0.8f);
                    } else {
                        item.setScaleX(0.8f);
                        item.setScaleY(0.8f);
                    }
                }
            }
        });

        viewPager.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void onPageChanged(int oldPosition, int newPosition) {
                Log.e("asdasd", "OnPageChanged: oldPosition:" + oldPosition + "newPosition:" + newPosition);
                // On reaching the target page, the centred item is lifted. This relies on
                // onScrolled having already set scaledItemView; resetAvatar and the next press of
                // Match lower it again.
                if (newPosition == targetPosition) {
                    // The lifted item stays 200 px up until resetAvatar or the next Match press
                    // lowers it.
                    scaledItemView.animate().setDuration(300).translationY(-200f);
                }
            }
        });

        viewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // With fewer than three children, the child that is not at the current page
                // shrinks, so only the current one keeps its scale.
                if (viewPager.getChildCount() < 3) {
                    if (viewPager.getChildAt(1) != null) {
                        if (viewPager.getCurrentPosition() == 0) {
                            View v1 = viewPager.getChildAt(1);
                            v1.setScaleY(0.8f);
                            v1.setScaleX(0.8f);
                        } else {
                            View v1 = viewPager.getChildAt(0);
                            v1.setScaleY(0.8f);
                            v1.setScaleX(0.8f);
                        }
                    }
                } else {
                    // With three or more children the first and third shrink, and the second, the
                    // centred one, keeps its scale.
                    if (viewPager.getChildAt(0) != null) {
                        View v0 = viewPager.getChildAt(0);
                        v0.setScaleY(0.8f);
                        v0.setScaleX(0.8f);
                    }
                    if (viewPager.getChildAt(2) != null) {
                        View v2 = viewPager.getChildAt(2);
                        v2.setScaleY(0.8f);
                        v2.setScaleX(0.8f);
                    }
                }
            }
        });

        // Each recycled item view gets a click listener that toasts its layout position at the
        // moment of the tap.
        viewPager.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(final RecyclerView.ViewHolder holder) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showToast("" + holder.getLayoutPosition());
                    }
                });
            }
        });
    }

    /**
     * newStatus is always set by a picker option just before this call; nothing is sent when it
     * equals the saved status.
     */
    private void syncRecommendStatus() {
        if (!newStatus.equals(savedStatus)) {
            Map<String, Object> param = new HashMap<>();
            param.put("recommend_status", newStatus);
            RESTfulFactory.getInstance().create(DataService.class).updateInfo(param)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(className, "onError: " + e.toString());
                        }

                        @Override
                        public void onNext(Object o) {
                            handleResult((JSONObject) o);
                        }

                        public void handleResult(JSONObject o) {
                            // A null reply changes nothing and shows a toast only in debug mode,
                            // so the same choice is sent again next time.
                            if (o == null) {
                                Log.e(className, "onNext: jsonobject == null");
                                if (MyApplication.isDebugMode()) {
                                    showToast("更新失败请重试");
                                }
                            } else {
                                Log.e(className, "onNext: jsonobject != null" + o.toString() + "  online offline状态更改成功");
                                // Saving both the preference and savedStatus keeps a repeated pick
                                // of the same option from sending another request; after an error
                                // nothing is saved.
                                ResProvider.sharePreferences("UserInfo").edit().putString("recommend_status", newStatus).apply();
                                savedStatus = newStatus;
                            }
                        }
                    });
        }
    }
}
