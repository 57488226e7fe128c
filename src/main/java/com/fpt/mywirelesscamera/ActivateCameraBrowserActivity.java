/*
 * Shows a camera-activation web page for the MEID passed in the intent. The "IsVerizonConnect"
 * extra picks the route: true posts "meid=<value>" to the verizon_activate_url resource, while
 * false loads spartan_activate_url with "/" and the MEID appended. Cache and history are cleared
 * before the first load, and followed links stay in this WebView.
 */
package com.fpt.mywirelesscamera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.util.EncodingUtils;

public class ActivateCameraBrowserActivity extends AppCompatActivity {
    private WebView browser;
    private String meid;
    private boolean isVerizonConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_camera_browser);

        Intent intent = getIntent();
        meid = intent.getStringExtra("MEID");
        // A missing extra defaults to false, which selects the URL-path route.
        isVerizonConnect = intent.getBooleanExtra("IsVerizonConnect", false);

        browser = (WebView) findViewById(R.id.wvVzw);
        browser.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Loading the URL here and returning true keeps each followed link inside this
                // WebView instead of passing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        browser.clearCache(true);
        browser.clearHistory();
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        browser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        GoHome();
    }

    private void GoHome() {
         if (isVerizonConnect) {
            byte[] post = EncodingUtils.getBytes("meid=" + meid, "BASE64");
            browser.postUrl(getResources().getString(R.string.verizon_activate_url), post);
        } else {
            browser.loadUrl(getResources().getString(R.string.spartan_activate_url) + "/" + meid);
        }
    }
}
