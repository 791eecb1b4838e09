// Stand-in for the Tencent IM SDK's user status listener (see ImLocalStore).
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
