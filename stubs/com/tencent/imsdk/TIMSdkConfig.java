// Stand-in for the Tencent IM SDK's start-up configuration: the in-process stand-in has no app id
// to check and writes no log, so the settings are accepted and not kept.
package com.tencent.imsdk;

public class TIMSdkConfig {

    public TIMSdkConfig(int sdkAppId) {
    }

    public TIMSdkConfig enableLogPrint(boolean enable) {
        return this;
    }

    public TIMSdkConfig setLogLevel(TIMLogLevel level) {
        return this;
    }
}
