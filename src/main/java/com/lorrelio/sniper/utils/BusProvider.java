package com.lorrelio.sniper.utils;

import com.squareup.otto.Bus;

/**
 * The one Otto bus of the app; events are posted on the main thread.
 */
public class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
