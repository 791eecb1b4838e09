package com.lorrelio.sniper.utils.iabutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Stand-in for the in-app billing helper. The store's billing service can't be had here, so it
 * answers "unpaid": setup succeeds, the inventory holds no purchase, a purchase flow ends in a
 * failure result, and handleActivityResult answers false. Results come later on the main thread.
 * Only test code may set {@link #paid}; then the inventory holds a renewing purchase of every
 * product asked for and a purchase flow succeeds.
 */
public class IabHelper {

    /**
     * Set by tests only; nothing in the app or the stand-ins sets it.
     */
    public static boolean paid = false;

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean setupDone;
    private boolean disposed;
    // Name of the running query or purchase, null when none runs.
    private String asyncOperation;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Setup always succeeds; its result is dropped if the helper is disposed first.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = true;
                logDebug("setup done");
                listener.onIabSetupFinished(new IabResult(0, "Setup finished."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("queryInventory");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                asyncOperation = null;
                logDebug("inventory, paid " + paid);
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory queried."), new Inventory(paid));
            }
        });
    }

    /**
     * Throws IllegalStateException before setup has finished.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, String itemType, List<String> oldSkus, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                asyncOperation = null;
                logDebug("purchase of " + sku + ", paid " + paid);
                if (paid) {
                    listener.onIabPurchaseFinished(new IabResult(0, "Purchased."), new Purchase(sku, true));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(3, "Billing is not available on this device."), null);
                }
            }
        });
    }

    /**
     * No store screen is ever started, so no result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        disposed = true;
        setupDone = false;
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper not set up, can't run " + operation + ".");
        }
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't run " + operation + " while " + asyncOperation + " runs.");
        }
        asyncOperation = operation;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
