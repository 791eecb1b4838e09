// Stand-in for the Tencent IM SDK's per-user configuration (see ImLocalStore).
package com.tencent.imsdk;

public class TIMUserConfig {

    TIMConnListener connListener;

    /**
     * Accepted and not kept: on one device no other sign-in forces this user off and no signature
     * expires, so the listener is never called.
     */
    public TIMUserConfig setUserStatusListener(TIMUserStatusListener listener) {
        return this;
    }

    /**
     * The listener hears onConnected after each sign-in.
     */
    public TIMUserConfig setConnectionListener(TIMConnListener listener) {
        connListener = listener;
        return this;
    }
}
