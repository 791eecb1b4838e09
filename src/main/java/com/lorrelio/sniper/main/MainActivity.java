/*
 * Hosts the bottom tab bar and swaps four fragments (card search, speed match, chat, personal)
 * into one container, showing the selected one and hiding the rest. Tab clicks go through the
 * presenter built in setUpPresenter, and the overridden show*Tab methods do the swapping through
 * switchFragment. At startup the activity also sets up in-app billing and mirrors the subscription
 * state into the "ifDiectVIP" preference, registers the push token, and turns the device location
 * into a country by geocoding on a worker thread and handing back through CountryHandler. It also
 * fetches the "liked me" list to show a surprise overlay once a day. Unread chat state arrives
 * through the MessageEvent observable and the Otto @Subscribe handlers, and onDestroy undoes the
 * billing setup and the observer registration.
 */
package com.lorrelio.sniper.main;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.chat.ChatActivity;
import com.lorrelio.sniper.event.FlagHolder;
import com.lorrelio.sniper.event.NewMatchEvent;
import com.lorrelio.sniper.login.LoginActivityEx;
import com.lorrelio.sniper.main.callback.MainActionListener;
import com.lorrelio.sniper.main.presenter.MatchesActions;
import com.lorrelio.sniper.main.presenter.MatchesPresenter;
import com.lorrelio.sniper.model.PictureInfo;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.model.UserInformation;
import com.lorrelio.sniper.model.UserInformationList;
import com.lorrelio.sniper.papa.PapaFragment;
import com.lorrelio.sniper.personal.PersonalFragment;
import com.lorrelio.sniper.push.PushService;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.speed.SpeedFragment;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.DeviceUtils;
import com.lorrelio.sniper.utils.HttpResponse;
import com.lorrelio.sniper.utils.I18NUtils;
import com.lorrelio.sniper.utils.LocationUtils;
import com.lorrelio.sniper.utils.MessageEvent;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.SaveUserInfoUtils;
import com.lorrelio.sniper.utils.analytic.AnalyticActivity;
import com.lorrelio.sniper.utils.iabutils.IABUtils;
import com.lorrelio.sniper.utils.iabutils.IabBroadcastReceiver;
import com.lorrelio.sniper.utils.iabutils.IabErrorListener;
import com.lorrelio.sniper.utils.iabutils.IabHelper;
import com.lorrelio.sniper.utils.iabutils.IabResult;
import com.lorrelio.sniper.utils.iabutils.Inventory;
import com.lorrelio.sniper.utils.iabutils.Purchase;
import com.lorrelio.sniper.utils.picasso.PicassoUtils;
import com.lorrelio.sniper.widget.BanDialog;
import com.lorrelio.sniper.widget.FixedTextureVideoView;
import com.lorrelio.sniper.widget.LoginDialog;
import com.lorrelio.sniper.widget.MarqueeLoadingView;
import com.lorrelio.sniper.widget.PaPaCardGestureView;
import com.lorrelio.sniper.widget.TravelDetailIndicatorView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.message.TIMConversationExt;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements Observer so the MessageEvent singleton can push IM messages into update(), which
 * drives the chat tab's unread dot.
 */
public class MainActivity extends AnalyticActivity implements LoginRequiredListener, MainActionListener, Observer {
    private ImageView searchButton;
    private View chatButton;
    private ImageView chatIcon;
    private ImageView personalButton;
    private ImageView speedButton;
    private View chatDot;
    private View panel;

    /**
     * Receives every tab selection from onClick; it is created with this activity as its callback
     * target.
     */
    private MatchesActions presenter;

    private PapaFragment searchFragment;
    private ChatHostFragment chatFragment;
    private PersonalFragment personalFragment;
    private SpeedFragment speedFragment;


    /**
     * Set to the fragment most recently passed to switchFragment, before its transaction commits.
     */
    private Fragment currentFragment;
    /**
     * Every fragment this activity has added to the container, kept so switchFragment can hide all
     * but the one being shown; each fragment appears at most once.
     */
    private List<Fragment> fragments = new ArrayList<>();

    private RelativeLayout rootLayout;
    private View layoutLike;
    private ImageView portraitView;
    private FixedTextureVideoView videoView;
    private PaPaCardGestureView gestureView;
    private MarqueeLoadingView loadingView;
    private TravelDetailIndicatorView indicatorView;
    private TextView likeWhoText;
    private View closeView;
    /**
     * Index of the photo currently shown in the surprise overlay; the left and right taps keep it
     * within 0 to photos.size() - 1.
     */
    private int photoIndex;
    /**
     * The first fragment placed in the container uses replace so it clears whatever the layout
     * already holds; every later fragment is added alongside it.
     */
    private boolean firstReplace = true;
    private boolean enabledFlag = false;
    /**
     * Last card state reported by a FlagHolder event; it chooses between the highlighted and
     * normal icon sets whenever the search tab is current.
     */
    private boolean cardsShown;

