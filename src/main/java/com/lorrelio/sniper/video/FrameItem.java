/*
 * Holds a frame's position and its thumbnail file name; only the name is read back.
 */
package com.lorrelio.sniper.video;

public class FrameItem {
    private String path;
    private int index;

    /**
     *
     * @param path 帧图片的文件名
     */
    public FrameItem(int index,String path) {
        this.index =  index;
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
