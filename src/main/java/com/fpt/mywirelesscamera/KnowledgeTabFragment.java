package com.fpt.mywirelesscamera;

/**
 * Knowledge tab: the support site's knowledge-base page.
 */
public class KnowledgeTabFragment extends WebTabFragment {

    @Override
    protected int getUrlResource() {
        return R.string.knowledge_url;
    }
}