    /**
     * Filled first from the raw Location, then overwritten by CountryHandler with the coordinates
     * of the first geocoded address.
     */
    private double latitude;
    private double longitude;
    private String countryCode;

    private RelativeLayout mainGuide;
    private TextView guideTitle;
    private RelativeLayout guideCenter;
    private ImageView guideCenterNoText;
    private LinearLayout guideCenterLeft;
    private LinearLayout guideCenterRight;
    private LinearLayout guideButton;
    /**
     * True after guide step three is shown, so the next guide-button press switches to the
     * mirrored layout instead of closing the guide.
     */
    private boolean guideSecondStep=false;
    /**
     * Written by the geocoding worker thread and read by CountryHandler on the main thread; the
     * Message carries no data, so this field is the only hand-off.
     */
    private List<Address> addresses = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then the application-wide exit is requested.
        super.onBackPressed();
        MyApplication.exitApp();
    }
    @Override
    public void setContentView() {
        // ADJUST_NOTHING keeps the window from resizing or panning when the soft keyboard opens,
        // so the tab bar does not move.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.activity_main);

        // TAG is set here, so log calls made earlier in the lifecycle use whatever value it held
        // before.
        TAG = this.getLocalClassName();

        // broadcastListener and inventoryListener are assigned by field initialisers when the
        // activity is constructed, so they are already non-null when billing is set up here.
        initIab();
    }

    private void initIab() {
        // Billing errors from setup are routed to complain; the broadcast and inventory listeners
        // then keep the VIP preference in step with the store.
        IABUtils.getInstance().initialiseIAB(this, broadcastListener,inventoryListener, new IabErrorListener() {
            @Override
            public void onError(String s) {
                complain(s);
            }
        });
    }
    /**
     * Starts a subscription purchase; the store's result returns through onActivityResult, which
     * forwards it to the billing helper, and the helper then calls the listener below.
     */
    public void purchaseSub(String itemId, String itemType, List<String> oldSkus, int requestCode, String extraData){
        IABUtils.getInstance().sub(this,itemId,itemType,oldSkus,requestCode,new IabHelper.OnIabPurchaseFinishedListener(){

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                // A successful purchase sets the stored VIP flag to true and logs an analytics
                // event; any other result stores false, so a cancelled attempt also clears the
                // flag until the next inventory query.
                if(result.isSuccess()){
                    String iapId =  info.getSku();
                    Log.e(TAG,"onIabPurchaseFinished: "+iapId);
                    ResProvider.sharePreferences("UserInfo").edit()
                            .putBoolean("ifDiectVIP", true).apply();
                    MainActivity.this.analytic().logEvent("an_suss_direct");
                }else{
                    ResProvider.sharePreferences("UserInfo").edit()
                            .putBoolean("ifDiectVIP", false).apply();
                    Log.e(TAG,"onIabPurchaseFinished: "+"is Failed");
                }
            }
        },extraData, new IabErrorListener() {
            @Override
            public void onError(String message) {
                Toast.makeText(MainActivity.this,"Something wrong, try again please", Toast.LENGTH_SHORT).show();
                initIab();
            }
        });
    }
    @Override
    public void setUpPresenter() {
        // The presenter keeps this activity as its view and later calls back into the show*Tab
        // methods.
        presenter = new MatchesPresenter(this);
    }

    @Override
    public void findViews() {

        rootLayout = (RelativeLayout) findViewById(R.id.toor_main);
        searchButton = (ImageView) findViewById(R.id.main_button_search);
        chatButton = findViewById(R.id.main_button_chat);
        chatIcon = (ImageView) findViewById(R.id.main_button_chat_icon);
        chatDot = findViewById(R.id.main_button_chat_dot);
        personalButton = (ImageView) findViewById(R.id.main_button_personal);
        speedButton = (ImageView) findViewById(R.id.main_button_speed);
        panel = findViewById(R.id.panel);
        //用panel拦截点击事件，避免穿透到fragment_container
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The guide overlay views are looked up here because the showGuideStep methods and the
        // guide button listener in afterViewFound use them without null checks.
        mainGuide = (RelativeLayout) findViewById(R.id.main_guide);
        guideTitle = (TextView) findViewById(R.id.guide_title);
        guideCenterNoText = (ImageView) findViewById(R.id.guide_center_no_text);
        guideCenter = (RelativeLayout) findViewById(R.id.guide_center);
        guideCenterLeft = (LinearLayout) findViewById(R.id.guide_center_left);
        guideCenterRight = (LinearLayout) findViewById(R.id.guide_center_right);
        guideButton = (LinearLayout) findViewById(R.id.guide_button);
    }

    @Override
    protected void afterViewFound() {

        // Clears the session's like limit each time the activity starts up, so a limit from an
        // earlier session does not carry over.
        resetAnalyticState();

        // All four tab views share the onClick method below, which picks the tab by view id.
        setListeners(searchButton, chatButton, personalButton, speedButton);

        // An intent extra of exactly "1" opens the personal tab; a missing, empty or other value
        // falls through to the search tab. The isEmpty check comes first, so a null extra never
        // reaches equals.
        String flag = getIntent().getStringExtra("flag");

        if(!TextUtils.isEmpty(flag) && flag.equals("1")){
            showPersonalTab();
        }else{
            showSearchTab();
        }

        // Paired with deleteObserver in onDestroy; without that removal the singleton would keep a
        // reference to a destroyed activity.
        MessageEvent.getInstance().addObserver(this);

        // Any exception from location lookup is caught so startup continues without a location;
        // the message is shown as a toast only in debug builds.
        try{
            requestLocation();
        }catch(Exception e){
            e.printStackTrace();
            if(MyApplication.isDebugMode()){
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        Intent intent=getIntent();
        if (intent!=null){
            // Callers can ask for the login dialog to appear as soon as the main screen opens.
            if (intent.getBooleanExtra("showDialog", false)){
                LoginDialog.showLoginDialog(this, null).show();
            }
        }
        uploadPushToken();
        // The guide button works in two phases: after step three it first shows the mirrored
        // step-three layout and clears the flag, and the next press hides the guide.
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(guideSecondStep){
                    showGuideStepThreeBack();
                    guideSecondStep=false;
                }else {
                    mainGuide.setVisibility(View.GONE);
                }

            }
        });
        // Giving the overlay a click listener makes it clickable, so taps on the guide are
        // consumed here and do not reach the tabs or fragments beneath it.
        mainGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "onClick: click" );
            }
        });
        // Runs on every creation; handleLikedMe's date check limits the surprise overlay to once
        // per calendar day.
        loadLikedMe();
    }

    /**
     * Registers the push token only for a logged-in user, identified by a non-empty session token,
     * and sends the device's current time zone with it.
     */
    private void uploadPushToken() {
        if(!TextUtils.isEmpty(UserInfoFromService.getInstance().getToken())){
            int timezone = I18NUtils.getCurrentTimeZone();
            String refreshedToken = ResProvider.sharePreferences("UserInfo").getString("refreshedToken", "");
            Log.e(TAG, "uploadPushToken:refreshedToken "+refreshedToken);
            if("http://staging.example/api/".equals("http://prod.example/api/")){
                RESTfulFactory.getInstance().createJson(PushService.class).registerPushWithVersion(refreshedToken, timezone,"90909")
                        .subscribeOn(Schedulers.io()).subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        JSONObject json = (JSONObject) o;
                        try {
                            Log.e(TAG, "onNext: "+json.getString("msg") );
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }else{
                // Same registration without the extra version argument; the result is only logged
                // on an IO thread.
                RESTfulFactory.getInstance().createJson(PushService.class).registerPush(refreshedToken, timezone)
                        .subscribeOn(Schedulers.io()).subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        JSONObject json = (JSONObject) o;
                        try {
                            Log.e(TAG, "onNext: "+json.getString("msg") );
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                    }
                });
            }

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // keepAppAlive is set from the login screen; when it is set, the search tab is rebuilt
        // with a new PapaFragment, the flag is cleared so this happens once, and the push token is
        // uploaded again for the new session.
        if(LoginActivityEx.keepAppAlive){
            updateTabSelection(searchButton);
            // The previous search fragment stays in fragments and is only hidden by
            // switchFragment, because the new instance is not yet added and goes through the add
            // path.
            searchFragment = PapaFragment.newInstance();
            switchFragment(searchFragment);
            LoginActivityEx.keepAppAlive=false;
            uploadPushToken();
        }
        Log.e(TAG, "onRestart:走restart " );

    }

    private void resetAnalyticState() {
        SessionState.likeLimited = false;
        SessionState.nextLikeTime = 0;
    }

    /**
     * Normal icon set on an opaque white tab bar, used on every tab except search while cards are
     * shown.
     */
    private void setTabIconsNormal(){
        searchButton.setImageDrawable(ResProvider.drawable(R.drawable.xml_tinder_icon));
        speedButton.setImageDrawable(ResProvider.drawable(R.drawable.xml_speed_icon));
        chatIcon.setImageDrawable(ResProvider.drawable(R.drawable.xml_chat_icon));
        personalButton.setImageDrawable(ResProvider.drawable(R.drawable.xml_profile_icon));
        panel.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    /**
     * White icon variants over a fully transparent tab bar, so the cards behind the bar stay
     * visible on the search tab.
     */
    private void setTabIconsHighlighted(){
        searchButton.setImageDrawable(ResProvider.drawable(R.drawable.tinder_on_white));
        speedButton.setImageDrawable(ResProvider.drawable(R.drawable.speed_white));
        chatIcon.setImageDrawable(ResProvider.drawable(R.drawable.chat_on_white));
        personalButton.setImageDrawable(ResProvider.drawable(R.drawable.profile_on_white));
        panel.setBackgroundColor(Color.parseColor("#00000000"));
    }

    /**
     * Tab ids as assigned in onClick: 0 search, 1 speed, 2 chat, 3 personal. homeDataFill
     * recolours the icons only while this is 0.
     */
    private int currentTab;
    @Override
    public void onClick(View v) {
        // The base class handles the click first, then the tab is chosen by view id.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.main_button_search:
                currentTab = 0;
                // The search tab needs no login; its icon set depends on whether cards are
                // currently shown.
                if(cardsShown){
                    setTabIconsHighlighted();
                }else{
                    setTabIconsNormal();
                }
                presenter.selectSearchTab();
                break;
            case R.id.main_button_chat:

                currentTab = 2;
                // Chat, personal and speed each need a non-null, non-empty session token; without
                // one the login dialog opens and the current fragment stays on screen.
                if (UserInfoFromService.getInstance().getToken() != null && !"".equals(UserInfoFromService.getInstance().getToken())) {//已登录
                    setTabIconsNormal();
                    presenter.selectChatTab();
                } else {
                    LoginDialog.showLoginDialog(MainActivity.this, null).show();
                }
                break;
            case R.id.main_button_personal:
                currentTab = 3;
                if (UserInfoFromService.getInstance().getToken() != null && !"".equals(UserInfoFromService.getInstance().getToken())) {//已登录
                    setTabIconsNormal();
                    presenter.selectPersonalTab();
                } else {
                    LoginDialog.showLoginDialog(MainActivity.this, null).show();
                }
                break;
            case R.id.main_button_speed:
                currentTab = 1;
                if (UserInfoFromService.getInstance().getToken() != null && !"".equals(UserInfoFromService.getInstance().getToken())) {//已登录
                    setTabIconsNormal();
                    presenter.selectSpeedTab();
                    // Each time a logged-in user opens the speed tab, the server is told that
                    // speed match was opened.
                    reportSpeedMatch();
                } else {
                    LoginDialog.showLoginDialog(MainActivity.this, null).show();
                }
                break;
        }
    }

    /**
     * 向服务器访问，上报速配功能开启
     */
    private void reportSpeedMatch() {
        // The reply is observed on the main thread; only a "code" of "1" is logged as success. A
        // reply without "code" throws JSONException, which is caught and printed.
        RESTfulFactory.getInstance().createJson(DataService.class).openSpeedMatch()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void onNext(Object response) {
                        JSONObject json = (JSONObject) response;
                        try {
                            if(json!=null&&json.getString("code").equals("1")){
                                Log.e("speedMatch", "openSpeedMatch: 上报成功，返回code为1");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("speedMatch", "openSpeedMatch onError: "+e.toString() );
                    }
                });
    }

    @Override
    public void showSearchTab() {
        // Each show*Tab method creates its fragment the first time only and reuses it afterwards;
        // switchFragment hides rather than removes, so fragment state survives tab changes.
        updateTabSelection(searchButton);

        if (searchFragment == null) {
            searchFragment = PapaFragment.newInstance();
        }

        switchFragment(searchFragment);
    }

    @Override
    public void showChatTab() {
        updateTabSelection(chatButton);

        if (chatFragment == null) {
            chatFragment = new ChatHostFragment();
        }

        switchFragment(chatFragment);
    }

    @Override
    public void showPersonalTab() {
        updateTabSelection(personalButton);

        if (personalFragment == null) {
            personalFragment = new PersonalFragment();
        }

        switchFragment(personalFragment);
    }
    @Override
    public void showSpeedTab() {
        updateTabSelection(speedButton);
        if (speedFragment == null) {
            speedFragment = new SpeedFragment();
        }
        switchFragment(speedFragment);
    }


    private void switchFragment(final Fragment fragment) {
        // runOnUiThread runs the body at once on the main thread or posts it from any other
        // thread, so presenter callbacks may come from background threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null fragment is ignored and leaves currentFragment unchanged.
                if (fragment != null) {
                    currentFragment = fragment;

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                    // A fragment that is not yet added goes into the container (replace only the
                    // first time); an added one is just shown again.
                    if (!fragment.isAdded()) {
                        if (firstReplace) {
                            firstReplace = false;
                            transaction.replace(R.id.fragment_container, fragment);
                        } else {
                            transaction.add(R.id.fragment_container, fragment);
                        }

                        // Removing before adding keeps one entry per fragment and moves this
                        // fragment to the end of the list.
                        if(fragments.contains(fragment)){
                            fragments.remove(fragment);
                        }
                        fragments.add(fragment);
                    } else {
                        transaction.show(fragment);
                    }

                    // Every other tracked fragment is hidden in the same transaction, so exactly
                    // one tracked fragment stays visible after the commit.
                    for (Fragment f : fragments) {
                        if (!f.equals(fragment)) {
                            transaction.hide(f);
                        }
                    }

                    try {
                        // commitNow applies the transaction synchronously, so isAdded is already
                        // true for the next call; AllowingStateLoss permits it after
                        // onSaveInstanceState, and any exception is swallowed.
                        transaction.commitNowAllowingStateLoss();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private void updateTabSelection(View tabView) {
        // Clears all four selected states, then selects the one matching tabView by identity; a
        // view that matches none leaves all four unselected.
        searchButton.setSelected(false);
        chatIcon.setSelected(false);
        personalButton.setSelected(false);
        speedButton.setSelected(false);

        if (tabView == searchButton) {
            searchButton.setSelected(true);
        } else if (tabView == chatButton) {
            // The chat tab's clickable view is a container, so selection goes to its icon, and
            // opening chat hides the unread dot.
            chatIcon.setSelected(true);
            chatDot.setVisibility(View.INVISIBLE);
        } else if (tabView == personalButton) {
            personalButton.setSelected(true);
        }else if(tabView == speedButton) {
            speedButton.setSelected(true);
        }
    }


    // Listener for purchase broadcasts
    IabBroadcastReceiver.IabBroadcastListener broadcastListener = new IabBroadcastReceiver.IabBroadcastListener() {
        @Override
        public void receivedBroadcast() {
            // A purchase broadcast from the store triggers a fresh inventory query, which updates
            // the VIP flag through inventoryListener.
            Log.d(TAG, "Received broadcast notification. Querying inventory.");
            try {
                IABUtils.getInstance().getmHelper().queryInventoryAsync(inventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Only one asynchronous billing call may run at a time; if another is running the
                // query is skipped and reported through complain.
                complain("Error querying inventory. Another async operation in progress.");
            }
        }
    };
    /**
     * Turns the store's inventory into the stored VIP flag; it runs after billing setup and after
     * each purchase broadcast.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (IABUtils.getInstance().getmHelper() == null) {
                return;
            }
            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

            // premium sub.
            Purchase premiumSubPurchase = inv.getPurchase("heyoo_sub_m");
            // The flag is true only when this subscription purchase exists and is auto-renewing; a
            // missing purchase, or one that no longer renews, stores false.
            if(premiumSubPurchase!=null&&premiumSubPurchase.isAutoRenewing()){
                Log.e(TAG, "onQueryInventoryFinished: heyoo_sub_m" );
                ResProvider.sharePreferences("UserInfo").edit()
                        .putBoolean("ifDiectVIP", true).apply();
            }else{
                ResProvider.sharePreferences("UserInfo").edit()
                        .putBoolean("ifDiectVIP", false).apply();
            }
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");

        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase flows started by purchaseSub come back here with their request code and must
        // reach the billing helper to finish.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            if (IABUtils.getInstance().getmHelper() == null) {
        return;
    }

        // Pass on the activity result to the helper for handling
        if (!IABUtils.getInstance().getmHelper().handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        //腾讯IM消息接收
        if (o instanceof MessageEvent && arg instanceof TIMMessage) {
            TIMConversation conversation = ((TIMMessage) arg).getConversation();
            TIMConversationExt c2cConversationExt = new TIMConversationExt(conversation);
            // The count comes from the conversation of the message just received, so the dot
            // follows that conversation's unread count: 3 unread shows the dot, 0 hides it.
            long unReadMess = c2cConversationExt.getUnreadMessageNum();
            Log.e("msc", "unreadMessageNum = " + unReadMess);

            if (unReadMess != 0) {
                //有未读消息，显示小红点
                chatDot.setVisibility(View.VISIBLE);
            } else {
                //没有未读消息，小红点隐藏
                chatDot.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the billing helper set up in initIab, then drops this activity from
        // MessageEvent to match addObserver in afterViewFound.
        IABUtils.getInstance().clean(this);

        MessageEvent.getInstance().deleteObserver(this);
    }

    private void requestLocation() {
        // A location that is already available is used at once; otherwise a listener is registered
        // and every later fix goes through onLocationReceived.
        Location location = LocationUtils.getInstance(this).showLocation();
        if(location==null){
            LocationUtils.getInstance(this).setRequestLocationUpdater(
                    new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            onLocationReceived(location);
                        }

                        @Override
                        public void onStatusChanged(String s, int i, Bundle bundle) { }

                        @Override
                        public void onProviderEnabled(String s) {}

                        @Override
                        public void onProviderDisabled(String s) {}
                    }
            );
        }else{
            onLocationReceived(location);
        }
    }

    /**
     * Each call stores the raw coordinates and starts a new worker thread, because Geocoder
     * lookups block on I/O and must stay off the main thread.
     */
    private void onLocationReceived(final Location location) {
        latitude = location.getLatitude();     // 纬度
        longitude = location.getLongitude();    // 经度
        Log.e(TAG, "getPosition: " + latitude + " 经纬度 " + longitude);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result goes into the shared field before the message is sent, so the handler
                // reads the finished list; a null result is skipped there.
                addresses = geocodeLocation(location);
                Message msg = Message.obtain();
                // what = 1 is the only value CountryHandler acts on.
                msg.what = 1;
                locationHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onLoginRequired() {
        // Logs the IM logout event and tells the user with a toast; nothing else changes on
        // screen.
        analytic().logEvent("an_im_logout");
        Toast.makeText(this, ResProvider.string(R.string.main_failed_toast), Toast.LENGTH_SHORT).show();
    }


    /**
     * The handler is created during field initialisation on the main thread, so it binds to the
     * main looper and handleMessage runs there.
     */
    private CountryHandler locationHandler = new CountryHandler(MainActivity.this);

    /**
     * Asks for one address at most; it returns null for a null location or when the lookup throws,
     * and the list may also come back empty.
     */
    private List<Address> geocodeLocation(Location location) {
        List<Address> addresses = null;
        if (location != null) {
            try {
                // 根据经纬度查询地址
                addresses = new Geocoder(MainActivity.this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return addresses;
    }
    @Subscribe
    public void newMatch(NewMatchEvent event){

        if(chatDot!=null){
            chatDot.setVisibility(View.VISIBLE);
        }
    }
    @Subscribe
    public void homeDataFill(FlagHolder holder){
        // The card state is always stored, but the icons are recoloured only while the search tab
        // is current; otherwise the stored value is used the next time search is tapped.
        cardsShown=holder.getEnabled();
        if(currentTab==0){
            if(cardsShown){
                setTabIconsHighlighted();
            }else{
                setTabIconsNormal();
            }
        }
    }

    /**
     * Static, and holding the activity weakly, so a pending location message does not keep a
     * finished activity in memory; a collected activity makes handleMessage return early.
     */
    private static class CountryHandler extends Handler {

        private final WeakReference<MainActivity> activityRef;

        public CountryHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 1 && activity.addresses != null) {
                List<Address> addresses = activity.addresses;
                // Only the first geocoded address is used; its coordinates replace the raw fix,
                // and its country code is stored and sent to the server with them.
                if (addresses != null && addresses.size() > 0) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("latitude", addresses.get(0).getLatitude());
                    params.put("longitude", addresses.get(0).getLongitude());
                    params.put("country", addresses.get(0).getCountryCode());

                    activityRef.get().countryCode = addresses.get(0).getCountryCode();
                    activityRef.get().latitude =  addresses.get(0).getLatitude();
                    activityRef.get().longitude =  addresses.get(0).getLongitude();

                    // Sends latitude, longitude and country to the server; the reply arrives on
                    // the main thread and is only logged.
                    RESTfulFactory.getInstance().create(DataService.class).updateInfo(params)
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e("MainActivity handler", "MainActivity上传国家id和经纬度失败" + e.getMessage());
                        }

                        @Override
                        public void onNext(Object o) {
                            JSONObject json = (JSONObject) o;
                            Log.e("MainActivity handler", "MainActivity上传国家id成功,国家ID为：" + activityRef.get().countryCode +
                                            "\n---------------返回的json为" + json.toString() + "\nlatitude:" + activityRef.get().latitude +
                                            "\nlongitude" + activityRef.get().longitude
                            );

                        }
                    }
                    );

                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 with its first permission granted rebuilds and reloads the search tab; a
        // denial or any other request is only logged.
        if(requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            //同意
            Log.e(TAG, "onRequestPermissionsResult: 已授权，拉取数据" );
            showSearchTabAndLoad();
        }else{
            Log.e(TAG, "onRequestPermissionsResult: 未授权，不作处理" );
        }
    }

    private void showSearchTabAndLoad() {
        updateTabSelection(searchButton);

        // Unlike showSearchTab, a new PapaFragment is always created so its data loads again; the
        // old instance stays tracked and hidden.
        searchFragment = PapaFragment.newInstance();

        switchFragment(searchFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-zero ban status opens the ban dialog on every resume, so it reappears each time
        // the user comes back; dismissing it does nothing.
        if (SaveUserInfoUtils.checkIfBaned() != 0) {
            BanDialog.showBanDialog(this, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            }, SaveUserInfoUtils.checkIfBaned());
        }
    }
    /**
     * Steps one and two differ only in title and show the image-only centre; step three shows the
     * text centre with its right panel.
     */
    public void showGuideStepOne(){
        mainGuide.setVisibility(View.VISIBLE);
        guideTitle.setText(getResources().getString(R.string.guide_title_one));
        guideCenter.setVisibility(View.GONE);
        guideCenterNoText.setVisibility(View.VISIBLE);
    }
    public void showGuideStepTwo(){
        mainGuide.setVisibility(View.VISIBLE);
        guideTitle.setText(getResources().getString(R.string.guide_title_two));
        guideCenter.setVisibility(View.GONE);
        guideCenterNoText.setVisibility(View.VISIBLE);
    }
    public void showGuideStepThree(){
        mainGuide.setVisibility(View.VISIBLE);
        // Setting the flag here makes the guide button's next press show the mirrored layout
        // instead of closing the guide.
        guideSecondStep=true;
        guideTitle.setText(getResources().getString(R.string.guide_title_three));
        guideCenter.setVisibility(View.VISIBLE);
        guideCenterNoText.setVisibility(View.GONE);
        guideCenterLeft.setVisibility(View.GONE);
        guideCenterRight.setVisibility(View.VISIBLE);
    }
    /**
     * Mirror of step three with the left panel showing; it leaves guideSecondStep unchanged, which
     * the guide button clears after calling this.
     */
    public void showGuideStepThreeBack(){
        mainGuide.setVisibility(View.VISIBLE);
        guideTitle.setText(getResources().getString(R.string.guide_title_three));
        guideCenter.setVisibility(View.VISIBLE);
        guideCenterNoText.setVisibility(View.GONE);
        guideCenterLeft.setVisibility(View.VISIBLE);
        guideCenterRight.setVisibility(View.GONE);
    }
    public void loadLikedMe() {
        // Fetches the users who liked the current user; the reply is handled on the main thread,
        // and errors are printed and shown only in debug builds.
        RESTfulFactory.getInstance().create(DataService.class).getLikedMe()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (MyApplication.isDebugMode()) {
                    Toast.makeText(MainActivity.this, "ERROR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                e.printStackTrace();
            }

            @Override
            public void onNext(Object o) {
                handleLikedMe((HttpResponse<UserInformationList>) o);
            }

            protected void handleLikedMe(HttpResponse<UserInformationList> httpResponse) {
                List<UserInformation> users = httpResponse.getData().getList();
                if (null != users && users.size() > 0) {
                    // The last user in the returned list is the one offered in the surprise
                    // overlay.
                    UserInformation user=users.get(users.size()-1);
                    Log.e(TAG, "onNext: likeMe列表不为空" );

                    long nowTime=System.currentTimeMillis();
                    String lastTime=ResProvider.sharePreferences("UserInfo").getString("launchTime","2018-08-08");
                    Log.e(TAG, "afterViewFound:launch lastTime:"
                            +ResProvider.sharePreferences("UserInfo").getString("launchTime","2018-08-08") );
                    // Today's date is formatted in the device's time zone and compared as text
                    // with the stored launch date. If it differs, for example stored day D and
                    // today D+1, the overlay is shown and today is stored, so a second launch on
                    // D+1 matches and shows nothing.
                    SimpleDateFormat simp = new SimpleDateFormat("yyyy-MM-dd");
                    String dateStr = simp.format(new Date(nowTime));
                    Log.e(TAG, "afterViewFound:launch nowTime: " +dateStr );
                    if(dateStr.equals(lastTime)){
                        Log.e(TAG, "afterViewFound: 今天非首次登陆" );
//                        非首次登陆
                    }else {
                        Log.e(TAG, "afterViewFound: 今天首次登陆" );
//                        首次登陆
                        showSurprise(user);
                        ResProvider.sharePreferences("UserInfo").edit()
                                .putString("launchTime",dateStr).apply();
                    }
                }else {
                    Log.e(TAG, "onNext: likeMe列表为空" );
                }
            }
        });
    }


    private void showSurprise(final UserInformation user) {
        // Inflated with no parent, then added to rootLayout on top of the tabs; the media view
        // fields are reassigned each time, so loadMedia always works on the newest overlay.
        final View view=LayoutInflater.from(this).inflate(R.layout.view_suprise,null,false);
        rootLayout.addView(view);
        portraitView = (ImageView) view.findViewById(R.id.portrait);
        videoView = (FixedTextureVideoView) view.findViewById(R.id.portrait_video);
        gestureView = (PaPaCardGestureView) view.findViewById(R.id.gestureView);
        loadingView = (MarqueeLoadingView) view.findViewById(R.id.loading_view);
        indicatorView = (TravelDetailIndicatorView) view.findViewById(R.id.indicator);
        closeView = view.findViewById(R.id.iv_close);
        layoutLike = view.findViewById(R.id.layout_like);
        likeWhoText = (TextView) view.findViewById(R.id.tv_who_like);


        final List<PictureInfo> photos = user.getPhotos();
        // The page indicator is shown only for two or more photos, with one mark per photo.
        if (null != photos && photos.size() > 1) {
            indicatorView.setVisibility(View.VISIBLE);
            indicatorView.setIndicatorCount(photos.size());
        } else {
            indicatorView.setVisibility(View.INVISIBLE);
        }
        gestureView.setGestureListener(new PaPaCardGestureView.GestureListener() {
            @Override
            public void onLeftTap() {
                // A left tap at index 0 does nothing; otherwise the image is cleared, the index
                // drops by one, and that photo loads if its URL is not empty.
                if (photoIndex > 0) {
                    portraitView.setImageBitmap(null);
                    photoIndex--;
                    if (null != photos && null != photos.get(photoIndex)
                            && !TextUtils.isEmpty(photos.get(photoIndex).getPic())) {
                        String portrait = photos.get(photoIndex).getPic();
                        loadMedia(portrait, false);
                    }
                    indicatorView.setSelectedNum(photoIndex);
                } else if (photoIndex == 0) {
                }
            }

            @Override
            public void onRightTap() {
                // The index never passes size - 1, so with 3 photos right taps move 0, 1, 2 and
                // then stop.
                if (null != photos && photoIndex < photos.size() - 1) {
                    portraitView.setImageBitmap(null);
                    photoIndex++;
                    if (null != photos && photos.size() > photoIndex && null != photos.get(photoIndex)
                            && !TextUtils.isEmpty(photos.get(photoIndex).getPic())) {
                        String portrait = photos.get(photoIndex).getPic();
                        loadMedia(portrait, false);
                    }
                    indicatorView.setSelectedNum(photoIndex);
                }
            }

            @Override
            public void onSwipeUp() {

            }
        });

        // The first photo is preferred; without a usable photo URL the avatar is loaded scaled to
        // the screen's width-to-height ratio, and with neither the portrait is left blank.
        if (null != user.getPhotos() && user.getPhotos().size() > 0 && !TextUtils.isEmpty(user.getPhotos().get(0).getPic())) {
            loadMedia(user.getPhotos().get(0).getPic(), false);
        } else if (!TextUtils.isEmpty(user.getAvatar())) {
            loadingView.startLoading();
            loadingView.setVisibility(View.VISIBLE);
            int[] ratio = new int[2];
            ratio[0] = DeviceUtils.getScreenWidth();
            ratio[1] = DeviceUtils.getScreenHeight();
            PicassoUtils.with(this).load(user.getAvatar())
                    .transform(new PicassoUtils.RatioTransformation(ratio)).into(portraitView, new Callback() {
                @Override
                public void onSuccess() {
                    loadingView.stopLoading();
                    loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    loadingView.stopLoading();
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            portraitView.setImageBitmap(null);
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only removes the overlay; no like is sent.
                rootLayout.removeView(view);
            }
        });
        layoutLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Liking opens a chat keyed by the user's IM username, removes the overlay and
                // sends a like to the server.
                Intent intent=new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra("identify",user.getImUsername());
                startActivity(intent);
                rootLayout.removeView(view);
                likeUser(user);
            }
        });
        likeWhoText.setText(user.getName()+" "+getResources().getString(R.string.suprise_content));
    }

    private void loadMedia(final String url, boolean setM) {
        // An empty or null URL does nothing and leaves the loading view as it was.
        if (!TextUtils.isEmpty(url)) {
            loadingView.startLoading();
            loadingView.setVisibility(View.VISIBLE);
            // The ".mp4" suffix alone decides between video and image, and every call in this
            // class passes false for setM.
            if (url.endsWith(".mp4")) {
                videoView.setVisibility(View.VISIBLE);
                portraitView.setVisibility(View.INVISIBLE);
                if (!setM) {
                    // A video that is already playing only needs the spinner hidden; otherwise
                    // playback is set up.
                    boolean isPlaying = videoView.isPlaying();
                    if (!isPlaying) {
                        // Posting defers the work until after layout, so the view's width and
                        // height are measured before they are fixed as the video size.
                        videoView.post(new Runnable() {
                            @Override
                            public void run() {
                                videoView.setFixedSize(videoView.getWidth(), videoView.getHeight());
                                videoView.setVideoURI(Uri.parse(url));
                                videoView.start();
                            }
                        });

                        // These listeners are set now, before the posted runnable runs, so they
                        // are already in place when preparation finishes or fails.
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                loadingView.stopLoading();
                                loadingView.setVisibility(View.INVISIBLE);
                            }
                        });

                        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                loadingView.stopLoading();
                                loadingView.setVisibility(View.INVISIBLE);

                                // Returning true reports the error as handled to the media player,
                                // after the spinner has been stopped.
                                return true;
                            }
                        });
                    } else {
                        loadingView.stopLoading();
                        loadingView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                videoView.setVisibility(View.INVISIBLE);
                portraitView.setVisibility(View.VISIBLE);

                int[] ratio = new int[2];
                ratio[0] = DeviceUtils.getScreenWidth();
                ratio[1] = DeviceUtils.getScreenHeight();
                // Images are scaled to the screen's ratio, then fitted and center-cropped into the
                // portrait; success and failure both hide the spinner.
                PicassoUtils.with(this).load(url)
                        .transform(new PicassoUtils.RatioTransformation(ratio)).fit().centerCrop().into(portraitView, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadingView.stopLoading();
                        loadingView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {
                        loadingView.stopLoading();
                        loadingView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

    public void likeUser(UserInformation user) {
        // Sends a like for this user with a fixed second argument of 1; the reply is not used, and
        // errors are only logged.
        RESTfulFactory.getInstance().createJson(DataService.class).like(user.getId(), 1)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.i(TAG, "---log---likeme onError>");
            }

            @Override
            public void onNext(Object o) {
                JSONObject json = (JSONObject) o;
            }
        });
    }
}
