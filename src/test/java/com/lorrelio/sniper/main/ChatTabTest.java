/*
 * Each test builds peers on the backend around the signed-in user me (peer, match, likes, says),
 * opens MainActivity and works the chat tab's pages, the liked-me cards or the daily overlay. It
 * then checks the views and, through list() and the IM SDK's conversation list, what the server
 * and IM hold. Views fill in asynchronously, so assertions follow settle() or pass() rather than
 * coming straight after an action. SessionState.likeLimited and nextLikeTime are statics that the
 * like-limit test reads and rewrites, and some tests call signInIm(me) again after a peer speaks
 * before checking the screen.
 */
package com.lorrelio.sniper.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.MatchActivity;
import com.lorrelio.sniper.activity.TravelDetailForLikeMeActivity;
import com.lorrelio.sniper.backend.BackendServer;
import com.lorrelio.sniper.chat.ChatActivity;
import com.lorrelio.sniper.chat.ChatPresenter;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.utils.MessageEvent;
import com.lorrelio.sniper.widget.MaxCountDialog;
import com.lorrelio.sniper.widget.NonSlidingViewPager;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The chat tab (B1 §1.2-1.7): its three pages, the daily overlay, and messages from a peer. */
public class ChatTabTest extends Peers {

    /**
     * The expected age text for peers, computed from the current year so it stays right across
     * years; it ignores month and day.
     */
    private static final String AGE_1995 = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1995);

    private JSONArray list(String path) {
        try {
            // Reads data.list from the given path with me's token.
            return get(path, me.getString("token")).getJSONObject("data").getJSONArray("list");
        } catch (Exception e) {
            // Checked exceptions become AssertionError so that list() can be called inside
            // settle() lambdas.
            throw new AssertionError(e);
        }
    }

    private static int count(RecyclerView list) {
        // Counts adapter items, which include rows not laid out as children.
        return list.getAdapter().getItemCount();
    }

    /** The picture a chat row's icon shows. */
    private static Bitmap face(View row) {
        Drawable face = ((ImageView) row.findViewById(R.id.item_chat_list_icon)).getDrawable();
        // A row whose icon holds no RoundedDrawable yields null, so a missing picture can be told
        // apart from a loaded one.
        return face instanceof RoundedDrawable ? ((RoundedDrawable) face).getSourceBitmap() : null;
    }

    @Test
    public void chatTabShowsThreePagesWithCountsAndDots() throws Exception {
        JSONObject bob = peer("5550101", "Bob");
        match(bob);
        likes(peer("5550102", "Carol"), me);
        says(bob, "Hello Alice");
        View tab = chatTab(openMain());
        // Waits for the counts the backend reports: one match (Bob) and one liker (Carol); Bob's
        // message makes the one conversation.
        settle(() -> "1".equals(text(tab, R.id.matches_number)) && "1".equals(text(tab, R.id.liked_me_number)));
        assertEquals("1", text(tab, R.id.chat_number));
        for (int dot : new int[]{R.id.new_msg_dot, R.id.new_matches_dot, R.id.new_liked_dot}) {
            assertEquals(View.VISIBLE, tab.findViewById(dot).getVisibility());
        }
        NonSlidingViewPager pager = tab.findViewById(R.id.chat_view_pager);
        int[] tabs = {R.id.liked_me, R.id.matches, R.id.chating};
        int[] pages = {R.id.fragment_liked_me_recycler, R.id.fragment_matches_recycler, R.id.fragment_chat_list_view};
        // Tabs and pages run in opposite orders: tab i shows pager page 2 - i, so liked_me is page
        // 2 and chating is page 0. The tab's second child takes the selected state, and each page
        // holds one row.
        for (int i = 0; i < 3; i++) {
            tab.findViewById(tabs[i]).performClick();
            assertEquals(2 - i, pager.getCurrentItem());
            assertTrue(((ViewGroup) tab.findViewById(tabs[i])).getChildAt(1).isSelected());
            assertEquals(1, count(tab.findViewById(pages[i])));
        }
    }

    @Test
    public void conversationRowsShowThePeerAndOpenOrDelete() throws Exception {
        JSONObject bob = peer("5550101", "Bob");
        JSONObject vic = peer("5550103", "Vic");
        match(bob);
        says(bob, "Hello Alice");
        signInIm(vic);
        // While signed in as Vic, the VIP message goes to me's IM identity; idling afterwards runs
        // what the send posted.
        ChatPresenter.sendVipMessage(im(me), "Fancy a coffee?");
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = openMain();
        RecyclerView list = chatTab(main).findViewById(R.id.fragment_chat_list_view);
        settle(() -> list.getChildCount() == 2);
        // Vic's conversation is newer, so it sits above Bob's.
        View vicRow = list.getChildAt(0);
        View bobRow = list.getChildAt(1);
        assertEquals("Vic", text(vicRow, R.id.item_chat_list_name));
        assertEquals(View.VISIBLE, vicRow.findViewById(R.id.iv_vip).getVisibility());
        assertEquals("Bob", text(bobRow, R.id.item_chat_list_name));
        assertEquals(AGE_1995, text(bobRow, R.id.item_chat_list_age));
        assertEquals("Hello Alice", text(bobRow, R.id.item_chat_list_des));
        // The time shows as two digits, a colon and two digits.
        assertTrue(text(bobRow, R.id.item_chat_list_time).matches("\\d\\d:\\d\\d"));
        assertEquals("1", text(bobRow, R.id.item_chat_list_number));
        // Only the row of the VIP sender shows the badge.
        assertEquals(View.INVISIBLE, bobRow.findViewById(R.id.iv_vip).getVisibility());

        bobRow.performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens with Bob's IM identity, and a second later his unread count is zero.
        assertEquals(im(bob), chat.getStringExtra("identify"));
        pass(1000);
        assertEquals(0, new TIMConversationExt(TIMManager.getInstance().getConversation(TIMConversationType.C2C, im(bob)))
                .getUnreadMessageNum());

        // A long press confirmed with the dialog's positive button deletes Vic's conversation from
        // both the list and IM.
        vicRow.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(1000);
        assertEquals(1, count(list));
        assertEquals(im(bob), TIMManagerExt.getInstance().getConversationList().get(0).getPeer());
        assertEquals(1, TIMManagerExt.getInstance().getConversationList().size());
    }

    @Test
    public void aReloadWhileTheDeleteDialogIsOpenKeepsEachRowsFaceAndDeletesTheLongPressedPeer() throws Exception {
        JSONObject bob = peer("5550101", "Bob");
        // Bob gets an avatar, and his user JSON is re-read so it carries it.
        upload("changeAvatar", bob.getString("token"), "a.png", png());
        bob.put("user", get("userInfo", bob.getString("token")).getJSONObject("data"));
        JSONObject vic = peer("5550103", "Vic");
        says(bob, "Hello Alice");
        says(vic, "Hi");
        MainActivity main = openMain();
        RecyclerView list = chatTab(main).findViewById(R.id.fragment_chat_list_view);
        settle(() -> list.getChildCount() == 2 && face(list.getChildAt(1)) != null
                && face(list.getChildAt(1)).getHeight() > face(list.getChildAt(1)).getWidth()); // Bob's 40x60 picture
        // Bob's bitmap is kept to compare with what Vic's row shows after the rows rebind.
        Bitmap bobsFace = face(list.getChildAt(1));
        list.getChildAt(1).performLongClick(); // Bob's row, below Vic's

        // A new message from Bob while the dialog is open, followed by signing in as me again,
        // reloads the list and moves Bob to the top.
        says(bob, "Still there?");
        signInIm(me);
        settle(() -> "Bob".equals(text(list.getChildAt(0), R.id.item_chat_list_name)));
        pass(1000);
        assertEquals("Vic", text(list.getChildAt(1), R.id.item_chat_list_name));
        // Vic's row must not reuse the bitmap of the row it replaced.
        assertNotSame("Vic has no face; his row shows none of Bob's", bobsFace, face(list.getChildAt(1)));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm above must delete Bob, the peer who was long-pressed, even though his row
        // has moved; Vic's conversation remains.
        pass(1000);
        assertEquals(1, TIMManagerExt.getInstance().getConversationList().size());
        assertEquals(im(vic), TIMManagerExt.getInstance().getConversationList().get(0).getPeer());
        assertEquals("Vic", text(list.getChildAt(0), R.id.item_chat_list_name));
    }

    @Test
    public void chatListEmptiesWhenItsLastConversationIsDeletedElsewhere() throws Exception {
        JSONObject bob = peer("5550101", "Bob");
        says(bob, "Hello Alice");
        View tab = chatTab(openMain());
        RecyclerView list = tab.findViewById(R.id.fragment_chat_list_view);
        settle(() -> count(list) == 1);

        // The conversation is deleted in IM directly, not through the list.
        TIMManagerExt.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, im(bob));
        // Returning to the chat page reloads it, which empties the list and shows no_chat_desc.
        page(tab, R.id.chating);
        assertEquals(0, count(list));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_chat_desc).getVisibility());
    }

    @Test
    public void aClosedMainScreenLeavesNoChatListOnTheMessageEvents() throws Exception {
        openMain(); // signs in as the app does
        // The observer count on MessageEvent before a second MainActivity registers its chat list.
        int before = MessageEvent.getInstance().countObservers();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening the chat tab creates that screen's chat list.
        chatTab(again.get());
        again.pause().stop().destroy();
        // Destroying the screen must drop its chat list's observer, bringing the count back to
        // where it was.
        assertEquals(before, MessageEvent.getInstance().countObservers());
    }

    @Test
    public void matchRowOpensChatAndLongPressUnmatches() throws Exception {
        JSONObject bob = peer("5550101", "Bob");
        match(bob);
        MainActivity main = openMain();
        View tab = chatTab(main);
        page(tab, R.id.matches);
        RecyclerView list = tab.findViewById(R.id.fragment_matches_recycler);
        settle(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Bob", text(row, R.id.item_matches_name));
        assertEquals(AGE_1995, text(row, R.id.item_matches_age));
        // An unopened match shows the new marker.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_matches_new).getVisibility());

        row.performClick();
        assertEquals(im(bob), shadowOf(main).getNextStartedActivity().getStringExtra("identify"));

        // The long press must not also act as a tap.
        press(row);
        assertNull("the long press opens no chat", shadowOf(main).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming unmatches: the row goes, a toast confirms it, and the server's match list is
        // empty.
        settle(() -> count(list) == 0);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.unmatch_success)));
        assertEquals(0, list("matches").length());
    }

    @Test
    public void likedMeSwipesLikeOrPassAndAMatchOpensMatchScreen() throws Exception {
        JSONObject carol = peer("5550102", "Carol");
        likes(carol, me);
        likes(peer("5550104", "Dan"), me);
        MainActivity main = openMain();
        View tab = chatTab(main);
        page(tab, R.id.liked_me);
        RecyclerView cards = tab.findViewById(R.id.fragment_liked_me_recycler);
        settle(() -> cards.getChildCount() == 2);
        assertEquals("Carol," + AGE_1995, text(cards.getChildAt(0), R.id.item_liked_me_name_and_age));

        // Swiping right by 400 likes Carol, who already liked me, so MatchActivity opens with her
        // IM identity.
        swipe(cards.getChildAt(0), 400);
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent matched = shadowOf(main).getNextStartedActivity();
        assertEquals(MatchActivity.class.getName(), matched.getComponent().getClassName());
        assertEquals(im(carol), matched.getStringExtra("key_identify"));
        pass(1000);
        // Dan's card was bound second and is now the first.
        assertEquals("Dan," + AGE_1995, text(cards.getChildAt(0), R.id.item_liked_me_name_and_age));
        // Swiping left passes on Dan without a match, which empties both the cards and the
        // server's likedMe list.
        swipe(cards.getChildAt(0), -400);
        settle(() -> count(cards) == 0);
        settle(() -> list("likedMe").length() == 0);
        assertEquals(1, list("matches").length());
        // The pass starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Send opens the chat with Carol and closes the match screen, while keep swiping only
        // closes it.
        MatchActivity send = Robolectric.buildActivity(MatchActivity.class, matched).setup().get();
        send.findViewById(R.id.layout_send).performClick();
        assertEquals(im(carol), shadowOf(send).getNextStartedActivity().getStringExtra("identify"));
        assertTrue(send.isFinishing());
        MatchActivity keepSwiping = Robolectric.buildActivity(MatchActivity.class, matched).setup().get();
        keepSwiping.findViewById(R.id.layout_swiping).performClick();
        assertTrue(keepSwiping.isFinishing());
        assertNull(shadowOf(keepSwiping).getNextStartedActivity());
    }

    @Test
    public void cardTapOpensDetailWhoseLikeNopeAndSuperLikeComeBackAsSwipes() throws Exception {
        JSONObject[] likers = {peer("5550102", "Carol"), peer("5550104", "Dan"), peer("5550105", "Eve")};
        for (JSONObject liker : likers) {
            likes(liker, me);
        }
        MainActivity main = openMain();
        View tab = chatTab(main);
        page(tab, R.id.liked_me);
        RecyclerView cards = tab.findViewById(R.id.fragment_liked_me_recycler);
        settle(() -> cards.getChildCount() == 3);
        int[] buttons = {R.id.btn_like, R.id.btn_nope, R.id.btn_superLike};
        for (int i = 0; i < 3; i++) {
            // A tap opens the detail screen for a result; that screen is built here from the same
            // intent.
            tap(cards.getChildAt(0));
            ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
            TravelDetailForLikeMeActivity detail = Robolectric.buildActivity(TravelDetailForLikeMeActivity.class,
                    opened.intent).setup().get();
            assertEquals(likers[i].getJSONObject("user").getString("name"), text(detail.getWindow().getDecorView(), R.id.tv_name));
            // Like, nope and super like go to Carol, Dan and Eve in turn.
            detail.findViewById(buttons[i]).performClick();
            // The detail's result is handed back to main as if it had returned, and main treats it
            // as the matching swipe, removing the top card.
            shadowOf(main).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
            final int left = 2 - i;
            settle(() -> count(cards) == left);
            pass(1000);
        }
        // Like and super like each make a match, because both peers liked me first; nope makes
        // none. The server's match order is not fixed, so both name orders are accepted.
        settle(() -> list("matches").length() == 2);
        assertEquals(0, list("likedMe").length());
        String names = list("matches").getJSONObject(0).getString("name") + list("matches").getJSONObject(1).getString("name");
        assertTrue(names.equals("CarolEve") || names.equals("EveCarol"));
    }

    @Test
    public void dayLikeLimitShowsCountdownUntilItsTimeHasCome() throws Exception {
        likes(peer("5550102", "Carol"), me);
        likes(peer("5550104", "Dan"), me);
        // me likes DAILY_LIKES - 1 new peers, with phones from 5550211 upward, which leaves one
        // like for the day.
        for (int i = 1; i < BackendServer.DAILY_LIKES; i++) {
            likes(me, peer("55502" + (10 + i), "P" + i));
        }
        MainActivity main = openMain();
        View tab = chatTab(main);
        page(tab, R.id.liked_me);
        RecyclerView cards = tab.findViewById(R.id.fragment_liked_me_recycler);
        settle(() -> cards.getChildCount() == 2);
        swipe(cards.getChildAt(0), 400); // the day's last like: the reply sets the limit
        // The limit is set from the reply, so the test waits for it.
        settle(() -> SessionState.likeLimited);
        pass(1000);

        // With the limit set, a swipe opens MaxCountDialog instead of liking.
        swipe(cards.getChildAt(0), 400);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaxCountDialog && dialog.isShowing());
        // The dialog counts down in the form 00h:00m:00s.
        settle(() -> text(dialog.getWindow().getDecorView(), R.id.tv_time).matches("\\d\\dh:\\d\\dm:\\d\\ds"));
        pass(1000);
        // Dan's card stays.
        assertEquals(1, count(cards));
        dialog.findViewById(R.id.layout_ok).performClick();
        // The value is recorded after OK closes the dialog, to check that it no longer changes.
        String left = text(dialog.getWindow().getDecorView(), R.id.tv_time);
        pass(2500);
        assertEquals("no tick after the dialog is gone", left, text(dialog.getWindow().getDecorView(), R.id.tv_time));

        SessionState.nextLikeTime = System.currentTimeMillis() - 1000; // the limit's end has passed
        // Once the end has passed, the swipe likes Dan without showing a new dialog.
        swipe(cards.getChildAt(0), 400);
        settle(() -> count(cards) == 0);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void messagesFromAPeerLightTheChatDotAndTheUnreadCount() throws Exception {
        JSONObject bob = peer("5550101", "Bob");
        match(bob);
        MainActivity main = openMain();
        // Two messages arrive while main is open; signing in again as me follows them.
        says(bob, "Hello Alice", "Are you there?");
        signInIm(me);
        pass(1000);
        View dot = main.findViewById(R.id.main_button_chat_dot);
        // The dot on the chat button lights up on main.
        assertEquals(View.VISIBLE, dot.getVisibility());

        View tab = chatTab(main);
        // Opening the chat tab hides that dot, while the tab's own new_msg_dot stays lit and the
        // row shows 2 unread.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        RecyclerView list = tab.findViewById(R.id.fragment_chat_list_view);
        settle(() -> list.getChildCount() == 1);
        assertEquals("2", text(list.getChildAt(0), R.id.item_chat_list_number));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.new_msg_dot).getVisibility());

        says(bob, "Hello?");
        signInIm(me);
        // A third message raises the count to 3 and becomes the row's text.
        settle(() -> "3".equals(text(list.getChildAt(0), R.id.item_chat_list_number)));
        assertEquals("Hello?", text(list.getChildAt(0), R.id.item_chat_list_des));
    }

    @Test
    public void dailyOverlayLikeOpensChatAndLikesBack() throws Exception {
        JSONObject dan = peer("5550104", "Dan");
        likes(dan, me);
        MainActivity main = openMain();
        ViewGroup root = main.findViewById(R.id.toor_main);
        // The overlay is the last child of toor_main.
        View overlay = root.getChildAt(root.getChildCount() - 1);
        assertEquals("Dan " + main.getString(R.string.suprise_content), text(overlay, R.id.tv_who_like));

        // Like opens a chat with Dan and removes the overlay; because Dan liked me, it also
        // creates a match on the server.
        overlay.findViewById(R.id.layout_like).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(im(dan), chat.getStringExtra("identify"));
        assertEquals(-1, root.indexOfChild(overlay));
        settle(() -> list("matches").length() == 1);
    }

    @Test
    public void dailyOverlayClosesAndComesOncePerDay() throws Exception {
        likes(peer("5550104", "Dan"), me);
        MainActivity main = openMain();
        ViewGroup root = main.findViewById(R.id.toor_main);
        View overlay = root.getChildAt(root.getChildCount() - 1);
        // Close removes the overlay.
        overlay.findViewById(R.id.iv_close).performClick();
        assertEquals(-1, root.indexOfChild(overlay));

        // A second main screen on the same day shows no overlay.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(1000);
        assertNull(again.findViewById(R.id.tv_who_like));
    }

    @Test
    public void chatTabWithoutImSignInAsksToLogInAgain() throws Exception {
        keepSession(me); // the IM sign-in never succeeded
        // Built directly, main has not signed in to IM, so tapping the chat button shows
        // main_failed_toast.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_button_chat).performClick();
        pass(1000);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.main_failed_toast)));
    }
}
