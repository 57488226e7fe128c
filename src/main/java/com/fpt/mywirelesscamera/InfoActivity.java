package com.fpt.mywirelesscamera;

import android.support.v4.app.Fragment;

/**
 * The drawer screen's info page: the same tabs as the main screen's Info tab.
 */
public class InfoActivity extends HelpActivity {

    @Override
    protected Fragment tabs() {
        return new InfoFragment();
    }
}
