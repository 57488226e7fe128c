/*
 * Holds the drawer list and the drawer toggle for its host activity. onAttach casts the host to
 * NavigationDrawerCallbacks and onCreateView builds the list from NavigationDrawerData. The host
 * must then call setUp to connect the DrawerLayout and toolbar; before that, isDrawerOpen returns
 * false and closeDrawer does nothing. Each selection, whether from a tap, from selectItemByID or
 * from setUp, goes through selectItem, which closes the drawer, asks the host to act and keeps the
 * row only if the host accepts. The kept position is saved and restored across recreation, so
 * setUp reopens the same screen.
 */
package com.fpt.mywirelesscamera;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Drawer of MainActivity: lists NavigationDrawerData rows and hands the tapped row's position and
 * fragment id to the activity, which must implement NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key under which the accepted row position survives recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    public interface NavigationDrawerCallbacks {
        /**
         * Returns true when the id placed a fragment; only then the row stays selected.
         */
        boolean onNavigationDrawerItemSelected(int position, int id);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private NavigationDrawerAdapter mAdapter;

    /**
     * Last row the host accepted; it starts at row 0 and is replaced from saved state in onCreate.
     */
    private int mCurrentSelectedPosition = 0;           // Home

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement the callbacks.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the host gone, selectItem asks no one and only rechecks the kept row.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mAdapter = new NavigationDrawerAdapter(getActivity(), R.layout.navigation_drawer_item,
                NavigationDrawerData.getData());
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * Hooks the drawer to the toolbar's toggle and shows the saved (else the home) item.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // fragmentId is the view ID of the drawer panel in the activity's layout, which is the
        // view DrawerLayout opens, closes and checks.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The activity's menu depends on whether the drawer is open.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Makes the toggle icon match the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // Asks the host to show the kept row's screen: row 0 on a fresh start, or the restored row
        // after recreation.
        selectItem(mCurrentSelectedPosition);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Selects the row of a NavigationDrawerData fragment id.
     */
    public void selectItemByID(int id) {
        // Maps the id to its row through the adapter, then follows the same path as a tap.
        selectItem(mAdapter.getPosition(id));
    }

    private void selectItem(int position) {
        closeDrawer();
        // The host returns false for rows that open an activity or are headers, and the previous
        // position is then kept. Example: with row 0 kept, tapping such a row at 3 leaves row 0
        // checked.
        if (mCallbacks != null && mCallbacks.onNavigationDrawerItemSelected(position, mAdapter.getID(position))) {
            mCurrentSelectedPosition = position;
        }
        // Rows that open an activity or are headers leave the current screen's row checked.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            // Lets the toggle redraw for the new configuration; it is null until setUp runs.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

}
