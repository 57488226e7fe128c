/*
 * A small account-settings screen in which two clickable views share one click handler: the back
 * arrow closes the activity and the change label opens ChangePasswordActivity.
 */
package com.fpt.mywirelesscamera;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AccountOptionActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView back;
    private TextView change;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_option);
        back = (ImageView) findViewById(R.id.back);
        change = (TextView) findViewById(R.id.change);
        back.setOnClickListener(this);
        change.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A fresh Intent is built on every click but only gets a target in the change branch, and
        // clicks from any other view pass through the switch with no effect.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.change:
                intent.setClass(this, ChangePasswordActivity.class);
                startActivity(intent);
                break;
        }
    }
}
