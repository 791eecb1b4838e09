/*
 * Robolectric tests for the personal tab of the main screen and the screens it opens: the profile
 * preview, profile editing, about-me, the Instagram connection, settings and the VIP pages. Each
 * test creates accounts and server data with signUp, get and upload, keeps a session, and opens
 * activities through start so that closeScreens can tear them down. It then checks views, started
 * intents, toasts, dialogs, the UserInfo preferences, and the userInfo record read back from the
 * server. placeDevice runs before each test; it clears static flags and puts the device at a fixed
 * Paris fix, which ParisGeocoder turns into one address for the settings checks.
 */
package com.lorrelio.sniper.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.InsLoginActivity;
import com.lorrelio.sniper.activity.VideoPlayActivity;
import com.lorrelio.sniper.event.RefreshDataEvent;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.model.UserInfoFromService;
import com.lorrelio.sniper.personal.select.SelectActivity;
import com.lorrelio.sniper.utils.BusProvider;
import com.lorrelio.sniper.utils.ResProvider;
import com.lorrelio.sniper.widget.FixedTextureVideoView;
import com.squareup.otto.Subscribe;
import com.tencent.imsdk.TIMManager;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Own profile, its preview and editing, settings and the VIP pages, from the personal tab. */
@Config(shadows = PersonalTest.ParisGeocoder.class)
public class PersonalTest extends AppTest {

    /** The device's geocoder answers Paris for any place. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.FRANCE);
            // The settings tests compare tv_address and the server's city and country against
            // these two values.
            a.setAdminArea("Ile-de-France");
            a.setCountryCode("FR");
            a.setLatitude(lat);
            a.setLongitude(lon);
            return Collections.singletonList(a);
        }
    }

    /** Counts the "reload the home cards" events. */
    public static class Reloads {
        /**
         * Number of RefreshDataEvent posts received while this instance is registered; a new
         * instance starts at zero.
         */
        int count;

        /**
         * Otto calls this for each RefreshDataEvent posted on the bus while the instance is
         * registered. The unchanged-settings test registers one around the screen's whole lifetime
         * and expects the count to stay at zero.
         */
        @Subscribe
        public void on(RefreshDataEvent event) {
            count++;
        }
    }

