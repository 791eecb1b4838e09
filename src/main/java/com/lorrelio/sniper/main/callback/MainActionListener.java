package com.lorrelio.sniper.main.callback;

/**
 * Shows one of the main screen's four tabs.
 */
public interface MainActionListener {
    void showSearchTab();

    void showChatTab();

    void showPersonalTab();

    void showSpeedTab();
}
