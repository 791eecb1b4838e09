package com.lorrelio.sniper.utils;

import android.content.Context;

public class TlsBusiness {

    // TLS SDK app id of the service account
    private static final long SDK_APP_ID = 0L;
    // TLS account type of the service account
    private static final int ACCOUNT_TYPE = 0;

    private TlsBusiness() {
    }

    /**
     * Configuration must be set before initTlsSdk so the SDK starts with this app id, account type
     * and timeout.
     */
    public static void init(Context appContext) {
        TLSConfiguration.setSdkAppid(SDK_APP_ID);
        TLSConfiguration.setAccountType(ACCOUNT_TYPE);
        // The timeout is 8000 ms.
        TLSConfiguration.setTimeout(8000);
        TLSService.getInstance().initTlsSdk(appContext);
    }

    public static void logout(String account) {
        TLSService.getInstance().clearUserInfo(account);
    }


}
