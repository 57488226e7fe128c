package com.fpt.mywirelesscamera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The drawer screen's info page: the same tabs as the main screen's Info tab.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tabs come with their own toolbar.
        getSupportActionBar().hide();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new InfoFragment()).commit();
        }
    }
}
