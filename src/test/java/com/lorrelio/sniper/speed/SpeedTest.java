/*
 * Runs the speed-dating flow end to end with two fresh accounts: `me` acts, and `bob` is put in
 * the recommendation pool so that searches find him. MainActivity is opened the way the app does
 * it: a session is kept and LogoActivity routes to it. The tests then work the speed tab: the
 * online switch, matching, "chat now", the timed ChatActivity with its countdown, the like panel
 * that appears after enough messages, the match dialog, and the direct-message path gated by a
 * subscription. The helpers chain openMain, speedTab, online, matchAndChat and chatNow, and each
 * pauses with pass so posted UI work runs before the next tap. Results are read from visible
 * views, the "UserInfo" preferences and the server's answers through get.
 */
package com.lorrelio.sniper.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.TravelDetailActivity;
import com.lorrelio.sniper.chat.ChatActivity;
import com.lorrelio.sniper.logo.LogoActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.utils.iabutils.IabHelper;
import com.lorrelio.sniper.widget.MatchDialog;
import com.lorrelio.sniper.widget.VipDialog;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Speed tab: avatar, online switch, matching, the timed chat with its countdown and like panel. */
public class SpeedTest extends AppTest {

    /**
     * The virtual avatar saved for `me` must be one of these ten drawables.
     */
    private static final List<Integer> GIRLS = Arrays.asList(R.drawable.avater_girl_01, R.drawable.avater_girl_02,
            R.drawable.avater_girl_03, R.drawable.avater_girl_04, R.drawable.avater_girl_05, R.drawable.avater_girl_06,
            R.drawable.avater_girl_07, R.drawable.avater_girl_08, R.drawable.avater_girl_09, R.drawable.avater_girl_10);

    /**
     * Sign-up answers holding a token and a user object with id and imUsername; both are created
     * anew before each test.
     */
    private JSONObject me, bob;

    /** The process start creates the manifest's Picasso provider, which the chat's Picasso.get() needs. */
    @Before
    public void users() throws Exception {
        me = signUp("5550001", "Alice", "2", "1");
        // bob then sets recommend_status to 1 on the server, which gives the searches made by `me`
        // a partner to find.
        bob = signUp("5550002", "Bob", "1", "2");
        get("updateInfo?recommend_status=1", bob.getString("token"));
    }

    @Test
    public void speedMatchOpensTimedChatThatSaysHi() throws Exception {
        MainActivity main = speedTab();
        // -1 is the default, which is not an avatar drawable, so a missing avatar fails the check.
        int avatar = prefs().getInt("myvirtualAvatar", -1);
        assertTrue(GIRLS.contains(avatar));
        assertEquals(20, ((RecyclerView) main.findViewById(R.id.recycler_avatar)).getAdapter().getItemCount());
        // ll_switch is the off-state switch and ll_switch_on the online one; exactly which of the
        // two is shown tells the state.
        assertTrue(shown(main, R.id.ll_switch));

        choose(main, R.id.ll_switch, R.id.ll_on);
        assertTrue(shown(main, R.id.ll_switch_on));
        // Going online is written both to the server profile and to the local preferences.
        assertEquals("1", get("userInfo", me.getString("token")).getJSONObject("data").getString("recommend_status"));
        assertEquals("1", prefs().getString("recommend_status", ""));

        ChatActivity chat = chatNow(main);
        // Once the chat is open, the speed tab is back in its idle state with the match button
        // shown.
        assertTrue(shown(main, R.id.but_matching));
        assertEquals(avatar, prefs().getInt("myvirtualAvatar", -1));
        // Matching saves an int value under the partner's IM username.
        assertNotEquals(-1, prefs().getInt(bobIm(), -1));
        // The timed chat opens by sending "Hi!" itself.
        waitFor(() -> lastText().equals("Hi!"));
        assertEquals("Hi!", ((TextView) chat.findViewById(R.id.item_chat_right_msg)).getText().toString());
        assertTrue(shown(chat, R.id.view_timer));
        String time = ((TextView) chat.findViewById(R.id.time)).getText().toString();
        // The leading space is part of the text; "04:xx" or "05:xx" means the timer started just
        // now with four to five minutes left.
        assertTrue(time, time.matches(" 0[45]:\\d\\d"));
    }

