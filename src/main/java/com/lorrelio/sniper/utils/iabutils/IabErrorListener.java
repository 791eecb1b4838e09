/*
 * Callback IABUtils uses to report billing setup, inventory and purchase errors as text.
 */
package com.lorrelio.sniper.utils.iabutils;

public interface IabErrorListener {
    public void onError(String error);
}
