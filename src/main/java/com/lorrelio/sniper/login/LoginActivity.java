/*
 * Gives every sign-in path one shared finish. Each path builds a request from DataService, runs it
 * through onMain so the network work happens on the io scheduler, and hands it to signIn. When a
 * reply carries data, signedIn stores the token, saves the profile, fills the IM identity and
 * starts the IM login. It then calls the subclass hooks to report success and pick the next
 * screen. The five abstract methods are the only way this class touches the UI, so a subclass
 * decides what each outcome looks like.
 */
package com.lorrelio.sniper.login;

import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.accountkit.PhoneLogin;
import com.facebook.login.LoginManager;
import com.lorrelio.sniper.model.User;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.model.UserProfile;
import com.lorrelio.sniper.model.fbprofile.GetUserCallback;
import com.lorrelio.sniper.model.im.UserInfo;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.HttpResponse;
import com.lorrelio.sniper.utils.MessageEvent;
import com.lorrelio.sniper.utils.PushUtil;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.RefreshEvent;
import com.lorrelio.sniper.utils.SaveUserInfoUtils;
import com.lorrelio.sniper.utils.TLSService;
import com.lorrelio.sniper.utils.analytic.AnalyticActivity;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMUserConfig;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Sign-in by SMS code, by the phone sign-in kit and by Facebook. Every way ends in the same
 * place: the server token and the IM identity are kept, IM is signed in, and the subclass shows
 * the result and opens the next screen. All callbacks arrive later on the main thread.
 */
public abstract class LoginActivity extends AnalyticActivity {

    /**
     * Called after Facebook returns an access token and before the profile request starts, so the
     * caller can show progress while two network steps run.
     */
    public interface LoginStartListener {
        void onLoginStart();
    }

    /**
     * Lets the code screen show its own outcome; onFailure receives either the exception text of a
     * stream error or the fixed text "sign-in refused".
     */
    public interface LoginCodeListener {
        void onSuccess();

        void onFailure(String error);
    }

    @Override
    public void setContentView() {
    }

    @Override
    public void setUpPresenter() {
    }

    protected abstract void showLoginFailure(String message);

    public abstract void showLoginSuccess();

    protected abstract void openSetupUserInfo();

    protected abstract void goToMain();

    protected abstract void showVerifying();

