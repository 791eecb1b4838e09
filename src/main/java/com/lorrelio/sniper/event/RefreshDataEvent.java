/*
 * Bus event asking the home cards to load again, posted when the looking-for choice changes.
 */
package com.lorrelio.sniper.event;

public class RefreshDataEvent {
}
