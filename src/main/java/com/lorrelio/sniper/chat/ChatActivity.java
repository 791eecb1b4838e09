/*
 * Runs a one-to-one chat screen with the peer named by the "identify" extra. User actions go to a
 * ChatPresenter, and results come back through the ChatView and ChatCallback methods implemented
 * here. findViews needs the presenter built in setUpPresenter, and afterViewFound needs the
 * adapter and views from findViews, so those hooks must run in that order. When endTime is
 * positive the chat is timed: a countdown runs, and a like panel can be shown once there is enough
 * history. A like that reaches this chat, either from the like REST call or from a custom IM
 * message, can open a match dialog, while the camera and gallery intents feed images back to the
 * presenter.
 */
package com.lorrelio.sniper.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.TravelDetailForLikeMeActivity;
import com.lorrelio.sniper.login.LoginActivityEx;
import com.lorrelio.sniper.model.ChatMessage;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.speed.SpeedChatInitializer;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.DateUtils;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.IntentUtils;
import com.lorrelio.sniper.utils.PixelUtils;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.Util;
import com.lorrelio.sniper.utils.analytic.AnalyticActivity;
import com.lorrelio.sniper.widget.MatchDialog;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.io.File;
import java.text.ParseException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChatActivity extends AnalyticActivity implements View.OnLayoutChangeListener, ChatAdapter.OnCustomMessageListener, ChatView, ChatCallback, SpeedChatInitializer {

    /**
     * Directory on external storage where camera shots are written; takePhoto creates it when it
     * does not exist yet.
     */
    private String photoDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ggwp";
    /**
     * Starts as the directory itself so takePhoto can test and create it. Each takePhoto call then
     * replaces it with the target image file, which onActivityResult later hands to the presenter.
     */
    private File photoFile = new File(photoDirPath);

    private RecyclerView recyclerView;


    private RelativeLayout rootView;
    private LinearLayout editParent;

    /**
     * Screen positions of the two avatars, captured when animateLikeIn starts. animateLikeOut
     * reuses them so the avatars travel back along the same path.
     */
    private int[] mineLocation = new int[2];
    private int[] hisLocation = new int[2];


    private ChatAdapter adapter;

    private ChatPresenter presenter;
    /**
     * Peer id taken from the intent. It is passed to the presenter and the adapter, and it is also
     * the key under which the peer's avatar resource id is stored in the "UserInfo" preferences.
     */
    private String identify;
    /**
     * Holds "1" when the chat was opened from the speed flow, and null when the extra is absent.
     */
    private String isFromSpeed;
    private String isFromChatList;
    private String nickName;
    /**
     * -1 when the extra is absent. -1 and 0 both mean "not a timed chat"; a positive value is read
     * as the end time in epoch seconds.
     */
    private long endTime;
    /**
     * Drawable resource id from the intent, or -1. When it is -1, showSpeedLike looks it up in
     * preferences and stores the result back here.
     */
    private int templeAvatar;
    /**
     * Id sent with both REST calls, the status query and the like.
     */
    private String userId;
    private boolean showVip;
    /**
     * Set once the like panel has been inflated. Every caller of showSpeedLike checks it first, so
     * the panel is added at most once.
     */
    private boolean speedLiked;
    /**
     * True once this user has liked, either through the button or because the server reported like
     * "1". onSpeedLikeMatched shows the dialog only when this is true.
     */
    private boolean speedLikeSent;
    private String faceUrl;
    private View mineAvatarView;
    private View hisAvatarView;
    /**
     * Null until showSpeedLike runs, so onCustomMessage ignores a peer like that arrives before
     * the panel exists.
     */
    private ImageView statusHimView;
    private View likeCardView;
    private ValueAnimator releaseAnimator;
    /**
     * True between the end of animateLikeIn and the end of animateLikeOut. Avatar taps only
     * animate the avatars back while it is set.
     */
    private boolean animatedIn;
    private boolean animatedInDone;
    private ValueAnimator captureAnimator;
    /**
     * -1 when no own avatar is stored; showSpeedLike then falls back to a default drawable.
     */
    private int myAvatarRes;
    private TextView timeMatchView;
    private TextView schoolView;

    private EditText inputEdit;
    private ImageView moreButton;
    private ImageView sendButton;
    private ImageView selectPictureButton, takePhotoButton;
    private LinearLayout moreLayout;
    private RelativeLayout coverView;

    private View tipLayout, tipClose, tipContinue, backButton;
    private TextView nameView, tipDescView;
    private ImageView iconView, vipIconView;

    private String photoPath;

    @Override
    protected void afterViewFound() {
        //设置Root view chang 监听
        rootView.addOnLayoutChangeListener(this);
        setupGestures();

        myAvatarRes = ResProvider.sharePreferences("UserInfo").getInt("myvirtualAvatar", -1);
        adapter.setUser(endTime, identify);
        // A timed chat hides the normal icon and shows the peer's stored avatar resource in the
        // vip slot instead.
        if (!(endTime == -1 || endTime == 0)) {
            iconView.setVisibility(View.INVISIBLE);
            vipIconView.setVisibility(View.VISIBLE);
            Picasso.get().load(ResProvider.sharePreferences("UserInfo").getInt(identify, -1)).into(vipIconView);
        }

        // If the presenter already has the peer, the school and match time are filled now;
        // showUserInfo does the same when the user arrives later.
        UserInformation userInformation = presenter.getCurrentUser();
        if (userInformation != null) {
            String timeMatch = userInformation.getTime();
            String school = userInformation.getSchool();
            try {
                // A null school throws here and is caught by the NullPointerException branch
                // below, which also skips setting the time.
                if (school.equals("")) {
                    schoolView.setVisibility(View.GONE);
                } else {
                    schoolView.setVisibility(View.VISIBLE);
                    schoolView.setText(school);
                }
                // The time is stored as epoch seconds and multiplied into milliseconds. A missing
                // field surfaces as a NullPointerException and an empty or non-numeric one as a
                // NumberFormatException, both caught below.
                timeMatchView.setText(DateUtils.longToString(Long.parseLong(timeMatch) * 1000, "yyyy MM dd HH:mm"));
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (NullPointerException | NumberFormatException e) {
                e.printStackTrace();
            }
        }


        // A speed-flow chat greets automatically: it sends "Hi!", reloads history, clears the
        // field, hides the greeting tip and starts the countdown.
        if (isFromSpeed != null && isFromSpeed.equals("1")) {
            presenter.sendText("Hi!");
            presenter.loadHistory();
            inputEdit.setText("");
            tipLayout.setVisibility(View.GONE);
            startCountdown();
        }
    }

    /**
     * Asks the server how the two users stand on liking each other. The request runs on the io
     * scheduler and the result is delivered on the main thread, where handleSpeedStatus may add
     * views. Errors are only logged.
     */
    private void fetchSpeedStatus() {
        RESTfulFactory.getInstance().createJson(DataService.class).getSpeedStatus(userId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e("speedMatch", "getHimStatus onError: " + e.toString());
                e.printStackTrace();
            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void onNext(Object o) {
                // The cast expects the JSON service to emit a JSONObject.
                handleSpeedStatus((JSONObject) o);

            }

            @SuppressLint("ResourceAsColor")
            public void handleSpeedStatus(JSONObject jsonObject) {

                try {
                    // Only code "1" is acted on. data.likeMe and data.like are strings, where "1"
                    // means the peer, or this user, has already liked.
                    if (jsonObject != null && jsonObject.getString("code").equals("1")) {
                        Log.e("speedMatch", "onNext: getHimStatus，返回code为1");
                        JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                        String likeMe = dataJsonObject.getString("likeMe");
                        String like = dataJsonObject.getString("like");
                        Log.e(TAG, "onNext:likeMe: " + likeMe + "like:" + like);
                        // historyCount comes from showMessages. With 5 messages loaded and no
                        // panel yet, the panel appears; with 4 it does not.
                        if (historyCount > 4 && !speedLiked) {
                            showSpeedLike(likeMe, like);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends this user's like to the server on the io scheduler and handles the reply on the main
     * thread. Errors are only logged.
     */
    private void clickLike() {
        RESTfulFactory.getInstance().createJson(DataService.class).clickLike(userId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e("speedMatch", "clickLike onError: " + e.toString());
                e.printStackTrace();
            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void onNext(Object o) {
                handleClickLike((JSONObject) o);

            }

            @SuppressLint("ResourceAsColor")
            public void handleClickLike(JSONObject jsonObject) {

                try {
                    // A reply other than code "1", or a JSON field that is missing, leaves the UI
                    // as the like button already set it.
                    if (jsonObject != null && jsonObject.getString("code").equals("1")) {
                        Log.e("speedMatch", "onNext: clickLike，返回code为1");
                        // The partner had liked already: this like makes the match.
                        if (jsonObject.getJSONObject("data").getString("likeMe").equals("1")) {
                            onSpeedLikeMatched();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Makes a tap on the message list close the more panel and the keyboard, and keeps the list
     * pinned to its last item whenever it is laid out again.
     */
    private void setupGestures() {

        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            // Returning false from onDown, onScroll and onFling leaves those events to the
            // RecyclerView, so scrolling and flinging keep working; only the single tap is
            // consumed.
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.e(TAG, "onSingleTapUp: ");
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);
                    moreButton.setSelected(false);
                }
                Util.hideKeyboard(ChatActivity.this);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);
            }
        });
        // Each relayout of the list, such as when its height changes, scrolls to index itemCount -
        // 1; with 10 messages that is index 9.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        });
    }

    @Override
    public void setContentView() {
        this.setContentView(R.layout.activity_chat);
    }

    @Override
    public void setUpPresenter() {
        Intent intent = getIntent();
        identify = intent.getStringExtra("identify");
        isFromSpeed = intent.getStringExtra("isfromSpeed");
        isFromChatList = intent.getStringExtra("isfromChatList");
        endTime = intent.getLongExtra("endTime", -1);
        templeAvatar = intent.getIntExtra("templeAvatar", -1);
        userId = intent.getStringExtra("user_id");
        showVip = intent.getBooleanExtra("isIfshowVIP", false);
        // The presenter shows a cached peer at once, so its header views are found first.
        schoolView = findViewById(R.id.school);
        timeMatchView = findViewById(R.id.time_match);
        presenter = new ChatPresenter(identify, this, this);
        Log.e(TAG, "setUpPresenter: " + "identify:" + identify + "\nisfromSpeed:" + isFromSpeed + "\nendTime:" + endTime + "\ntemleAvatar:" + templeAvatar + "\nuser_id:" + userId);
    }

    @Override
    public void findViews() {
        recyclerView = findViewById(R.id.chat_recycler_view);
        rootView = findViewById(R.id.root_view);
        coverView = findViewById(R.id.chat_cover);


        adapter = new ChatAdapter(this, this, this, this);

        recyclerView.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Vertical and not reversed, so the newest message sits at the end and every scroll
        // targets itemCount - 1.
        recyclerView.setLayoutManager(linearLayoutManager);


        inputEdit = findViewById(R.id.chat_edit_text);
        editParent = findViewById(R.id.edit_parent);
        moreButton = findViewById(R.id.chat_more);
        sendButton = findViewById(R.id.chat_send);
        selectPictureButton = findViewById(R.id.chat_select_picture);
        moreLayout = findViewById(R.id.chat_more_layout);
        takePhotoButton = findViewById(R.id.chat_take_photo);
        tipLayout = findViewById(R.id.chat_t_layout);
        tipClose = findViewById(R.id.chat_t_close);
        tipContinue = findViewById(R.id.chat_t_continue);
        tipDescView = findViewById(R.id.chat_t_desc);
        backButton = findViewById(R.id.back);
        nameView = findViewById(R.id.chat_name);
        iconView = findViewById(R.id.chat_icon);
        vipIconView = findViewById(R.id.chat_vartil_icon);

        // The switch in onClick handles the ids of exactly these views.
        setListeners(moreButton, sendButton, selectPictureButton, takePhotoButton, coverView, tipClose, backButton, tipContinue, iconView);
        // Lets the presenter observe the same field that getInputText reads.
        presenter.bindInputWatcher(inputEdit);
        // Tapping the text field closes the more panel and its cover, the same way a tap on the
        // list does.
        inputEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "onClick: ");
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);
                    moreButton.setSelected(false);

                }

            }
        });


        // Focus starts in the input so the user can type at once.
        inputEdit.setFocusable(true);
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.requestFocus();

        timerView = findViewById(R.id.view_timer);
        timeView = findViewById(R.id.time);


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Toggles the more panel together with its cover and the button's selected state. The
            // keyboard is hidden either way so it does not sit over the panel.
            case R.id.chat_more:
                if (moreLayout.getVisibility() != View.VISIBLE) {
                    moreLayout.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.VISIBLE);
                    moreButton.setSelected(true);
                } else {
                    moreLayout.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);
                    moreButton.setSelected(false);
                }
                Util.hideKeyboard(this);
                break;
            case R.id.chat_cover:
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.setVisibility(View.GONE);
                    coverView.setVisibility(View.GONE);
                    moreButton.setSelected(false);
                }
                break;
            // The field is cleared only after the presenter has been asked to send its text, so
            // the text is still in place when the send is requested.
            case R.id.chat_send:
                presenter.sendInputText();
                presenter.loadHistory();
                inputEdit.setText("");
                break;
            case R.id.chat_select_picture:
                analytic().logEvent("an_photo_input_click");
                pickPicture();
                break;
            case R.id.chat_take_photo:
                analytic().logEvent("an_camera_input_click");
                takePhoto();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.chat_icon:
                onAvatarClick();
                break;
            case R.id.chat_t_close:
                tipLayout.setVisibility(View.GONE);
                break;
            // Sends the same "Hi!" greeting that a speed-flow chat sends automatically, then hides
            // the tip.
            case R.id.chat_t_continue:
                analytic().logEvent("an_hi_input_click");
                presenter.sendText("Hi!");
                presenter.loadHistory();
                inputEdit.setText("");
                tipLayout.setVisibility(View.GONE);
                break;


        }
    }

    /**
     * Makes sure the photo directory exists, then names the target file after the current time in
     * milliseconds, such as "<millis>.jpg". The file URI goes in as EXTRA_OUTPUT so the camera
     * writes there, and the request code is the one onActivityResult checks.
     */
    private void takePhoto() {
        Intent intentPhoto = new Intent("android.media.action.IMAGE_CAPTURE");
        if (!photoFile.exists()) {
            photoFile.mkdirs();
        }
        photoFile = new File(photoDirPath, "/" + System.currentTimeMillis() + ".jpg");
        photoPath = photoDirPath + "/" + System.currentTimeMillis() + ".jpg";

        //将File对象转换为Uri并启动照相程序

        if (photoFile != null) {
            Uri photoUri = Uri.fromFile(photoFile);
            intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intentPhoto, 10086);
        }
    }

    @Override
    public String getInputText() {

        return inputEdit.getText().toString();
    }

    @Override
    public void showMessages(List<ChatMessage> data) {
        Log.e(TAG, "setMessageData: ");
        if (data == null || data.size() == 0) {
            tipLayout.setVisibility(View.VISIBLE);

            return;
        } else {
            tipLayout.setVisibility(View.GONE);
        }

        adapter.setMessages(data);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        historyCount = data.size();
    }

    @Override
    public void appendMessages(List<ChatMessage> data) {
        Log.e(TAG, "addMessageData: ");
        adapter.prependMessages(data);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);

    }


    /**
     * Overlays the like panel on the root view. likeMe and like are "1" when the peer, or this
     * user, has already liked; with like "1" the panel opens in its liked state. The like button
     * switches to that state, notifies the server and sends the IM like message. Tapping the card
     * animates the avatars in, and tapping either avatar animates them back.
     */
    public void showSpeedLike(String likeMe, String like) {

        View view = LayoutInflater.from(this).inflate(R.layout.layout_speed_like, null, false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.BOTTOM;
        // A bottom margin equal to the input bar's layout height keeps the panel above the bar.
        layoutParams.setMargins(0, 0, 0, editParent.getLayoutParams().height);
        view.setLayoutParams(layoutParams);
        rootView.addView(view);
        View likeButton = view.findViewById(R.id.but_like);
        statusHimView = view.findViewById(R.id.status_him);
        ImageView statusMeView = view.findViewById(R.id.status_me);
        View statusILikeView = view.findViewById(R.id.status_ilike);
        likeCardView = view.findViewById(R.id.cv_like);
        View iconMyView = view.findViewById(R.id.iv_icon_my);
        View iconMyCompleteView = view.findViewById(R.id.iv_icon_my_complete);
        View mViewOne = view.findViewById(R.id.view);
        TextView likeText = view.findViewById(R.id.text);
        RoundedImageView icon_he = view.findViewById(R.id.he);
        RoundedImageView icon_me = view.findViewById(R.id.me);
        mineAvatarView = view.findViewById(R.id.mine_avatar);
        hisAvatarView = view.findViewById(R.id.his_avatar);
        // With myAvatarRes at -1, getDrawable throws Resources.NotFoundException, and the catch
        // falls back to the default avatar.
        try {
            icon_me.setImageDrawable(getResources().getDrawable(myAvatarRes));
        } catch (Exception e) {
            icon_me.setImageDrawable(getResources().getDrawable(R.drawable.avater_boy_01));
        }


        if (likeMe.equals("1")) {
            statusHimView.setImageDrawable(getResources().getDrawable(R.drawable.icon_like_me));
        }

        if (like.equals("1")) {
            statusILikeView.setVisibility(View.VISIBLE);
            iconMyView.setVisibility(View.INVISIBLE);
            likeButton.setVisibility(View.INVISIBLE);
            iconMyCompleteView.setVisibility(View.VISIBLE);
            statusMeView.setImageDrawable(getResources().getDrawable(R.drawable.icon_like_me));
            speedLikeSent = true;
        }

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusILikeView.setVisibility(View.VISIBLE);
                iconMyView.setVisibility(View.INVISIBLE);
                likeButton.setVisibility(View.INVISIBLE);
                iconMyCompleteView.setVisibility(View.VISIBLE);
                statusMeView.setImageDrawable(getResources().getDrawable(R.drawable.icon_like_me));
                speedLikeSent = true;
                clickLike();
                presenter.sendLikeMessage();
            }
        });

        likeCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateLikeIn();
            }
        });
        hisAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animatedIn) {
                    animateLikeOut();
                }
            }
        });
        mineAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (animatedIn) {
                    animateLikeOut();
                }
            }
        });


        likeText.setText(getResources().getString(R.string.speed_like) + " " + nickName);
        // Set before the avatar lookup so that a second status reply or checkSpeedLike call cannot
        // add another panel.
        speedLiked = true;
        // -1 means the intent carried no avatar, so the id stored under identify is used and kept
        // in the field. In both branches a failed lookup falls back to the default drawable.
        if (templeAvatar == -1) {
            templeAvatar = ResProvider.sharePreferences("UserInfo").getInt(identify, -1);
            try {
                icon_he.setImageDrawable(getResources().getDrawable(templeAvatar));
            } catch (Exception e) {
                icon_he.setImageDrawable(getResources().getDrawable(R.drawable.avater_boy_01));
            }
        } else {
            try {
                icon_he.setImageDrawable(getResources().getDrawable(templeAvatar));
            } catch (Exception e) {
                icon_he.setImageDrawable(getResources().getDrawable(R.drawable.avater_boy_01));
            }

        }
    }


    @Override
    public void setFaceUrl(String data) {
        if (data == null || "".equals(data)) return;
        Log.e(TAG, "setFaceUrl: faceUrl = " + data);
        faceUrl = data;

        if (isFromSpeed != null && isFromSpeed.equals("1")) {
            Picasso.get().load(ResProvider.sharePreferences("UserInfo").getInt(identify, -1)).into(iconView);
        } else if (isFromChatList != null && isFromChatList.equals("1") && speedLiked) {
            Picasso.get().load(ResProvider.sharePreferences("UserInfo").getInt(identify, -1)).into(iconView);
        } else if (!(endTime == -1 || endTime == 0)) {
            Picasso.get().load(ResProvider.sharePreferences("UserInfo").getInt(identify, -1)).into(iconView);
        } else {
            Picasso.get().load(data).into(iconView);
        }
        adapter.setFaceUrl(data);
    }

    @Override
    public void setNickName(String data) {
        nameView.setText(data);
        nickName = data;
        String desc = String.format(getResources().getString(R.string.chat_t_desc), data);
        Log.e("msc", "setNickName: desc = " + desc);
        tipDescView.setText(desc);

        // A timed chat that was not opened from the speed flow, for example one opened from the
        // chat list with a positive endTime, fetches the like status and starts its own countdown
        // here.
        if (isFromSpeed == null && endTime > 0) {
            fetchSpeedStatus();

            startCountdown();
        }

    }

    @Override
    public void setHasInput(boolean hasInput) {

        // The selected state gives the send button its active look while there is input.
        sendButton.setSelected(hasInput);

    }

    @Override
    public void showUserInfo(UserInformation data) {
        String timeMatch = data.getTime();
        String school = data.getSchool();
        try {
            if (school.equals("")) {
                schoolView.setVisibility(View.GONE);
            } else {
                schoolView.setVisibility(View.VISIBLE);
                schoolView.setText(school);
            }
            timeMatchView.setText(DateUtils.longToString(Long.parseLong(timeMatch) * 1000, "yyyy MM dd HH:mm"));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the login screen and closes the chat.
     */
    @Override
    public void goToLogin() {
        startActivity(new Intent(this, LoginActivityEx.class));
        finish();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Logging only: the root's bottom edge moved.
        if (oldBottom != bottom) {

            Log.e(TAG, "onLayoutChange: rootView\nbottom = " + bottom + "  oldBottom = " + oldBottom);
        }
        // A bottom smaller than before means the root has shrunk, for example from 1800 to 1100.
        if (bottom < oldBottom) { //动画
            float y = editParent.getY();
            Log.e(TAG, "onLayoutChange: start anim  y = " + y + "\nv1 = " + (oldBottom - y));

            ValueAnimator anim = ObjectAnimator.ofFloat(y + 500, y).setDuration(300);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                }
            });
            anim.start();


        }
        if (bottom < oldBottom) {
            // After the root shrinks, the list jumps back to its last message so the latest
            // message stays visible.
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Below KitKat the generic GET_CONTENT chooser is used; KitKat and later pick straight from
     * MediaStore images. Both use the request code that onActivityResult matches.
     */
    private void pickPicture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(intent, 11101);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 11101);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped before any request code is checked.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 10086:
                // Some camera apps return no data when EXTRA_OUTPUT is set. Either way the image
                // is read from the file that was requested (the app runs on KitKat and later).
                if (data == null) {
                    presenter.sendImage(photoFile.getAbsolutePath());
                }else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        presenter.sendImage(photoFile.getAbsolutePath());
                    }
                }

                break;
            // A gallery result above KitKat (API 20 and up) goes to sendPickedImage, and KitKat or
            // lower goes to sendImageFromIntent. A missing intent shows a short toast asking the
            // user to pick again.
            case 11101:
                if (data != null) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                        presenter.sendPickedImage(data);
                    } else {
                        presenter.sendImageFromIntent(data);
                    }
                } else {
                    Toast.makeText(this, "图片损坏，请重新选择", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    @Override
    public void onAvatarClick() {
        UserInformation user = presenter.getCurrentUser();
        if (user != null) {
            Intent intent = new Intent(this, TravelDetailForLikeMeActivity.class);
            intent.putExtra("type", 1);
            IntentUtils.setUserInformation(user);
            startActivity(intent);
        }

    }

    @Override
    public void checkSpeedLike() {
        if (isFromSpeed != null && isFromSpeed.equals("1")) {
            if (adapter.getMessages().size() > 4 && speedLiked == false) {
                showSpeedLike("0", "0");
            }
        }
    }

    private TextView timeView;
    private View timerView;



    /**
     * Shows the timer bar and ticks once per second on a background Timer, starting immediately.
     * Each tick decrements before it draws.
     */
    public void startCountdown() {
        timerView.setVisibility(View.VISIBLE);
        // endTime is treated as epoch seconds: with endTime 1000 and the clock at 400 s, the
        // countdown starts at 600 and shows "10:00". The count stops at zero, where the timer is
        // cancelled.
        remainingSeconds = endTime - System.currentTimeMillis() / 1000;
        Log.e(TAG, "showTime: " + remainingSeconds + "EndTime:" + endTime + "  aa" + System.currentTimeMillis());
        // A new Timer is created on every call; the latest is kept so onDestroy can stop it. Both
        // afterViewFound and setNickName can start one, and each running timer decrements the
        // same field, so the count can drop faster than one per second.
        Timer timer = new Timer();
        countdownTimer = timer;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // With a past endTime the start value is negative, so the first tick clamps it to
                // 0, cancels the timer and shows "00:00".
                remainingSeconds--;
                if (remainingSeconds <= 0) {
                    remainingSeconds = 0;
                    timer.cancel();
                }
                // TimerTask runs off the main thread, so the text is updated through
                // runOnUiThread.
                ChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An hour or more shows h:mm:ss, so 3725 gives "1:02:05"; less than an
                        // hour shows mm:ss, so 59 gives "00:59".
                        if (remainingSeconds >= 3600) {
                            timeView.setText(" " + String.format("%d:%02d:%02d", remainingSeconds / 3600, remainingSeconds % 3600 / 60, remainingSeconds % 60));

                            timeView.setVisibility(View.VISIBLE);
                        } else {
                            timeView.setText(" " + String.format("%02d:%02d", remainingSeconds % 3600 / 60, remainingSeconds % 60));
                            timeView.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        }, 0, 1000);
    }

    /**
     * The most recently started countdown; onDestroy cancels it.
     */
    private Timer countdownTimer;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        presenter.release();
    }

    /**
     * Seconds left in the timed chat. Countdown ticks decrement it and it never goes below 0.
     */
    private long remainingSeconds;

    /**
     * Size of the last non-empty history given to showMessages, and 0 until then. fetchSpeedStatus
     * compares it against 4.
     */
    private int historyCount;

    @Override
    public void onCustomMessage(TIMMessage msg) {
        for (int i = 0; i < msg.getElementCount(); ++i) {
            TIMElem elem = msg.getElement(i);
            //获取当前元素的类型
            TIMElemType elemType = elem.getType();
            Log.e(TAG, "getData: type" + elemType.name());

            if (elemType == TIMElemType.Custom) {

                Log.e(TAG, "getData: custom");
                //处理自定义消息
                TIMCustomElem e = (TIMCustomElem) elem;

                Log.e(TAG, "getData: data" + e.getData());
                // The payload bytes are decoded with the platform default charset before being
                // compared.
                String selfdata = new String(e.getData());
                if (statusHimView != null && selfdata.equals("speedMatch_like")) {
                    statusHimView.setImageDrawable(getResources().getDrawable(R.drawable.icon_like_me));
                    onSpeedLikeMatched();
                }

                Log.e(TAG, "getData: 是否是speedMatch_like消息" + selfdata);
            } else if (elemType == TIMElemType.Text) {
                TIMTextElem textElem = (TIMTextElem) elem;
                Log.e(TAG, "getData: textElem.getText()" + textElem.getText());
            }
        }

    }

    /**
     * Called when a like from either side lands; the second of the two likes shows the match. Both
     * buttons of the dialog just close it, so Send stays in this chat.
     */
    private void onSpeedLikeMatched() {
        // Before this user has liked, a peer's like only updates the panel icon; the dialog waits
        // for the user's own like.
        if (speedLikeSent) {
            MatchDialog.showMatchDialog(this, null, nickName, faceUrl);
        }
    }



    /**
     * Records where the avatars are, then over 300 ms with linear timing fades the card out while
     * moving both avatars toward the right edge and 102 dp down and shrinking them to 70%. At
     * progress 0.5 the card alpha is 0.5, the scale is 0.85 and the drop is 51 dp. Each X offset
     * is (target - start) * progress, so at progress 1 the left edges reach screenWidth - 82 dp
     * for mine and screenWidth - 119 dp for his, which puts his 37 dp to the left.
     */
    public void animateLikeIn() {
        mineAvatarView.getLocationOnScreen(mineLocation);
        hisAvatarView.getLocationOnScreen(hisLocation);
        captureAnimator = ValueAnimator.ofFloat(0, 1f);
        captureAnimator.setDuration(300);
        captureAnimator.setInterpolator(new LinearInterpolator());
        captureAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float progress = (float) animation.getAnimatedValue();

                likeCardView.setAlpha(1 - progress);
                mineAvatarView.setTranslationX((DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(82) - mineLocation[0]) * progress);
                mineAvatarView.setTranslationY(PixelUtils.getPxByDp(102) * progress);
                mineAvatarView.setScaleX(1 - 0.3f * progress);
                mineAvatarView.setScaleY(1 - 0.3f * progress);

                hisAvatarView.setTranslationX((DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(119) - hisLocation[0]) * progress);
                hisAvatarView.setTranslationY(PixelUtils.getPxByDp(102) * progress);
                hisAvatarView.setScaleX(1 - 0.3f * progress);
                hisAvatarView.setScaleY(1 - 0.3f * progress);

            }
        });
        captureAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The faded card is also made invisible, and the avatars then accept the tap that
                // reverses the animation.
                likeCardView.setVisibility(View.INVISIBLE);
                animatedIn = true;
                animatedInDone = true;
            }
        });
        captureAnimator.start();

    }

    /**
     * Plays the same motion backward, with progress running from 1 to 0, so the avatars return to
     * the positions saved by animateLikeIn. That is why the avatar taps only call it while
     * animatedIn is set.
     */
    public void animateLikeOut() {
        releaseAnimator = ValueAnimator.ofFloat(1, 0f);
        releaseAnimator.setDuration(300);
        releaseAnimator.setInterpolator(new LinearInterpolator());
        releaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float progress = (float) animation.getAnimatedValue();

                // At the start the card is visible but at alpha 0, and it fades back to fully
                // opaque.
                likeCardView.setAlpha(1 - progress);
                mineAvatarView.setTranslationX((DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(82) - mineLocation[0]) * progress);
                mineAvatarView.setTranslationY(PixelUtils.getPxByDp(102) * progress);
                mineAvatarView.setScaleX(1 - 0.3f * progress);
                mineAvatarView.setScaleY(1 - 0.3f * progress);

                hisAvatarView.setTranslationX((DeviceUtils.getScreenWidth() - PixelUtils.getPxByDp(119) - hisLocation[0]) * progress);
                // His vertical offset follows progress squared, so at 0.5 he sits 25.5 dp low
                // while mine sits 51 dp low.
                hisAvatarView.setTranslationY(PixelUtils.getPxByDp(102) * progress * progress);
                hisAvatarView.setScaleX(1 - 0.3f * progress);
                hisAvatarView.setScaleY(1 - 0.3f * progress);

            }
        });
        releaseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                likeCardView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatedIn = false;
                animatedInDone = false;
            }
        });
        releaseAnimator.start();
    }
}
