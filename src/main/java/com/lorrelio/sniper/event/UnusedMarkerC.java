/*
 * Declares an empty public class that adds no state or behavior.
 */
package com.lorrelio.sniper.event;

public class UnusedMarkerC {
}
