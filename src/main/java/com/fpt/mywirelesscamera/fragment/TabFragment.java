/*
 * Contract for tab pages that react to a selected menu item ID.
 */
package com.fpt.mywirelesscamera.fragment;

public interface TabFragment {
    void onMenuItemSelected(int menuItemId);
}
