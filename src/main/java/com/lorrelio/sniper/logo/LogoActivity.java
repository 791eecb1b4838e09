/*
 * Runs the launch screen, which gets runtime permissions, starts the IM SDK and TLS, and then
 * picks the next screen from the stored login state. If the last TLS user needs no fresh login,
 * the IM login and a REST user-info request start at once and run in parallel. A 2-second fallback
 * and the server reply both route the user. They share the navigated flag so that a late reply
 * does not open a second screen. userProfile moves data from the user-info reply to updateProfile,
 * which pushes it to the IM profile once the IM login succeeds.
 */
package com.lorrelio.sniper.logo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.base.BaseActivity;
import com.lorrelio.sniper.login.setupuserinfo.SetupUserInfoActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.model.UserProfile;
import com.lorrelio.sniper.model.im.UserInfo;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.FileUtil;
import com.lorrelio.sniper.utils.JsonUtils;
import com.lorrelio.sniper.utils.MessageEvent;
import com.lorrelio.sniper.utils.PushUtil;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.RefreshEvent;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.SaveUserInfoUtils;
import com.lorrelio.sniper.utils.TLSService;
import com.lorrelio.sniper.utils.TlsBusiness;
import com.lorrelio.sniper.utils.Util;
import com.lorrelio.sniper.utils.analytic.AnalyticUtils;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMFriendGenderType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMLogLevel;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushSettings;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 启动页：申请权限并初始化 IM SDK，已登录时登录 IM 并拉取用户信息，然后跳转到相应界面
 */

public class LogoActivity extends BaseActivity {

    // 腾讯云 IM SdkAppId（占位值，需替换）
    private static final int SDK_APP_ID = 0;

    /**
     * With 3, the IM login is tried once and then retried up to three more times, for four calls
     * in all, since the counter is checked before it is incremented.
     */
    private static final int IM_LOGIN_RETRIES = 3;

    /**
     * Set to true by the 2-second fallbacks in fetchUserInfo after they start a screen.
     * handleUserInfo checks it so that a reply arriving later does not open a second activity.
     */
    private boolean navigated;
    /**
     * Shared by every nested loginIm retry and never reset while this activity lives, so the retry
     * budget covers the whole launch.
     */
    private int imLoginRetries;
    private final int pendingCount = 0;
    /**
     * Filled only by handleUserInfo on a code-1 reply and read by updateProfile after the IM login
     * succeeds.
     */
    UserProfile userProfile;

    public LogoActivity() {
        navigated = false;
    }

