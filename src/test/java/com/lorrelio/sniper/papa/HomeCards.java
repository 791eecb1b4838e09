package com.lorrelio.sniper.papa;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.TravelDetailActivity;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.state.SessionState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The home cards' host for the papa and activity tests: people on the backend stand-in, the cards
 * tab, and touches on a card as a finger gives them.
 */
public abstract class HomeCards extends AppTest {

    /** The viewer: Ada, a woman looking for men, in Paris. */
    protected JSONObject ada;

    @Before
    public void playableVideos() {
        // Every video the stand-in serves is a minute long for the framework's player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SessionState.soundOn = false;
    }

    /** Ada signs up at 48.85, 2.35 and her session is kept on the device. */
    protected void adaSignedIn() throws Exception {
        ada = signUp("5550300", "Ada", "2", "1");
        get("updateInfo?latitude=48.85&longitude=2.35", token(ada));
        ada.put("user", get("userInfo", token(ada)).getJSONObject("data"));
        keepSession(ada);
    }

    /** Bob<i>, a man looking for women about 1.33 km from Ada, with profile text and the given media. */
    protected JSONObject man(int i, int photos, boolean video) throws Exception {
        JSONObject man = signUp("55503" + (10 + i), "Bob" + i, "1", "2");
        get("updateInfo?school=Uni" + i + "&work=Cook&desc=Hello&latitude=48.86&longitude=2.36", token(man));
        for (int p = 0; p < photos; p++) {
            upload("uploadPhoto", token(man), "p" + p + ".png", png());
        }
        if (video) {
            upload("addVideo", token(man), "v.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        man.put("user", get("userInfo", token(man)).getJSONObject("data"));
        return man;
    }

    protected static String token(JSONObject session) throws Exception {
        return session.getString("token");
    }

    protected static String id(JSONObject session) throws Exception {
        return session.getJSONObject("user").getString("id");
    }

    /** The users listed under data.list of a backend reply, by name. */
    protected static String names(JSONObject reply) throws Exception {
        JSONArray list = reply.getJSONObject("data").getJSONArray("list");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            names.append(list.getJSONObject(i).getString("name")).append(' ');
        }
        return names.toString().trim();
    }

    /** The app started from its main screen, with the cards tab loaded. */
    protected static MainActivity openCards() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(() -> pager(main).getAdapter().getItemCount() > 1 && card(main, 0) != null);
        return main;
    }

    protected static RecyclerView pager(MainActivity main) {
        return main.findViewById(R.id.recyclerView);
    }

    protected static View card(MainActivity main, int position) {
        return pager(main).getLayoutManager().findViewByPosition(position);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A smooth scroll of the pager to a page, left to settle. */
    protected static void scroll(RecyclerView pager, int position) throws InterruptedException {
        pager.smoothScrollToPosition(position);
        pass(2000);
    }

    /** A tap on a card's left or right half. */
    protected static void tap(View card, boolean right) throws InterruptedException {
        View gestures = card.findViewById(R.id.gestureView);
        float x = right ? gestures.getWidth() * 0.8f : gestures.getWidth() * 0.2f;
        long t = SystemClock.uptimeMillis();
        gestures.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        gestures.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, 200, 0));
        pass(500);
    }

    /** A 150 px swipe up on the current card; answers the detail screen it opens, started. */
    protected static TravelDetailActivity swipeUp(MainActivity main, View card) throws InterruptedException {
        View gestures = card.findViewById(R.id.gestureView);
        long t = SystemClock.uptimeMillis();
        gestures.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 350; y >= 250; y -= 50) {
            gestures.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        gestures.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 250, 0));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no detail screen", started);
        detailRequest = started.intent;
        TravelDetailActivity detail = Robolectric.buildActivity(TravelDetailActivity.class, started.intent).setup().get();
        pass(500);
        return detail;
    }

    private static Intent detailRequest;

    /** A button of the detail screen pressed, its exit played, and its result handed back to the cards. */
    protected static void leave(MainActivity main, TravelDetailActivity detail, int button) throws InterruptedException {
        detail.findViewById(button).performClick();
        pass(400);
        shadowOf(main).receiveResult(detailRequest, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        pass(600);
    }
}
