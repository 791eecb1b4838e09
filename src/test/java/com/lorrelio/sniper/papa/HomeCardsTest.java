package com.lorrelio.sniper.papa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.chat.ChatActivity;
import com.lorrelio.sniper.event.RefreshDataEvent;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.state.SessionState;
import com.lorrelio.sniper.utils.BusProvider;
import com.lorrelio.sniper.utils.FileUtil;
import com.lorrelio.sniper.widget.FixedTextureVideoView;
import com.lorrelio.sniper.widget.LoginDialog;
import com.lorrelio.sniper.widget.MatchDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The cards tab: the location gate, cards by location and by page, a card's media, and the heart.
 */
public class HomeCardsTest extends HomeCards {

    /**
     * Both location permissions are denied and granted together, and the app's request is checked
     * to list the fine one first.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void cardsTabAsksForLocationThenShowsCardsAndMoreAtTheSearchCard() throws Exception {
        adaSignedIn();
        for (int i = 0; i < 11; i++) {
            man(i, 0, false);
        }
        // Denying before the activity is built makes the cards tab start at the location gate,
        // whose allow button is pressed next.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.but_allow).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code 1 is fed back by hand below, after the grant, so the app's own permission
        // check passes when it reacts.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Eleven men but eleven items: ten people from the first load plus the search card at
        // position 10.
        settle(() -> pager(main).getAdapter().getItemCount() == 11 && card(main, 0) != null);
        assertEquals("Bob0", text(card(main, 0), R.id.name));
        assertEquals("cards show under a clear bar", 0, panelColor(main));

        // Scrolling onto the search card at position 10 loads the next page, so Bob10 takes
        // position 10 and the search card moves to 11.
        scroll(pager(main), 10);
        settle(() -> pager(main).getAdapter().getItemCount() == 12);
        assertEquals("Bob10", text(card(main, 10), R.id.name));

        // Reaching the search card again finds no more people, so the app shows its no-more-data
        // toast instead of adding cards.
        scroll(pager(main), 11);
        settle(() -> RuntimeEnvironment.getApplication().getString(R.string.main_no_mor_data).equals(ShadowToast.getTextOfLatestToast()));
        // The search card turns the bar opaque white and hides the heart, unlike the transparent
        // bar over people.
        assertEquals("the search card has the white bar", 0xffffffff, panelColor(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.img_like).getVisibility());
    }

    @Test
    public void guestPagesByOffsetKeepsItAcrossStartsAndMustSignInToLike() throws Exception {
        for (int i = 0; i < 12; i++) {
            man(i, 0, false);
        }
        MainActivity main = openCards();
        assertEquals(11, pager(main).getAdapter().getItemCount());

        scroll(pager(main), 10);
        settle(() -> pager(main).getAdapter().getItemCount() == 13);
        // After the second page the guest's offset of 10 is saved under the paging preference.
        assertEquals(10, RuntimeEnvironment.getApplication().getSharedPreferences("paging", 0).getInt("paging", -1));

        // A guest's heart opens the login dialog rather than sending a like.
        main.findViewById(R.id.img_like).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);

        MainActivity again = openCards();
        // From offset 10 of twelve men only Bob10 and Bob11 remain, plus the search card.
        assertEquals("a new start goes on from the saved page", 3, pager(again).getAdapter().getItemCount());
        assertEquals("Bob10", text(card(again, 0), R.id.name));
    }

    @Test
    public void cardTapsThroughPhotosPlaysTheVideoWithSoundAndShowsTheDistance() throws Exception {
        adaSignedIn();
        man(0, 2, true);
        man(1, 1, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        settle(() -> pager(main).getAdapter().getItemCount() == 3 && card(main, 0) != null);
        View card = card(main, 0);
        FixedTextureVideoView video = card.findViewById(R.id.portrait_video);
        // Ada is at 48.85, 2.35 and each man at 48.86, 2.36, which the card shows as 1.33.
        assertEquals("1.33", text(card, R.id.tv_distance));
        // The first photo must be loaded before taps can step through the media.
        settle(() -> ((android.widget.ImageView) card.findViewById(R.id.portrait)).getDrawable() != null);

        // Bob0 has two photos then a video: the first right tap shows the second photo, the second
        // right tap shows and plays the video.
        tap(card, true);
        assertEquals(View.VISIBLE, card.findViewById(R.id.portrait).getVisibility());
        tap(card, true);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.portrait).getVisibility());
        assertTrue("the video plays", video.isPlaying());
        // The base class sets soundOn to false before each test, so the video starts at volume 0.
        assertEquals("muted at first", 0f, shadowOf(video.getMediaPlayer()).getLeftVolume(), 0);

        card.findViewById(R.id.video_sound).performClick();
        assertEquals(1f, shadowOf(video.getMediaPlayer()).getLeftVolume(), 0);
        // The sound choice is kept in the static SessionState, not on this card.
        assertTrue(SessionState.soundOn);

        // Pausing and resuming the activity stops and restarts the card's video.
        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        assertTrue("the video plays again after coming back", video.isPlaying());

        // Stepping back from the video to the second photo stops playback; two right taps then
        // pass the video and turn the pager to Bob1.
        tap(card, false);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, card.findViewById(R.id.portrait).getVisibility());
        tap(card, true);
        tap(card, true);
        assertEquals("a tap past the last photo turns to the next card", 1, ((com.lorrelio.sniper.widget.RecyclerViewPager) pager(main)).getCurrentPosition());
    }

    @Test
    public void heartLikesTheCardAndAMutualLikeOpensTheChat() throws Exception {
        adaSignedIn();
        JSONObject bob = man(0, 1, false);
        man(1, 1, false);
        get("like?type=1&user_id=" + id(ada), token(bob));
        MainActivity main = openCards();

        main.findViewById(R.id.img_like).performClick();
        settle(() -> ShadowDialog.getLatestDialog() instanceof MatchDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bob0", names(get("matches", token(ada))));
        // Lets the liked card's exit finish before reading the new first card.
        pass(400);
        assertEquals("the liked card leaves", "Bob1", text(card(main, 0), R.id.name));

        Dialog match = ShadowDialog.getLatestDialog();
        // The match dialog's send button opens the chat with Bob's IM username as the identify
        // extra.
        match.findViewById(R.id.layout_send).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.getJSONObject("user").getString("imUsername"), chat.getStringExtra("identify"));
    }

    @Test
    public void likeLimitIsSetByTheLikeReplyAndByTheNextCards() throws Exception {
        adaSignedIn();
        man(0, 0, false);
        // Ada has already liked nineteen men; the unliked Bob0 is the card she sees, and her heart
        // press is her twentieth like.
        for (int i = 1; i < 20; i++) {
            get("like?type=1&user_id=" + id(man(i, 0, false)), token(ada));
        }
        MainActivity main = openCards();
        assertFalse(SessionState.likeLimited);

        main.findViewById(R.id.img_like).performClick();
        settle(() -> SessionState.likeLimited);
        assertTrue("limited until tomorrow", SessionState.nextLikeTime > System.currentTimeMillis());
        pass(400);
        // When the like reply limits her, no match dialog opens.
        assertNull(ShadowDialog.getLatestDialog());

        // Clearing the static flag and adding a new man shows that the card list reply on its own
        // sets the limit again.
        SessionState.likeLimited = false;
        man(20, 0, false);
        openCards();
        assertTrue("the cards' reply says limited", SessionState.likeLimited);
    }

    @Test
    public void distanceShowsTenthsOfAKilometreAndHidesFarOrUnknownPlaces() throws Exception {
        adaSignedIn();
        // One man at Ada's own spot, one far away, and one with empty coordinates overwrite the
        // position man gave them.
        String[] places = {"latitude=48.85&longitude=2.35", "latitude=52.52&longitude=13.40", "latitude=&longitude="};
        for (int i = 0; i < places.length; i++) {
            get("updateInfo?" + places[i], token(man(i, 0, false)));
        }
        MainActivity main = openCards();
        // Zero distance is shown as 0.1, not 0.
        assertEquals("the same place shows 0.1", "0.1", text(card(main, 0), R.id.tv_distance));
        for (int i = 1; i < places.length; i++) {
            scroll(pager(main), i);
            assertEquals(View.GONE, card(main, i).findViewById(R.id.layout_distance).getVisibility());
        }
    }

    /**
     * The home cache file is written before the activity starts, holding one user without a photos
     * field and one with a photo.
     */
    @Test
    public void cardsLeftInTheHomeCacheShowAndShowAgainAfterARefresh() throws Exception {
        adaSignedIn();
        JSONObject noPhotoList = man(0, 0, false).getJSONObject("user");
        noPhotoList.remove("photos"); // as the cache keeps a card whose photos were null
        JSONArray cache = new JSONArray().put(noPhotoList).put(man(1, 1, false).getJSONObject("user"));
        Files.write(Paths.get(FileUtil.getHomeCacheDataJsonFilePath()), cache.toString().getBytes(StandardCharsets.UTF_8));
        MainActivity main = openCards();
        // The two cached users plus the search card.
        assertEquals(3, pager(main).getAdapter().getItemCount());

        // After the refresh the count and order are unchanged, with Bob0 still first.
        BusProvider.getInstance().post(new RefreshDataEvent()); // as the settings screen does for a new looking-for choice
        pass(500);
        assertEquals(3, pager(main).getAdapter().getItemCount());
        assertEquals("Bob0", text(card(main, 0), R.id.name));
    }

    /**
     * The panel's background must be a ColorDrawable, or the cast throws; transparent reads as 0.
     */
    private static int panelColor(MainActivity main) {
        return ((ColorDrawable) main.findViewById(R.id.panel).getBackground()).getColor();
    }
}
