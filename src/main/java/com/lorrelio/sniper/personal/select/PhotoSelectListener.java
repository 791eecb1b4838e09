/*
 * Callback for the host of PhotoPickFragment, given the chosen image's file path.
 */
package com.lorrelio.sniper.personal.select;

public interface PhotoSelectListener {
    void onPhotoSelected(String path);
}
