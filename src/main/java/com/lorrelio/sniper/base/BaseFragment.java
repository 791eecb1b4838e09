/*
 * Fragment base that builds an AnalyticUtils helper for its activity in onCreate and closes it in
 * onDestroy, and ties bus registration to the fragment's lifetime.
 */
package com.lorrelio.sniper.base;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.lorrelio.sniper.utils.BusProvider;
import com.lorrelio.sniper.utils.analytic.AnalyticUtils;

/**
 * Base type of Fragment
 *
 */

public class BaseFragment extends Fragment {
    public AnalyticUtils analytics;
    /**
     * Static, so it holds the class name of whichever fragment ran onCreate last, and every
     * instance shares it.
     */
    public static String className = "";

    protected boolean shouldRegisterBus() {
        return false;
    }

    public void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }


    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className = this.getClass().getName();
        analytics = new AnalyticUtils(getActivity());
        // Only a fragment whose shouldRegisterBus returns true is registered; onDestroy tests the
        // same condition, so register and unregister stay paired.
        if (shouldRegisterBus()) {
            BusProvider.getInstance().register(this);
        }

    }

    public AnalyticUtils getAnalytics() {
        return analytics;
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shouldRegisterBus()) {
            BusProvider.getInstance().unregister(this);
        }
        if (analytics != null) {
            analytics.close();
        }
    }
}
