/*
 * Callback for the host of VideoPickFragment, given the tapped video's file path.
 */
package com.lorrelio.sniper.personal.select;

public interface VideoSelectListener {
    void onVideoSelected(String path);
}
