/*
 * Receives Firebase instance-ID token updates. Each new token is saved under refreshedToken in the
 * UserInfo shared preferences. On Android 8.0 and later it also creates the subscribe notification
 * channel that MyFirebaseMessagingService posts to.
 */
package com.lorrelio.sniper.push;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorrelio.sniper.utils.ResProvider;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private final String logTag = "InstanceIDService";

    @Override
    public void onTokenRefresh() {
        //注册成功或刷新后都会回调到这个方法中
        String recentToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(logTag, "Refreshed token: " + recentToken);

        // The token is stored before the channel step, so it is saved on every Android version.
        saveRefreshedToken(recentToken);

        //8.0及以上版本添加通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every token refresh; creating a channel whose id already exists only updates
            // its name and description.
            createNotificationChannel("subscribe", "订阅消息", NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    private void saveRefreshedToken(String newToken) {
        SharedPreferences.Editor editor = ResProvider.sharePreferences("UserInfo").edit();
        // apply writes to disk in the background, so the token callback does not wait for storage.
        editor.putString("refreshedToken", newToken).apply();
    }
}
