package com.lorrelio.sniper.speed;

/**
 * Hook for setting up touch gestures on a chat screen.
 */
public interface SpeedChatInitializer {

    void initGestures();
}
