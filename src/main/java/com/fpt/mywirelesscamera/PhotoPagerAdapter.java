/*
 * Supplies one pager page per row of a photo cursor, showing each row as a still image, a tappable
 * video poster or an encryption placeholder. Column indexes are looked up once in the constructor,
 * and each page build moves the shared cursor to its position before reading from it. Two public
 * id lists are shared with the owning fragment: loadedPhotoIDs collects new photos as their pages
 * are built, and viewedPhotoIDs is filled by the fragment as pages are selected. Both lists feed
 * the new-photo flag passed to the image loader.
 */
package com.fpt.mywirelesscamera;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.fpt.mywirelesscamera.controls.TouchImageView;
import com.fpt.mywirelesscamera.utils.ImageLoadUtils;
import com.fpt.mywirelesscamera.utils.StorageAccess;

import java.util.ArrayList;

public class PhotoPagerAdapter extends PagerAdapter {
	private Context context;
	/**
	 * Shared cursor. Every page build repositions it first, so a caller that also moves it cannot
	 * rely on its position across a page build.
	 */
	private Cursor photos;
	/**
	 * Ids of rows flagged new whose pages have been built; each id is added at most once.
	 */
	public ArrayList<Integer> loadedPhotoIDs;
	/**
	 * Filled from outside as photos are shown, and read here only to decide the new flag.
	 */
	public ArrayList<Integer> viewedPhotoIDs;
	/**
	 * Position of the most recently built page. Because the pager builds neighbours ahead, this
	 * can differ from the visible page.
	 */
	public int position;
	
	// Columns
	private int photoIndex;
	private int cameraIndex;
	private int hdIndex;
	private int newIndex;
	private int archiveIndex;
	private int fileTypeIndex;
    private int encryptionIndex;

    public PhotoPagerAdapter(Context context, Cursor photos) {
		this.context = context;
		this.photos = photos;
		// These indexes are valid only for this cursor, so a new cursor needs a new adapter.
		photoIndex = photos.getColumnIndex("_id");
		cameraIndex = photos.getColumnIndex("camera_id");
		hdIndex = photos.getColumnIndex("hi_res");
		newIndex = photos.getColumnIndex("new");
		archiveIndex = photos.getColumnIndex("archive");
		fileTypeIndex = photos.getColumnIndex("filetype");
        encryptionIndex = photos.getColumnIndex("encryption");
		loadedPhotoIDs = new ArrayList<Integer>();
		viewedPhotoIDs = new ArrayList<Integer>();
    }
	
	@Override
    public int getCount() {
        return photos.getCount();
    }
	
	@Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so the match is by identity.
        return view == object;
    }
	
	@Override
    public Object instantiateItem(ViewGroup container, int position) {

		this.position = position;
        // Inflated with attachToRoot false and then added explicitly below, so add and remove stay
        // paired in instantiateItem and destroyItem.
        View view = LayoutInflater.from(context).inflate(R.layout.photopager_item, container, false);
        final TouchImageView imageView = (TouchImageView)view.findViewById(R.id.pager_image);
        final VideoView videoView = (VideoView) view.findViewById(R.id.pager_video);
        loadPhotoOrVideo(imageView, videoView, position);
        
        container.addView(view);
        return view;
	}

	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the item layout's root to be a RelativeLayout; any other root fails
        // here.
        container.removeView((RelativeLayout) object);
	}

	public void loadPhotoOrVideo(final TouchImageView imageView, final VideoView videoView, int position) {

        // Moving past the last row leaves the cursor after the last row, which the next check
        // turns into an empty page.
        photos.moveToPosition(position);
		if (!photos.isAfterLast()) {
			final int photoID = photos.getInt(photoIndex);
			final int cameraID = photos.getInt(cameraIndex);
			final int fileType = photos.getInt(fileTypeIndex);
            boolean encryption = photos.getInt(encryptionIndex) == 1;
			boolean hiRes;
			boolean newPhoto;
			boolean savedPhoto;
			
			// Keep track of photos loaded for the purpose of timing the deletion of the "new" flag.
			if (photos.getInt(newIndex) == 1 && !loadedPhotoIDs.contains(photoID)) {
				loadedPhotoIDs.add(photoID);
			}

            // Encrypted rows get only the placeholder drawable; no file is loaded and no click
            // handler is set.
            if(encryption) {
                imageView.setImageResource(R.drawable.encryption);
            } else {
                // File type 2 is a video
                if (2 == fileType) {
                    imageView.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);
                    hiRes = photos.getInt(hdIndex) == 1;
                    // A new row's id was just added to loadedPhotoIDs above, so the second half
                    // reduces to "not yet viewed". For example, new=1 with id 7 not in
                    // viewedPhotoIDs gives true; once the fragment records 7 as viewed, a rebuilt
                    // page gives false.
                    newPhoto = photos.getInt(newIndex)==1 && (!viewedPhotoIDs.contains(photoID) || !loadedPhotoIDs.contains(photoID));
                    savedPhoto = photos.getInt(archiveIndex)==1;
                    ImageLoadUtils.loadImage(context, cameraID, photoID, imageView, hiRes, newPhoto, savedPhoto, true, true);

                    // The poster image shows first. The video path is set now, but playback waits
                    // for a tap, which hides the image, shows the video and starts it.
                    MediaController mediaController = new MediaController(context);
                    videoView.setMediaController(mediaController);
                    String videoFileName = StorageAccess.getVideoFileName(cameraID, photoID, false);
                    videoView.setVideoPath(videoFileName);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            imageView.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);
                            videoView.start();
                            videoView.requestFocus();
                        }
                    });
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);
                    hiRes = photos.getInt(hdIndex) == 1;
                    newPhoto = photos.getInt(newIndex)==1 && (!viewedPhotoIDs.contains(photoID) || !loadedPhotoIDs.contains(photoID));
                    savedPhoto = photos.getInt(archiveIndex)==1;
                    // Same as the video branch except for the loader flag (true there, false here)
                    // and the absence of click handling.
                    ImageLoadUtils.loadImage(context, cameraID, photoID, imageView, hiRes, newPhoto, savedPhoto, false, true);
                }
            }
		}
		
	}
}
