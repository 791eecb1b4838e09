package com.lorrelio.sniper.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.logo.LogoActivity;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * "Me" (Alice, looking for men) and the peers of the chat jobs: users on the backend stand-in
 * who like or match me, and who sign in to the IM stand-in to set their profile and write to me.
 */
public abstract class Peers extends AppTest {

    protected JSONObject me;

    @Before
    public void freshProcess() throws Exception {
        me = signUp("5550100", "Alice", "2", "1");
    }

    protected JSONObject peer(String phone, String name) throws Exception {
        return signUp(phone, name, "1", "2");
    }

    protected static String id(JSONObject u) throws Exception {
        return u.getJSONObject("user").getString("id");
    }

    protected static String im(JSONObject u) throws Exception {
        return u.getJSONObject("user").getString("imUsername");
    }

    protected static void likes(JSONObject from, JSONObject to) throws Exception {
        get("like?user_id=" + id(to) + "&type=1", from.getString("token"));
    }

    protected void match(JSONObject peer) throws Exception {
        likes(peer, me);
        likes(me, peer);
    }

    /** Signs u in to the IM stand-in with the profile the app sets at sign-in (LogoActivity.updateProfile). */
    protected static void signInIm(JSONObject u) throws Exception {
        TIMManager.getInstance().login(im(u), null, QUIET);
        JSONObject user = u.getJSONObject("user");
        TIMFriendshipManager.ModifyUserProfileParam profile = new TIMFriendshipManager.ModifyUserProfileParam();
        profile.setNickname(user.getString("name"));
        profile.setBirthday(Integer.parseInt(user.getString("birthYear")));
        profile.setFaceUrl(user.getString("avatar"));
        TIMFriendshipManager.getInstance().modifyProfile(profile, QUIET);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The peer signs in and writes to me; I get the messages at my next IM sign-in. */
    protected void says(JSONObject peer, String... texts) throws Exception {
        signInIm(peer);
        for (String text : texts) {
            TIMMessage msg = new TIMMessage();
            TIMTextElem elem = new TIMTextElem();
            elem.setText(text);
            msg.addElement(elem);
            TIMManager.getInstance().getConversation(TIMConversationType.C2C, im(me)).sendMessage(msg,
                    new TIMValueCallBack<TIMMessage>() {
                        @Override
                        public void onError(int code, String desc) {
                        }

                        @Override
                        public void onSuccess(TIMMessage m) {
                        }
                    });
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as I would with my session kept: the start screen signs in to IM and opens MainActivity. */
    protected MainActivity openMain() throws Exception {
        keepSession(me);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        waitFor(logo::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity())
                .setup().get();
        pass(1000);
        return main;
    }

    /** Taps the chat tab and answers the chat host's view. */
    protected static View chatTab(MainActivity main) {
        main.findViewById(R.id.main_button_chat).performClick();
        View host = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            host = f instanceof ChatHostFragment ? f.getView() : host;
        }
        pass(1000);
        return host;
    }

    /** Opens a page of the chat tab and lets its reload arrive (a reload rebinds the rows). */
    protected static void page(View tab, int tabId) {
        tab.findViewById(tabId).performClick();
        pass(1000);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void swipe(View card, float dx) {
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 5; i++) {
            card.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100 + dx * i / 5, 100, 0));
        }
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
    }

    /** A finger held on the view past the long-press time, then lifted. */
    protected static void press(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pass(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
        pass(100);
    }

    protected static void tap(View card) {
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }
}
