// Stand-in for the Tencent IM SDK's downloadable image: here a file on this device.
package com.tencent.imsdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TIMImage {

    private final TIMImageType type;
    private final String uuid;
    private final String path;

    TIMImage(TIMImageType type, String uuid, String path) {
        this.type = type;
        this.uuid = uuid;
        this.path = path;
    }

    public TIMImageType getType() {
        return type;
    }

    /**
     * Distinct for each message and size; the app names its cache file after it.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * The absolute path of the image file.
     */
    public String getUrl() {
        return path;
    }

    /**
     * Copies the image file to savePath, creating its folders, then reports on the main thread.
     */
    public void getImage(String savePath, final TIMCallBack callBack) {
        try {
            File target = new File(savePath);
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            InputStream in = new FileInputStream(path);
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (final IOException e) {
            ImLocalStore.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onError(ImLocalStore.ERR_FILE, e.toString());
                }
            });
            return;
        }
        ImLocalStore.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess();
            }
        });
    }
}
