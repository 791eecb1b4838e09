package com.lorrelio.sniper.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.TravelDetailForLikeMeActivity;
import com.lorrelio.sniper.login.LoginActivityEx;
import com.lorrelio.sniper.main.MainActivity;
import com.lorrelio.sniper.main.Peers;
import com.lorrelio.sniper.utils.IntentUtils;
import com.tencent.imsdk.ImLocalStore;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The chat screen (C-chat.md §1 jobs 1-9), reached from the chat tab. */
public class ChatScreenTest extends Peers {

    /** The device's gallery: every picture is the file in path; a scan maps a file to itself. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared static state that a test sets before registering the provider; query answers with
         * it for any uri.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri, projection, selection and order are all ignored: every query gets one row
            // with a single DATA column holding path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a real 40x20 JPEG at quality 90 so that image decoding and sending have a readable
     * file. Parent folders such as DCIM or Download under the cache are created first.
     */
    private static void jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Opens the app, the chat tab and the row-th conversation (or, with matches, the row-th match). */
    private ChatActivity openChat(int page, int list, int row) throws Exception {
        // The wait for more than row children makes getChildAt(row) safe. The chat is then built
        // from the intent that the click started on the main screen.
        MainActivity main = openMain();
        View tab = chatTab(main);
        page(tab, page);
        RecyclerView rows = tab.findViewById(list);
        settle(() -> rows.getChildCount() > row);
        rows.getChildAt(row).performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        pass(1000);
        return chat;
    }

    private static RecyclerView messages(ChatActivity chat) {
        return chat.findViewById(R.id.chat_recycler_view);
    }

    /** What the peer holds from me, newest first, once signed in. */
    private List<TIMMessage> receivedBy(JSONObject peer, int count) throws Exception {
        // The sign-in comes first so that ImLocalStore reads the peer's store, where the
        // conversation is keyed by im(me).
        signInIm(peer);
        return ImLocalStore.newest(im(me), count);
    }

