/*
 * Drives the profile detail screen end to end under Robolectric, starting from the card stack.
 * Each test signs Ada in and sets up profiles with the inherited helpers, then opens the cards and
 * swipes a card up into TravelDetailActivity. The assertions read the detail views and the server
 * answers that get returns, such as each token's likedMe list. The private helpers do three jobs:
 * playing checks a video row, instagramToken takes an access token from an authorize redirect, and
 * pinch sends a raw two-finger gesture. The image must already have a drawable before pinch sends
 * its gesture.
 */
package com.lorrelio.sniper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.papa.HomeCards;
import com.lorrelio.sniper.widget.FixedTextureVideoView;
import com.lorrelio.sniper.widget.ZoomRelativeLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * The profile detail screen opened from a card: its text and media, share and report, its buttons
 * acting back on the cards, and the Instagram gallery with the zoomable photo.
 */
public class ProfileDetailTest extends HomeCards {

    /**
     * Checks the detail's text, photos, share and report, then checks that a like made from the
     * detail reaches the server and moves the cards on.
     */
    @Test
    public void swipeUpShowsTheProfileAndItsLikeComesBackToTheCards() throws Exception {
        adaSignedIn();
        JSONObject bob = man(0, 2, true);
        man(1, 1, false);
        MainActivity main = openCards();
        // The tap moves card 0 off its first photo, which is why the detail is expected to open at
        // image position 1.
        tap(card(main, 0), true);

        TravelDetailActivity detail = swipeUp(main, card(main, 0));
        assertEquals(1, detail.getIntent().getIntExtra(TravelDetailActivity.IMAGE_POSITION_IN_KEY, -1));
        assertEquals("shown once the enter animation ends", View.VISIBLE, detail.findViewById(R.id.blur).getVisibility());
        assertEquals("Bob0", text(detail.getWindow().getDecorView(), R.id.tv_name));
        // The expected age is the current year minus 1995, so this assertion stays right as the
        // clock moves on.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1995), text(detail.getWindow().getDecorView(), R.id.tv_age));
        assertEquals("Uni0", text(detail.getWindow().getDecorView(), R.id.tv_education));
        assertEquals("Cook", text(detail.getWindow().getDecorView(), R.id.tv_work));
        assertEquals("Hello", text(detail.getWindow().getDecorView(), R.id.tv_desc));
        assertEquals(detail.getString(R.string.travel_detail_distance, "1.33"), text(detail.getWindow().getDecorView(), R.id.tv_distance));
        RecyclerView photos = detail.findViewById(R.id.recycler_content);
        // The list holds three entries, and the last one (position 2) must be a video that is both
        // visible and playing.
        assertEquals(3, photos.getAdapter().getItemCount());
        assertTrue("the video plays", playing(photos, 2));

        detail.findViewById(R.id.layout_share).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // A chooser carries the real share intent in EXTRA_INTENT, so the text is read from that
        // inner intent and must begin with share_title.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).startsWith(detail.getString(R.string.share_title)));
        // img_more opens a dialog, and its positive button sends the report; the report_success
        // toast appears only after pass(100).
        detail.findViewById(R.id.img_more).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(100);
        assertEquals(detail.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());

        // Leaving through btn_like must put Ada into Bob's likedMe list. settle is given that
        // condition because the request can finish after the detail closes, and then Bob1 is on
        // top.
        leave(main, detail, R.id.btn_like);
        settle(() -> names(get("likedMe", token(bob))).equals("Ada"));
        assertEquals("Bob1", text(card(main, 0), R.id.name));
    }

    /**
     * Checks that undo with nothing to restore leaves the adapter unchanged, and that close, nope
     * and super like from the detail act on the card underneath.
     */
    @Test
    public void detailCloseNopeAndSuperLikeActOnTheCardsAndUndoBringsBackTheLast() throws Exception {
        adaSignedIn();
        JSONObject bob = man(0, 1, false);
        JSONObject bob1 = man(1, 1, false);
        // The next line makes Bob0 like Ada before the cards open, so Ada's likedMe starts as
        // "Bob0" and the nope can be seen removing him.
        man(2, 1, false);
        get("like?type=1&user_id=" + id(ada), token(bob));
        MainActivity main = openCards();
        main.findViewById(R.id.btn_back).performClick();
        pass(100);
        // The adapter holds three profiles plus one more item, and an undo before any swipe must
        // keep that count at 4.
        assertEquals("undo with nothing to restore", 4, pager(main).getAdapter().getItemCount());

        // img_close leaves without a verdict: Bob0 stays on top and his like of Ada survives.
        leave(main, swipeUp(main, card(main, 0)), R.id.img_close);
        assertEquals("Bob0", text(card(main, 0), R.id.name));
        assertEquals("Bob0", names(get("likedMe", token(ada))));

        // A nope from the detail shows Bob1 next, and Ada's likedMe must then become empty.
        leave(main, swipeUp(main, card(main, 0)), R.id.btn_nope);
        assertEquals("Bob1", text(card(main, 0), R.id.name));
        settle(() -> names(get("likedMe", token(ada))).isEmpty());

        // Undo after the nope brings Bob0 back to position 0 and the adapter back to 4 items.
        main.findViewById(R.id.btn_back).performClick();
        pass(300);
        assertEquals("Bob0", text(card(main, 0), R.id.name));
        assertEquals(4, pager(main).getAdapter().getItemCount());

        tap(card(main, 0), true);
        // This time the detail comes from card 1. A super like there must add Ada to Bob1's
        // likedMe, and position 1 then shows Bob2.
        leave(main, swipeUp(main, card(main, 1)), R.id.btn_superLike);
        settle(() -> names(get("likedMe", token(bob1))).equals("Ada"));
        assertEquals("Bob2", text(card(main, 1), R.id.name));
    }

