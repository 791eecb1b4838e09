/*
 * The private constructor registers this object as an observer of MessageEvent, so notifications
 * start only once getInstance has been called. Each incoming message not sent by this user raises
 * count and rebuilds the notification under the same id, which replaces the previous one and shows
 * the latest text with count as its number. reset zeroes the count and removes the notification.
 * Tapping the notification opens MainActivity.
 */
package com.lorrelio.sniper.utils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.main.MainActivity;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import java.util.Observable;
import java.util.Observer;

/**
 * Local notification for new IM messages. From its creation (after the IM sign-in) it follows
 * MessageEvent and keeps one notification showing the latest message received and how many came
 * since the last reset().
 */
public class PushUtil implements Observer {

    /**
     * A fixed id makes every notify replace the notification already shown instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 0x1d0;
    private static final String CHANNEL_ID = "im_message";

    private static PushUtil instance;

    /**
     * Messages counted since the last reset, shown through setNumber.
     */
    private int count;

    private PushUtil() {
        MessageEvent.getInstance().addObserver(this);
    }

    public static PushUtil getInstance() {
        if (instance == null) {
            instance = new PushUtil();
        }
        return instance;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Own messages are not news.
        if (arg instanceof TIMMessage && !((TIMMessage) arg).isSelf()) {
            count++;
            showNotification((TIMMessage) arg);
        }
    }

    /**
     * Removes the notification and restarts the count.
     */
    public void reset() {
        count = 0;
        notificationManager().cancel(NOTIFICATION_ID);
    }

    private void showNotification(TIMMessage msg) {
        Context context = ResProvider.application();
        StringBuilder text = new StringBuilder();
        // Text elements are joined in order and images become the chat_image string; other element
        // types add nothing, so the text can be empty.
        for (int i = 0; i < msg.getElementCount(); i++) {
            if (msg.getElement(i).getType() == TIMElemType.Text) {
                text.append(((TIMTextElem) msg.getElement(i)).getText());
            } else if (msg.getElement(i).getType() == TIMElemType.Image) {
                text.append(context.getString(R.string.chat_image));
            }
        }
        // Notification channels exist only from Android O; creating one again with an existing id
        // does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from the application context; CLEAR_TOP brings
        // an existing MainActivity forward by closing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.heyoo_push_logo_small)
                .setContentTitle(context.getString(R.string.heyoo))
                .setContentText(text.toString())
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Auto-cancel removes the notification when it is tapped but leaves count unchanged, so
        // only reset starts the count again.
        notificationManager().notify(NOTIFICATION_ID, builder.build());
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.heyoo),
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager().createNotificationChannel(channel);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) ResProvider.application().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
