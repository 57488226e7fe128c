package com.fpt.mywirelesscamera;

/**
 * Video tab: the support site's video page.
 */
public class VideoTabFragment extends WebTabFragment {

    @Override
    protected int getUrlResource() {
        return R.string.video_url;
    }
}
