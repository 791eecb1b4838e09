/*
 * Callback a host implements to learn when the IM login is missing.
 */
package com.lorrelio.sniper.main;

interface LoginRequiredListener {
    void onLoginRequired();
}
