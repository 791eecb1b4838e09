/*
 * Corrects photos whose EXIF orientation tag marks them as rotated. readPictureDegree maps the tag
 * to 0, 90, 180 or 270, and amendRotatePhoto decodes, rotates and re-encodes the image only when
 * that angle is non-zero.
 */
package com.lorrelio.sniper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoBitmapUtils {

    /**
     * Returns the path of an upright copy of the photo when its EXIF orientation says it is
     * rotated (written to the cache directory), otherwise the path itself.
     */
    public static String amendRotatePhoto(String path, Context context) {
        int degree = readPictureDegree(path);
        // An upright photo, a missing tag and unreadable EXIF all give 0, so the original path
        // comes back without any decoding.
        if (degree == 0) {
            return path;
        }
        Bitmap source = BitmapFactory.decodeFile(path);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // With filter true the rotated pixels are smoothed; a 90 or 270 degree turn swaps the
        // sides, so 4000×3000 becomes 3000×4000.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The timestamp gives each call its own file name in the cache directory.
        File out = new File(context.getCacheDir(), "amend_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream stream = new FileOutputStream(out);
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // If the write fails, the caller gets the unrotated original path.
            return path;
        }
        return out.getAbsolutePath();
    }

    private static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
