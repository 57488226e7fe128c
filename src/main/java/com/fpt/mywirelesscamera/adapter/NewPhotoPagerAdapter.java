/*
 * Builds ViewPager pages for full-size photos and videos from a list it shares with the caller.
 * Each page is inflated from photopager_item and filled by loadPhotoOrVideo. That method records
 * new photos in loadedPhotoIDs and, for videos, shows a still image that swaps to a playing
 * VideoView on tap. Nothing in this class adds to viewedPhotoIDs, yet its contents decide whether
 * a page shows the new marker.
 */
package com.fpt.mywirelesscamera.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.fpt.mywirelesscamera.R;
import com.fpt.mywirelesscamera.bean.PhotoBean;
import com.fpt.mywirelesscamera.controls.TouchImageView;
import com.fpt.mywirelesscamera.utils.ImageLoadUtils;
import com.fpt.mywirelesscamera.utils.StorageAccess;

import java.util.ArrayList;

public class NewPhotoPagerAdapter extends PagerAdapter {
	private ArrayList<PhotoBean> photoList = new ArrayList<PhotoBean>();
    private Context context;
	public ArrayList<Integer> loadedPhotoIDs;
	public ArrayList<Integer> viewedPhotoIDs;
    /**
     * Holds the last position passed to instantiateItem. ViewPager also builds the pages beside
     * the current one, so this can be a neighbouring page rather than the one on screen.
     */
    public int position;

    public NewPhotoPagerAdapter(Context context, ArrayList<PhotoBean> photoList) {
        this.context = context;
		this.photoList = photoList;
		loadedPhotoIDs = new ArrayList<>();
		viewedPhotoIDs = new ArrayList<>();
    }

	@Override
	public int getCount() {
		return photoList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		this.position = position;
		View view = LayoutInflater.from(context).inflate(R.layout.photopager_item, container, false);
		final TouchImageView imageView = (TouchImageView) view.findViewById(R.id.pager_image);
		final VideoView videoView = (VideoView) view.findViewById(R.id.pager_video);
		loadPhotoOrVideo(imageView, videoView, position);
		container.addView(view);
		return view;
	}
		
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
		// The inflated root of photopager_item must be a RelativeLayout, or this cast fails.
		container.removeView((RelativeLayout) object);
    }

	public void loadPhotoOrVideo(final TouchImageView imageView, final VideoView videoView, int position) {
		int photoID = photoList.get(position).getPhotoID();
		int cameraID = photoList.get(position).getCameraID();
		int fileType = photoList.get(position).getFileType();
		boolean isEncrypted = photoList.get(position).getEncrypted() == 1;
		// A new photo is recorded only once, and this happens before isNew is computed below.
		if (photoList.get(position).getIsNew() == 1 && !loadedPhotoIDs.contains(photoID)) {
			loadedPhotoIDs.add(photoID);
		}
		if (isEncrypted) {
			imageView.setImageResource(R.drawable.encryption);
		} else {
			// file type 2 is a video
			if (2 == fileType) {
				imageView.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
				boolean isHiRes = photoList.get(position).getHiRes() == 1;
				// A new photo was just added to loadedPhotoIDs, so the second test is false for it
				// and isNew reduces to "not yet viewed". For example, photo 7 with isNew 1 shows
				// the marker until 7 appears in viewedPhotoIDs.
				boolean isNew = photoList.get(position).getIsNew() == 1 ? (!viewedPhotoIDs.contains(photoID) || !loadedPhotoIDs.contains(photoID)) : false;
				boolean isSave = photoList.get(position).getArchive() == 1;
				// The still image is loaded with true as the eighth argument, where the photo
				// branch passes false. The video file plays only after the tap handled below.
				ImageLoadUtils.loadImage(context, cameraID, photoID, imageView, isHiRes, isNew, isSave, true, true);
				MediaController mediaController = new MediaController(context);
				videoView.setMediaController(mediaController);
				videoView.setVideoPath(StorageAccess.getVideoFileName(cameraID, photoID, false));
				// Tapping hides the still, shows the video and starts playback; nothing in this
				// adapter switches back.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						imageView.setVisibility(View.GONE);
						videoView.setVisibility(View.VISIBLE);
						videoView.start();
						videoView.requestFocus();
					}
				});
			} else {
				imageView.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);

				boolean isHiRes = photoList.get(position).getHiRes() == 1;
				boolean isNew = photoList.get(position).getIsNew() == 1 ? (!viewedPhotoIDs.contains(photoID) || !loadedPhotoIDs.contains(photoID)) : false;
				boolean isSave = photoList.get(position).getArchive() == 1;
				ImageLoadUtils.loadImage(context, cameraID, photoID, imageView, isHiRes, isNew, isSave, false, true);
			}
		}
	}
}
