/*
 * Handles a tap on a background push notification by reporting the tapped push as read, clearing
 * all of the app's notifications, stamping the tap time, opening MainActivity and closing itself.
 * It has no layout, and all of the work starts from onCreate. The message_id it reports comes from
 * MyApplication.paramsCache, in the slot keyed by MyApplication.pushCount that
 * MyFirebaseMessagingService filled when the push arrived.
 */
package com.lorrelio.sniper.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.base.BaseActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.analytic.AnalyticUtils;

import java.util.HashMap;

import org.json.JSONObject;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ClickActivity extends BaseActivity {

    /**
     * Created in onCreate before launchApp runs, because launchApp's last step logs through it.
     */
    private AnalyticUtils analytics;

    /**
     * No layout is set, so the activity is never shown as a screen; it runs launchApp and
     * finishes.
     */
    @Override
    public void setContentView() {
    }

    @Override
    public void findViews() {
    }

    @Override
    public void setUpPresenter() {
    }

    @Override
    protected void afterViewFound() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before launchApp is called, or the analytics call at its end would hit
        // a null field.
        analytics = new AnalyticUtils(this);
        launchApp();
    }


    public void launchApp() {
        Log.d("[LOCALP]", "launch app start");
        Context context = getApplicationContext();
        context.getPackageName();
        Log.e("MessagingClickActivity", "launchApp方法 ");

        // Only the map cached under the current pushCount is read. That is the push most recently
        // stored by MyFirebaseMessagingService, so only that push's message_id is reported.
        if (MyApplication.pushCount > 0) {
            // The slot exists only if the push had a non-empty message_id or some key other than
            // type, message and message_title; otherwise no read receipt is sent.
            if (MyApplication.paramsCache.containsKey(MyApplication.pushCount)) {
                String value = null;
                Log.e("MessagingClickActivity", "pushCount " + MyApplication.pushCount);
                HashMap<String, String> internalMap = MyApplication.paramsCache.get(MyApplication.pushCount);
                for (String key : internalMap.keySet()) {
                    value = internalMap.get(key);

                    if (key.equals("message_id")) {

                        // Read receipt: type 2 with the cached message_id goes to user/getPush on
                        // an IO thread, and both the reply and any error are ignored.
                        RESTfulFactory.getInstance()
                                .createJson(PushService.class)
                                .fetchPush(2, value)//1: 消息确认送达接口，2：消息阅读确认接口
                                .subscribeOn(Schedulers.io())
                                .subscribe(new Subscriber<JSONObject>() {
                                    @Override
                                    public void onNext(JSONObject jsonObject) {
                                        handlePushResponse(jsonObject);
                                    }

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                    }

                                    public void handlePushResponse(JSONObject jsonObject) {
                                    }
                                });
                        // Stops the scan once message_id is found, so a tap sends at most one read
                        // receipt.
                        break;
                    }
                }
            }
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app posted, not only the one that was tapped.
        manager.cancelAll();

        SessionState.pushClickTime = System.currentTimeMillis();
        Intent intentStart = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because the start goes through the application context rather than
        // this activity; CLEAR_TOP reuses a running MainActivity and drops the activities above
        // it.
        intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intentStart);
        Log.i("[LOCALP]", "launch app end");
        analytics.logEvent("event_name_clickactivity_launch");
        // Closes this activity right away, so it does not remain in the back stack behind
        // MainActivity.
        finish();
    }

}
