package com.lorrelio.sniper.main.presenter;

/**
 * Tab switches the main screen asks of its presenter.
 */
public interface MatchesActions {
    void selectChatTab();
    void selectPersonalTab();
    void selectSearchTab();
    void selectSpeedTab();
}
