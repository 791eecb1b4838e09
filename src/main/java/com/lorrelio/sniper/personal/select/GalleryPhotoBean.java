/*
 * Data holder for one album entry: the path of its first image, its directory, its display name
 * and its picture count. Fields are filled only through setters, dir has no getter here, and count
 * is 0 until set.
 */
package com.lorrelio.sniper.personal.select;

/**
 * One album of the picker: a folder holding pictures.
 */
public class GalleryPhotoBean {

    private String firstImagePath;
    private String dir;
    private String name;
    private int count;

    public GalleryPhotoBean() {
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
