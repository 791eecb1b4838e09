package com.lorrelio.sniper.utils.iabutils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.List;

/**
 * Process-wide holder of one billing helper and its purchase update receiver.
 */
public class IABUtils {

    private final static String TAG = "IABUtils";
    private IabHelper mHelper;

    public IabHelper getmHelper() {
        return mHelper;
    }

    public BroadcastReceiver getmBroadcastReceiver() {
        return mBroadcastReceiver;
    }

    private BroadcastReceiver mBroadcastReceiver;


    private static IABUtils utils;

    private IABUtils() {
    }

    /**
     * Lazy creation without locking; meant to be called from one thread.
     */
    public static IABUtils getInstance() {
        if (utils == null) {
            utils = new IABUtils();
        }

        return utils;
    }

    /**
     * Each call makes a new helper and drops any earlier one without disposing it, so call clean
     * first to avoid leaking it.
     */
    public void initialiseIAB(final Context context, final IabBroadcastReceiver.IabBroadcastListener mBroadcastReceiverListener, final IabHelper.QueryInventoryFinishedListener mGotInventoryListener, final IabErrorListener iabErrorListener) {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(context, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                // Errors are reported through iabErrorListener; on success the inventory result
                // goes to mGotInventoryListener.
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // There was a problem.
                    iabErrorListener.onError("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                mBroadcastReceiver = new IabBroadcastReceiver(mBroadcastReceiverListener);
                // The receiver is tied to the passed context, so clean must get that same context
                // to unregister it.
                context.registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    // The inventory query starts only after setup succeeds and the receiver is
                    // registered.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    iabErrorListener.onError("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * Needs initialiseIAB first; with mHelper null this throws NullPointerException, which is not
     * caught here.
     */
    public void sub(Activity activity, String sku, String subscription, List<String> oldSkus, int subRCUpgrade, IabHelper.OnIabPurchaseFinishedListener mSubPurchaseFinishedListener, String orderTag, IabErrorListener iabErrorListener) {
        try {
            Log.e(TAG, "afterViewFound: start purchase");
            mHelper.launchPurchaseFlow(activity, sku, subscription, oldSkus, subRCUpgrade, mSubPurchaseFinishedListener, orderTag);
        } catch (IabHelper.IabAsyncInProgressException e) {
            // A purchase while another billing call runs is only printed, so the error listener is
            // not told.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            iabErrorListener.onError(e.getMessage());
        }
    }

    public void clean(Context context) {
        // very important:
        if (IABUtils.getInstance().getmBroadcastReceiver() != null) {
            // The field is not cleared after unregistering, so a second clean unregisters again
            // and throws IllegalArgumentException.
            context.unregisterReceiver(IABUtils.getInstance().getmBroadcastReceiver());
        }

        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            // Disposal waits for a running async call to finish, and clearing mHelper stops a
            // pending setup callback from going on.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }
}