    @Override
    protected void afterViewFound() {
        // Collects each of the five permissions not yet granted. If one or more are missing on API
        // 23 and above, navigation waits for onRequestPermissionsResult.
        List<String> permissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (permissionList.size() == 0) {//权限均已授予
                checkLoginAndNavigate();
            } else {
                // Request code 0 is the case that onRequestPermissionsResult handles.
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), 0);
            }
        } else {

            // Below API 23, permissions are granted at install time, so the check goes straight to
            // navigation.
            checkLoginAndNavigate();
        }

        // Runs right after the check-or-request step on every path, because navigation here is
        // either delayed or asynchronous.
        logStartPageShow();
        clearCacheFiles();

    }

    private void clearCacheFiles() {
        // Deletes the files on a separate thread so the UI thread is not blocked, and nothing
        // waits for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtil.deleteFile(FileUtil.getClipeVideoImageFilePath());
                FileUtil.deleteFile(FileUtil.getClipeVideoVideoFilePath());
                FileUtil.deleteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "test");
                FileUtil.deleteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "test110");
            }
        }).start();

    }

    /**
     * Loads the last TLS user id and its signature into the UserInfo singleton. With no id, or one
     * that TLS says needs a login, it opens MainActivity after 2 seconds. Otherwise it starts the
     * IM login and the user-info fetch.
     */
    private void checkLoginAndNavigate() {
        // Must come before loginIm, which uses the TIMManager set up here.
        initSdk();
        String id = TLSService.getInstance().getLastUserIdentifier();
        Log.e("TIM_SDK", "init: id = " + id);
        UserInfo.getInstance().setId(id);
        UserInfo.getInstance().setUserSig(TLSService.getInstance().getUserSig(id));
        SharedPreferences preferences = ResProvider.sharePreferences("UserInfo");
        final SharedPreferences.Editor editor = preferences.edit();
        if (UserInfo.getInstance().getId() == null || TLSService.getInstance().needLogin(UserInfo.getInstance().getId())) {
            editor.putBoolean("ifShowComplete", true);
            // commit writes synchronously, so the flag is stored before the delayed navigation is
            // even posted.
            editor.commit();
            // A Handler built without a Looper posts to the calling thread's looper, so the
            // Runnable runs on that same thread 2000 ms later.
            new Handler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(LogoActivity.this, MainActivity.class));
                            finish();
                        }
                    }, 2000);
            return;
        } else {
            // Both calls return at once and finish on their own callbacks. Neither waits for the
            // other, so the IM login may finish before or after userProfile is set.
            loginIm(id);
            fetchUserInfo();
            editor.putBoolean("ifShowComplete", false);
            editor.commit();
        }

    }

    private void logStartPageShow() {
        // Clears the like limit each time the start page is shown.
        SessionState.likeLimited = false;
        SessionState.nextLikeTime = 0l;
        // Logs one analytics event each time the start page is shown.
        AnalyticUtils.getIntance(this).logEvent("an_all_startpage_show");
    }

    /**
     * Builds an SDK config for SDK_APP_ID with DEBUG-level log printing, starts TIMManager with
     * the application context, and then starts TLS. It runs on each pass through
     * checkLoginAndNavigate.
     */
    private void initSdk() {
        // 设置sdk配置
        TIMSdkConfig config = new TIMSdkConfig(SDK_APP_ID)
                .enableLogPrint(true)
                .setLogLevel(TIMLogLevel.DEBUG);
        // 初始化sdk
        TIMManager.getInstance().init(MyApplication.getAppContext(), config);
        //初始化TLS
        TlsBusiness.init(MyApplication.getAppContext());
    }

    /**
     * Picks one of three paths. With no token it opens MainActivity after 2 seconds. Offline, the
     * same 2-second delay applies and navigated is set. Online, a 2-second Timer races the REST
     * request, and the first to route the user wins.
     */
    private void fetchUserInfo() {
        final SharedPreferences preferences = ResProvider.sharePreferences("UserInfo");
        // A null token and an empty token are treated the same.
        if (UserInfoFromService.getInstance().getToken() == null ||
                "".equals(UserInfoFromService.getInstance().getToken())) {

            new Handler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(LogoActivity.this, MainActivity.class));
                            finish();
                        }
                    }, 2000);
            return;

        } else {
            // No request is sent on this path, so userProfile stays null and updateProfile will
            // push nothing.
            if (!Util.isNetworkAvailable()) {
                new Handler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The stored "name" check leads to MainActivity either way on this
                                // path.
                                if (!"".equals(preferences.getString("name", ""))) {
                                    startActivity(new Intent(LogoActivity.this, MainActivity.class));
                                } else {
                                    startActivity(new Intent(LogoActivity.this, MainActivity.class));
                                }
                                navigated = true;
                                finish();
                            }
                        }, 2000);
            } else {
                // Acts as a fallback routed by the locally stored name. For example, a saved name
                // of "" after 2000 ms opens SetupUserInfoActivity, while "Ana" opens MainActivity.
                // java.util.Timer runs this task on its own background thread.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.e("TIM_SDK", "run: ");
                        if (!"".equals(preferences.getString("name", ""))) {
                            startActivity(new Intent(LogoActivity.this, MainActivity.class));
                        } else {
                            startActivity(new Intent(LogoActivity.this, SetupUserInfoActivity.class));
                        }
                        navigated = true;
                        finish();
                    }
                }, 2000);
                // The request runs on the io scheduler and its result is delivered on the main
                // thread. The raw Subscriber passes each item to onNext as an Object.
                RESTfulFactory
                        .getInstance()
                        .createJson(DataService.class)
                        .getUserInfo()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Only logs, plus a toast in debug builds. The timer is not
                                // cancelled, so the 2-second fallback still decides the next
                                // screen.
                                Log.e("ant", "UpdateUserInfo in logoActivity1 onError: " + e.toString());
                                if (MyApplication.isDebugMode())
                                    Toast.makeText(LogoActivity.this, "ERROR", Toast.LENGTH_SHORT).show();
                            }

                            @SuppressLint("ResourceAsColor")
                            @Override
                            public void onNext(Object o) {
                                // Casts the reply to JSONObject. The JSON service is expected to
                                // emit that type.
                                handleUserInfo((JSONObject) o);
                            }

                            @SuppressLint("ResourceAsColor")
                            public void handleUserInfo(JSONObject object) {
                                // The whole reply string is both logged and later parsed into a
                                // UserProfile.
                                String str = object.toString();
                                Log.e("ant", "onNext: " + str);
                                try {
                                    // Only code 1 counts as success; any other code shows the
                                    // relogin message and opens MainActivity, and a missing "code"
                                    // key lands in the JSONException branch, leaving the next
                                    // screen to the 2-second timer.
                                    int errCode = object.getInt("code");
                                    // Stopping the timer here means a reply with a code, not the
                                    // timeout, decides the next screen when it arrives in time; if
                                    // the timer already fired, navigated is true and only finish()
                                    // runs.
                                    timer.cancel();
                                    Log.e("TIM_SDK", "onNext: jsoncode:  " + errCode);
                                    if (errCode == 1) {
                                        // Parses the full reply and persists the profile before
                                        // routing, so the stored "name" matches what the fallback
                                        // timer would read next time.
                                        userProfile = JsonUtils.getUserProfile(str);
                                        if (userProfile != null) {
                                            SaveUserInfoUtils.saveUserInfo(userProfile);
                                        }
                                        // An empty or null name on the server sends the user to
                                        // SetupUserInfoActivity, and a filled name sends them to
                                        // MainActivity.
                                        if (userProfile.getName() == null || "".equals(userProfile.getName())) {
                                            if (!navigated)
                                                startActivity(new Intent(LogoActivity.this, SetupUserInfoActivity.class));
                                        } else {
                                            if (!navigated)
                                                startActivity(new Intent(LogoActivity.this, MainActivity.class));
                                        }
                                        // Runs even when navigated already blocked the start, so
                                        // the launch screen always closes on a code-1 reply.
                                        finish();
                                    } else {
                                        Toast.makeText(LogoActivity.this, R.string.need_relogin, Toast.LENGTH_SHORT).show();
                                        if (!navigated)
                                            startActivity(new Intent(LogoActivity.this, MainActivity.class));
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Builds a user config whose status and connection listeners only log, then lets RefreshEvent
     * and MessageEvent add their own hooks to it. It then logs in with the id held in UserInfo and
     * the TLS signature for userid.
     */
    private void loginIm(final String userid) {
        //添加用户状态和连接状态监听
        TIMUserConfig userConfig = new TIMUserConfig()
                .setUserStatusListener(new TIMUserStatusListener() {
                    @Override
                    public void onForceOffline() {
                        Log.d("TIM_SDK", "receive force offline message");
                    }

                    @Override
                    public void onUserSigExpired() {
                        //票据过期，需要重新登录
                        Log.e("TIM_SDK", "票据过期，需要重新登录");
                    }
                })
                .setConnectionListener(new TIMConnListener() {
                    @Override
                    public void onConnected() {
                        Log.i("TIM_SDK", "onConnected");
                    }

                    @Override
                    public void onDisconnected(int code, String desc) {
                        Log.i("TIM_SDK", "onDisconnected");
                    }

                    @Override
                    public void onWifiNeedAuth(String name) {
                        Log.i("TIM_SDK", "onWifiNeedAuth");
                    }
                });

        //设置刷新监听
        RefreshEvent.getInstance().init(userConfig);
        // The config that MessageEvent.init returns is the one used from here on, while the value
        // RefreshEvent.init returns is not kept.
        userConfig = MessageEvent.getInstance().init(userConfig);
        TIMManager.getInstance().setUserConfig(userConfig);
        // On a retry, userid is the last TLS identifier, which checkLoginAndNavigate also copied
        // into UserInfo, so the id and the signature refer to the same user.
        TIMManager.getInstance().login(UserInfo.getInstance().getId(),
                TLSService.getInstance().getUserSig(userid),
                new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        Log.e("TIM_SDK", "onError\n" + desc);
                        // 登录失败时重新尝试登录; at most IM_LOGIN_RETRIES times, so a lasting
                        // failure such as an expired signature does not retry without end.
                        if (imLoginRetries++ < IM_LOGIN_RETRIES) {
                            loginIm(TLSService.getInstance().getLastUserIdentifier());
                        }
                    }

                    @Override
                    public void onSuccess() {
                        Log.e("TIM_SDK", "onSuccess");
                        // The returned instances are not used, so these two calls matter only for
                        // what getInstance does on first use.
                        PushUtil.getInstance();
                        MessageEvent.getInstance();
                        // Pushes a profile only if handleUserInfo had already set userProfile when
                        // the login succeeded.
                        updateProfile();
                    }
                });
    }

    /**
     * Copies the nickname, birth year, gender and avatar into one ModifyUserProfileParam and sends
     * it in a single modifyProfile call. Nothing is sent when userProfile is null or its name is
     * null or empty, and the callback only logs.
     */
    private void updateProfile() {
        if (userProfile != null) {
            TIMFriendshipManager.ModifyUserProfileParam param = new TIMFriendshipManager.ModifyUserProfileParam();
            String nickName = userProfile.getName();
            if (nickName != null && !"".equals(nickName)) {
                param.setNickname(nickName);
                Log.e("msc", "nickName = " + nickName);
                // A birth year or gender not set yet is left out; gender "1" maps to Male,
                // anything else to Female.
                if (!TextUtils.isEmpty(userProfile.getBirthYear()))
                    param.setBirthday(Integer.parseInt(userProfile.getBirthYear()));
                if (!TextUtils.isEmpty(userProfile.getGender()))
                    param.setGender(userProfile.getGender().equals("1") ? TIMFriendGenderType.Male : TIMFriendGenderType.Female);
                param.setFaceUrl(userProfile.getAvatar());
                TIMFriendshipManager.getInstance().modifyProfile(param, new TIMCallBack() {  //设置自己的资料
                    @Override
                    public void onSuccess() {
                        Log.e("TIM_SDK", "modifyProfile succ");
                    }

                    @Override
                    public void onError(int code, String desc) {
                        Log.e("TIM_SDK", "modifyProfile failed: " + code + " desc" + desc);

                    }
                });
            }
        }
    }

    @Override
    public void setContentView() {
        // The fullscreen flag is set before the layout is inflated, so the launch screen shows
        // without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_logo);
    }

    @Override
    public void setUpPresenter() {

    }

    @Override
    public void findViews() {
        // Applies a default-constructed TIMOfflinePushSettings to TIMManager and logs whether it
        // is enabled by default.
        TIMOfflinePushSettings settings = new TIMOfflinePushSettings();
        Log.e("msc", "settings.isEnabled() = " + settings.isEnabled());
        TIMManager.getInstance().setOfflinePushSettings(settings);
    }

    /**
     * Navigation continues whether or not permission is granted, and a denial only adds a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Only the first requested permission decides the toast. For example, if
                // READ_PHONE_STATE is granted and CAMERA is denied, no toast is shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLoginAndNavigate();
                } else {
                    Toast.makeText(LogoActivity.this, getString(R.string.need_permission), Toast.LENGTH_SHORT).show();
                    checkLoginAndNavigate();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
