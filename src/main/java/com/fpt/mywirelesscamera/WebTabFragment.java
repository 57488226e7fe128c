package com.fpt.mywirelesscamera;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fpt.mywirelesscamera.fragment.TabFragment;

/**
 * A help or info tab that shows one page of the support site; links open inside the tab.
 */
public abstract class WebTabFragment extends Fragment implements TabFragment {

    /** The string resource holding the page's address. */
    protected abstract int getUrlResource();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(getUrlResource()));
        return webView;
    }

    /**
     * These tabs have no menu actions.
     */
    @Override
    public void onMenuItemSelected(int menuItemId) {
    }
}
