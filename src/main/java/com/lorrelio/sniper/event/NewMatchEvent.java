/*
 * Bus event posted when a match screen opens; the main screen then marks its chat tab.
 */
package com.lorrelio.sniper.event;

public class NewMatchEvent {
}
