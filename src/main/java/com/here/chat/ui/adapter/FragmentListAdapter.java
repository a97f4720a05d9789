/*
 * Feeds a caller-supplied list of fragments to a ViewPager through FragmentPagerAdapter. The pager
 * asks getItem for a fragment only when that position has none yet, and getCount for the page
 * total.
 */
package com.here.chat.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class FragmentListAdapter extends FragmentPagerAdapter {

    /**
     * The constructor argument replaces this list and must not be null, since both getItem and
     * getCount dereference it.
     */
    List<Fragment> fragments = new ArrayList<>();

    public FragmentListAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public final Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }

}
