/*
 * Drives the video editor end to end under Robolectric: a real H.264 MP4 is encoded with jcodec,
 * its size and duration are registered with the shadow player and metadata retriever, and the
 * editor is opened from the intent the picker starts, then dragged and cut. The cut file is read
 * back with jcodec to check its duration and frame size, and the editor's result is handed back to
 * the picker. Width and height live in static fields that the DevicePlayer shadow returns, so
 * knowVideo must run before the editor asks for the size. The other tests cover a missing path, an
 * unplayable file and a cut that fails.
 */
package com.lorrelio.sniper.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.personal.select.SelectActivity;
import com.lorrelio.sniper.personal.select.SelectActivityTest;
import com.lorrelio.sniper.widget.ScrollableVideoView;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Installs DevicePlayer as the MediaPlayer shadow for every test in this class, so each player
 * reports the size last given to knowVideo.
 */
@Config(shadows = VideoEditTest.DevicePlayer.class)
public class VideoEditTest extends AppTest {

    /** The size the device's player finds in the video file. */
    private static int videoWidth, videoHeight;
    /** The last player asked for that size. */
    private static ShadowMediaPlayer sizeReader;

    /**
     * Answers width and height from the static fields whatever the data source, so only the most
     * recently registered video's size is ever reported.
     */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        @Implementation
        protected int getVideoWidth() {
            // Only the width getter records its caller, so sizeReader is the last player that
            // asked for the width, not the height.
            sizeReader = this;
            return videoWidth;
        }

