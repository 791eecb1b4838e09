/*
 * Runs the settings screen: it loads discovery, notification and age preferences from the
 * "UserInfo" shared preferences into switches, seek bars and labels, then tracks each edit in a
 * field next to a snapshot of its loaded value. Settings load from onResume once a location
 * permission is held, and a location fix is reverse-geocoded on a background thread whose result
 * reaches the main thread through a weakly referenced Handler. When the screen is destroyed, the
 * changed values, the coordinates and any geocoded country and region go to the server through
 * DataService.updateInfo. A non-null reply writes every value back to the preferences. The screen
 * also opens external pages and the VIP screen, and runs a logout flow from a bottom popup.
 */
package com.lorrelio.sniper.personal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.event.RefreshDataEvent;
import com.lorrelio.sniper.login.LoadingDialog;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.model.im.UserInfo;
import com.lorrelio.sniper.utils.BusProvider;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.FileUtil;
import com.lorrelio.sniper.utils.LocationUtils;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.TlsBusiness;
import com.lorrelio.sniper.utils.analytic.AnalyticActivity;
import com.lorrelio.sniper.utils.clicklistener.OnIntentClickListener;
import com.lorrelio.sniper.widget.MySeekBar;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as its own click and distance-slider listener; the age slider and the switches get
 * anonymous listeners that write into the pending fields below.
 */
