package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit base class: a kit that Fabric.with takes.
 */
public abstract class Kit {
}
