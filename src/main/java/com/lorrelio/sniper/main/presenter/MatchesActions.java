package com.lorrelio.sniper.main.presenter;

/**
 * Actions the matches screen can ask of its presenter.
 */
public interface MatchesActions {
    void refresh();
    void showEmpty();
    void showLikes();
    void showUnmatchSuccess();
}
