/*
 * Feeds a grid of photo thumbnails: it keeps its own copy of the photo list, shows at most the
 * first 1000 entries, and draws each cell with a border colour that marks selection plus small
 * overlay icons. Cells are recycled through an ItemHolder stored as the view tag, so getView fills
 * in every visible part of a cell each time it is drawn. The selection list is held by reference
 * and checked by photo ID for each cell. Call refresh after the selection changes and updateData
 * after the photos change so the grid redraws.
 */
package com.fpt.mywirelesscamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.fpt.mywirelesscamera.R;
import com.fpt.mywirelesscamera.bean.PhotoBean;
import com.fpt.mywirelesscamera.utils.StorageAccess;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.util.ArrayList;

public class NewPhotoGridAdapter extends BaseAdapter{

	private ArrayList<PhotoBean> photoList = new ArrayList<PhotoBean>();
	private Context mContext;
	private ArrayList<PhotoBean> selectedBeans;
	
	RequestOptions options = new RequestOptions()
			.centerCrop()
            .placeholder(R.drawable.no_photo)
            .error(R.drawable.no_photo)
            .priority(Priority.HIGH);
	public int imageWidth, imageHeight;
	public int oneDP;
	private ArrayList<Integer> selectedPhotoIDS;

	/**
	 * imageWidth and imageHeight are passed through Utilities.DIPtoPixels before being stored. The
	 * photo list is copied, while selectList is kept as the caller's own list.
	 */
	public NewPhotoGridAdapter(Context context, ArrayList<PhotoBean> photoBeanArrayList, ArrayList<PhotoBean> selectList,
							   int imageWidth, int imageHeight) {
		super();
		this.mContext = context;
		selectedBeans = selectList;
		photoList.addAll(photoBeanArrayList);
		this.imageWidth = Utilities.DIPtoPixels(imageWidth);
		this.imageHeight = Utilities.DIPtoPixels(imageHeight);		
		this.oneDP = Utilities.DIPtoPixels(1);
	}
	
	public void refresh(ArrayList<PhotoBean> selectList) {
		this.selectedBeans = selectList;
		notifyDataSetChanged();
	}
	
	public void updateData(ArrayList<PhotoBean> photoBeanArrayList) {
		photoList.clear();
		photoList.addAll(photoBeanArrayList);
		notifyDataSetChanged();
	}
	
	// at most 1000 photos are shown
	@Override
	public int getCount() {
		return photoList.size() <= 1000 ? photoList.size() : 1000;
	}

	@Override
	public PhotoBean getItem(int position) {
		return photoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The grid hands this id to the viewer as "PhotoID", so it is the photo's ID.
		return photoList.get(position).getPhotoID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.new_photo_cell, parent, false);
			holder = new ItemHolder();
			
			holder.layoutBorder = (FrameLayout) convertView.findViewById(R.id.layoutPhotoBorder);
			holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
			holder.ivHD = (ImageView) convertView.findViewById(R.id.ivHD);
			holder.ivNew = (ImageView) convertView.findViewById(R.id.ivNew);
			holder.ivSave = (ImageView) convertView.findViewById(R.id.ivSave);
			holder.ivVideo = (ImageView) convertView.findViewById(R.id.ivVideo);
			
			// Cell size is applied only when a new cell is inflated, because a recycled cell
			// already carries it. A border that has no layout params yet gets fresh ones.
			ViewGroup.LayoutParams ivLayout = holder.layoutBorder.getLayoutParams();
			if (ivLayout == null) {
				ivLayout = new ViewGroup.LayoutParams(imageWidth, imageHeight);
			} else {
				ivLayout.width = imageWidth;
				ivLayout.height = imageHeight;
			}
			holder.layoutBorder.setLayoutParams(ivLayout);				
			
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		boolean isSelected = isSelected(position);
		setData(holder, getItem(position), isSelected);
		return convertView;
	}
	
	/**
	 * Matches by photo ID rather than by object, so a selection list built from different
	 * PhotoBean instances still marks the cell. The scan is linear in the selection size for every
	 * cell drawn.
	 */
	private boolean isSelected(int position) {
		boolean isSelected = false;
		for (PhotoBean item : selectedBeans) {
			if (item.getPhotoID() == getItem(position).getPhotoID()) {
				isSelected = true;
				break;
			}
		}
		return isSelected;
	}
	
	private void setData(ItemHolder holder, PhotoBean data, boolean isSelected){
		
		if (isSelected) {
			holder.layoutBorder.setBackgroundColor(mContext.getResources().getColor(R.color.PhotoSelect));
		} else {
			holder.layoutBorder.setBackgroundColor(mContext.getResources().getColor(R.color.PhotoBorder));
		}
		
		// Both branches set all four overlay icons because a recycled cell may still show icons
		// from the photo it drew before; otherwise a cell reused from a video photo would keep its
		// video icon when it shows an encrypted one.
		if (data.getEncrypted() == 1) {
			// A thumbnail still loading for the cell's last photo must not land here later.
			Glide.with(mContext).clear(holder.ivPhoto);
			holder.ivPhoto.setImageResource(R.drawable.encryption);
			holder.ivHD.setVisibility(View.GONE);
			holder.ivNew.setVisibility(View.GONE);
			holder.ivSave.setVisibility(View.GONE);
			holder.ivVideo.setVisibility(View.GONE);
		} else {
			// The thumbnail path is built from the camera ID, the photo ID and the .tiny suffix.
			// Glide replaces any earlier request on the same ImageView, so fast scrolling does not
			// leave an older thumbnail in the cell.
			String imageUri = StorageAccess.getPhotoFileName(data.getCameraID(), data.getPhotoID(), ".tiny");

			// load tiny image
			Glide.with(mContext).load(imageUri).into(holder.ivPhoto);

			// if isHiRes is 1, display HD icon
			if (data.getHiRes() == 1) {
				holder.ivHD.setVisibility(View.VISIBLE);
			} else {
				holder.ivHD.setVisibility(View.GONE);
			}
					
			// if isNew is 1, display New icon
			if (data.getIsNew() == 1) {
				holder.ivNew.setVisibility(View.VISIBLE);
			} else {
				holder.ivNew.setVisibility(View.GONE);
			}
			
			// if this photo already save, display Bookmark
			if (data.getArchive() == 1) {
				holder.ivSave.setVisibility(View.VISIBLE);
			} else {
				holder.ivSave.setVisibility(View.GONE);
			}

			// if this file is a video, display video icon
			if (data.getFileType() == 2) {
				holder.ivVideo.setVisibility(View.VISIBLE);
			} else {
				holder.ivVideo.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Caches the cell's child views so recycled cells skip the findViewById lookups.
	 */
	private class ItemHolder {
		ImageView ivPhoto, ivNew, ivHD, ivVideo, ivSave;
		FrameLayout layoutBorder;
	}	
}
