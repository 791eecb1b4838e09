/*
 * Checks the app's push handling under Robolectric. Firebase token creation at process start and
 * its upload once a user is signed in are covered. Data pushes must become notifications only when
 * the process is in the background, and their arrival and opening are reported to the backend. The
 * IM new-message notification must count messages and clear when the chat tab opens. Each test
 * starts from a reset PushUtil. toBackground sets the process importance the app reads, push hands
 * a data message straight to the messaging service, and sendAsPeer and signInIm drive the IM SDK,
 * idling the main looper so its callbacks run. report and field read backend state by reflection,
 * and waitFor polls until asynchronous uploads land.
 */
package com.lorrelio.sniper.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInitProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.MyApplication;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.logo.LogoActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.utils.PushUtil;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

/** Push: the token, a push from the host, its tap, and the IM new-message notification. */
public class PushTest extends AppTest {

    /**
     * Both fields are set again before each test, so no notification manager or context is carried
     * over between tests.
     */
    private Context app;
    private NotificationManager notifications;

    @Before
    public void freshPushState() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Process-wide push state, as a fresh process has it.
        PushUtil.getInstance().reset();
    }

    @Test
    public void tokenMadeAtProcessStartIsSentWithAddPushOnceSignedIn() throws Exception {
        // The system creates the manifest's providers at process start, and runs the service started.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
        // Creating the provider starts the token service, and its start intent is taken here to
        // run it by hand.
        Intent tokenEvent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MyFirebaseInstanceIDService.class, tokenEvent).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The "subscribe" channel must already exist after process start; the data push
        // notifications below are posted on it.
        assertNotNull(notifications.getNotificationChannel("subscribe"));

        JSONObject session = signUp("5550701", "Ann", "2", "1");
        // With a kept session, LogoActivity routes to MainActivity instead of the sign-in flow.
        keepSession(session);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        waitFor(logo::isFinishing);
        Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup();
        // The backend's users map is keyed by the user id from the sign-up answer.
        Object user = ((Map<?, ?>) field(backend, "users")).get(session.getJSONObject("user").getString("id"));
        // The upload is asynchronous; token.equals(null) stays false until the backend has stored
        // the token.
        waitFor(() -> token.equals(field(user, "pushToken")));
    }

    @Test
    public void backgroundPushShowsDataInNotificationAndReportsArrival() {
        // Without this the process counts as foreground and the push is dropped, as the foreground
        // test shows.
        toBackground();
        push(Map.of("message_title", "New likes", "message", "Three people like you", "message_id", "m1"));

        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("subscribe", n.getChannelId());
        // The notification uses a custom RemoteViews layout, so it is inflated to read the title
        // and text views.
        View shown = n.contentView.apply(app, null);
        assertEquals("New likes", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("Three people like you", ((TextView) shown.findViewById(R.id.text)).getText().toString());
        assertEquals(ClickActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Arrival is reported under the push's message_id.
        waitFor(() -> report("m1").containsKey("arrived"));
    }

    @Test
    public void tappingPushReportsOpeningClearsNotificationsAndOpensMain() {
        toBackground();
        push(Map.of("message_title", "Hi", "message", "first", "message_id", "m1"));
        push(Map.of("message_title", "Hi", "message", "second", "message_id", "m2"));
        // Index 1 is the second push, m2, so the opened report below must name that push.
        Notification n = shadowOf(notifications).getAllNotifications().get(1);

        ClickActivity click = Robolectric.buildActivity(ClickActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertTrue(click.isFinishing());
        // Tapping one push clears every notification, not only the one tapped.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(SessionState.pushClickTime > 0);
        Intent main = shadowOf(click).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // The "opened" report for m2 is awaited only after MainActivity starts from the intent
        // ClickActivity left.
        waitFor(() -> report("m2").containsKey("opened"));
    }

    @Test
    public void imMessagesAtSignInNotifyUntilChatTabOpens() throws Exception {
        JSONObject me = signUp("5550702", "Ann", "2", "1");
        String peer = signUp("5550703", "Bob", "1", "2").getJSONObject("user").getString("imUsername");
        // The message is sent before this user's session is kept, so it is waiting for them when
        // the app signs in to IM.
        sendAsPeer(peer, me.getJSONObject("user").getString("imUsername"), text("Hello Ann"));
        keepSession(me);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Both must hold: the start screen finished routing and the IM sign-in it started has
        // posted the notification.
        waitFor(() -> logo.isFinishing() && !shadowOf(notifications).getAllNotifications().isEmpty());

        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello Ann", n.extras.getString(Notification.EXTRA_TEXT));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(logo).getNextStartedActivity()).setup().get();
        // Opening the chat tab removes the IM notification.
        main.findViewById(R.id.main_button_chat).performClick();
        waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void imNotificationCountsMessagesSinceResetAndShowsTheLatest() throws Exception {
        // The image element needs a real file path; deleteOnExit removes the temporary file when
        // the JVM ends.
        File picture = File.createTempFile("picture", ".jpg");
        picture.deleteOnExit();
        TIMImageElem image = new TIMImageElem();
        image.setPath(picture.getPath());
        // Two messages arrive, a text and then an image, so the count is 2 and the latest is the
        // image.
        sendAsPeer("2unimserver", "1unimserver", text("one"), image);
        signInIm("1unimserver");
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(2, n.number);
        // An image has no text, so the notification shows the chat_image string instead.
        assertEquals(app.getString(R.string.chat_image), n.extras.getString(Notification.EXTRA_TEXT));

        // Resetting removes the notification and restarts the count, so the next message counts as
        // 1.
        PushUtil.getInstance().reset();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        sendAsPeer("2unimserver", "1unimserver", text("three"));
        signInIm("1unimserver");
        n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(1, n.number);
        assertEquals("three", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void foregroundPushIsNotShownCachedOrReported() throws Exception {
        // No toBackground call here, so the process keeps its default importance and counts as
        // being in front.
        push(Map.of("message_title", "Hi", "message", "now", "message_id", "m1", "campaign", "c1"));
        // An absence can't be awaited with waitFor, so real time and a looper idle give any
        // background work a chance to run first.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(0, MyApplication.pushCount);
        assertTrue(MyApplication.paramsCache.isEmpty());
        assertTrue(report("m1").isEmpty());
    }

    @Test
    public void pushWithoutTitleShowsAppNameEvenWhenServerIsDown() {
        // With the backend stopped, the arrival report can't be delivered, yet the notification
        // must still appear.
        backend.stop();
        toBackground();
        push(Map.of("message", "body only", "message_title", ""));
        View shown = shadowOf(notifications).getAllNotifications().get(0).contentView.apply(app, null);
        // An empty message_title falls back to the app-name string.
        assertEquals(app.getString(R.string.heyoo), ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("body only", ((TextView) shown.findViewById(R.id.text)).getText().toString());
    }

    /** The host's part: the app's process is no longer in the foreground. */
    private void toBackground() {
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // The list holds only this process, marked cached, so a check over running processes sees
        // the app as not in front.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    /** The host's part: the push service delivers a data message. */
    private static void push(Map<String, String> data) {
        // A new service instance is built for each push, and the message is handed to it directly
        // rather than through Firebase delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("push-host", data, null));
    }

    private static TIMTextElem text(String text) {
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        return elem;
    }

    /** An IM peer sends one message per element to me. */
    private static void sendAsPeer(String peer, String me, TIMElem... elems) {
        // Signing in as the peer makes the peer the IM SDK's current user, so each send below
        // comes from the peer; a caller must sign the receiver back in afterwards.
        signInIm(peer);
        for (TIMElem elem : elems) {
            TIMMessage msg = new TIMMessage();
            msg.addElement(elem);
            TIMManager.getInstance().getConversation(TIMConversationType.C2C, me).sendMessage(msg,
                    new TIMValueCallBack<TIMMessage>() {
                        @Override
                        public void onError(int code, String desc) {
                            // A failed send throws when the callback runs, which fails the test.
                            throw new AssertionError(desc);
                        }

                        @Override
                        public void onSuccess(TIMMessage sent) {
                        }
                    });
        }
        // Idling runs the pending send callbacks before the caller signs in as the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signInIm(String user) {
        TIMManager.getInstance().login(user, null, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                throw new AssertionError(desc);
            }

            @Override
            public void onSuccess() {
            }
        });
        // After the idle, the login callbacks have run, so the new-message notification can be
        // read straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The backend stand-in's report on a push, empty when none came. */
    private Map<?, ?> report(String messageId) {
        // pushReports is keyed by message id; a missing entry becomes an empty map so containsKey
        // and isEmpty can be called before any report arrives.
        Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) field(backend, "pushReports")).get(messageId);
        return report == null ? Collections.emptyMap() : report;
    }

    /** A field the backend stand-in keeps, read under its lock. */
    private Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only in the owner's own class, not its superclasses.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // The lock is always the backend's, even when owner is a user record from its map, so
            // reads line up with the backend's own writes.
            synchronized (backend) {
                return f.get(owner);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
