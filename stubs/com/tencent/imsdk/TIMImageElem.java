// Stand-in for the Tencent IM SDK's image element. The file at the path set is the image: a send
// gives the element its thumbnail and original (see ImLocalStore), both read from that file.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMImageElem extends TIMElem {

    private String path;
    final ArrayList<TIMImage> images = new ArrayList<>();

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * The image is kept as it is, so there is no compression level to choose.
     */
    public void setLevel(int level) {
    }

    /**
     * Empty until the message is sent.
     */
    public List<TIMImage> getImageList() {
        return images;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }
}
