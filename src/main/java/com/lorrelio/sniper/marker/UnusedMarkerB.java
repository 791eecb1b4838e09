/*
 * Empty public class with no fields, constructors or methods of its own.
 */
package com.lorrelio.sniper.marker;

public class UnusedMarkerB {
}
