/*
 * Process-wide flags and timestamps shared through mutable static fields.
 */
package com.lorrelio.sniper.state;

public class SessionState {

    public static boolean likeLimited = false;

    public static boolean soundOn = false;
    public static long nextLikeTime;
    public static long pushClickTime;
}
