package com.lorrelio.sniper.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import rx.Observable;
import rx.Subscriber;

/**
 * Paths of the app's cache files and directories, and recursive delete. The home-cards cache is
 * read and written under a lock on FileUtil.class.
 */
public class FileUtil {
    private static final String HOME_CACHE_FILE_NAME = "home_data_cache.json";

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static String getHomeCacheDataJsonFilePath() {
        return new File(ResProvider.application().getFilesDir(), HOME_CACHE_FILE_NAME).getAbsolutePath();
    }

    /**
     * Cache file of an IM image, by its uuid.
     */
    public static String getCacheFilePath(String uuid) {
        return new File(ResProvider.application().getCacheDir(), uuid).getAbsolutePath();
    }

    public static boolean isCacheFileExist(String uuid) {
        return new File(getCacheFilePath(uuid)).exists();
    }

    /**
     * Directory of clipped videos, ending with a separator.
     */
    public static String getClipeVideoVideoFilePath() {
        return new File(ResProvider.application().getFilesDir(), "clip_video").getAbsolutePath() + File.separator;
    }

    /**
     * Directory of the frames taken from a video being clipped.
     */
    public static String getClipeVideoImageFilePath() {
        return new File(ResProvider.application().getFilesDir(), "clip_image").getAbsolutePath();
    }

    /**
     * Writes json to the file of that name beside the home-cards cache and emits the file's path.
     */
    public static class WrightJsonToDiscObservable extends Observable<String> {

        public WrightJsonToDiscObservable(final String json, final String fileName) {
            super(new OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    File file = new File(ResProvider.application().getFilesDir(), fileName);
                    try {
                        synchronized (FileUtil.class) {
                            FileWriter writer = new FileWriter(file);
                            writer.write(json);
                            writer.close();
                        }
                        subscriber.onNext(file.getAbsolutePath());
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        subscriber.onError(e);
                    }
                }
            });
        }
    }
}
