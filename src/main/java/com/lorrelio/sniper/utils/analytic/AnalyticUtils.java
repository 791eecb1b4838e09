/*
 * Wraps a Facebook AppEventsLogger so that each event it sends carries the guest tag under the
 * uuid key. Every logEvent overload first calls isLoggerNull, which rebuilds the logger from the
 * stored context if close() cleared it. The overload then builds or extends a Bundle and hands it
 * to the logger. newUuidBundle supplies a placeholder when the application has no guest tag.
 */
package com.lorrelio.sniper.utils.analytic;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.lorrelio.sniper.MyApplication;

import java.math.BigDecimal;
import java.util.Currency;

public class AnalyticUtils {

    private static final String TAG = "AnalyticUtils";

    private AppEventsLogger mLogger;

    private Context mContext;

    /**
     * Despite the name, each call builds a new helper with its own logger rather than returning a
     * shared one.
     */
    public static AnalyticUtils getIntance(Context context) {
        return new AnalyticUtils(context);
    }

    public AnalyticUtils(Context ctx) {
        mContext = ctx;
        mLogger = AppEventsLogger.newLogger(mContext);
    }

    /**
     * Lazily re-creates the logger and returns true only when the logger is null and no context is
     * stored. After close(), the next logging call therefore revives the logger instead of
     * skipping the event.
     */
    public boolean isLoggerNull() {
        if (mLogger == null) {
            if (mContext != null) {
                mLogger = AppEventsLogger.newLogger(mContext);
            } else {
                return true;
            }
        }
        return false;
    }

    public Bundle newUuidBundle() {
        Bundle bundle = new Bundle();
        String uuid = MyApplication.getInstance().getGuestTag();
        // The fallback keeps the uuid key from ever holding null in bundles built here.
        if (uuid == null) {
            uuid = "unknownUUID";
        }
        bundle.putString(AnalyticBook.UUID, uuid);
        return bundle;
    }

    public void logEvent(String eventName) {
        if (!isLoggerNull()) {
            mLogger.logEvent(eventName, newUuidBundle());

        }
    }

    public void logEvent(String eventName, double valueToSum) {
        if (!isLoggerNull()) {
            mLogger.logEvent(eventName, valueToSum, newUuidBundle());
        }
    }

    public void logEvent(String eventName, Bundle parameters) {
        if (!isLoggerNull()) {
            // A caller-supplied bundle is modified in place. Its uuid entry is overwritten with
            // the raw guest tag, which skips the placeholder fallback of newUuidBundle.
            if (parameters == null) {
                parameters = newUuidBundle();
            }
            parameters.putString(AnalyticBook.UUID, MyApplication.getInstance().getGuestTag());
            mLogger.logEvent(eventName, parameters);
        }
    }

    /**
     * Behaves the same as the overload below it and differs only in argument order.
     */
    public void logEvent(String eventName, Bundle parameters, double valueToSum) {
        if (!isLoggerNull()) {
            if (parameters == null) {
                parameters = newUuidBundle();
            }
            parameters.putString(AnalyticBook.UUID, MyApplication.getInstance().getGuestTag());
            mLogger.logEvent(eventName, valueToSum, parameters);
        }
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        if (!isLoggerNull()) {
            if (parameters == null) {
                parameters = newUuidBundle();
            }
            parameters.putString(AnalyticBook.UUID, MyApplication.getInstance().getGuestTag());
            mLogger.logEvent(eventName, valueToSum, parameters);
        }
    }

    //埋点记录来源
    public void logEvent(String eventName, String from) {
        if (!isLoggerNull()) {
            Bundle parameters = newUuidBundle();
            // For example, logEvent("an_share_profile_click", "home") sends the bundle {uuid: tag,
            // from: "home"}.
            parameters.putString(AnalyticBook.FROM, from);
            mLogger.logEvent(eventName, parameters);
        }
    }

    public void logEvent(String eventName, String from, String ad_type) {
        if (!isLoggerNull()) {
            Bundle parameters = newUuidBundle();
            parameters.putString(AnalyticBook.FROM, from);
            parameters.putString(AnalyticBook.ADTYPE, ad_type);
            mLogger.logEvent(eventName, parameters);
        }
    }

    public void logEvent(String eventName, double valueToSum, String from) {
        if (!isLoggerNull()) {
            Bundle parameters = newUuidBundle();
            parameters.putString(AnalyticBook.FROM, from);
            mLogger.logEvent(eventName, valueToSum, parameters);
        }
    }

    public void logPurchased(float amount) {
        if (!isLoggerNull()) {
            // The float is widened to double by BigDecimal.valueOf, and the currency is fixed to
            // USD whatever the store currency was.
            mLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance("USD"));
        }
    }

    public AppEventsLogger getCurrentAppEventsLogger() {
        // May re-create the logger as a side effect, so it returns null only when no context is
        // stored.
        return isLoggerNull() ? null : mLogger;
    }

    public void close() {
        // Only the logger reference is dropped. The context stays, so a later logEvent call
        // rebuilds the logger through isLoggerNull.
        mLogger = null;
    }
}
