/*
 * Each numeric conversion turns its argument into text with String.valueOf, trims it and parses
 * it, and catches only NumberFormatException to return zero. The string conversions call toString
 * directly instead.
 */
package com.lorrelio.sniper.utils;

import android.text.Editable;

/**
 * Conversions of server values (mostly strings) to numbers; empty, null or non-numeric input gives
 * 0, since callers unbox the result.
 */
public class TypeChange {

    public static Integer object2Integer(Object o) {
        try {
            // A null argument becomes the text "null", which fails to parse and lands in the
            // catch; " 42 " trims to "42" and gives 42.
            return Integer.valueOf(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Long object2Long(Object o) {
        try {
            return Long.valueOf(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static Double object2Double(Object o) {
        try {
            // Double.valueOf also takes exponent forms, so "1e3" gives 1000.0 here.
            return Double.valueOf(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    public static Float object2Float(Object o) {
        try {
            return Float.valueOf(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Never null: null gives "".
     */
    public static String object2String(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String editable2String(Editable editable) {
        // An Editable's toString is its current text, so a null Editable gives "".
        return object2String(editable);
    }
}
