/*
 * Lets a crop screen report the saved image's path or a cancel.
 */
package com.lorrelio.sniper.personal.select;

/**
 * @Description: 封面裁剪接口回调
 */
public interface ClipCallback {
    void onClipDone(String outPath);
    void onClipCanceled();

}