    /** A zone where it is now mid-afternoon, so a 12-hour clock would differ from a 24-hour one. */
    private static TimeZone afternoon() {
        // The offset puts local time at 15 o'clock. At UTC 10 the offset is (15-10+24)%24 = 5,
        // giving GMT+05:00. At UTC 20 it is 19, which is over 14 and so becomes -5, giving
        // GMT-05:00. "%+03d" always writes a sign and two digits.
        int offset = (15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset));
    }

    /**
     * Checks that an existing conversation shows the peer's name, the match time and the history,
     * and that a typed message is sent and reaches the peer.
     */
    @Test
    public void chatShowsHistoryAndMatchTimeAndSendsText() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(afternoon());
        try {
            JSONObject bob = peer("5550101", "Bob");
            match(bob);
            says(bob, "Hello Alice");
            ChatActivity chat = openChat(R.id.chating, R.id.fragment_chat_list_view, 0);
            assertEquals("Bob", text(chat.findViewById(R.id.root_view), R.id.chat_name));
            // The server gives the match time in seconds, hence the times 1000. HH formats a
            // 24-hour clock, so in the afternoon zone an hour like 15 cannot be confused with a
            // 12-hour 03.
            long matched = get("matches", me.getString("token")).getJSONObject("data").getJSONArray("list")
                    .getJSONObject(0).getLong("time");
            assertEquals(new SimpleDateFormat("yyyy MM dd HH:mm").format(new Date(matched * 1000)),
                    text(chat.findViewById(R.id.root_view), R.id.time_match));
            assertEquals("Hello Alice", text(messages(chat).getChildAt(0), R.id.item_chat_left_msg));
            // The hi tip stays hidden because history exists.
            assertEquals(View.GONE, chat.findViewById(R.id.chat_t_layout).getVisibility());

            EditText input = chat.findViewById(R.id.chat_edit_text);
            input.setText("Hi Bob, how are you?");
            chat.findViewById(R.id.chat_send).performClick();
            pass(1000);
            assertEquals("", input.getText().toString());
            // Row 0 is Bob's incoming message, so the sent text is the right-hand bubble in row 1.
            assertEquals("Hi Bob, how are you?", text(messages(chat).getChildAt(1), R.id.item_chat_right_msg));
            TIMMessage received = receivedBy(bob, 1).get(0);
            // Read from Bob's store, the message is not his own, which proves it came from the
            // other side.
            assertFalse(received.isSelf());
            assertEquals("Hi Bob, how are you?", ((TIMTextElem) received.getElement(0)).getText());
        } finally {
            // The default zone is put back even when an assertion fails, so later tests keep the
            // JVM's original zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void emptyChatOffersTheHiTip() throws Exception {
        JSONObject carol = peer("5550102", "Carol");
        match(carol);
        signInIm(carol); // Carol's IM profile: her name
        // This chat is opened from the matches list instead of the conversations list.
        ChatActivity chat = openChat(R.id.matches, R.id.fragment_matches_recycler, 0);
        View tip = chat.findViewById(R.id.chat_t_layout);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(chat.getString(R.string.chat_t_desc, "Carol"), text(tip, R.id.chat_t_desc));

        chat.findViewById(R.id.chat_t_continue).performClick();
        pass(1000);
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals("Hi!", text(messages(chat).getChildAt(0), R.id.item_chat_right_msg));
        assertEquals("Hi!", ((TIMTextElem) receivedBy(carol, 1).get(0).getElement(0)).getText());
    }

    @Test
    public void picturesFromGalleryAndCameraOpenFullScreenAndTheIconOpensTheProfile() throws Exception {
        JSONObject bob = peer("5550101", "Bob");
        match(bob);
        says(bob, "Hello Alice");
        ChatActivity chat = openChat(R.id.chating, R.id.fragment_chat_list_view, 0);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/beach.jpg");
        jpeg(picked);
        Gallery.path = picked.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");

        chat.findViewById(R.id.chat_more).performClick();
        chat.findViewById(R.id.chat_select_picture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        pass(1000);
        chat.findViewById(R.id.chat_more).performClick();
        chat.findViewById(R.id.chat_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        // The camera intent names its output file in EXTRA_OUTPUT. The test writes a JPEG there
        // and returns RESULT_OK with no data, as a camera app would.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        jpeg(photo);
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        pass(1000);

        RecyclerView rows = messages(chat);
        // Three rows are expected: Bob's text at 0, then the gallery picture and the camera
        // picture as right-hand pictures at 1 and 2.
        settle(() -> rows.getChildCount() == 3);
        for (int i = 1; i < 3; i++) {
            assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.item_chat_right_pic).getVisibility());
        }
        rows.getChildAt(2).findViewById(R.id.item_chat_right_pic).performClick();
        Intent full = shadowOf(chat).getNextStartedActivity();
        // Row 2 is the camera picture, so the full-screen intent's "url" must be that file's path.
        assertEquals(photo.getAbsolutePath(), full.getStringExtra("url"));
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, full).setup().get();
        ImageView image = detail.findViewById(R.id.image_detail_image_view);
        settle(() -> image.getDrawable() != null);

        chat.findViewById(R.id.chat_icon).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(TravelDetailForLikeMeActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen reads the user that IntentUtils holds, which must now be Bob.
        assertEquals("Bob", IntentUtils.getUserInformation().getName());

        // Newest first, so index 0 is the camera picture and index 1 is the gallery one; both must
        // be images.
        List<TIMMessage> received = receivedBy(bob, 2);
        assertEquals(TIMElemType.Image, received.get(0).getElement(0).getType());
        assertEquals(TIMElemType.Image, received.get(1).getElement(0).getType());
    }

    @Test
    public void chatWithSomeoneNotAmongMatchesShowsNoMatchInfo() throws Exception {
        signInIm(peer("5550103", "Vic"));
        ChatPresenter.sendVipMessage(im(me), "Fancy a coffee?");
        shadowOf(Looper.getMainLooper()).idle();
        ChatActivity chat = openChat(R.id.chating, R.id.fragment_chat_list_view, 0);
        View root = chat.findViewById(R.id.root_view);
        assertEquals("Vic", text(root, R.id.chat_name));
        // Without a match the match time is empty, and the icon starts nothing.
        assertEquals("", text(root, R.id.time_match));
        chat.findViewById(R.id.chat_icon).performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void cancelledOrEmptyPictureSendsNothing() throws Exception {
        JSONObject bob = peer("5550101", "Bob");
        keepSession(me);
        signInIm(me);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("identify", im(bob)))
                .setup().get();
        chat.findViewById(R.id.chat_select_picture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        pass(1000);
        // ImLocalStore holds nothing for Bob's conversation, so no image was sent.
        assertEquals(0, ImLocalStore.newest(im(bob), 1).size());
    }

    @Test
    public void chatWithoutImSignInOpensLogin() throws Exception {
        keepSession(me); // the IM sign-in never succeeded
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("identify", "2unimserver"))
                .setup().get();
        pass(1000);
        assertTrue(ShadowToast.showedToast(chat.getString(R.string.login_error)));
        assertEquals(LoginActivityEx.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void pictureFromDownloadsNamedByItsPathIsSent() throws Exception {
        JSONObject bob = peer("5550101", "Bob");
        keepSession(me);
        signInIm(me);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Download/beach.jpg");
        jpeg(picked);
        ProviderInfo downloads = new ProviderInfo(); // the device's downloads, as a documents provider
        // The package manager gets this provider with the documents-provider intent filter, so the
        // authority counts as a documents provider.
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = "com.android.providers.downloads";
        downloads.name = "DownloadStorageProvider";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("identify", im(bob)))
                .setup().get();
        chat.findViewById(R.id.chat_select_picture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // The document id is "raw:" plus the file's absolute path, so the chat must get the file
        // from the path inside the id.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + picked.getAbsolutePath())));
        pass(1000);
        assertEquals(TIMElemType.Image, ImLocalStore.newest(im(bob), 1).get(0).getElement(0).getType());
    }

    @Test
    public void closedTimedChatStopsItsCountdownAndTakesNoMoreMessages() throws Exception {
        JSONObject bob = peer("5550101", "Bob");
        keepSession(me);
        signInIm(me);
        // A timed chat: isfromSpeed is "1" and endTime is 100 seconds ahead, given in seconds.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, new Intent()
                .putExtra("identify", im(bob)).putExtra("isfromSpeed", "1")
                .putExtra("endTime", System.currentTimeMillis() / 1000 + 100)).setup();
        ChatActivity chat = controller.get();
        pass(1000);
        // The activity is destroyed before the countdown text and the row count are recorded. Any
        // later change to either would come from work that went on after destroy.
        controller.pause().stop().destroy();
        TextView time = chat.findViewById(R.id.time);
        String left = time.getText().toString();
        int shown = messages(chat).getAdapter().getItemCount();
        says(bob, "Still there?");
        // Signing in as me again takes in Bob's new message, which a closed chat must not add to
        // its rows.
        signInIm(me); // Bob's message reaches me
        long until = System.currentTimeMillis() + 2500; // the countdown ticks in real seconds
        while (System.currentTimeMillis() < until) {
            pass(100);
        }
        assertEquals(left, time.getText().toString());
        assertEquals(shown, messages(chat).getAdapter().getItemCount());
    }

    @Test
    public void fullScreenImageWithAnEmptyUrlShowsNothing() {
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, new Intent().putExtra("url", ""))
                .setup().get();
        assertNull(((ImageView) detail.findViewById(R.id.image_detail_image_view)).getDrawable());
    }
}
