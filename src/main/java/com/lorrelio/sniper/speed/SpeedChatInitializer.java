package com.lorrelio.sniper.speed;

/**
 * Hook the chat adapter calls after binding each row, so the chat screen can offer the speed like.
 */
public interface SpeedChatInitializer {

    void checkSpeedLike();
}
