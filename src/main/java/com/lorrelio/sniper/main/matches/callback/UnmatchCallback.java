/*
 * Notified with a user id once the server answers an unmatch request.
 */
package com.lorrelio.sniper.main.matches.callback;

public interface UnmatchCallback {
    void onUnmatched(String id);
}
