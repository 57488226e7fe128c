/*
 * Inflates the help layout, sizes a HelpPagerAdapter by the number of buttons in the radio strip
 * and keeps pager and strip in step both ways. Swiping checks the matching button, and checking a
 * button moves the pager through the inherited onCheckedChanged. Page i maps to strip child i, so
 * the buttons must be in page order and each child must be a RadioButton.
 */
package com.fpt.mywirelesscamera;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Help tab of the main screen: Knowledge, Video and Debug tabs (HelpPagerAdapter) under a tab
 * strip.
 */
public class HelpFragment extends StripTabFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        ((Toolbar) view.findViewById(R.id.help_toolbar)).setTitle(R.string.tab_help);
        final RadioGroup tabs = (RadioGroup) view.findViewById(R.id.help_tabs);
        pager = (ViewPager) view.findViewById(R.id.help_pager);
        // The child fragment manager makes the pages belong to this fragment, so they are saved
        // and restored with it.
        pager.setAdapter(new HelpPagerAdapter(getChildFragmentManager(), tabs.getChildCount()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) tabs.getChildAt(position)).setChecked(true);
            }
        });
        tabs.setOnCheckedChangeListener(this);
        return view;
    }
}
