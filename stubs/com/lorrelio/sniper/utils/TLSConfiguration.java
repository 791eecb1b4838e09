// Stand-in for the settings of Tencent's TLS sign-in service, which is not rebuilt here (see
// TLSService): there is no service to configure, so the settings are accepted and not kept.
package com.lorrelio.sniper.utils;

public class TLSConfiguration {

    public static void setSdkAppid(long sdkAppid) {
    }

    public static void setAccountType(int accountType) {
    }

    public static void setTimeout(int timeout) {
    }
}
