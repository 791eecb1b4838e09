package com.lorrelio.sniper.main.callback;

/**
 * Four callbacks with no arguments; an implementer has to provide all four, even if some do
 * nothing.
 */
public interface MainActionListener {
    void onPrimary();

    void onSecondary();

    void onTertiary();

    void onQuaternary();
}
