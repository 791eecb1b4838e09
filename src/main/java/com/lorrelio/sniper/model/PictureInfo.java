package com.lorrelio.sniper.model;

import java.io.Serializable;

/**
 * One photo of a profile: JSON {id, pic, video}; video is empty for a plain photo.
 */
public class PictureInfo implements Serializable {
    private String id;
    private String pic;
    private String video;

    public String getId() {
        return id;
    }

    public String getPic() {
        return pic;
    }

    public String getVideo() {
        return video;
    }
}
