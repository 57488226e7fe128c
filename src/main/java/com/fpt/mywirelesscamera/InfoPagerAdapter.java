/*
 * Supplies the pages of a tab pager: position 0 is About, 1 is News and 2 is System Log, and the
 * constructor fixes the page count. Each fragment it creates is also stored in the public
 * fragments array at its position, so callers can reach the tab fragments by index.
 */
package com.fpt.mywirelesscamera;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fpt.mywirelesscamera.fragment.TabFragment;

public class InfoPagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;
    public TabFragment[] fragments;

    public InfoPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        // Sized to the tab count. getItem writes at the page position, so the count must cover
        // every position that is asked for.
        fragments = new TabFragment[NumOfTabs];
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment =null;
        switch (position) {
            case 0:
                fragment = new AboutTabFragment();
                break;
            case 1:
                fragment = new NewsTabFragment();
                break;
            case 2:
                fragment = new SystemLogTabFragment();
                break;
        }
        if (fragment != null) {
            // Positions past 2 give a null fragment and are not stored. The pager may call getItem
            // again for a page it destroyed, which replaces that slot with the new instance.
            fragments[position] = (TabFragment) fragment;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
