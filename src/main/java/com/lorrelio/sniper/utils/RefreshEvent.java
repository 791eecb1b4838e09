package com.lorrelio.sniper.utils;

import com.tencent.imsdk.TIMUserConfig;

/**
 * Hook for the IM service's refresh callbacks. The IM service here has none to set, so init
 * returns the config unchanged.
 */
public class RefreshEvent {

    private static RefreshEvent instance;

    private RefreshEvent() {
    }

    public static RefreshEvent getInstance() {
        if (instance == null) {
            instance = new RefreshEvent();
        }
        return instance;
    }

    public TIMUserConfig init(TIMUserConfig config) {
        return config;
    }
}
