/*
 * Static helpers that keep no state of their own: a connectivity check, keyboard hiding, the
 * activity in front, a video frame, and a photo wrapped for upload. The connectivity check reaches
 * the system service through ResProvider's application. The activity name comes from Foreground.
 */
package com.lorrelio.sniper.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;

import com.lorrelio.sniper.utils.service.FileRequestBody;
import com.lorrelio.sniper.utils.service.RetrofitCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class Util {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) ResProvider.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and that counts as
        // unavailable, as does a network that is still connecting.
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token stands for the whole window, so the keyboard hides whichever
        // field in it has focus; 0 passes no flags.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Class name of the activity in front, "" when none is known yet; never null.
     */
    public static String getTopActivity() {
        return Foreground.get().getTopActivity();
    }

    /**
     * A frame of a network video, scaled to width x height when both are above 0; null when the
     * video cannot be read.
     */
    public static Bitmap getNetVideoThumb(String url, int width, int height) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one for remote URLs; an unusable URL throws
            // IllegalArgumentException, which is a RuntimeException and is caught below.
            retriever.setDataSource(url, new HashMap<String, String>());
            // With no time given, the retriever picks a representative frame itself.
            bitmap = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs in finally, so the retriever is freed whether reading succeeded or not.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null && width > 0 && height > 0) {
            // extractThumbnail centre-crops to the exact size, and OPTIONS_RECYCLE_INPUT recycles
            // the full frame, so only the returned bitmap stays usable.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }

    /**
     * The photo as form part "file" for uploadPhoto; callback.onLoading reports the bytes sent.
     */
    public static MultipartBody.Part getUploadPhotoMultipartBody(File file, RetrofitCallback callback) {
        RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);
        return MultipartBody.Part.createFormData("file", file.getName(), new FileRequestBody<>(body, callback));
    }
}
