/*
 * Checks that the play screen loads the video_path extra into its VideoView and starts it, then
 * loops: on completion it pauses at position 0 and plays again only once the seek completes. The
 * back button finishes the screen.
 */
package com.lorrelio.sniper.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.lorrelio.sniper.AppTest;
import com.lorrelio.sniper.R;
import com.lorrelio.sniper.activity.VideoPlayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

public class VideoPlayActivityTest extends AppTest {

    @Test
    public void playsTheGivenVideoOverAndOver() throws Exception {
        String video = "http://localhost:18080/files/video-1.mp4";
        VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra("video_path", video)).setup().get();
        ShadowVideoView player = shadowOf((VideoView) play.findViewById(R.id.video_view));
        assertEquals(video, player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // Prepared, then played to the end: back to the start and on again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The listeners are called by hand with a separate MediaPlayer on the same URL; its
        // setDataSource needs the media info added just above.
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(video);
        player.getOnPreparedListener().onPrepared(media);
        player.getOnCompletionListener().onCompletion(media);
        // Completion alone only pauses and rewinds to 0; playback resumes only after the
        // seek-complete callback below.
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(0, ((VideoView) play.findViewById(R.id.video_view)).getCurrentPosition());
        shadowOf(media).invokeSeekCompleteListener();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // Back must finish the screen.
        play.findViewById(R.id.back).performClick();
        assertTrue(play.isFinishing());
    }
}
