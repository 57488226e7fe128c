/*
 * Supplies a ViewPager with one PhotoPageItemFragment per photo, and FragmentStatePagerAdapter
 * saves and restores the state of those fragments.
 */
package com.fpt.mywirelesscamera.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fpt.mywirelesscamera.bean.PhotoBean;
import com.fpt.mywirelesscamera.fragment.PhotoPageItemFragment;

import java.util.ArrayList;

public class PhotoPagerFragmentAdapter extends FragmentStatePagerAdapter{

	private ArrayList<PhotoBean> photoList = new ArrayList<PhotoBean>();
    public int position;

    public PhotoPagerFragmentAdapter(FragmentManager fragmentManager, ArrayList<PhotoBean> photoList) {
        super(fragmentManager);
		this.photoList = photoList;
    }

	/**
	 * Clears and refills the list given to the constructor, so the caller's list changes too.
	 * Passing that same list here would leave it empty.
	 */
	public void updateData(ArrayList<PhotoBean> photoBeanArrayList) {
		photoList.clear();
		photoList.addAll(photoBeanArrayList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return photoList.size();
	}

	@Override
	public Fragment getItem(int position) {
        return PhotoPageItemFragment.newInstance(photoList.get(position));
    }

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every fragment on notifyDataSetChanged,
		// so the pages show the updated list.
		return POSITION_NONE;
	}
}
