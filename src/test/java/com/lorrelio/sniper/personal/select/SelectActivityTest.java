/*
 * Drives the media picker screen under Robolectric from seeded media to the result it finishes
 * with. Each test puts rows in the emulated media store, and real files on disk where needed. It
 * then builds SelectActivity with or without the "isfromSetup" extra and works its photo grid,
 * bucket list, cropper, camera button or permission dialog. addMedia creates the store row and
 * answers the path the store chose, addPhoto writes a real JPEG there through writeJpeg, and list
 * finds a grid by id. Background loading is awaited with waitFor, and after each click the main
 * looper is idled so posted UI work has run before the assertions.
 */
package com.lorrelio.sniper.personal.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SelectActivityTest extends AppTest {

    /**
     * The Robolectric application, used to register a camera handler in its package manager and to
     * grant or deny runtime permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A row in the device's media store for dir/name (file not written); answers the file's path. */
    public static String addMedia(Uri table, String dir, String name, Long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        // Photos pass null here, so the column is stored empty; videos pass milliseconds, for
        // example 125000 for a clip shown as 02:05.
        values.put(MediaStore.Video.VideoColumns.DURATION, durationMs);
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
        // The row is read back because the store, not the caller, decides the DATA path from
        // RELATIVE_PATH and DISPLAY_NAME.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(row, null, null, null, null)) {
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            // The parent folders are made so a caller can open a FileOutputStream at the path;
            // without them the write would fail. A row whose file is never written stands for
            // media deleted from disk.
            new File(path).getParentFile().mkdirs();
            return path;
        }
    }

    /** A stored photo: its media-store row and a width x height JPEG. */
    private static void addPhoto(String dir, String name, int width, int height) throws Exception {
        // try-with-resources closes the stream, so the JPEG is complete on disk before the
        // activity decodes it.
        try (OutputStream out = new FileOutputStream(addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dir, name, null))) {
            writeJpeg(out, width, height);
        }
    }

    private static void writeJpeg(OutputStream out, int width, int height) {
        // Only the pixel size matters to the tests: the crop check reads just the decoded bounds,
        // not the colour or the quality of 90.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    /**
     * The cast throws if the id names some other view type, and the result is null when the layout
     * has no such view.
     */
    private static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    @Test
    public void photoFromAnAlbumIsCroppedTo9by16AndReturned() throws Exception {
        // Three photos in two folders, two in DCIM and one in Pictures, give two buckets, and
        // Pictures holds a count of 1.
        addPhoto("DCIM/", "beach.jpg", 400, 300);
        addPhoto("DCIM/", "dunes.jpg", 300, 300);
        addPhoto("Pictures/", "portrait.jpg", 600, 800);
        // As the profile screens open it for a photo.
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class,
                new Intent().putExtra("isfromSetup", true)).setup().get();
        // All three photos must be listed before the buckets are opened; with the extra set, the
        // photo page is the one shown first.
        waitFor(() -> list(select, R.id.rv_photo).getAdapter().getItemCount() == 3);
        // This label colour marks the photo tab as the current one; the storage test below checks
        // the same colour after the photo tab is tapped.
        assertEquals(Color.parseColor("#de000000"), ((TextView) select.findViewById(R.id.tv_photo)).getCurrentTextColor());

        select.findViewById(R.id.gallery_bucket).performClick();
        RecyclerView buckets = list(select, R.id.rv_bucketList);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, buckets.getVisibility());
        // One bucket per folder: DCIM and Pictures.
        assertEquals(2, buckets.getAdapter().getItemCount());
        // The test relies on DCIM coming first, so Pictures sits at adapter position 1.
        View pictures = buckets.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Pictures", ((TextView) pictures.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("1", ((TextView) pictures.findViewById(R.id.tv_count)).getText().toString());
        pictures.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the bucket filters the grid down to its single photo.
        assertEquals(1, list(select, R.id.rv_photo).getAdapter().getItemCount());

        list(select, R.id.rv_photo).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the image opens the cropper in the fragment container over the picker.
        assertEquals(View.VISIBLE, select.findViewById(R.id.fragment_container).getVisibility());
        select.findViewById(R.id.clip_ok).performClick();

        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        String clipped = shadowOf(select).getResultIntent().getStringExtra("filePath");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(clipped, bounds);
        // The 600x800 source has a ratio of 0.75 and must come back near 9/16 = 0.5625, within
        // 0.01.
        assertEquals(9f / 16, (float) bounds.outWidth / bounds.outHeight, 0.01);
        // The cropped file is saved in a "Heyoo" folder inside the app's private files directory.
        assertEquals(new File(select.getFilesDir(), "Heyoo"), new File(clipped).getParentFile());
    }

    @Test
    public void cameraShotIsReturnedAndCancelledShotIsNot() throws Exception {
        // Registers an activity that answers ACTION_IMAGE_CAPTURE with the shadowed package
        // manager, so a lookup for a camera app finds one.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // As on a device, the public Pictures folder lies in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // listFiles returns null for a missing folder, so the folder is made before the counts
        // below are read.
        pictures.mkdirs();
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class,
                new Intent().putExtra("isfromSetup", true)).setup().get();
        ShadowActivity shadow = shadowOf(select);

        // The camera refused in the permission dialog: no capture starts.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        select.findViewById(R.id.img_camera).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Three grant results are given for the request, and only the first is denied.
        select.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Drains every activity started for a result and checks that none of them is a capture.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // Cancelled: the picker stays, nothing is returned and the empty file is gone.
        select.findViewById(R.id.img_camera).performClick();
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        // The output target is a content URI from a FileProvider with this authority, which the
        // camera app writes into.
        assertEquals("cn.example.officialcamerademo.fileprovider",
                ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // Before the camera runs, the picker has already made one empty file for the shot.
        assertEquals(1, pictures.listFiles().length);
        shadow.receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertFalse(select.isFinishing());
        // On cancel the empty file is deleted, so the next capture finds the folder empty again.
        assertEquals(0, pictures.listFiles().length);

        // Taken: the camera wrote the file and, as many do with EXTRA_OUTPUT, sent no data back.
        select.findViewById(R.id.img_camera).performClick();
        capture = shadow.getNextStartedActivityForResult().intent;
        // The file from the cancelled attempt is gone, so index 0 is the new target file.
        File shot = pictures.listFiles()[0];
        try (OutputStream out = new FileOutputStream(shot)) {
            writeJpeg(out, 120, 160);
        }
        // The null data intent means the activity has to answer with the path it made itself.
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(shot.getPath(), shadow.getResultIntent().getStringExtra("filePath"));
        assertTrue(shot.getName().startsWith("JPEG_"));
    }

    @Test
    public void grantingStorageLoadsPhotosAndKeepsTheVideoPage() throws Exception {
        // Both storage permissions are denied, so the activity has to ask for them when it starts.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, new Intent()).setup().get();
        waitFor(() -> shadowOf(select).getLastRequestedPermission() != null);
        // Added once the video page has looked: the store's fake answers a video query with photos too.
        addPhoto("DCIM/", "beach.jpg", 200, 200);
        ShadowActivity.PermissionsRequest request = shadowOf(select).getLastRequestedPermission();
        // The request is expected under code 111, the code the grant is replayed with below.
        assertEquals(111, request.requestCode);
        // Nothing is loaded while storage is denied.
        assertEquals(0, list(select, R.id.rv_photo).getAdapter().getItemCount());

        // The shadow grant comes before the callback, so permission checks made while handling the
        // result succeed.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        select.onRequestPermissionsResult(111, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> list(select, R.id.rv_photo).getAdapter().getItemCount() == 1);
        ViewPager pager = select.findViewById(R.id.vp_select);
        assertEquals(2, pager.getAdapter().getCount());
        // The grant loads the photos without leaving the video page, which stays on screen.
        assertTrue(select.findViewById(R.id.rv_video).isShown());
        select.findViewById(R.id.tv_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo page is pager index 1, so the video page is index 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.parseColor("#de000000"), ((TextView) select.findViewById(R.id.tv_photo)).getCurrentTextColor());
    }

    @Test
    public void photoScanGoesPastMissingFiles() throws Exception {
        // A row with no file behind it, standing for a photo deleted from disk.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/", "deleted.jpg", null);
        addPhoto("DCIM/", "kept.jpg", 200, 200);
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class,
                new Intent().putExtra("isfromSetup", true)).setup().get();
        // If the scan stopped at the missing file the count would stay 0 and this wait would time
        // out; the next line then rules out the dead row being listed.
        waitFor(() -> list(select, R.id.rv_photo).getAdapter().getItemCount() > 0);
        assertEquals(1, list(select, R.id.rv_photo).getAdapter().getItemCount());
    }

    @Test
    public void videoScanGoesPastMissingFilesAndShowsDurations() throws Exception {
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "deleted.mp4", 4000L);
        String kept = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "kept.mp4", 125000L);
        // An empty file is enough for the kept video to exist on disk; its duration comes from the
        // store row.
        new FileOutputStream(kept).close();
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, new Intent()).setup().get();
        RecyclerView grid = list(select, R.id.rv_video);
        // Read straight after setup without waiting, so the video grid must already be filled when
        // setup returns.
        assertEquals(1, grid.getAdapter().getItemCount());
        // 125000 ms is 125 s, which is 2 min 5 s and is shown as "02:05".
        assertEquals("02:05", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_time)).getText().toString());
    }
}
