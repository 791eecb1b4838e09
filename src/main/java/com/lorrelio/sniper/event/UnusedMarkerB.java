/*
 * Empty public class with no fields, constructors or methods of its own.
 */
package com.lorrelio.sniper.event;

public class UnusedMarkerB {
}