public class SettingActivity extends AnalyticActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private View privacyRow;
    private View rateRow;
    private View helpRow;
    private CardView vipCard;
    private TextView addressText, lookingForText, ageRangeText, distanceText,versionText;
    private SeekBar distanceSeekBar;
    private Switch newMatchSwitch, messageSwitch, superLikeSwitch;
    private Switch showMeSwitch, shieldBadInfoSwitch;
    private Switch autoDistanceSwitch;
    private PopupWindow logoutPopup;
    private View logoutCard;
    private View personRow;
    private View genderLayout;
    private View superLikeRow;
    /**
     * Shared by reads during loading and by the logout and upload paths; the editor beside it
     * writes to the same "UserInfo" file.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * One dialog reused for every logout status: progress, failure and success, each dismissed
     * after a 2-second delay.
     */
    private LoadingDialog statusDialog;
    private String versionName;


    //传递参数
    private String gender;
    private String lookingFor;
    private MySeekBar ageRangeSeekBar;
    /**
     * Read from "isVip" with -1 when absent; only 0 opens the purchase screen, so -1 takes the
     * "already VIP" toast branch.
     */
    private int vip;
    private String adminArea;
    private String countryName;
    private String countryCode;
    /**
     * Kilometre value as a string, either the loaded one or the number parsed from the distance
     * label when a drag ends.
     */
    private String distanceWithin;
    /**
     * Stay 0.0 until a fix arrives, and onDestroy sends them whether or not a fix came.
     */
    private double longitude, latitude;

    /**
     * Each holds "1" or "0" once its switch is toggled; until then it holds the stored string,
     * which may be empty.
     */
    private String newMatchesOn, messagesOn, superLikesOn, showMe, shieldBadInfo;
    private String ageRangeStart,ageRangeEnd; //年龄大小
    /**
     * Set by any callback from the age slider; only then are the two ages uploaded and no
     * comparison with the loaded ages is made.
     */
    private boolean ageRangeChanged;
    private String expansionSearch;

    // 初始值
    private String initialDistance;
    private String initialNewMatchesOn, initialMessagesOn, initialSuperLikesOn;
    private String initialShowMe, initialShieldBadInfo;
    private String initialExpansionSearch;
    private String initialLookingFor;

    //涉及到权限问题
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};


    /**
     * Written by the geocoding thread and read on the main thread only after that thread posts
     * message 1.
     */
    private List<Address> addresses = new ArrayList<>();
    /**
     * Holds the activity weakly so a geocoding result that arrives late does not keep a finished
     * screen alive.
     */
    private ActivityHandler handler = new SettingActivity.ActivityHandler(this);

    @Override
    public void setContentView() {
        setContentView(com.lorrelio.sniper.R.layout.activity_setting);
    }

    @Override
    protected void afterViewFound() {
        // The editor made here is the one the logout and upload callbacks write through.
        preferences = ResProvider.sharePreferences("UserInfo");
        preferencesEditor = preferences.edit();
    }

    @Override
    public void findViews() {
        versionText = (TextView) findViewById(com.lorrelio.sniper.R.id.tv_app_version);
        try {
            // On a lookup failure versionName stays null and the label is still built from it.
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText(this.getResources().getString(com.lorrelio.sniper.R.string.setting_version)+" "+versionName);

        // Assigned here and in afterViewFound alike, so the preferences exist whichever hook the
        // base class runs first.
        preferences = ResProvider.sharePreferences("UserInfo");
        genderLayout = findViewById(com.lorrelio.sniper.R.id.ll_choose_sex);
        genderLayout.setOnClickListener(this);
        distanceSeekBar = (SeekBar) findViewById(com.lorrelio.sniper.R.id.seekbar_distance);
        // SeekBar.getThumb exists only from API 16, so the thumb tint is guarded while the
        // progress tint is applied on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){  //设置滑动条为红色
            distanceSeekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        }
        distanceSeekBar.getProgressDrawable().setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_ATOP);
        distanceText = (TextView) findViewById(com.lorrelio.sniper.R.id.tv_distance);
        // Programmatic setProgress calls also reach this listener, which is why loadSettings
        // writes the label after each setProgress.
        distanceSeekBar.setOnSeekBarChangeListener(this);
        lookingForText = (TextView) findViewById(com.lorrelio.sniper.R.id.tv_lookingfor);
        vipCard = (CardView) findViewById(com.lorrelio.sniper.R.id.cv_show_vip);
        vipCard.setOnClickListener(this);
        addressText = (TextView) findViewById(com.lorrelio.sniper.R.id.tv_address);
        logoutCard = findViewById(com.lorrelio.sniper.R.id.cv_logout);
        logoutCard.setOnClickListener(this);


        newMatchSwitch = (Switch) findViewById(com.lorrelio.sniper.R.id.switch_new_match);
        messageSwitch = (Switch) findViewById(com.lorrelio.sniper.R.id.switch_message);
        superLikeSwitch = (Switch) findViewById(com.lorrelio.sniper.R.id.switch_superlike);
        showMeSwitch = (Switch) findViewById(com.lorrelio.sniper.R.id.switch_showme);
        shieldBadInfoSwitch = (Switch) findViewById(com.lorrelio.sniper.R.id.switch_shield_bad_infor);
        ageRangeText = (TextView) findViewById(com.lorrelio.sniper.R.id.tv_age_range);

        personRow = findViewById(com.lorrelio.sniper.R.id.rl_person);
        privacyRow = findViewById(com.lorrelio.sniper.R.id.rl_privacy);
        rateRow = findViewById(com.lorrelio.sniper.R.id.rl_rate);
        helpRow = findViewById(com.lorrelio.sniper.R.id.rl_help);

        personRow.setOnClickListener(this);
        privacyRow.setOnClickListener(this);
        rateRow.setOnClickListener(this);
        helpRow.setOnClickListener(this);

        autoDistanceSwitch = (Switch) findViewById(com.lorrelio.sniper.R.id.switch_auto_distance);
        statusDialog = LoadingDialog.create(this);
        superLikeRow = findViewById(com.lorrelio.sniper.R.id.rl_superlike);
        // The row is hidden, yet its switch is still initialised and superLikesOn is still
        // compared and uploaded.
        superLikeRow.setVisibility(View.GONE);
        ageRangeSeekBar = (MySeekBar) findViewById(com.lorrelio.sniper.R.id.mySeekbar);

    }

    /**
     * Fills the pending fields, their snapshots and the widgets from preferences, starts the
     * location lookup and attaches the age and auto-distance listeners; it runs again on each
     * resume until initialDistance is set.
     */
    private void loadSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 在Android 6.0或以上版本，运行时权限的判断
            if((ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)&&
                    (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)){
                // The permission dialog returns asynchronously, so the check just below still sees
                // no grant on this pass.
                ActivityCompat.requestPermissions(this,LOCATION_PERMISSIONS,1);
            }
        }
        // All of the fields below are filled only when at least one location permission is already
        // granted. onDestroy uploads nothing when this branch never ran.
        if((ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED)||
                (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED)) {
            gender = preferences.getString("gender", "male");
            lookingFor = preferences.getString("lookingFor", "1");
            // The snapshot is taken before the fallback below, so a stored value other than "0",
            // "1" or "2" that is rewritten to "1" or "2" counts as a change and is uploaded.
            initialLookingFor = lookingFor;
            if (lookingFor.equals("0")) {
                lookingForText.setText(com.lorrelio.sniper.R.string.manwomen);
            } else if (lookingFor.equals("1")) {
                lookingForText.setText(com.lorrelio.sniper.R.string.male);
            } else if (lookingFor.equals("2")) {
                lookingForText.setText(com.lorrelio.sniper.R.string.female);
            } else {
                // Only gender "1" maps to looking for "2"; the "male" default or any other value
                // maps to "1", e.g. stored lookingFor "" with gender "1" shows the female label
                // and sets "2".
                if (gender.equals("1")) {
                    lookingForText.setText(com.lorrelio.sniper.R.string.female);
                    lookingFor = "2";
                } else {
                    lookingForText.setText(com.lorrelio.sniper.R.string.male);
                    lookingFor = "1";
                }
            }

            vip = preferences.getInt("isVip", -1);
            // Location problems are caught here so the remaining settings still load; coordinates
            // then stay at 0.0.
            try {
                requestCurrentLocation();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("SettingActivity", "initdata: 定位未开启或其他问题" + ex.getMessage());
            }

            initialDistance = preferences.getString("distanceWithin", "50");
            if (!"".equals(initialDistance)) {
                // Integer.valueOf throws on a non-numeric string, so a stored distance must be
                // digits or empty; "50" puts the slider at 50 and the label at "50km".
                distanceSeekBar.setProgress(Integer.valueOf(initialDistance));
                distanceWithin = initialDistance;
                // The label is set after setProgress because the change listener has just written
                // progress + 2, e.g. "52km" for 50.
                distanceText.setText(initialDistance + "km");
            } else {
                // initialDistance stays "" here, so the substituted "50" differs from it and is
                // uploaded on destroy.
                distanceWithin = "50";
                distanceSeekBar.setProgress(Integer.valueOf(distanceWithin));
                distanceText.setText(distanceWithin + "km");
            }

            initialNewMatchesOn = preferences.getString("newMatchesOn", "1");
            newMatchesOn = initialNewMatchesOn;
            initialMessagesOn = preferences.getString("messagesOn", "1");
            messagesOn = initialMessagesOn;
            initialSuperLikesOn = preferences.getString("superLikesOn", "1");
            superLikesOn = initialSuperLikesOn;
            initialShowMe = preferences.getString("showMe", "1");
            showMe = initialShowMe;

            // Unlike the other four switches, this one defaults to off when nothing is stored.
            initialShieldBadInfo = preferences.getString("shieldBadInfo", "0");
            shieldBadInfo = initialShieldBadInfo;
            initSwitches();


            ageRangeStart = preferences.getString("ageRangeStart", "18");
            ageRangeEnd = preferences.getString("ageRangeEnd", "28");
            Log.e("SettingActivity", "initdata: ageRangeStart:" + ageRangeStart + " ageRangeEnd: " + ageRangeEnd);

            String startAge = ageRangeStart.equals("") ? "18" : ageRangeStart;
            String endAge = ageRangeEnd.equals("") ? "28" : ageRangeEnd;
            // Ages map onto slider progress as (age − 18) / 0.37, so 18 gives 0, 28 gives 10 /
            // 0.37 = 27.03 which rounds to 27, and 55 gives 100.
            ageRangeSeekBar.setProgressLow(roundToInt((Integer.parseInt(startAge) - 18) / 0.37));
            ageRangeSeekBar.setProgressHigh(roundToInt((Integer.parseInt(endAge) - 18) / 0.37));

            // The listener is attached after both thumbs are placed, so the two setProgress calls
            // above cannot raise ageRangeChanged.
            ageRangeSeekBar.setOnProgressChangeListener(new MySeekBar.OnRangeChangeListener() {
                @Override
                public void onProgressChange(MySeekBar r, double progressLeft, double progressRight) {
                    ageRangeChanged=true;
                    Log.e("SettingActivity", "MyProgressBar" + ((int) progressLeft * 0.37 + 18.0) + " progressHigh：" + ((int) progressRight * 0.37 + 18.0));
                    // Inverse of the mapping above: progress 27 gives 27 × 0.37 + 18 = 27.99,
                    // which rounds to "28".
                    String startString = String.valueOf(roundToInt(progressLeft * 0.37 + 18));
                    String endString = String.valueOf(roundToInt(progressRight * 0.37 + 18));
                    int end = roundToInt(progressRight * 0.37 + 18);
                    // A right thumb at 55 or beyond (progress 100 gives exactly 55) shows as "55+"
                    // while the stored end age is capped at 55.
                    ageRangeText.setText(startString + "-" + (end >= 55 ? "55+" : endString));
                    Log.e("SettingActivity", "双滑塊onProgressChanged: progressLow：" + ((int) progressLeft * 0.37 + 18.0) + " progressHigh：" + ((int) progressRight * 0.37 + 18.0));
                    ageRangeStart = startString;
                    ageRangeEnd = String.valueOf(end >= 55 ? 55 : end);
                }
            });

            initialExpansionSearch = preferences.getString("expansionSearch", "1");
            expansionSearch = initialExpansionSearch;
            if (expansionSearch.equals("1")) {
                autoDistanceSwitch.setChecked(true);
                expansionSearch = "1";
                // Forcing progress 160 runs onProgressChanged, so the label reads "162km" while
                // distanceWithin keeps its loaded value.
                distanceSeekBar.setProgress(160);
            } else {
                autoDistanceSwitch.setChecked(false);
                expansionSearch = "0";
            }

            // Turning the switch on jumps the slider to 160; turning it off leaves the slider
            // where it is.
            autoDistanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        distanceSeekBar.setProgress(160);
                        expansionSearch = "1";
                    } else {
                        expansionSearch = "0";
                    }
                }
            });
        }
    }

    @Override
    public void setUpPresenter() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The dialog gets the stored lookingFor (empty when absent), not a value picked
            // earlier on this visit.
            case com.lorrelio.sniper.R.id.ll_choose_sex:
                ChooseSexDialog chooseSexDialog = new ChooseSexDialog(SettingActivity.this, new ChooseSexDialog.OnSexChosenListener() {
                    @Override
                    public void onSexChosen(String label, String value) {
                        lookingForText.setText(label);
                        // The choice is held in memory only and is sent, then persisted, by
                        // onDestroy.
                        lookingFor = value;
                    }
                }, preferences.getString("lookingFor", ""));
                chooseSexDialog.setCanceledOnTouchOutside(true);
                chooseSexDialog.show();
                break;
            case com.lorrelio.sniper.R.id.cv_show_vip:
                // Re-read in onResume, so the purchase screen is offered again only while "isVip"
                // is still 0.
                if (vip == 0) {
                    startActivity(new Intent(SettingActivity.this, BecomeVIPActivity.class));
                } else {
                    toast("您已经是vip用户");
                }
                break;
            case com.lorrelio.sniper.R.id.cv_logout:
                // The popup is inflated and built again on every click and replaces the previous
                // reference in logoutPopup.
                View popupView = LayoutInflater.from(SettingActivity.this).inflate(com.lorrelio.sniper.R.layout.dialog_logout, null, false);
                logoutPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                View logoutView = popupView.findViewById(com.lorrelio.sniper.R.id.tv_logout);
                View cancelLogoutView = popupView.findViewById(com.lorrelio.sniper.R.id.tv_cancel);
                logoutView.setOnClickListener(new OnIntentClickListener() {
                    @Override
                    public void onClickWithCD(View v) {
                        analytic().logEvent("an_logout_set_click");
                        // Offline: an error status shows for 2 seconds, then both the dialog and
                        // the popup close and nothing is cleared.
                        if (!isNetworkConnected(SettingActivity.this)) {
                            statusDialog.showMessage(-1, getResources().getString(com.lorrelio.sniper.R.string.cannot_logout),
                                    getResources().getString(com.lorrelio.sniper.R.string.cannot_logout_error));
                            statusDialog.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    statusDialog.dismiss();
                                    logoutPopup.dismiss();
                                }
                            }, 2000);
                        } else {
                            statusDialog.showMessage(0, getResources().getString(com.lorrelio.sniper.R.string.logouting),
                                    getResources().getString(com.lorrelio.sniper.R.string.logout_wait));
                            statusDialog.show();
                            // Local data is cleared only after the IM logout succeeds; on error
                            // the dialog closes after 2 seconds and the popup stays open.
                            TIMManager.getInstance().logout(new TIMCallBack() {
                                @Override
                                public void onError(int code, String desc) {
                                    Log.e("SettingActivity", "onError: logout Error");
                                    statusDialog.showMessage(-1, getResources().getString(com.lorrelio.sniper.R.string.cannot_logout),
                                            getResources().getString(com.lorrelio.sniper.R.string.cannot_logout_error));
                                    statusDialog.show();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusDialog.dismiss();
                                        }
                                    }, 2000);
                                }

                                @Override
                                public void onSuccess() {
                                    Log.e("SettingActivity", "onSuccess: logout success");
                                    // clear() wipes the whole "UserInfo" file, then one flag is
                                    // written back, and commit() writes it synchronously before
                                    // the caches and IDs below are reset.
                                    preferencesEditor.clear();
                                    preferencesEditor.putBoolean("ifShowComplete", true);
                                    preferencesEditor.commit();
                                    FileUtil.deleteFile(new File(FileUtil.getHomeCacheDataJsonFilePath()));
                                    TlsBusiness.logout(UserInfo.getInstance().getId());
                                    UserInfo.getInstance().setId(null);
                                    UserInfoFromService.getInstance().setToken(null);
                                    // The Facebook session is logged out only when a current
                                    // access token exists.
                                    if (AccessToken.getCurrentAccessToken() != null) {
                                        LoginManager.getInstance().logOut();
                                    }
                                    statusDialog.showMessage(1, getResources().getString(com.lorrelio.sniper.R.string.logouting),
                                            getResources().getString(com.lorrelio.sniper.R.string.logout_success));
                                    // After 2 seconds the task is cleared and MainActivity starts
                                    // fresh with showDialog set; finish() then leads into
                                    // onDestroy.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusDialog.dismiss();
                                            logoutPopup.dismiss();
                                            Intent intent = new Intent(SettingActivity.this, MainActivity.class);
                                            intent.putExtra("showDialog", true);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, 2000);
                                }
                            });
                        }

                    }
                });
                cancelLogoutView.setOnClickListener(new OnIntentClickListener() {
                    @Override
                    public void onClickWithCD(View v) {
                        logoutPopup.dismiss();
                    }
                });

                // Dims this window to 30% while the popup shows; the dismiss listener restores
                // full opacity.
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 0.3f;
                getWindow().setAttributes(params);

                logoutPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                });
                logoutPopup.setTouchable(true);
                // With the background drawable set, a touch outside the popup dismisses it and so
                // runs the alpha-restoring listener.
                logoutPopup.setOutsideTouchable(true);
                logoutPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.lorrelio.sniper.R.color.white)));
                logoutPopup.setAnimationStyle(com.lorrelio.sniper.R.style.PopupAnimation);
                // Anchored to the bottom of the screen, 30 pixels up.
                logoutPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 30);
                break;
            case com.lorrelio.sniper.R.id.rl_person:
                Intent termsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/terms.html"));
                termsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(termsIntent);
                break;
            case com.lorrelio.sniper.R.id.rl_privacy:
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/privacy.html"));
                privacyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(privacyIntent);
                break;
            case com.lorrelio.sniper.R.id.rl_rate:
                // The market scheme opens the store listing for this app's own package name.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(rateIntent);
                break;
            case com.lorrelio.sniper.R.id.rl_help:
                analytic().logEvent("an_help_set_click");
                Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.company.example/hc/en-us/sections/360001450113"));
                helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(helpIntent);
                break;
        }
    }

    /**
     * The label is always progress + 2, so progress 0 reads "2km" and 160 reads "162km"; it fires
     * for programmatic changes too.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        distanceText.setText((progress + 2) + "km");

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging the slider by hand turns automatic expansion off.
        Log.e("SettingActivity", "onStartTrackingTouch: ");
        // setChecked(false) also runs the auto-distance switch listener, which sets
        // expansionSearch to "0" as well.
        autoDistanceSwitch.setChecked(false);
        expansionSearch = "0";

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Drops the trailing "km" from the label, so "52km" gives "52"; that value includes the +2
        // and is what gets stored.
        distanceWithin = distanceText.getText().toString().substring(0, distanceText.getText().toString().length() - 2);
        Log.e("SettingActivity", "onStopTrackingTouch: " + distanceWithin);

    }

    /**
     * Closes the screen with the same slide-out animation as onBackPressed.
     */
    public void back(View view) {
        finish();
        overridePendingTransition(com.lorrelio.sniper.R.anim.in_from_left, com.lorrelio.sniper.R.anim.out_from_right);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Settings and location load on the first resume with a location permission, which may be
        // the one after the permission dialog closes. A later resume keeps the values the user
        // has changed but not yet sent; only the VIP state is read again.
        if (initialDistance == null) {
            loadSettings();
        } else {
            // Picks up an "isVip" change written while another screen, such as the purchase
            // screen, was on top.
            vip = preferences.getInt("isVip", -1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the location listener even when settings never loaded.
        LocationUtils.getInstance(this).removeLocationUpdatesListener();
        if (initialDistance == null) {
            return;
        }
        // Only changed values go in, except the coordinates, which always go in, and the country
        // and region, which go in whenever geocoding produced a country code.
        Map<String, Object> map = new HashMap<>();
        if (!distanceWithin.equals(initialDistance)) { //当distanceWithin值改变时，执行上传操作
            map.put("distanceWithin", distanceWithin);
        }
        if (!lookingFor.equals(initialLookingFor)){
            map.put("lookingFor",lookingFor);
        }
        map.put("longitude", longitude);
        map.put("latitude", latitude);
        if (!newMatchesOn.equals(initialNewMatchesOn)) {
            map.put("newMatchesOn", newMatchesOn);
        }

        if (!messagesOn.equals(initialMessagesOn)) {
            map.put("messagesOn", messagesOn);
        }

        if (!superLikesOn.equals(initialSuperLikesOn)) {
            map.put("superLikesOn", superLikesOn);
        }

        if (!showMe.equals(initialShowMe)) {
            map.put("showMe", showMe);
        }
        // Country and region come from the first geocoded address and are set only on the main
        // thread by the handler.
        if (countryCode != null && !countryCode.equals("")) {  //city
            map.put("country", countryCode);
            map.put("city", adminArea); //子区域
        }
        if (!shieldBadInfo.equals(initialShieldBadInfo)) {
            map.put("shieldBadInfo", shieldBadInfo);
        }
        if (ageRangeChanged){
            map.put("ageRangeStart",ageRangeStart);
            map.put("ageRangeEnd",ageRangeEnd);
        }
        if (!expansionSearch.equals(initialExpansionSearch)){
            map.put("expansionSearch",expansionSearch);
        }
        // The request runs on the io scheduler and its result comes back on the main thread, after
        // this activity has already been destroyed.
        RESTfulFactory.getInstance().create(DataService.class).updateInfo(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("SettingActivity", "onError: " + e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        // The service result is treated as a JSONObject; a different type would
                        // throw ClassCastException here.
                        handleResponse((JSONObject) o);
                    }

                    public void handleResponse(JSONObject jsonObject) {
                        // A null reply leaves the preferences unchanged; the toast appears only in
                        // debug builds.
                        if (jsonObject == null) {
                            Log.e("SettingActivity", "onNext: jsonobject == null");
                            if (MyApplication.isDebugMode()){
                                toast("更新失败请重试");
                            }

                        } else {
                            // The activity is registered on the bus only for the length of this
                            // post. The event is raised only when the chosen lookingFor differs
                            // from the value loaded when the screen resumed.
                            BusProvider.getInstance().register(SettingActivity.this);
                            if (!lookingFor.equals(initialLookingFor)){
                                BusProvider.getInstance().post(new RefreshDataEvent());
                            }
                            BusProvider.getInstance().unregister(SettingActivity.this);
                            Log.e("SettingActivity", "onNext: jsonobject != null" + jsonObject.toString() + "  setting页面返回上传成功");
                            // Every value is written back, not only the changed ones, and the
                            // coordinates are stored as strings.
                            preferencesEditor.putString("distanceWithin", distanceWithin);
                            preferencesEditor.putString("longitude", String.valueOf(longitude));
                            preferencesEditor.putString("latitude", String.valueOf(latitude));
                            preferencesEditor.putString("lookingFor", lookingFor);
                            preferencesEditor.putString("ageRangeStart",ageRangeStart);
                            preferencesEditor.putString("ageRangeEnd",ageRangeEnd);
                            preferencesEditor.putString("newMatchesOn", newMatchesOn);
                            preferencesEditor.putString("messagesOn", messagesOn);
                            preferencesEditor.putString("superLikesOn", superLikesOn);
                            preferencesEditor.putString("showMe", showMe);
                            preferencesEditor.putString("shieldBadInfo", shieldBadInfo);
                            preferencesEditor.putString("expansionSearch", expansionSearch);
                            preferencesEditor.commit();
                        }
                    }
                });
    }

    //根据经纬度获取地址
    private List<Address> geocodeLocation(Location location) {
        // Returns at most one address; null when the location is null or the blocking Geocoder
        // call throws, and possibly an empty list when nothing matches.
        Geocoder geocoder;
        List<Address> addresses = null;
        if (location != null) {
            try {
                geocoder = new Geocoder(SettingActivity.this);
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                return addresses;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return addresses;
    }

    //获取自身位置
    private void requestCurrentLocation() {
        // With no location from LocationUtils, a listener is registered so that later fixes go
        // through updateLocation; onDestroy removes that listener.
        final Location location = LocationUtils.getInstance(this).showLocation();
        if (location == null) {
            LocationUtils.getInstance(this).setRequestLocationUpdater(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    updateLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            });
        } else {
            updateLocation(location);
        }
    }

    //更新位置信息
    private void updateLocation(final Location location) {

        // Coordinates are stored at once on the calling thread, so onDestroy can send them even if
        // geocoding has not yet finished.
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        Log.e("SettingActivity", "getPosition: " + latitude + " 经纬度 " + longitude);
        // Geocoding blocks, so each fix gets its own thread; the shared addresses field is written
        // before message 1 tells the handler to read it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                addresses = geocodeLocation(location);
                Message message = Message.obtain();
                message.what = 1;
                handler.sendMessage(message);
            }
        }).start();
    }

    private void initSwitches() {
        // An empty stored string counts as on for all five switches, including shieldBadInfo,
        // whose default when missing is "0".
        if (newMatchesOn.equals("1") || newMatchesOn.equals("")) {
            newMatchSwitch.setChecked(true);
        } else {
            newMatchSwitch.setChecked(false);
        }

        if (messagesOn.equals("1") || messagesOn.equals("")) {
            messageSwitch.setChecked(true);
        } else {
            messageSwitch.setChecked(false);
        }

        if (superLikesOn.equals("1") || superLikesOn.equals("")) {
            superLikeSwitch.setChecked(true);
        } else {
            superLikeSwitch.setChecked(false);
        }

        if (showMe.equals("1") || showMe.equals("")) {
            showMeSwitch.setChecked(true);
        } else {
            showMeSwitch.setChecked(false);
        }

        if (shieldBadInfo.equals("1") || shieldBadInfo.equals("")) {
            shieldBadInfoSwitch.setChecked(true);
        } else {
            shieldBadInfoSwitch.setChecked(false);
        }

        // The listeners are attached only after the initial setChecked calls, so loading does not
        // rewrite the fields; from here on each toggle stores "1" or "0".
        newMatchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    newMatchesOn = "1";
                } else {
                    newMatchesOn = "0";
                }
            }
        });
        messageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    messagesOn = "1";
                } else {
                    messagesOn = "0";
                }
            }
        });
        superLikeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    superLikesOn = "1";
                } else {
                    superLikesOn = "0";
                }
            }
        });
        showMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    showMe = "1";
                } else {
                    showMe = "0";
                }
            }
        });
        shieldBadInfoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    shieldBadInfo = "1";
                } else {
                    shieldBadInfo = "0";
                }
            }
        });
    }

    /**
     * Rounds half up on the exact binary value of the double, e.g. 27.03 gives 27, 2.5 gives 3 and
     * −0.5 gives −1; results beyond the int range make parseInt throw.
     */
    public int roundToInt(double value) {
        BigDecimal decimal = new BigDecimal(value);
        return Integer.parseInt(decimal.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
    }

    //判断网络是否连通
    public static boolean isNetworkConnected(Context context) {
        // Returns true only when the active network exists, reports connected and is in the
        // CONNECTED state; a missing service or no active network gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Plays the same slide-out transition as the back(View) handler.
        super.onBackPressed();
        overridePendingTransition(com.lorrelio.sniper.R.anim.in_from_left, com.lorrelio.sniper.R.anim.out_from_right);
    }

    //更新位置
    private static class ActivityHandler extends Handler {
        /**
         * A weak reference so a queued message does not hold a destroyed activity; a null referent
         * ends handling.
         */
        private final WeakReference<SettingActivity> activityRef;

        public ActivityHandler(SettingActivity activity) {
            activityRef = new WeakReference<SettingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingActivity activity = activityRef.get();
            if (activity == null) return;
            // Only message 1, posted after geocoding, is handled; any other code is ignored.
            switch (msg.what) {
                case 1:
                    List<Address> results = activity.addresses;
                    // A null list means geocoding failed; an empty list also leaves the label and
                    // the region fields as they were.
                    if (results == null) return;
                    if (results != null && results.size() > 0) {
                        // The first address's admin area is both displayed and later sent as the
                        // city.
                        activityRef.get().addressText.setText(results.get(0).getAdminArea());
                        activityRef.get().adminArea=results.get(0).getAdminArea();  //子区域
                        activityRef.get().countryName=results.get(0).getCountryName();
                        activityRef.get().countryCode=results.get(0).getCountryCode();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 matches the location request in loadSettings; the settings themselves
        // load on the next onResume.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1:
                // The fix is requested only when both permissions come back granted; a grant of
                // just one skips it.
                if (Arrays.equals(grantResults, new int[]{PackageManager.PERMISSION_GRANTED,PackageManager.PERMISSION_GRANTED})){
                    Toast.makeText(this,"kaiqile",Toast.LENGTH_SHORT).show();
                    requestCurrentLocation();
                }
                break;
        }
    }
}
