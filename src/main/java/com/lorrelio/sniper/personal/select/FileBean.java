/*
 * Plain data holder for one media item: a text id, file path, album name, thumbnail path, an
 * optional decoded thumbnail bitmap, a name, a description and a duration string. Every field
 * starts null and is filled through setters, and name and desc have no getters in this class.
 */
package com.lorrelio.sniper.personal.select;

import android.graphics.Bitmap;

/**
 * One picture or video found on the device.
 */
public class FileBean {

    public enum Type {
        VIDEO
    }

    /**
     * MediaStore id as text, the key of the thumbnail map.
     */
    private String id;
    private String filePath;
    private String albumName;
    private String thumbnailPath;
    private String name;
    private String desc;
    /**
     * Whole seconds.
     */
    private String duration;
    /**
     * Decoded thumbnail held in memory, separate from thumbnailPath, and null until setThumbnail
     * is called.
     */
    private Bitmap thumbnail;

    public FileBean() {
    }

    public String getId() {
        return id;
    }

    /**
     * Stores the int as its decimal text, so setId(42) makes getId return "42".
     */
    public void setId(int id) {
        this.id = String.valueOf(id);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    /**
     * Null when the picture has no thumbnail.
     */
    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
