package com.fpt.mywirelesscamera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The drawer screen's help page: the same tabs as the main screen's Help tab.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tabs come with their own toolbar.
        getSupportActionBar().hide();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, tabs()).commit();
        }
    }

    /** The main screen's tab this page shows. */
    protected Fragment tabs() {
        return new HelpFragment();
    }
}
