/*
 * Creates the fragment for each tab position of a help screen. Each created fragment is kept in a
 * public array typed as TabFragment, whose length is the tab count passed to the constructor.
 */
package com.fpt.mywirelesscamera;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fpt.mywirelesscamera.fragment.TabFragment;

public class HelpPagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;
    public TabFragment[] fragments;

    public HelpPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        fragments = new TabFragment[NumOfTabs];
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Positions 0, 1 and 2 give the knowledge, video and debug tabs. Any other position
        // returns null and stores nothing.
        switch (position) {
            case 0:
                fragment = new KnowledgeTabFragment();
                break;
            case 1:
                fragment = new VideoTabFragment();
                break;
            case 2:
                fragment = new DebugTabFragment();
                break;
        }
        // The slot is overwritten whenever the state adapter recreates the fragment for that
        // position, so the array holds the most recent instance.
        if(fragment != null) fragments[position] = (TabFragment)fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
