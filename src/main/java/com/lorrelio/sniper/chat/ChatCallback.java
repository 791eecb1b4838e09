package com.lorrelio.sniper.chat;

/**
 * Callback the chat screen calls to ask its host for a refresh.
 */
public interface ChatCallback {
    void onRefresh();
}