    /**
     * Controllers of every activity opened through start, in opening order. Controllers built
     * directly with Robolectric.buildActivity are not in this list, and the tests that build them
     * destroy them themselves.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Screens left open would stay on the bus and answer the next test's events. */
    @After
    public void closeScreens() {
        // Each screen is paused, stopped and destroyed in lifecycle order.
        for (ActivityController<?> controller : started) {
            // A screen the test already finished or destroyed may throw here; the exception is
            // swallowed so that the remaining controllers still get closed.
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // destroyed by the test itself
            }
        }
    }

    @Before
    public void placeDevice() throws Exception {
        // This static flag outlives a single test. Resetting it keeps a flag left by an earlier
        // test from satisfying this test's settle on avatar loading.
        PersonalFragment.avatarLoaded = false;
        // The static head bitmap is cleared for the same reason, so the preview cannot show an
        // image left by another test.
        PerDataActivity.headBitmap = null;
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A network-provider fix at 48.85, 2.35 stamped with the current time. The settings tests
        // later expect latitude "48.85" both in preferences and on the server.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        // Enables the network provider and hands it the fix, so location lookups made by the
        // screens under test receive this position.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void personalTabShowsNameAgeSchoolWorkLikesCompletionAndAvatar() throws Exception {
        // The test later expects the age text to be the current year minus 1995.
        JSONObject me = signUp("5550501", "Ada", "2", "1");
        String token = me.getString("token");
        get("updateInfo?school=MIT&work=Engineer", token);
        get("like?type=1&user_id=" + me.getJSONObject("user").getString("id"), signUp("5550502", "Bob", "1", "2").getString("token"));
        // Uploading an avatar is what leads to iv_head being shown and the default head being
        // hidden.
        upload("changeAvatar", token, "a.png", png());
        MainActivity main = personalTab(me);
        // Waits for the fragment's static avatar flag, which placeDevice reset to false.
        settle(() -> PersonalFragment.avatarLoaded);

        assertEquals("Ada", text(main, R.id.tv_name));
        // The expected age is derived from the calendar at run time (current year minus 1995), so
        // the assertion holds in any year the test runs.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1995), text(main, R.id.tv_age));
        assertEquals("MIT", text(main, R.id.tv_school));
        assertEquals("Engineer", text(main, R.id.tv_job));
        assertEquals("1", text(main, R.id.tv_likedMe_count));
        assertEquals(75, ((ProgressBar) main.findViewById(R.id.pb_profile)).getProgress());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_head).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_head_defaulr).getVisibility());
    }

    @Test
    public void previewGrowsAvatarIntoPagerOfPhotoAndVideoWithDetailsAndShare() throws Exception {
        JSONObject me = signUp("5550511", "Ada", "2", "1");
        String token = me.getString("token");
        get("updateInfo?school=MIT&work=Engineer&desc=Hello", token);
        // The avatar, one photo and a four-byte video are stored on the server before the tab
        // opens.
        upload("changeAvatar", token, "a.png", png());
        upload("uploadPhoto", token, "b.png", png());
        upload("addVideo", token, "v.mp4", new byte[]{0, 0, 0, 1});
        MainActivity main = personalTab(me);
        settle(() -> PersonalFragment.avatarLoaded);
        main.findViewById(R.id.iv_head).performClick();
        // The click only queues an intent; start builds the preview from that intent and registers
        // its controller for teardown.
        PerDataActivity preview = start(PerDataActivity.class, shadowOf(main).getNextStartedActivity());
        DiscreteScrollView pager = preview.findViewById(R.id.recycler_content);
        // The pager turns visible only once its content has arrived, so every check on it waits
        // here first.
        settle(() -> pager.getVisibility() == View.VISIBLE);

        assertEquals(View.INVISIBLE, preview.findViewById(R.id.iv_head_defaulr).getVisibility());
        // Exactly two pages are expected: the photo page first and the video page second.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page(pager, 0).findViewById(R.id.image).getVisibility());
        // Scrolling only requests the move. The second page's view holder exists only after
        // layout, so page(pager, 1) is polled until it is non-null.
        pager.scrollToPosition(1);
        settle(() -> page(pager, 1) != null);
        assertEquals(View.VISIBLE, page(pager, 1).findViewById(R.id.portrait_video).getVisibility());
        assertEquals(View.VISIBLE, page(pager, 1).findViewById(R.id.video_sound).getVisibility());
        assertEquals("Ada", text(preview, R.id.tv_name));
        assertEquals("MIT", text(preview, R.id.tv_education));
        assertEquals("Engineer", text(preview, R.id.tv_work));
        assertEquals("Hello", text(preview, R.id.tv_desc));

        // Sharing starts a chooser. The real share intent is the chooser's EXTRA_INTENT, and its
        // text must contain the app's store id.
        preview.findViewById(R.id.layout_share).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.lorrelio.sniper"));
        // back does not finish the screen at once. isFinishing is still false right after the call
        // and turns true only later, which the settle waits for.
        preview.back(null);
        assertFalse(preview.isFinishing());
        settle(preview::isFinishing);
    }

    @Test
    public void editProfileAddsReplacesAndDeletesPhotosChangesAvatarAndAddsAVideoToWatch() throws Exception {
        JSONObject me = signUp("5550521", "Ada", "2", "1");
        String token = me.getString("token");
        MainActivity main = personalTab(me);
        main.findViewById(R.id.ll_edit_profile).performClick();
        MyProfileActivity edit = start(MyProfileActivity.class, shadowOf(main).getNextStartedActivity());
        ViewGroup items = edit.findViewById(R.id.ll_photos);
        // The picked image is written into the activity's files directory, so the upload reads a
        // real file.
        File photo = file(edit, "pick.png", png());

        // tv_add opens the picker for a result. pick answers it under filePath, and the list grows
        // only once the upload has returned.
        edit.findViewById(R.id.tv_add).performClick();
        pick(edit, "filePath", photo);
        settle(() -> items.getChildCount() == 1);
        edit.findViewById(R.id.tv_add).performClick();
        // Answering the same picker under the video_path key adds a video item instead of a photo.
        pick(edit, "video_path", file(edit, "clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        settle(() -> items.getChildCount() == 2);
        // For the video entry the server record holds the same value in pic and in video.
        JSONObject video = photos(token).getJSONObject(1);
        assertEquals(video.getString("pic"), video.getString("video"));

        // Clicking the video item opens a player with that video's URL under video_path. The
        // player is started through start so it is torn down later.
        items.getChildAt(1).performClick();
        Intent watch = shadowOf(edit).getNextStartedActivity();
        assertEquals(video.getString("video"), watch.getStringExtra("video_path"));
        start(VideoPlayActivity.class, watch);

        // The current first pic is saved so the replacement can be detected by its change.
        String first = photos(token).getJSONObject(0).getString("pic");
        // Clicking a photo item replaces that photo. The settle waits until the server's first pic
        // differs from before and the UserInfo photos preference contains the new value.
        items.getChildAt(0).performClick();
        pick(edit, "filePath", photo);
        settle(() -> !first.equals(pic(token, 0)) && stored("photos").contains(pic(token, 0)));
        // The replaced photo keeps id "1", so a replacement updates the record rather than adding
        // a new one.
        assertEquals("1", photos(token).getJSONObject(0).getString("id"));

        // A long click asks for confirmation in an AlertDialog. Its positive button deletes the
        // photo, leaving only the video, id "2", at index 0.
        items.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> items.getChildCount() == 1);
        assertEquals("2", photos(token).getJSONObject(0).getString("id"));

        // The avatar item reuses the same picker. Once the upload is done, the stored avatar must
        // equal the server's avatar.
        edit.findViewById(R.id.iv_avatar).performClick();
        pick(edit, "filePath", photo);
        settle(() -> !stored("avatar").isEmpty());
        assertEquals(get("userInfo", token).getJSONObject("data").getString("avatar"), stored("avatar"));
    }

    @Test
    public void editProfileSavesAboutMeAndConnectsInstagramThroughItsRedirect() throws Exception {
        JSONObject me = signUp("5550531", "Ada", "2", "1");
        String token = me.getString("token");
        MainActivity main = personalTab(me);
        main.findViewById(R.id.ll_edit_profile).performClick();
        MyProfileActivity edit = start(MyProfileActivity.class, shadowOf(main).getNextStartedActivity());

        edit.findViewById(R.id.ll_about_me).performClick();
        AboutMeActivity about = start(AboutMeActivity.class, shadowOf(edit).getNextStartedActivity());
        ((EditText) about.findViewById(R.id.et_content)).setText("I like hiking");
        assertEquals("487/500", text(about, R.id.tv_count));
        // Commit finishes the about screen right away, while the edit screen's tv_desc changes
        // only after the save comes back.
        about.findViewById(R.id.iv_commit).performClick();
        assertTrue(about.isFinishing());
        settle(() -> text(edit, R.id.tv_desc).equals("I like hiking"));
        assertEquals("I like hiking", get("userInfo", token).getJSONObject("data").getString("desc"));

        edit.findViewById(R.id.ll_instagram).performClick();
        InsLoginActivity ins = start(InsLoginActivity.class, shadowOf(edit).getNextStartedActivity());
        // InsLoginActivity loads an authorize URL into the WebView; the test reads that URL and
        // drives the WebView client by hand.
        WebView web = ins.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String authorize = shadowOf(web).getLastLoadedUrl();
        // An ordinary URL handed to the client is loaded in the WebView itself, as the next
        // assertion shows.
        client.shouldOverrideUrlLoading(web, authorize + "&step=2");
        assertEquals(authorize + "&step=2", shadowOf(web).getLastLoadedUrl());
        // The authorize URL is requested directly with redirects turned off. This reads the
        // redirect target from the Location header without following it.
        HttpURLConnection connection = (HttpURLConnection) new URL(authorize).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // Handing that redirect to the client completes the connection and finishes the login
        // screen.
        client.shouldOverrideUrlLoading(web, redirect);
        settle(ins::isFinishing);

        JSONObject user = get("userInfo", token).getJSONObject("data");
        assertEquals("1", user.getString("isInsPhotoOn"));
        // The saved token is everything after the first '=' in the redirect. For example,
        // "…?code=xyz" gives "xyz".
        assertEquals(redirect.substring(redirect.indexOf('=') + 1), user.getString("instgramToken"));
        assertEquals(user.getString("instgramId"), text(edit, R.id.tv_instagram));
        // A successful connection ends with the submit-success toast.
        assertEquals(ins.getString(R.string.ins_login_submit_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsSendChangesOnLeavingAndTheHomeCardsFollowTheNewLookingFor() throws Exception {
        JSONObject me = signUp("5550541", "Ada", "2", "1");
        String token = me.getString("token");
        // Two other accounts are created; only one of them should end up on the home cards after
        // the looking-for setting is changed.
        signUp("5550542", "Bob", "1", "2");
        signUp("5550543", "Cat", "2", "1");
        MainActivity main = personalTab(me);
        main.findViewById(R.id.iv_settings).performClick();
        // Built directly rather than through start, because the test destroys this controller
        // itself to make the screen send its changes.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        SettingActivity settings = controller.get();
        // Waits for the admin area that ParisGeocoder returned for the placed location.
        settle(() -> text(settings, R.id.tv_address).equals("Ile-de-France"));
        assertEquals("Men", text(settings, R.id.tv_lookingfor));

        settings.findViewById(R.id.ll_choose_sex).performClick();
        // The female row of the sex-choice dialog switches the looking-for label to "Women" at
        // once.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_female).performClick();
        assertEquals("Women", text(settings, R.id.tv_lookingfor));
        SeekBar distance = settings.findViewById(R.id.seekbar_distance);
        // The change listener is driven by hand around setProgress, the way a drag would drive it:
        // start, move to progress 28, stop. The label then reads "30km".
        SeekBar.OnSeekBarChangeListener drag = shadowOf(distance).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(distance);
        distance.setProgress(28);
        drag.onStopTrackingTouch(distance);
        assertEquals("30km", text(settings, R.id.tv_distance));
        // Moving the distance bar by hand leaves the auto-distance switch off.
        assertFalse(((Switch) settings.findViewById(R.id.switch_auto_distance)).isChecked());
        View ages = settings.findViewById(R.id.mySeekbar);
        // A tap at 90% of the age bar's width moves the range end. The test checks only that the
        // end differs from 28 and matches the label.
        touch(ages, ages.getWidth() * 0.9f);
        // Both switches are toggled, so the server should then hold "0" for showMe and messagesOn.
        settings.findViewById(R.id.switch_showme).performClick();
        settings.findViewById(R.id.switch_message).performClick();
        // back alone sends nothing. The changes go out after the controller is destroyed, and the
        // test waits for distanceWithin "30" in the preferences.
        settings.back(null);
        controller.pause().stop().destroy();
        settle(() -> "30".equals(stored("distanceWithin")));
        assertEquals("2", stored("lookingFor"));

        JSONObject user = get("userInfo", token).getJSONObject("data");
        assertEquals("2", user.getString("lookingFor"));
        assertEquals("30", user.getString("distanceWithin"));
        assertEquals("0", user.getString("expansionSearch"));
        // The age label must show the sent range in start-end form.
        assertEquals(user.getString("ageRangeStart") + "-" + user.getString("ageRangeEnd"), text(settings, R.id.tv_age_range));
        assertFalse("28".equals(user.getString("ageRangeEnd")));
        assertEquals("0", user.getString("showMe"));
        assertEquals("0", user.getString("messagesOn"));
        // City, country and latitude come from ParisGeocoder and placeDevice, and they are sent
        // together with the settings.
        assertEquals("Ile-de-France", user.getString("city"));
        assertEquals("FR", user.getString("country"));
        assertEquals("48.85", user.getString("latitude"));

        // Opening the search tab reloads the cards under the new looking-for setting. The settle
        // waits until the first card shows the expected name.
        main.findViewById(R.id.main_button_search).performClick();
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        settle(() -> cards.getChildCount() > 0 && cards.getChildAt(0).findViewById(R.id.name) != null
                && "Cat".equals(((TextView) cards.getChildAt(0).findViewById(R.id.name)).getText().toString()));
        assertEquals(2, cards.getAdapter().getItemCount()); // Cat and the search card
    }

    @Test
    public void settingsLinksAndSignOutToMainWithTheLoginDialog() throws Exception {
        JSONObject me = signUp("5550551", "Ada", "2", "1");
        SettingActivity settings = settingsOf(me, 0);
        assertEquals("Version 1.0", text(settings, R.id.tv_app_version));
        // The two arrays are parallel: the row at each index must open an ACTION_VIEW intent whose
        // data starts with the link at the same index.
        String[] links = {"http://www.company.example/terms.html", "http://www.company.example/privacy.html",
                "market://details?id=com.lorrelio.sniper", "https://support.company.example/"};
        int[] rows = {R.id.rl_person, R.id.rl_privacy, R.id.rl_rate, R.id.rl_help};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent view = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith(links[i]));
        }

        // Sign-out clears the IM login and the service token, and removes every UserInfo
        // preference except ifShowComplete, which is left true.
        signOut(settings);
        settle(settings::isFinishing);
        assertEquals("", TIMManager.getInstance().getLoginUser());
        assertNull(UserInfoFromService.getInstance().getToken());
        assertEquals(Collections.singletonMap("ifShowComplete", true), ResProvider.sharePreferences("UserInfo").getAll());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A main screen started from the sign-out intent shows the LoginDialog straight away.
        start(MainActivity.class, next);
        assertEquals("com.lorrelio.sniper.widget.LoginDialog", ShadowDialog.getLatestDialog().getClass().getName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void vipPagesOpenFromThePersonalTabItsPrivilegeLinkAndSettingsForANonVip() throws Exception {
        JSONObject me = signUp("5550561", "Ada", "2", "1");
        MainActivity main = personalTab(me);
        main.findViewById(R.id.cv_vip).performClick();
        // expect consumes the queued intent and fails unless it targets the given class. Here both
        // VIP entry points on the personal tab are checked.
        start(BecomeVIPActivity.class, expect(main, BecomeVIPActivity.class));
        main.findViewById(R.id.tv_vip_privity).performClick();
        start(MyPrivActivity.class, expect(main, MyPrivActivity.class));
        main.findViewById(R.id.iv_settings).performClick();
        // For a non-VIP, the settings VIP card opens BecomeVIPActivity as well.
        SettingActivity settings = start(SettingActivity.class, shadowOf(main).getNextStartedActivity());
        settings.findViewById(R.id.cv_show_vip).performClick();
        start(BecomeVIPActivity.class, expect(settings, BecomeVIPActivity.class));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void personalTabWithoutAvatarShowsASelfClosingLoaderAndThePercentUntilEditIsOpened() throws Exception {
        JSONObject me = signUp("5550571", "Ada", "2", "1");
        keepSession(me);
        // With ifShowComplete true, the personal tab shows the completion percent.
        ResProvider.sharePreferences("UserInfo").edit().putBoolean("ifShowComplete", true).commit();
        MainActivity main = personalTab(me);
        assertEquals("37% ", text(main, R.id.tv_per));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_per).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_head_defaulr).getVisibility());
        // The loader is the latest dialog. It closes by itself after two seconds of main-looper
        // time.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(loader.isShowing());

        // Opening profile editing hides the percent and saves ifShowComplete as false, so the
        // percent stays hidden afterwards.
        main.findViewById(R.id.ll_edit_profile).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.tv_per).getVisibility());
        assertFalse(ResProvider.sharePreferences("UserInfo").getBoolean("ifShowComplete", true));
    }

    @Test
    public void previewPlaysTheVideoOfAPageOnlyOnceItIsSettledOn() throws Exception {
        // Every media source reports a 60-second duration and no preparation delay, so the shadow
        // media players can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        JSONObject me = signUp("5550661", "Ada", "2", "1");
        upload("addVideo", me.getString("token"), "v.mp4", new byte[]{0, 0, 0, 1});
        upload("addVideo", me.getString("token"), "w.mp4", new byte[]{0, 0, 0, 1});
        MainActivity main = personalTab(me);
        // Without an avatar, tapping the default head opens the preview.
        main.findViewById(R.id.iv_head_defaulr).performClick();
        PerDataActivity preview = start(PerDataActivity.class, shadowOf(main).getNextStartedActivity());
        DiscreteScrollView pager = preview.findViewById(R.id.recycler_content);
        settle(() -> pager.getVisibility() == View.VISIBLE && playing(pager, 0));

        // A hand-made swipe: down at 90% of the width, then six moves of 10% each, 50 ms apart,
        // ending at 0.9 − 0.6 = 30% of the width.
        long t = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 6; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, pager.getWidth() * (0.9f - i * 0.1f), y, 0));
        }
        pass(500); // the next page half in, held
        // While the swipe is held half-way, page 1 is laid out but its video must not play yet.
        assertTrue(page(pager, 1) != null && !playing(pager, 1));
        // Lifting at 30% lets the pager settle on page 1, and only then does that page's video
        // start.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, pager.getWidth() * 0.3f, y, 0));
        settle(() -> playing(pager, 1));
    }

    @Test
    public void previewWithoutPhotosShowsTheAvatarInTheEmptyImageAndATapCloses() throws Exception {
        JSONObject me = signUp("5550581", "Ada", "2", "1");
        MainActivity main = personalTab(me);
        main.findViewById(R.id.iv_head_defaulr).performClick();
        PerDataActivity preview = start(PerDataActivity.class, shadowOf(main).getNextStartedActivity());
        // With no photos, the preview shows img_when_null, which carries the avatar.
        View empty = preview.findViewById(R.id.img_when_null);
        settle(() -> preview.findViewById(R.id.iv_head_defaulr).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Tapping the empty image closes the preview, later rather than at once.
        empty.performClick();
        settle(preview::isFinishing);
    }

    @Test
    public void settingsLeftUnchangedSendOnlyTheLocationAndDoNotReloadTheHome() throws Exception {
        JSONObject me = signUp("5550591", "Ada", "2", "1");
        get("updateInfo?showMe=0", me.getString("token"));
        keepSession(withUser(me));
        Reloads reloads = new Reloads();
        BusProvider.getInstance().register(reloads);
        try {
            ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
            get("updateInfo?showMe=1", me.getString("token")); // changed elsewhere meanwhile
            // Leaving the screen unchanged still sends the location. The test waits until latitude
            // "48.85" is stored.
            controller.pause().stop().destroy();
            settle(() -> "48.85".equals(stored("latitude")));
        } finally {
            BusProvider.getInstance().unregister(reloads);
        }
        // Nothing changed, so no home reload was posted while the screen was open.
        assertEquals(0, reloads.count);
        JSONObject user = get("userInfo", me.getString("token")).getJSONObject("data");
        // showMe keeps the value set elsewhere, "1", so the screen did not send its own earlier
        // "0".
        assertEquals("1", user.getString("showMe"));
        assertEquals("48.85", user.getString("latitude"));
    }

    @Test
    public void settingsWithoutLocationPermissionAskForItAndSendNothingOnLeaving() throws Exception {
        JSONObject me = signUp("5550601", "Ada", "2", "1");
        keepSession(me);
        // Both location permissions are denied before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        // Opening the screen requests the permission with request code 1.
        assertTrue(shadowOf(controller.get()).getLastRequestedPermission().requestCode == 1);
        SeekBar distance = controller.get().findViewById(R.id.seekbar_distance);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(distance).getOnSeekBarChangeListener();
        // The distance is dragged to 28, so there is a change that could have been sent.
        drag.onStartTrackingTouch(distance);
        distance.setProgress(28);
        drag.onStopTrackingTouch(distance);
        controller.pause().stop().destroy();
        // A condition that is always true only gives pending work a chance to run before the
        // server is read.
        settle(() -> true);
        // The latitude on the server stays empty, so no update went out on leaving.
        assertEquals("", get("userInfo", me.getString("token")).getJSONObject("data").getString("latitude"));
    }

    @Test
    public void settingsKeepASwitchChangedBeforeALinkWasOpened() throws Exception {
        JSONObject me = signUp("5550651", "Ada", "2", "1");
        keepSession(withUser(me));
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        settings.findViewById(R.id.switch_showme).performClick();
        settings.findViewById(R.id.rl_person).performClick();
        // Pause, stop, restart and resume mimic coming back from the opened link. The toggled
        // switch must survive that.
        controller.pause().stop().restart().resume(); // back from the page
        assertFalse(((Switch) settings.findViewById(R.id.switch_showme)).isChecked());
        // The switch change is sent only on destroy; the latitude in the preferences marks that
        // the send has finished.
        controller.pause().stop().destroy();
        settle(() -> "48.85".equals(stored("latitude")));
        assertEquals("0", get("userInfo", me.getString("token")).getJSONObject("data").getString("showMe"));
    }

    @Test
    public void settingsSendAndKeepTheAutoDistanceAndALookingForTakenFromGender() throws Exception {
        // The account is created with an empty looking-for.
        JSONObject me = signUp("5550611", "Bob", "1", "");
        get("updateInfo?expansionSearch=0&distanceWithin=40", me.getString("token"));
        keepSession(withUser(me));
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        assertEquals("40km", text(settings, R.id.tv_distance));
        // The screen shows "Women" for looking-for, taken from the account's gender.
        assertEquals("Women", text(settings, R.id.tv_lookingfor));
        // Turning auto distance on changes the label to "162km". The server still keeps
        // distanceWithin "40", as asserted below.
        settings.findViewById(R.id.switch_auto_distance).performClick();
        assertEquals("162km", text(settings, R.id.tv_distance));
        controller.pause().stop().destroy();
        settle(() -> "1".equals(stored("expansionSearch")));
        JSONObject user = get("userInfo", me.getString("token")).getJSONObject("data");
        assertEquals("1", user.getString("expansionSearch"));
        assertEquals("40", user.getString("distanceWithin"));
        // The looking-for value taken from gender is both sent and stored as "2".
        assertEquals("2", user.getString("lookingFor"));
        assertEquals("2", stored("lookingFor"));
    }

    @Test
    public void settingsVipCardForAVipOnlyToastsAndOfflineSignOutKeepsTheSession() throws Exception {
        JSONObject me = signUp("5550621", "Ada", "2", "1");
        // isVip 1 marks this session as a VIP in the preferences.
        SettingActivity settings = settingsOf(me, 1);
        // For a VIP, the VIP card starts no activity and only shows a toast.
        settings.findViewById(R.id.cv_show_vip).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals("您已经是vip用户", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // An offline sign-out shows cannot_logout_error in the loading dialog, which closes itself
        // after two seconds.
        signOut(settings);
        assertEquals(settings.getString(R.string.cannot_logout_error), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_loading_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The screen stays open, and both the service token and the IM login are kept.
        assertFalse(settings.isFinishing());
        assertEquals(me.getString("token"), UserInfoFromService.getInstance().getToken());
        assertEquals(me.getJSONObject("user").getString("imUsername"), TIMManager.getInstance().getLoginUser());
    }

    @Test
    public void aboutMeCapsAt500AndAFailedSaveToastsAndKeepsTheOldText() throws Exception {
        keepSession(signUp("5550631", "Ada", "2", "1"));
        // "Old" is 3 characters, so the counter shows 500 − 3 = 497.
        ResProvider.sharePreferences("UserInfo").edit().putString("desc", "Old").commit();
        AboutMeActivity about = start(AboutMeActivity.class, null);
        EditText content = about.findViewById(R.id.et_content);
        assertEquals("Old", content.getText().toString());
        assertEquals("497/500", text(about, R.id.tv_count));
        // Empty text hides the commit button.
        content.setText("");
        assertEquals(View.GONE, about.findViewById(R.id.iv_commit).getVisibility());
        // Fifty-one copies of ten digits make 510 characters. The field keeps 500 of them and the
        // counter drops to "0/500".
        content.setText(String.join("", Collections.nCopies(51, "0123456789")));
        assertEquals(500, content.getText().length());
        assertEquals("0/500", text(about, R.id.tv_count));

        // With the backend stopped, the save fails.
        backend.stop();
        about.findViewById(R.id.iv_commit).performClick();
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(about.getString(R.string.update_error), ShadowToast.getTextOfLatestToast());
        // After the failed save, the error toast appears and the stored desc stays "Old".
        assertEquals("Old", stored("desc"));
    }

    @Test
    public void editProfileIgnoresACancelledPickAndToastsWhenTheServerRefusesAReplacement() throws Exception {
        JSONObject me = signUp("5550641", "Ada", "2", "1");
        String token = me.getString("token");
        upload("uploadPhoto", token, "b.png", png());
        keepSession(withUser(me));
        MyProfileActivity edit = start(MyProfileActivity.class, null);
        ViewGroup items = edit.findViewById(R.id.ll_photos);
        assertEquals(1, items.getChildCount());

        edit.findViewById(R.id.tv_add).performClick();
        // The picker is SelectActivity without isfromSetup. Cancelling it shows no upload progress
        // and uploads nothing.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(SelectActivity.class.getName(), picker.getComponent().getClassName());
        assertFalse(picker.getBooleanExtra("isfromSetup", false));
        shadowOf(edit).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, edit.findViewById(R.id.pb_upload).getVisibility());
        assertEquals(1, photos(token).length());

        get("deletePhoto?pid=1", token); // removed from another device
        // Replacing a photo that is already gone from the server is refused. The error toast
        // appears and the item stays in the list.
        items.getChildAt(0).performClick();
        pick(edit, "filePath", file(edit, "pick.png", png()));
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(edit.getString(R.string.update_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, items.getChildCount());
        assertEquals(0, photos(token).length());
    }

    // ------------------------------------------------------------------ helpers

    /** Keeps the session and opens the personal tab of the main screen. */
    private MainActivity personalTab(JSONObject me) throws Exception {
        // The session is kept with fresh server data. Then the personal tab is clicked, and the
        // main looper is idled so the tab's posted work runs.
        keepSession(withUser(me));
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.main_button_personal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Stores isVip in the preferences, then logs the account into the IM manager and waits until
     * the login user is non-empty. This gives a sign-out a live IM login to clear or keep.
     */
    private SettingActivity settingsOf(JSONObject me, int isVip) throws Exception {
        keepSession(me);
        ResProvider.sharePreferences("UserInfo").edit().putInt("isVip", isVip).commit();
        TIMManager.getInstance().login(me.getJSONObject("user").getString("imUsername"), null, QUIET);
        settle(() -> !TIMManager.getInstance().getLoginUser().isEmpty());
        return start(SettingActivity.class, null);
    }

    private static void signOut(SettingActivity settings) throws Exception {
        // The logout card opens a PopupWindow held in the private logoutPopup field. It is read by
        // reflection so its tv_logout can be clicked.
        settings.findViewById(R.id.cv_logout).performClick();
        Field popup = SettingActivity.class.getDeclaredField("logoutPopup");
        popup.setAccessible(true);
        ((PopupWindow) popup.get(settings)).getContentView().findViewById(R.id.tv_logout).performClick();
    }

    private JSONObject withUser(JSONObject session) throws Exception {
        // JSONObject.put returns the same object, so the session is updated in place with the
        // server's user record and returned.
        return session.put("user", get("userInfo", session.getString("token")).getJSONObject("data"));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through to resume. Its controller is recorded so closeScreens
        // can tear it down.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static Intent expect(Activity from, Class<?> type) {
        // Consumes the next started intent, so a later call reads the one after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The picker opened last hands back a file. */
    private static void pick(Activity from, String key, File file) {
        // Takes the latest intent started for a result, checks that it targets SelectActivity, and
        // answers with RESULT_OK and the file's path under key. The tests use filePath for images
        // and video_path for videos.
        Intent picker = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(SelectActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(key, file.getPath()));
    }

    /** A touch on the age bar, then the frame it asks for. */
    private static void touch(View bar, float x) {
        // Down and up are sent at the same time and at the same point, 5 pixels from the top.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        // Drawing once runs the frame the bar asks for. Math.max keeps the height at least 1
        // because createBitmap refuses zero sizes.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), Math.max(1, bar.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    private static boolean playing(RecyclerView pager, int position) {
        // False while the page is not laid out, so the method can be polled inside settle.
        View page = page(pager, position);
        return page != null && ((FixedTextureVideoView) page.findViewById(R.id.portrait_video)).isPlaying();
    }

    private static View page(RecyclerView pager, int position) {
        // The holder is null until that adapter position has been laid out, and the method returns
        // null in that case.
        RecyclerView.ViewHolder holder = pager.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static org.json.JSONArray photos(String token) throws Exception {
        // Each call fetches the record again, so the result always reflects the server's current
        // state.
        return get("userInfo", token).getJSONObject("data").getJSONArray("photos");
    }

    private static String pic(String token, int i) {
        // Checked exceptions are wrapped in AssertionError so this can be called inside settle
        // lambdas.
        try {
            return photos(token).getJSONObject(i).getString("pic");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String stored(String key) {
        // Returns "" for a missing key, so settle conditions can compare the result without a null
        // check.
        return ResProvider.sharePreferences("UserInfo").getString(key, "");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File file(Context context, String name, byte[] bytes) throws Exception {
        // Writes the bytes into the context's files directory, replacing any earlier file of that
        // name.
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }
}
