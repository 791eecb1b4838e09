/*
 * Immutable holder for one boolean, set at construction and read back through getEnabled.
 */
package com.lorrelio.sniper.event;

public class FlagHolder {
    private boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
