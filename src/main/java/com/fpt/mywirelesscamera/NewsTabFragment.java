package com.fpt.mywirelesscamera;

/**
 * News tab: the support site's news page.
 */
public class NewsTabFragment extends WebTabFragment {

    @Override
    protected int getUrlResource() {
        return R.string.news_url;
    }
}