    @Test
    public void speedLikeGoesToServerAndPanelAndTheSecondLikeShowsTheMatch() throws Exception {
        MainActivity main = online(speedTab());
        TIMFriendshipManager.ModifyUserProfileParam profile = new TIMFriendshipManager.ModifyUserProfileParam();
        // The IM nickname is what the partner's match dialog shows later.
        profile.setNickname("Alice"); // as her setup sets it
        TIMFriendshipManager.getInstance().modifyProfile(profile, QUIET);
        ChatActivity chat = chatNow(main);
        for (String text : new String[] {"a", "b", "c"}) {
            send(chat, text);
        }
        // After "Hi!" plus a, b and c, the chat holds four messages and the like panel is not yet
        // inflated, so findViewById gives null.
        assertNull(chat.findViewById(R.id.cv_like));
        send(chat, "d");
        // The fifth message, "d", brings up the like panel.
        assertTrue(shown(chat, R.id.cv_like));

        chat.findViewById(R.id.but_like).performClick();
        assertTrue(shown(chat, R.id.status_ilike));
        // Seen from bob's side, `me` likes him ("likeMe":"1") and he has not liked back yet
        // ("like":"0").
        waitFor(() -> likes(bob, me).equals("{\"likeMe\":\"1\",\"like\":\"0\"}"));
        pass(500);
        // Liking sends no chat message, so the newest text is still "d".
        assertEquals("d", lastText());
        // One like alone gives no match dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MatchDialog);

        MainActivity bobsMain = openMain(bob);
        bobsMain.findViewById(R.id.main_button_speed).performClick();
        pass(500);
        ChatActivity bobsChat = chatNow(bobsMain);
        // bob's chat already has five messages, so his like panel appears without any more
        // messages.
        waitFor(() -> shown(bobsChat, R.id.cv_like));
        bobsChat.findViewById(R.id.but_like).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MatchDialog);
        Dialog match = ShadowDialog.getLatestDialog();
        // The dialog carries the nickname set on `me`'s IM profile above.
        assertEquals("Alice", ((TextView) match.findViewById(R.id.tv_name)).getText().toString());
        match.findViewById(R.id.layout_send).performClick();
        assertFalse(match.isShowing());
        assertFalse(bobsChat.isFinishing());
        // The mutual like is stored as one match for `me`.
        assertEquals(1, get("matches", me.getString("token")).getJSONObject("data").getInt("num"));
    }

    @Test
    public void directMessageWithSubscriptionReachesReceiverWithVipBadge() throws Exception {
        // The static flag makes the subscription check succeed; the finally block resets it even
        // if the wait fails, so later tests run unsubscribed.
        IabHelper.paid = true;
        MainActivity main;
        try {
            main = openMain(me);
            waitFor(() -> prefs().getBoolean("ifDiectVIP", false));
        } finally {
            IabHelper.paid = false;
        }
        waitFor(() -> shown(main, R.id.tv_speed));
        main.findViewById(R.id.tv_speed).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_speed)).setText("Hello Bob");
        dialog.findViewById(R.id.img_send).performClick();
        pass(500);
        // The sender gets no IM conversation, while the server counts the message as a like for
        // bob.
        assertTrue(TIMManagerExt.getInstance().getConversationList().isEmpty());
        waitFor(() -> {
            try {
                return get("likedMe", bob.getString("token")).getJSONObject("data").getInt("num") == 1;
            } catch (Exception e) {
                // The lambda can't throw checked exceptions, so JSON errors are wrapped.
                throw new AssertionError(e);
            }
        });

        MainActivity bobsMain = openMain(bob);
        bobsMain.findViewById(R.id.main_button_chat).performClick();
        waitFor(() -> bobsMain.findViewById(R.id.item_chat_list_des) != null);
        assertEquals("Hello Bob", ((TextView) bobsMain.findViewById(R.id.item_chat_list_des)).getText().toString());
        // bob sees the message in his chat list with the VIP badge of a subscribed sender.
        assertTrue(shown(bobsMain, R.id.iv_vip));
    }

    @Test
    public void searchWithoutMatchAfterAMatchReturnsToIdle() throws Exception {
        MainActivity main = online(speedTab());
        // Only the "chat now" tap is made; no ChatActivity is built for the intent.
        matchAndChat(main);
        pass(500);
        // With the backend stopped, the next search can't find a partner.
        backend.stop();
        main.findViewById(R.id.but_matching).performClick();
        pass(4000);
        // settle is given the idle state: match button shown and cancel button hidden.
        settle(() -> shown(main, R.id.but_matching) && !shown(main, R.id.but_cancel));
        assertTrue(shown(main, R.id.ll_switch_on));
    }

    @Test
    public void offlineChoiceStaysShownAfterCancelAndRestart() throws Exception {
        MainActivity main = online(speedTab());
        choose(main, R.id.ll_switch_on, R.id.ll_off);
        // Going offline is stored as "2" on the server and in preferences.
        assertEquals("2", get("userInfo", me.getString("token")).getJSONObject("data").getString("recommend_status"));
        assertEquals("2", prefs().getString("recommend_status", ""));
        startAndCancel(main);
        assertTrue(shown(main, R.id.ll_switch));
        assertFalse(shown(main, R.id.ll_switch_on));

        // A new MainActivity must read back the offline choice rather than reset it.
        MainActivity again = speedTab();
        startAndCancel(again);
        assertTrue(shown(again, R.id.ll_switch));
        assertFalse(shown(again, R.id.ll_switch_on));
    }

    @Test
    public void cancelBeforeTheAvatarHasRisenStartsNoSearch() throws Exception {
        MainActivity main = online(speedTab());
        main.findViewById(R.id.but_matching).performClick();
        // Cancelled with no pause after the tap, unlike startAndCancel, which waits 200 ms first.
        main.findViewById(R.id.but_cancel).performClick();
        pass(2000);
        assertTrue(shown(main, R.id.but_matching));
        // speedTalk?type=1 lists the searches the server recorded; it must hold none.
        assertEquals(0, get("speedTalk?type=1", me.getString("token")).getJSONArray("data").length());
    }

    @Test
    public void dailyLimitShowsToastAndReturnsToIdle() throws Exception {
        MainActivity main = online(speedTab());
        // The server now refuses further speed matches for `me` today.
        backend.useUpSpeedMatches(me.getJSONObject("user").getString("id"));
        main.findViewById(R.id.but_matching).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Oops! You have reached the limit of match per day!Please try again tomorrow!",
                ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main, R.id.but_matching));
        assertFalse(shown(main, R.id.but_chatnow));
        assertTrue(shown(main, R.id.ll_switch_on));
        // The limit must be handled as a normal answer, so no "startMatching onError" line is
        // logged under the speedMatch tag.
        assertTrue(ShadowLog.getLogsForTag("speedMatch").stream().noneMatch(l -> l.msg.startsWith("startMatching onError")));
    }

    @Test
    public void speedChatScreenShowsTheConversation() throws Exception {
        signIn(me);
        say("Hi!");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeedChatActivity.class).putExtra("identify", bobIm());
        // SpeedChatActivity needs only the partner's IM username to load the conversation.
        SpeedChatActivity chat = Robolectric.buildActivity(SpeedChatActivity.class, intent).setup().get();
        waitFor(() -> chat.findViewById(R.id.item_chat_right_msg) != null);
        assertEquals("Hi!", ((TextView) chat.findViewById(R.id.item_chat_right_msg)).getText().toString());
    }

    @Test
    public void countdownStopsAtZero() throws Exception {
        signIn(me);
        // endTime is in seconds, one second from now, so the countdown hits zero after about a
        // second and must stay at " 00:00" rather than go below it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("identify", bobIm()).putExtra("user_id", bob.getJSONObject("user").getString("id"))
                .putExtra("isfromSpeed", "1").putExtra("endTime", System.currentTimeMillis() / 1000 + 1)
                .putExtra("templeAvatar", R.drawable.avater_boy_01);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        long until = System.currentTimeMillis() + 2500; // the countdown ticks in real seconds
        while (System.currentTimeMillis() < until) {
            pass(100);
        }
        assertEquals(" 00:00", ((TextView) chat.findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void timedChatReopenedFromTheListShowsItsCountdownAndThePartnersLike() throws Exception {
        get("speedRecommend?type=1", me.getString("token"));
        // "Hi!" plus four texts make five messages, enough for the like panel, and bob's like is
        // then stored on the server.
        signIn(me);
        for (String text : new String[] {"Hi!", "a", "b", "c", "d"}) {
            say(text);
        }
        get("speedLike?type=1&user_id=" + me.getJSONObject("user").getString("id"), bob.getString("token"));
        MainActivity main = openMain(me);
        main.findViewById(R.id.main_button_chat).performClick();
        // The chat list shows the speed conversation before its first row is tapped.
        waitFor(() -> shown(main, R.id.speed));
        ((RecyclerView) main.findViewById(R.id.fragment_chat_list_view)).getChildAt(0).performClick();
        // The partner's like is read from the server, as the online IM message never reaches a
        // device where only one user is in.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> chat.findViewById(R.id.status_him) != null);
        ImageView him = chat.findViewById(R.id.status_him);
        // The partner's like shows as the icon_like_me drawable.
        assertEquals(R.drawable.icon_like_me, shadowOf(him.getDrawable()).getCreatedFromResId());
        assertTrue(shown(chat, R.id.but_like));
        assertTrue(shown(chat, R.id.view_timer));
        String time = ((TextView) chat.findViewById(R.id.time)).getText().toString();
        // Reopening keeps the original timer, still reading four to five minutes.
        assertTrue(time, time.matches(" 0[45]:\\d\\d"));
    }

    @Test
    public void directMessageWithoutSubscriptionOffersItAndSendsNothing() throws Exception {
        MainActivity main = openMain(me);
        View card = main.findViewById(R.id.gestureView);
        long t = SystemClock.uptimeMillis();
        // An upward drag of 600 px on the card over 40 ms; the next started activity is the detail
        // screen.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 1000, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 400, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        TravelDetailActivity detail = Robolectric.buildActivity(TravelDetailActivity.class, intent).setup().get();
        pass(500);

        detail.findViewById(R.id.tv_speed).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof VipDialog);
        offer.findViewById(R.id.layout_ok).performClick();
        pass(500);
        // The default is true, so false here means the preference was written as false.
        assertFalse(prefs().getBoolean("ifDiectVIP", true));
        detail.findViewById(R.id.tv_speed).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof VipDialog);
        // Each tap makes a new offer dialog, and nothing has been sent.
        assertNotSame(offer, ShadowDialog.getLatestDialog());
        assertTrue(TIMManagerExt.getInstance().getConversationList().isEmpty());
    }

    private void startAndCancel(MainActivity main) {
        main.findViewById(R.id.but_matching).performClick();
        // The 200 ms pause lets the search start before it is cancelled.
        pass(200);
        main.findViewById(R.id.but_cancel).performClick();
        pass(2000);
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity openMain(JSONObject session) throws Exception {
        // The session is kept first; LogoActivity then routes to MainActivity, which is built from
        // the intent the start screen left, and one second is passed for its first loads.
        keepSession(session);
        final LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        waitFor(logo::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
        pass(1000);
        return main;
    }

    private MainActivity speedTab() throws Exception {
        MainActivity main = openMain(me);
        // The speed tab opens from the main button; the 500 ms pause lets its views settle.
        main.findViewById(R.id.main_button_speed).performClick();
        pass(500);
        return main;
    }

    private MainActivity online(MainActivity main) {
        // Assumes the switch starts in the off state, where ll_switch is the view shown.
        choose(main, R.id.ll_switch, R.id.ll_on);
        return main;
    }

    private void choose(MainActivity main, int switchView, int choice) {
        // The switch view opens the choice, and the second tap picks on or off.
        main.findViewById(switchView).performClick();
        main.findViewById(choice).performClick();
        pass(500);
    }

    /** Starts matching, waits for the partner and taps "chat now"; answers the chat's intent. */
    private Intent matchAndChat(MainActivity main) {
        main.findViewById(R.id.but_matching).performClick();
        // "Chat now" appears only once a partner has been found.
        waitFor(() -> shown(main, R.id.but_chatnow));
        main.findViewById(R.id.but_chatnow).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private ChatActivity chatNow(MainActivity main) {
        // The chat is built from the intent "chat now" started, and 500 ms are passed for its
        // first messages to load.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, matchAndChat(main)).setup().get();
        pass(500);
        return chat;
    }

    private void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_edit_text)).setText(text);
        // Each send is followed by 300 ms so the message is in the conversation before the next
        // one.
        chat.findViewById(R.id.chat_send).performClick();
        pass(300);
    }

    /** The session kept and the IM sign-in, as the start screen leaves them. */
    private static void signIn(JSONObject user) throws Exception {
        // A static helper: it keeps the session and logs in to IM without going through
        // LogoActivity.
        keepSession(user);
        TIMManager.getInstance().login(user.getJSONObject("user").getString("imUsername"), null, QUIET);
        pass(100);
    }

    /** The signed-in user sends a text to Bob. */
    private void say(String text) throws Exception {
        // Errors are ignored in the callback, unlike in the push tests, so a failed send shows
        // only later, through lastText or the views.
        TIMMessage msg = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(text);
        msg.addElement(elem);
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, bobIm()).sendMessage(msg,
                new TIMValueCallBack<TIMMessage>() {
                    @Override
                    public void onError(int code, String desc) {
                    }

                    @Override
                    public void onSuccess(TIMMessage message) {
                    }
                });
    }

    private String bobIm() throws Exception {
        return bob.getJSONObject("user").getString("imUsername");
    }

    /** The newest text in the signed-in user's conversation with Bob. */
    private String lastText() {
        try {
            List<TIMMessage> last = new TIMConversationExt(TIMManager.getInstance()
                    .getConversation(TIMConversationType.C2C, bobIm())).getLastMsgs(1);
            // An empty conversation gives ""; a newest message that is not text throws and becomes
            // an AssertionError.
            return last.isEmpty() ? "" : ((TIMTextElem) last.get(0).getElement(0)).getText();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The speed like states as the server gives them to who about other. */
    private static String likes(JSONObject who, JSONObject other) {
        try {
            // type=0 reads the like state, while the type=1 calls elsewhere set a like.
            return get("speedLike?type=0&user_id=" + other.getJSONObject("user").getString("id"), who.getString("token"))
                    .getJSONObject("data").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static SharedPreferences prefs() {
        // The "UserInfo" preferences the app keeps its user settings in.
        return ResProvider.sharePreferences("UserInfo");
    }

    private static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Views that are not inflated yet give null, which counts as not shown.
        return view != null && view.isShown();
    }
}
