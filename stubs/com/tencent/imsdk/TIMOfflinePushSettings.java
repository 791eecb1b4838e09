// Stand-in for the Tencent IM SDK's offline push settings (see ImLocalStore).
package com.tencent.imsdk;

public class TIMOfflinePushSettings {

    public boolean isEnabled() {
        return true;
    }
}
