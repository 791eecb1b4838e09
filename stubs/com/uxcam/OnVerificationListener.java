package com.uxcam;

/**
 * Stand-in for UXCam's key verification listener. The stand-in UXCam verifies no key, so it is
 * never called.
 */
public interface OnVerificationListener {
    void onVerificationSuccess();

    void onVerificationFailed(String message);
}
