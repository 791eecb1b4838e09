/*
 * Turns each incoming Firebase message into the app's own notification, but only while the app is
 * not in the foreground. The data payload sets the title, body, type and message_id fields.
 * message_id and every unrecognized key are filed in MyApplication.paramsCache under a newly
 * incremented MyApplication.pushCount, which ClickActivity reads when the notification is tapped.
 * For each push that is shown, it logs an analytics event, sends a delivery receipt (type 1) to
 * user/getPush, and posts a custom-layout notification on the subscribe channel that opens
 * ClickActivity.
 */
package com.lorrelio.sniper.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.utils.RESTfulFactory;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.StringUtils;
import com.lorrelio.sniper.utils.analytic.AnalyticUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * These fields keep their values across messages handled by the same service instance, so a
     * push that lacks a key shows the value left by an earlier push, or these initial defaults.
     */
    String title = ResProvider.string(R.string.heyoo);
    String body = "";
    String messageId = "";
    String reserved1 = "";
    String reserved2 = "";
    String type = "";

    /**
     * Created lazily on the first background push and reused after that.
     */
    private AnalyticUtils analytics;

    /**
     * Called when a message is received.
     *
     * @param remoteMessage the message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("MessagingService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e("MessagingService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e("MessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Show our own notification built from the data payload.
        sendNotification(remoteMessage.getData());

    }

    private void sendNotification(Map<String, String> data) {
        Log.e("MessagingService", "进入sendNotification方法: ");

        // A push that arrives while the app is in the foreground is dropped entirely: it gets no
        // notification, no receipt, no cache entry and no pushCount change.
        if (!isAppInForeground()) {
            // Gives the current thread a Looper only when it has none, because Looper.prepare
            // throws if the thread already has one.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            Intent intent = new Intent(this, ClickActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Each background push gets a new pushCount slot. storePushParam files this push's
            // keys under it, and ClickActivity reads that slot on tap.
            MyApplication.pushCount++;
            Log.e("MessagingService", "MMyApplication.pushCount: " + MyApplication.pushCount);
            // Entries with a null or empty key or value are skipped. Example: {type: a, message:
            // hi, message_id: 42, extra: x} sets type, body and messageId, and stores
            // message_id=42 and extra=x in the new cache slot.
            for (Map.Entry entry : data.entrySet()) {
                if (!StringUtils.isNullOrEmpty((String) entry.getKey()) && !StringUtils.isNullOrEmpty((String) entry.getValue())) {
                    if (((String) entry.getKey()).equals("type")) {
                        type = (String) entry.getValue();
                    } else if (((String) entry.getKey()).equals("message")) {
                        body = (String) entry.getValue();
                    } else if (((String) entry.getKey()).equals("message_title")) {
                        title = (String) entry.getValue();
                    } else if (((String) entry.getKey()).equals("message_id")) {
                        messageId = (String) entry.getValue();
                        storePushParam((String) entry.getKey(), (String) entry.getValue());
                    } else {
                        storePushParam((String) entry.getKey(), (String) entry.getValue());
                    }
                }
            }
            Log.e("MessagingService", "sendNotification: " + type + "\n" + body + "\n" + title + "\n" + messageId);


            if (analytics == null) {
                analytics = new AnalyticUtils(MyFirebaseMessagingService.this);
            }
            Bundle param = new Bundle();
            // messageId can still hold an earlier push's id when this payload has no usable
            // message_id.
            param.putString("event_param_firebase_notification", messageId);
            analytics.logEvent("event_name_firebase_notification", param);

            // Request code 0 with FLAG_UPDATE_CURRENT makes all of these notifications share one
            // PendingIntent. Tapping any of them opens ClickActivity, which reads the slot for the
            // latest pushCount.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Delivery receipt: type 1 with this push's messageId is sent on an IO thread. Errors
            // are ignored, and only the reply's code field is logged.
            RESTfulFactory.getInstance()
                    .createJson(PushService.class)
                    .fetchPush(1, messageId)//1: 消息确认送达接口，2：消息阅读确认接口
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<JSONObject>() {
                        @Override
                        public void onNext(JSONObject jsonObject) {
                            logPushResponse(jsonObject);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        public void logPushResponse(JSONObject jsonObject) {
                            try {
                                Log.e("MessagingService", "getPush网络请求成功 " + jsonObject.getString("code"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // Any exception while building or posting the notification is printed and swallowed,
            // so a bad layout or resource does not crash the service.
            try {
                //创建自定义View（远程VIEW）
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_customer);
                views.setTextViewText(R.id.title, title);
                views.setTextViewText(R.id.text, body);
                views.setImageViewBitmap(R.id.icon, BitmapFactory.decodeResource(getResources(), R.drawable.heyoo_push_logo_large));

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The channel id must match the one MyFirebaseInstanceIDService creates, because
                // Android 8.0 and later do not show a notification posted to a channel that does
                // not exist.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "subscribe")
                        .setSmallIcon(R.drawable.heyoo_push_logo_small)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(false)
                        .setOngoing(false)
                        .setSound(defaultSoundUri)
                        .setDefaults(Notification.DEFAULT_ALL)//默认
                        .setContentIntent(pendingIntent)
                        .setContent(views);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // A random id keeps each push as a separate notification instead of replacing the
                // previous one.
                notificationManager.notify(new Random().nextInt() /* ID of notification */, notificationBuilder.build());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*判断当前应用是否在前台*/
    public static boolean isAppInForeground() {
        // Looks for a running process named after this package with IMPORTANCE_FOREGROUND. A null
        // process list or no match counts as background.
        android.app.ActivityManager am = (android.app.ActivityManager) ResProvider.application()
                .getSystemService(ACTIVITY_SERVICE);
        String currentPackageName = ResProvider.application().getPackageName();
        List<android.app.ActivityManager.RunningAppProcessInfo> taskInfo = am.getRunningAppProcesses();
        if (taskInfo != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : taskInfo) {
                if (appProcess.processName.equals(currentPackageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts key and value into the map for the current pushCount, creating that map on first use. A
     * repeated key overwrites the earlier value.
     */
    private void storePushParam(String key, String value) {
        // The slot is keyed by pushCount at the moment of the call, so this must run after
        // sendNotification increments it.
        if (!MyApplication.paramsCache.containsKey(MyApplication.pushCount)) {
            MyApplication.paramsCache.put(MyApplication.pushCount, new HashMap<>());
        }
        MyApplication.paramsCache.get(MyApplication.pushCount).put(key, value);
    }

}
