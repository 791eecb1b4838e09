/*
 * Feeds the login guide pager a practically endless run of pages that cycles through the three
 * guide types, so scrolling forward never hits an end.
 */
package com.lorrelio.sniper.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class GuidePagerAdapter extends FragmentPagerAdapter {
    public GuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // The position is reduced modulo 3: position 4 gives 1 and a GUIDE_SEC page. Pager
        // positions are not negative, so one of the three cases always matches and a fragment is
        // returned.
        switch (position % 3) {
            case 0:
                fragment = new GuideFragment();
                Bundle args = new Bundle();
                args.putString("type", GuideFragment.GUIDE_ONE);
                fragment.setArguments(args);
                break;
            case 1:
                fragment = new GuideFragment();
                Bundle args1 = new Bundle();
                args1.putString("type", GuideFragment.GUIDE_SEC);
                fragment.setArguments(args1);
                break;
            case 2:
                fragment = new GuideFragment();
                Bundle args2 = new Bundle();
                args2.putString("type", GuideFragment.GUIDE_THREE);
                fragment.setArguments(args2);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // With Integer.MAX_VALUE pages, the login activity's auto-scroll can keep calling
        // setCurrentItem(current + 1) without wrapping back to the start.
        return Integer.MAX_VALUE;
    }
}
