package com.lorrelio.sniper.personal.select.crop.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps to JPEG files.
 */
public class ImageSaver {

    /**
     * Saves bitmap as dir/fileName.jpg and returns that file; it does not exist when writing
     * failed. recycle frees the bitmap afterwards.
     */
    public static File saveBitmap(String dir, Bitmap bitmap, String fileName, int quality, boolean recycle) {
        File file = new File(dir, fileName + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (recycle) {
            bitmap.recycle();
        }
        return file;
    }
}
