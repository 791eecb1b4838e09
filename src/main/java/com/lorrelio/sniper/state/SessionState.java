package com.lorrelio.sniper.state;

public class SessionState {

    public static boolean enabled = false;

    public static boolean paused = false;
    public static long startTime;
    public static long endTime;
}