    /**
     * Asks the server to send a code to phoneNumber; onCodeSent reports it sent, onSendFailed a
     * failure.
     */
    void sendVerificationCode(String phoneNumber, final VerificationUi ui) {
        // A reply counts as sent only when its JSON "code" field equals 1; a null object, any
        // other code or a stream error all end in onSendFailed.
        onMain(service().login(phoneNumber)).subscribe(new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                ui.onSendFailed();
            }

            @Override
            public void onNext(JSONObject object) {
                if (object != null && object.optInt("code") == 1) {
                    ui.onCodeSent();
                } else {
                    ui.onSendFailed();
                }
            }
        });
    }

    /**
     * Sends the same request as sendVerificationCode, but the reply is ignored and an error is
     * only logged, so the user sees no outcome either way.
     */
    void resendCode(String phoneNumber) {
        onMain(service().login(phoneNumber)).subscribe(new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "resendCode: " + e);
            }

            @Override
            public void onNext(JSONObject object) {
            }
        });
    }

    void loginWithCode(String phoneNumber, String code, final LoginCodeListener listener) {
        // The listener is passed on, so the outcome goes to it rather than to showLoginFailure.
        signIn(service().login(phoneNumber, code), listener);
    }

    /**
     * Numbers of other countries are verified by the phone sign-in kit, whose token the server
     * checks.
     */
    void startPhoneLogin() {
        PhoneLogin.start(this, "", new PhoneLogin.Callback() {
            @Override
            public void onVerified(String phoneNumber, String token) {
                // showVerifying runs before the request is sent; no listener is passed, so a
                // failure shows through showLoginFailure.
                showVerifying();
                signIn(service().login(phoneNumber, token, "1"), null);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    void loginWithFacebook(final LoginStartListener listener) {
        LoginManager.getInstance().logIn(this, new LoginManager.LoginCallback() {
            @Override
            public void onLoggedIn(final AccessToken accessToken) {
                // Called before the Graph profile request and with no null check, so a caller must
                // pass a listener.
                listener.onLoginStart();
                GraphRequest.newMeRequest(accessToken, new GetUserCallback(new GetUserCallback.IGetUserResponse() {
                    @Override
                    public void onCompleted(User user) {
                        // A null user means the Graph profile could not be read; the server is
                        // never contacted and the failure is shown with the text "Facebook".
                        if (user == null) {
                            showLoginFailure("Facebook");
                            return;
                        }
                        Log.e(TAG, "facebook user: " + user.getName());
                        // Only the access token string goes to the server; the Graph user serves
                        // here just for the log line.
                        signIn(service().registerToServiceWithFacebook(accessToken.getToken()), null);
                    }
                }).getCallback()).executeAsync();
            }
        });
    }

    /**
     * A listener, where given, reports the failure itself; otherwise showLoginFailure does.
     */
    private void signIn(Observable<HttpResponse<UserInfoFromService>> request, final LoginCodeListener listener) {
        // Only an emission with a non-null response that holds data reaches signedIn; a null
        // response, missing data or a stream error goes through fail.
        onMain(request).subscribe(new Subscriber<HttpResponse<UserInfoFromService>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                fail(e.toString());
            }

            @Override
            public void onNext(HttpResponse<UserInfoFromService> response) {
                if (response == null || response.getData() == null) {
                    fail("sign-in refused");
                    return;
                }
                // signedIn runs first, so by the time the listener hears of success the token is
                // stored and the next screen has been opened.
                signedIn(response.getData());
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            private void fail(String error) {
                if (listener != null) {
                    listener.onFailure(error);
                } else {
                    showLoginFailure(error);
                }
            }
        });
    }

    /**
     * The token is stored first, so the session reads as logged in before any screen opens. The IM
     * identity is filled before loginIm starts. The IM login is asynchronous, so showLoginSuccess
     * and the navigation run without waiting for it.
     */
    private void signedIn(UserInfoFromService data) {
        UserProfile user = data.getUser();
        UserInfoFromService.getInstance().setToken(data.getToken());
        SaveUserInfoUtils.saveUserInfo(user);
        TLSService.getInstance().login(user.getImUsername(), user.getImPassword());
        UserInfo.getInstance().setId(user.getImUsername());
        UserInfo.getInstance().setUserSig(user.getImPassword());
        loginIm(user.getImUsername(), user.getImPassword());
        showLoginSuccess();
        // A missing or empty name sends the user to profile setup instead of the main screen.
        if (user.getName() == null || "".equals(user.getName())) {
            openSetupUserInfo();
        } else {
            goToMain();
        }
    }

    private void loginIm(String identifier, String userSig) {
        // RefreshEvent and MessageEvent both initialise the same config before the login; what
        // MessageEvent.init returns is what TIMManager receives.
        TIMUserConfig userConfig = new TIMUserConfig();
        RefreshEvent.getInstance().init(userConfig);
        TIMManager.getInstance().setUserConfig(MessageEvent.getInstance().init(userConfig));
        TIMManager.getInstance().login(identifier, userSig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.e(TAG, "IM login failed: " + desc);
            }

            @Override
            public void onSuccess() {
                // PushUtil's singleton is touched only after the IM login succeeds; an IM failure
                // is just logged and does not undo the server sign-in.
                PushUtil.getInstance();
            }
        });
    }

    private DataService service() {
        // Asks the shared RESTfulFactory for a DataService on each call.
        return RESTfulFactory.getInstance().create(DataService.class);
    }

    private static <T> Observable<T> onMain(Observable<T> request) {
        // Subscribes on the io scheduler and delivers on the main thread, so every subscriber in
        // this class may touch views and call the UI hooks.
        return request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
