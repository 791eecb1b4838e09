package com.lorrelio.sniper.chat;

/**
 * Callback for a tap on the peer's avatar; the chat screen then opens the peer's profile.
 */
public interface ChatCallback {
    void onAvatarClick();
}
