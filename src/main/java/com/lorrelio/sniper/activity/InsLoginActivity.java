/*
 * Runs a client-side Instagram OAuth sign-in in a WebView and passes the resulting token to the
 * app's server. afterViewFound loads the authorization page once the preferences editor exists.
 * The WebViewClient checks each navigation for the redirect address, pulls out the access token
 * and user ID, and calls submitToken. submitToken sends both through DataService.updateInfo on an
 * IO thread and handles the reply on the main thread. On a non-null reply the values are stored in
 * the UserInfo preferences; they are returned to the caller as the activity result either way.
 */
package com.lorrelio.sniper.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.base.BaseActivity;
import com.lorrelio.sniper.utils.DataService;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InsLoginActivity extends BaseActivity {

    WebView webView;
    private String accessToken;
    private String instagramId;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private String logTag = "InsLoginActivity";

    @Override
    protected void afterViewFound() {

        // The editor must exist before the page loads, because the response handler writes through
        // it.
        prefs = ResProvider.sharePreferences("UserInfo");
        prefsEditor = prefs.edit();

        loadAuthPage();
    }

    @Override
    public void setContentView() {
        this.setContentView(R.layout.activity_ins_login);
        webView = (WebView) this.findViewById(R.id.webView);
    }

    @Override
    public void setUpPresenter() {

    }

    @Override
    public void findViews() {

    }

    private void loadAuthPage(){

        WebSettings webSettings = webView.getSettings();

        // JavaScript is enabled and the cache is bypassed below, so each attempt fetches a fresh
        // sign-in page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // disable zoom buttons
        webSettings.setSupportZoom(true);
        // Pinch zoom stays available through the built-in zoom support; only the on-screen buttons
        // are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // cache control mode
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any other URL is loaded in this same WebView rather than handed to an outside
                // browser; returning true marks the navigation as handled here.
                if (!url.startsWith("http://redirect.example/")){
                    view.loadUrl(url);
                } else {
                    // The redirect is not loaded, so onPageFinished never sees it.
                    onPageFinished(view, url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Only a redirect carrying the token is taken; a denial carries an error instead.
                if (url.startsWith("http://redirect.example/") && url.contains("access_token=")){

                    // The token is everything after the first '=' in the URL; for example,
                    // "...#access_token=123.abc" gives "123.abc".
                    accessToken = url.substring(url.indexOf("=")+1);

                    // The user ID is the part of the token before the first '.'; "123.abc" gives
                    // "123".
                    instagramId = accessToken.substring(0, accessToken.indexOf("."));

                    submitToken(accessToken, instagramId);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {

            }
        });

        // response_type=token asks for the implicit grant, so the token arrives directly in the
        // redirect URL and no code exchange is needed.
        webView.loadUrl(ResProvider.string(R.string.instagram_url) + "oauth/authorize/?client_id=YOUR_CLIENT_ID&redirect_uri=http://redirect.example&response_type=token&scope=basic+public_content");
    }

    /**
     * Sends the token and ID with isInsPhotoOn set to "1"; the request runs on an IO thread and
     * the result is handled on the main thread.
     */
    private void submitToken(final String accessToken, final String instagramId){

        Map<String, Object> params = new HashMap<>();

        params.put("instgramToken", accessToken);
        params.put("instgramId", instagramId);
        params.put("isInsPhotoOn", "1");

        RESTfulFactory.getInstance().create(DataService.class).updateInfo(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged; the activity stays open and no result is set.
                        Log.i(logTag, "---log---onError>"+e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {

                        // The emitted value is cast to JSONObject, so any other type would throw
                        // ClassCastException here.
                        handleResponse((JSONObject)o);
                    }

                    public void handleResponse(JSONObject response){

                        // A null response skips saving the preferences, but the toast, the
                        // RESULT_OK result and finish still run.
                        if (response==null){

                            Log.i(logTag, "---log---onNext error>");
                        }else {

                            Log.i(logTag, "---log---onNext success>");

                            prefsEditor.putString("instgramToken", accessToken);
                            prefsEditor.putString("instgramId", instagramId);
                            prefsEditor.putString("isInsPhotoOn", "1");
                            // commit writes synchronously, so the values are on disk before the
                            // result is delivered.
                            prefsEditor.commit();
                        }

                        toast(ResProvider.string(R.string.ins_login_submit_success));
                        Intent intent = new Intent();
                        // The caller reads the token from "access_token" and the user ID from
                        // "insId".
                        intent.putExtra("access_token", accessToken);
                        intent.putExtra("insId", instagramId);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });


    }
}
