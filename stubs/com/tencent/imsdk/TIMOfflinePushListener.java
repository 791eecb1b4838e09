// Stand-in for the Tencent IM SDK's offline push listener (see ImLocalStore).
package com.tencent.imsdk;

public interface TIMOfflinePushListener {
    void handleNotification(TIMOfflinePushNotification notification);
}
