package com.fpt.mywirelesscamera;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fpt.mywirelesscamera.fragment.TabFragment;

/**
 * Info tab of the main screen: About, News and System log tabs (InfoPagerAdapter) under a tab
 * strip. Its toolbar offers the log's delete item while the log tab shows and passes it to that
 * tab.
 */
public class InfoFragment extends StripTabFragment {
    private static final int LOG_TAB = 2;
    private InfoPagerAdapter adapter;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.info_toolbar);
        toolbar.setTitle(R.string.tab_info);
        toolbar.inflateMenu(R.menu.info_tab_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The page showing; a page restored after this tab was rebuilt is not in
                // adapter.fragments, so it is asked of the adapter, which already holds it.
                TabFragment tab = (TabFragment) adapter.instantiateItem(pager, pager.getCurrentItem());
                tab.onMenuItemSelected(item.getItemId());
                return true;
            }
        });
        final RadioGroup tabs = (RadioGroup) view.findViewById(R.id.info_tabs);
        pager = (ViewPager) view.findViewById(R.id.info_pager);
        adapter = new InfoPagerAdapter(getChildFragmentManager(), tabs.getChildCount());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) tabs.getChildAt(position)).setChecked(true);
                showMenuFor(position);
            }
        });
        tabs.setOnCheckedChangeListener(this);
        showMenuFor(pager.getCurrentItem());
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The pager may come back on another page than the one set in onCreateView.
        showMenuFor(pager.getCurrentItem());
    }

    private void showMenuFor(int position) {
        toolbar.getMenu().findItem(R.id.delete).setVisible(position == LOG_TAB);
    }
}