    /**
     * Checks that a profile with Instagram turned on shows its photos in pages and that a tapped
     * photo opens zoomable and closable.
     */
    @Test
    public void instagramPhotosPageInTheProfileAndOneOpensZoomable() throws Exception {
        adaSignedIn();
        JSONObject bob = man(0, 7, false);
        // The next line turns Instagram on for Bob. It sends the id as the token text before its
        // first '.', so a token like "123.abc" gives the id "123".
        String instagram = instagramToken();
        get("updateInfo?isInsPhotoOn=1&instgramId=" + instagram.substring(0, instagram.indexOf('.')) + "&instgramToken=" + instagram, token(bob));
        MainActivity main = openCards();

        TravelDetailActivity detail = swipeUp(main, card(main, 0));
        settle(() -> detail.findViewById(R.id.tv_ins).getVisibility() == View.VISIBLE);
        ViewPager pages = detail.findViewById(R.id.viewpager_ins);
        // Two pages, with six thumbnails on the first and one on the second, as the assertions on
        // the next lines expect.
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ins_indicator).getVisibility());
        pass(300);
        RecyclerView first = pages.getChildAt(0).findViewById(R.id.recycler_ins);
        assertEquals(6, first.getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) pages.getChildAt(1).findViewById(R.id.recycler_ins)).getAdapter().getItemCount());

        // Tapping the second thumbnail must pass that photo's "pic" (index 1 of Bob's photos) to
        // ImageDetailActivity as extra_key.
        first.getChildAt(1).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(bob.getJSONObject("user").getJSONArray("photos").getJSONObject(1).getString("pic"), open.getStringExtra("extra_key"));
        ImageDetailActivity big = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        // The pinch is sent only after the image has a drawable.
        settle(() -> ((ImageView) big.findViewById(R.id.image)).getDrawable() != null);
        ZoomRelativeLayout zoom = big.findViewById(R.id.zoomLayout);
        pinch(zoom);
        // A spread of about eight times the finger distance, as in pinch, must raise the zoom
        // scale above 1.5.
        assertTrue("pinched open", zoom.getZoomScale() > 1.5f);
        big.findViewById(R.id.view_close).performClick();
        assertTrue(big.isFinishing());
    }

    /** Whether the video of this detail photo plays once the pager has scrolled to it. */
    private static boolean playing(RecyclerView photos, int position) throws InterruptedException {
        // findViewByPosition returns null for a row that has not been laid out, so the
        // assertNotNull shows the scroll really reached the position.
        scroll(photos, position);
        View item = photos.getLayoutManager().findViewByPosition(position);
        assertNotNull(item);
        FixedTextureVideoView video = item.findViewById(R.id.portrait_video);
        return video.getVisibility() == View.VISIBLE && video.isPlaying();
    }

    /** An Instagram account linked as the app's sign-in page does it; answers its access token. */
    private static String instagramToken() throws Exception {
        // Redirects are not followed, so the authorize response itself is kept and its Location
        // header (redirect_uri plus the token) can be read.
        HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.instagram_url)
                + "oauth/authorize?redirect_uri=app://done").openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location.substring(location.indexOf("access_token=") + "access_token=".length());
    }

    /** Two fingers put down close together and spread apart. */
    private static void pinch(View view) {
        // Finger 0 keeps the default pointer id 0 and finger 1 gets id 1, so the view can tell the
        // two pointers apart.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        long t = SystemClock.uptimeMillis();
        // Each row is finger 0's x and y, then finger 1's x and y. The fingers start 20 px apart
        // on each axis (about 28 px apart) and end 160 px apart (about 226 px), a spread of
        // roughly eight times.
        float[][] steps = {{150, 200, 170, 220}, {150, 200, 170, 220}, {120, 170, 200, 250}, {80, 130, 240, 290}};
        // The second event is the pointer-down of finger 1, with its pointer index 1 shifted into
        // the action bits. The two rows after it are moves.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int f = 0; f < 2; f++) {
                at[f].x = steps[i][2 * f];
                at[f].y = steps[i][2 * f + 1];
                at[f].pressure = 1;
                at[f].size = 1;
            }
            // All events share downTime t and are 20 ms apart. The first event carries only finger
            // 0 and the others carry both. The trailing arguments are meta and button state 0,
            // precision 1 and 1, and zero device, edge flags, source and flags.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], i == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
