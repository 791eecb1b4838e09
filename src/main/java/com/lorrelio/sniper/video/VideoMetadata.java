/*
 * Reads a video's duration and rotation with MediaMetadataRetriever and swallows any exception, so
 * duration falls back to 0 and rotation to null.
 */
package com.lorrelio.sniper.video;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.lorrelio.sniper.utils.TypeChange;

import java.io.File;

public class VideoMetadata {
    public static long getDuration(String videoPath) {
        long duration = 0;
        try {
            File file = new File(videoPath);
            // A missing file returns 0 without opening a retriever.
            if (file.exists()) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();//创建一个MediaMetadataRetriever对象
                retriever.setDataSource(videoPath);
                String duration_s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release(); //一定要记得释放
                // The duration string is in milliseconds and is converted by TypeChange.
                duration = TypeChange.object2Long(duration_s);
            }
        } catch (Exception e) {

        }
        return duration;
    }

    public static String getRotation(String videoPath) {
        String rotation = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();//创建一个MediaMetadataRetriever对象
            retriever.setDataSource(videoPath);
            // Rotation is returned as the raw metadata string, such as 90, for callers to convert.
            rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            Log.i("getVideoInf", "rotation:" + rotation);

            retriever.release(); //一定要记得释放
        } catch (Exception e) {
            // Any failure, including one from setDataSource, yields null.
            rotation = null;
        }

        return rotation;
    }
}
