package com.fpt.mywirelesscamera;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.RadioGroup;

/**
 * A tab of the main screen whose pages sit in a pager under a strip of radio buttons: a checked
 * button shows its page. Back returns to the devices tab.
 */
public abstract class StripTabFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    protected ViewPager pager;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        pager.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)));
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((NewMainActivity) getActivity()).gotoHome();
        }
    }
}
