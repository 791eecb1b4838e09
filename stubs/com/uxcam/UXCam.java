package com.uxcam;

import android.app.Activity;

/**
 * Stand-in for UXCam's session recorder. Nothing is recorded or uploaded; it only keeps whether
 * a session was started and not yet stopped.
 */
public final class UXCam {

    private static boolean recording;

    private UXCam() {
    }

    public static void startWithKey(String appKey) {
        recording = true;
    }

    public static void startApplicationWithKeyForCordova(Activity activity, String appKey) {
        recording = true;
    }

    public static void addVerificationListener(OnVerificationListener listener) {
    }

    public static boolean isRecording() {
        return recording;
    }

    public static void stopApplicationAndUploadData() {
        recording = false;
    }
}