        @Implementation
        protected int getVideoHeight() {
            return videoHeight;
        }
    }

    /** A width x height H.264 MP4 of the given seconds at 5 frames a second, as the device's player and metadata reader see it. */
    private static void writeVideo(String path, int width, int height, int seconds) throws Exception {
        FileChannelWrapper out = NIOUtils.writableChannel(new File(path));
        // At 5 frames a second the loop's seconds * 5 keeps frame count and duration in step: 3
        // seconds gives 15 frames.
        SequenceEncoder encoder = SequenceEncoder.createWithFps(out, Rational.R(5, 1));
        for (int i = 0; i < seconds * 5; i++) {
            Picture frame = Picture.create(width, height, ColorSpace.RGB);
            // Each frame gets its own flat fill, so no two frames in a short clip are alike: frame
            // 0 is -100 and frame 14 is 112 - 100 = 12.
            Arrays.fill(frame.getPlaneData(0), (byte) (i * 8 - 100));
            encoder.encodeNativeFrame(frame);
        }
        // finish writes out the MP4 header through the still-open channel, so the channel is
        // closed only after it.
        encoder.finish();
        out.close();
        // The player and metadata retriever read duration and size from the shadows rather than
        // from the file, so the file is registered with them once written.
        knowVideo(path, width, height, seconds);
    }

    /**
     * Registers a file with the shadows without reading it: the retriever gets the duration as a
     * millisecond string (3 seconds gives "3000"), and the player gets the same duration for a
     * data source built from the file URI, with a preparation delay of 0.
     */
    private static void knowVideo(String path, int width, int height, int seconds) {
        videoWidth = width;
        videoHeight = height;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, seconds * 1000 + "");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path))),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /** Opens the editor as the picker asks for it, with its player holding the video, and waits for the frame strip. */
    private static VideoEditActivity openEditor(Intent intent, int seconds) {
        // Only create runs here, so the video view exists but has not started; its duration is set
        // on the shadow before start and resume run.
        ActivityController<VideoEditActivity> controller = Robolectric.buildActivity(VideoEditActivity.class, intent).create();
        VideoEditActivity editor = controller.get();
        shadowOf(((ScrollableVideoView) editor.findViewById(R.id.uVideoView)).getVideoView()).setDuration(seconds * 1000);
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        // Blocks until the frame strip's RecyclerView has an adapter, since the tests count its
        // items straight after.
        waitFor(() -> ((RecyclerView) editor.findViewById(R.id.recyclerview)).getAdapter() != null);
        return editor;
    }

    /**
     * One complete single-finger gesture at mid-height: down at fromX, one move to toX 50 ms
     * later, then up at toX after 100 ms.
     */
    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void pickedVideoIsTrimmedToTheRangeAndCroppedTo9by16() throws Exception {
        // walk holds the path that the picker later passes to the editor, as the check on the
        // "path" extra shows.
        String walk = SelectActivityTest.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "walk.mp4", 3000L);
        // Between 9:16 and 3:4, so the sides overflow the 9:16 box.
        writeVideo(walk, 96, 160, 3);
        // Full setup lists the media; the first item's duration label must read 00:03 for the
        // 3-second file.
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, new Intent()).setup().get();
        View item = ((RecyclerView) select.findViewById(R.id.rv_video)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("00:03", ((TextView) item.findViewById(R.id.tv_time)).getText().toString());
        item.findViewById(R.id.iv_video).performClick();
        // Clicking the thumbnail must start the editor for a result, carrying the file's path
        // under "path".
        Intent edit = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(walk, edit.getStringExtra("path"));

        VideoEditActivity editor = openEditor(edit, 3);
        // END shows the editor released the player it used to read the size.
        assertEquals("the player that read the size is let go", ShadowMediaPlayer.State.END, sizeReader.getState());
        // The strip shows 10 thumbnails, and the first folder under files/clip_image holds 10
        // files, temp9.jpg among them with data written.
        assertEquals(10, ((RecyclerView) editor.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        File[] frameDirs = new File(editor.getFilesDir(), "clip_image").listFiles();
        assertEquals(10, frameDirs[0].list().length);
        assertTrue(new File(frameDirs[0], "temp9.jpg").length() > 0);
        // The right handle as far left as it goes: two of the three seconds.
        View rangeBar = editor.findViewById(R.id.rangeBar);
        // Starting 2 px inside the right edge grabs the right handle, and dragging to x 0 pushes
        // it as far left as the bar lets it go.
        drag(rangeBar, rangeBar.getWidth() - 2, 0);
        editor.findViewById(R.id.video_cut).performClick();
        waitFor(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent edited = shadowOf(editor).getResultIntent();
        DemuxerTrackMeta meta = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(edited.getStringExtra("video_path"))))
                .getVideoTrack().getMeta();
        // Duration 2.0 s within 0.01 confirms the range; height stays 160 while width is cut to
        // 160 * 9 / 16 = 90, allowing 2 px either way.
        assertEquals(2.0, meta.getTotalDuration(), 0.01);
        assertEquals(160, meta.getVideoCodecMeta().getSize().getHeight());
        assertEquals(90, meta.getVideoCodecMeta().getSize().getWidth(), 2);

        // Passing the editor's result back must make the picker finish with RESULT_OK and forward
        // the same video_path.
        shadowOf(select).receiveResult(edit, Activity.RESULT_OK, edited);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(edited.getStringExtra("video_path"), shadowOf(select).getResultIntent().getStringExtra("video_path"));
    }

    @Test
    public void missingVideoClosesTheEditor() {
        // Nothing was written at gone.mp4, so the editor must finish during create alone, and
        // after destroy its result must not be RESULT_OK.
        ActivityController<VideoEditActivity> controller = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent().putExtra("path", new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.mp4").getPath())).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertNotEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void unplayableVideoOpensTheEditor() throws Exception {
        // Three bytes are no video, and knowVideo is never called for this file, so neither shadow
        // knows its size or duration.
        File junk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "junk.mp4");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[]{1, 2, 3});
        }
        ActivityController<VideoEditActivity> controller = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent().putExtra("path", junk.getPath())).create();
        // A player that cannot play the file knows no duration.
        shadowOf(((ScrollableVideoView) controller.get().findViewById(R.id.uVideoView)).getVideoView()).setDuration(-1);
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        // The editor must still be open after half a second of queued work has had its chance to
        // run.
        pass(500);
        assertFalse(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void failedClipReturnsNoVideo() throws Exception {
        // These bytes hold no video track, while knowVideo still reports 160 x 96 and 3 seconds,
        // so the editor opens but the cut fails.
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        }
        knowVideo(broken.getPath(), 160, 96, 3);
        VideoEditActivity editor = openEditor(new Intent().putExtra("path", broken.getPath()), 3);
        // Cutting with no drag asks for the whole range.
        editor.findViewById(R.id.video_cut).performClick();
        waitFor(editor::isFinishing);
        // A failed cut must end without RESULT_OK and leave the static clipAvailable flag true.
        assertNotEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The next editor may cut again.
        assertTrue(VideoEditActivity.clipAvailable);
    }
}
