/*
 * Adapter that serves a fixed list of page fragments by position; the constructor copies the list,
 * so later changes to the caller's list go unseen.
 */
package com.lorrelio.sniper.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

class MainPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();

    public MainPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = new ArrayList<>();
        this.fragments.addAll(fragments);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null for an empty list or a position at or beyond the size, rather than
        // throwing.
        return this.fragments != null && this.fragments.size() > 0 &&
                position < this.fragments.size() ? this.fragments.get(position) : null;
    }

    @Override
    public int getCount() {
        return this.fragments != null && this.fragments.size() > 0 ? this.fragments.size() : 0;
    }
}
