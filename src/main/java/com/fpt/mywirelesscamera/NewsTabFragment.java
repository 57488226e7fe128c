package com.fpt.mywirelesscamera;

/**
 * News tab: the support site's news page.
 */
public class NewsTabFragment extends WebTabFragment {

    @Override
    protected int getUrlResource() {
        return R.string.h2_news_url;
    }
}
