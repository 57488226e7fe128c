/*
 * Shows one camera's photos full screen in a swipeable pager, with a menu to delete, save, share,
 * request a hi-res copy or a video, download, switch to grid, or run a slideshow. loadPhotos is
 * the central step: it replaces the cursor, builds a fresh PhotoPagerAdapter, restores a requested
 * photo by position or id, then calls photoSelected. photoSelected runs on every page change; it
 * clears the photo's new flag once and refreshes the per-photo menu items from the current row. A
 * handler-posted runnable drives the slideshow. A broadcast receiver, registered between onStart
 * and onStop, reloads the list when a new photo arrives for the selected camera.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fpt.mywirelesscamera.controls.TouchViewPager;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.INotifyEvent;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.services.DownloadPhotosIntentService;
import com.fpt.mywirelesscamera.utils.AppUtils;
import com.fpt.mywirelesscamera.utils.StorageAccess;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.io.File;
import java.util.ArrayList;

public class PhotoSlideFragment extends Fragment implements INotifyEvent  {

	private PhotoViewActivity photoViewActivity;
	private View view;
	/**
	 * Current cursor, owned here. loadPhotos closes the previous one before replacing it, and the
	 * adapter reads this same object.
	 */
	private Cursor photos;
    private ViewPager viewPager;
    private PhotoPagerAdapter photoAdapter;
	private Handler handler;
	private Runnable runnable;
    private MenuItem miRequestHiRes;
	private MenuItem miRequestVideo;
    private MenuItem miSave;
    /**
     * Column indexes for the current cursor, reset on every load.
     */
    private int idIndex;
	private int newIndex;
	private int archiveIndex;
    private int hiResIndex;
    private int haveVideoIndex;
	/**
	 * Admin right for the selected camera; it gates the hi-res and video request items.
	 */
	private boolean canAdminCamera;
	private BroadcastReceiver notificationBroadcastReceiver;
	private int selectedCameraID;
	/**
	 * Row count of the current cursor, used by the slideshow wrap and the action guards; it is 0
	 * before the first load.
	 */
	private int photoCount = 0;
	/**
	 * Photo to show after the next load. loadPhotos consumes both fields and resets them to 0,
	 * where 0 means none.
	 */
	private int startingPhotoID;
	private int startingPhotoPosition;
	private MenuItem miPlaySlide;
	private MenuItem miStopSlide;

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		photoViewActivity = (PhotoViewActivity)activity;
		selectedCameraID = Settings.getSelectedCameraID();
	}

	// Define the view for the fragment
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		selectedCameraID = Settings.getSelectedCameraID();
		setHasOptionsMenu(true);
		Utilities.cancelDownloadNotification();

		// Get any photo position passed in
		startingPhotoPosition = this.getArguments().getInt("PhotoPosition");
		startingPhotoID = this.getArguments().getInt("PhotoID");

		canAdminCamera = Cameras.canAdmin(selectedCameraID);

		view = inflater.inflate(R.layout.photoslide_fragment, container, false);
		viewPager = (TouchViewPager) view.findViewById(R.id.vpPhotos);
		// Keeps one page built on each side, so the adapter builds neighbours before they are
		// shown.
		viewPager.setOffscreenPageLimit(1);
		viewPager.addOnPageChangeListener(new ViewPageListener());
		
		// Logic for slideshow
		handler = new Handler();
		
	    runnable = new Runnable() {
	        @Override
	        public void run() {
	        	int current = viewPager.getCurrentItem();
	        	// Wraps from the last page to the first: with 5 photos, page 4 goes to 0 and every
	        	// other page steps forward. With no photos, 0 >= -1 keeps the pager at 0.
	        	if (current >= photoCount - 1) {
	        		current = 0;
	        	} else {
	        		current++;
	        	}
	        	viewPager.setCurrentItem(current, true);
	            // Reposts itself every 3.5 seconds until removeCallbacks runs in stopSlide or
	            // onDestroyView.
	            handler.postDelayed(this, 3500);
	        }
	    };
	    
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 0 means no camera is selected yet; the camera dialog calls onNotify once one is picked.
		if (selectedCameraID == 0) {
			selectCamera();
		} else {
			onNotify(selectedCameraID);
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();

		Utilities.cancelNewPhotoNotification();

		// Listen for new photo intent service broadcasts
		notificationBroadcastReceiver = new NotificationBroadcastReceiver();
	    IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
    	// Only senders holding the named permission reach this receiver. It is unregistered in
    	// onStop, so updates arrive only while the fragment is started.
    	photoViewActivity.registerReceiver(notificationBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (notificationBroadcastReceiver != null) {
			photoViewActivity.unregisterReceiver(notificationBroadcastReceiver);
		}
		Runtime.getRuntime().gc();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Ends a running slideshow, whose runnable holds this view's pager.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.viewphotos_menu, menu);
		menu.findItem(R.id.viewGrid).setVisible(false);
		menu.findItem(R.id.viewFull).setVisible(false);
		miPlaySlide = menu.findItem(R.id.playSlideShow);
		
		miStopSlide = menu.findItem(R.id.stopSlideShow);
		miStopSlide.setVisible(false);
		
		miRequestHiRes = menu.findItem(R.id.requestHiRes);
		miRequestHiRes.setVisible(false);
		miRequestVideo = menu.findItem(R.id.requestVideo);
		miRequestVideo.setVisible(false);
        miSave = menu.findItem(R.id.save);
        miSave.setVisible(false);

		MenuItem mi = menu.findItem(R.id.download);
		boolean autoDownload = Settings.getAutoDownload(Settings.getSelectedCameraID());
		// Manual download is offered only when a camera is selected and auto-download is off for
		// it.
		mi.setVisible(!autoDownload && Settings.getSelectedCameraID() > 0);

		// If the menu is built before photos load, or there are none, the per-photo items stay
		// hidden until photoSelected updates them.
		int pos = viewPager.getCurrentItem();
		if (photos != null && photos.moveToPosition(pos)) {
			miRequestHiRes.setVisible(photos.getInt(hiResIndex) == 0 && canAdminCamera);
			miSave.setVisible(photos.getInt(archiveIndex) == 0);
			// havevideo is read as text; only Y, in any case, shows the video request item.
			miRequestVideo.setVisible("Y".equalsIgnoreCase(photos.getString(haveVideoIndex)) && canAdminCamera);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Ids not matched below go to the superclass, and its answer is returned instead.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.delete:
				// Stops the slideshow first, so the page cannot change while the action targets
				// the current photo.
				stopSlide();
				if (Settings.getSinglePhotoConfirmDelete()) {
					confirmDelete();
				} else {
					deletePhoto();
				}
				break;

			case R.id.share:
				if (photos != null && photoCount > 0) {
					int pos = viewPager.getCurrentItem();
					// Reads the row at the visible page, because the adapter may have left the
					// cursor on a neighbouring row.
					photos.moveToPosition(pos);
					int cameraID = photos.getInt(photos.getColumnIndex("camera_id"));
					int photoID = photos.getInt(photos.getColumnIndex("_id"));

					// Share a photo
					String photoFileName = StorageAccess.getPhotoFileName(cameraID, photoID);
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/jpg");
					// Shares the stored photo by its file URI; the receiving app reads it from
					// that path.
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoFileName)));
					startActivity(Intent.createChooser(shareIntent, photoViewActivity.getString(R.string.photo_slide_share_image)));
				}
				break;
			case R.id.save:
                savePhoto();
				break;
			case R.id.selectCamera:
				selectCamera();
				break;

			case R.id.viewGrid:
				switchToGridMode();
				break;

			case R.id.requestHiRes:
				stopSlide();
				if (Settings.getSinglePhotoConfirmHiResRequest()) {
					confirmRequest();
				} else {
					requestHiResPhoto();
				}
				break;

			case R.id.requestVideo:
				stopSlide();
				if (Settings.getSinglePhotoConfirmVideoRequest()) {
					confirmVideoRequest();
				} else {
					requestPhotoVideo();
				}
				break;

			case R.id.playSlideShow:
				startSlide();
				break;
				
			case R.id.stopSlideShow:
				stopSlide();
				break;

			case R.id.download:
				// Ask the user to confirm first
				confirmDownload();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
    }
	
	public void confirmDownload() {
		if (selectedCameraID > 0) {
			// On yes, the download starts for the camera read from Settings at tap time, not from
			// selectedCameraID.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int btn) {
					switch (btn) {
						case DialogInterface.BUTTON_POSITIVE:
							// Kick off download intent service
							DownloadPhotosIntentService.startDownload(view.getContext(), Settings.getSelectedCameraID(), true);
							break;
					}
				}
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(photoViewActivity);
			String msg = photoViewActivity.getString(R.string.photo_slide_download_photos);
			// The message string carries a [camera_desc] placeholder, which is filled with the
			// selected camera's description.
			msg = msg.replace("[camera_desc]", Settings.getSelectedCameraDesc());
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.yes, dialogClickListener);
			builder.setNegativeButton(R.string.no, dialogClickListener);
			builder.show();
		}
	}
	
	public void switchToGridMode() {
		stopSlide();
		Bundle args = new Bundle();
		// Passes the current position to the grid so it can open at the same photo.
		args.putInt("PhotoPosition", viewPager.getCurrentItem());
		NewPhotoGridFragment fragment = new NewPhotoGridFragment();
		fragment.setArguments(args);

		// Create new fragment and transaction
		FragmentManager frgManager = getFragmentManager();
		frgManager.beginTransaction().replace(R.id.container, fragment).commit();
	}

	private void selectCamera() {
		stopSlide();
		final CameraDialog cd = new CameraDialog(getActivity());
		// The dialog reports the chosen camera back through onNotify.
		cd.callback = this;
		cd.show();
	}
	
	@Override
	public void onNotify(int value) {

		// The admin check uses the camera id re-read from Settings, while loadPhotos uses the
		// passed value.
		selectedCameraID = Settings.getSelectedCameraID();
		canAdminCamera = Cameras.canAdmin(selectedCameraID);
		// Only hides the item here; showing it again is left to photoSelected.
		if (!canAdminCamera && miRequestHiRes != null) {
			miRequestHiRes.setVisible(false);
		}
		loadPhotos(value);
	}

	public void loadPhotos (int cameraID) {

        if(photos != null) {
            // The old cursor is closed before the new query, so nothing may read it afterwards.
            // The old adapter that holds it is replaced below.
            photos.close();
        }
		photos = new Photos(view.getContext()).getCameraPhotos(cameraID);

		idIndex = photos.getColumnIndex("_id");
		hiResIndex = photos.getColumnIndex("hi_res");
		archiveIndex = photos.getColumnIndex("archive");
		newIndex = photos.getColumnIndex("new");
		haveVideoIndex = photos.getColumnIndex("havevideo");
		photoCount = photos.getCount();

		// Clear out loaded photo IDs
		if (photoAdapter != null) {
			// Empties the previous adapter's lists; the new adapter starts with its own empty
			// lists.
			photoAdapter.loadedPhotoIDs.clear();
			photoAdapter.viewedPhotoIDs.clear();
		}

		// Setup the pager
		photoAdapter = new PhotoPagerAdapter(view.getContext(), photos);
		viewPager.setAdapter(photoAdapter);
		Settings.setUserHasTappedToViewFullPhoto(true);

		// Position the correct photo if passed in
		if (startingPhotoPosition > 0 || startingPhotoID > 0) {
			// An id takes priority over a position: the row at the given position is checked
			// first, and if its id differs, the whole cursor is scanned. For example, position 3
			// with id 42, where row 3 holds 40 and row 5 holds 42, shows row 5. If the id is
			// absent, the given position is used.
			if (startingPhotoID > 0) {
				if (!photos.moveToPosition(startingPhotoPosition) || startingPhotoID != photos.getInt(idIndex)) {
					photos.moveToFirst();
					while (!photos.isAfterLast()) {
						if (startingPhotoID == photos.getInt(idIndex)) {
							startingPhotoPosition = photos.getPosition();
							break;
						}
						photos.moveToNext();
					}
				}
			}
			viewPager.setCurrentItem(startingPhotoPosition);
			// Reset so that later reloads don't jump back to this photo.
			startingPhotoPosition = 0;
			startingPhotoID = 0;
		}

		// Called directly because the initial page may fire no page-selected event. When one does
		// fire, the viewed list keeps the new flag from being cleared twice.
		photoSelected();

		if (photoCount > 0 && AppUtils.showHowToDoubleTapQuickTip()) {
			Settings.setUserHasDoubleTappedPhoto(true);
			Utilities.showQuickTip(photoViewActivity, photoViewActivity.getString(R.string.photo_slide_tip));
		}
	}
	
	// Start the slide show
	public void startSlide() {
		if (miPlaySlide != null) {
			miPlaySlide.setVisible(false);
		}
		if (miStopSlide != null) {
			miStopSlide.setVisible(true);
		}
		// Runs once right away, so the first advance is immediate; the runnable then schedules the
		// rest itself.
		runnable.run();
	}
	
	// Stop the slide show
	public void stopSlide() {
		if (miPlaySlide != null) {
			miPlaySlide.setVisible(true);
		}
		if (miStopSlide != null) {
			miStopSlide.setVisible(false);
		}
		// Removes every pending post of the runnable, which ends the slideshow.
		handler.removeCallbacks(runnable);
	}

	public void photoSelected() {

		// Set flag on photo to note user has viewed the photo.
		photos.moveToPosition(viewPager.getCurrentItem());
		// An empty cursor moved to position 0 ends up after the last row, so an empty list hides
		// the save and hi-res items.
		if (photos.isAfterLast()) {
			if (miRequestHiRes != null) {
				miRequestHiRes.setVisible(false);
 			}
			if (miSave != null) {
                miSave.setVisible(false);
            }
		} else {
			int photoID = photos.getInt(idIndex);
			
			// If not viewed before, update the photos table.
			if (photos.getInt(newIndex) == 1 && !photoAdapter.viewedPhotoIDs.contains(photoID)) {
				// The cursor still reports new until the next reload. The viewed list keeps each
				// photo from being written more than once per adapter, and it tells the adapter to
				// stop showing the photo as new.
				Photos.setNew(photoID, false);
				photoAdapter.viewedPhotoIDs.add(photoID);
			}

			// The request items are only updated for admins; for other users they keep their
			// earlier visibility.
			if (canAdminCamera) {
				if (miRequestHiRes != null) {
					miRequestHiRes.setVisible(photos.getInt(hiResIndex) == 0);
				}

				if (miRequestVideo != null) {
					FPTLog.error("haveVideoIndex:" + photos.getString(haveVideoIndex));
					miRequestVideo.setVisible("Y".equalsIgnoreCase(photos.getString(haveVideoIndex)));
				}
			}

			if (miSave != null) {
				miSave.setVisible(photos.getInt(archiveIndex) == 0);
			}
		}
	}

	public void confirmDelete() {
		// set up dialog
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int btn) {
				switch (btn) {
					case DialogInterface.BUTTON_POSITIVE:
						deletePhoto();
						break;
				}
			}
		};

		// show confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.photo_slide_delete_photo);
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNegativeButton(R.string.no, dialogClickListener);
		builder.show();
	}

	public void deletePhoto() {
		if (photos != null && photoCount > 0) {
			int pos = viewPager.getCurrentItem();
			int cameraID = photos.getInt(photos.getColumnIndex("camera_id"));
			// Get the selected photoID
			photos.moveToPosition(pos);
			int photoID = photos.getInt(photos.getColumnIndex("_id"));
			Photos.delete(cameraID, photoID);
			// The reload keeps the same index, so the photo after the deleted one takes its place.
			// At index 0 the pager simply starts at 0.
			startingPhotoPosition = pos;
			loadPhotos(cameraID);
		}
	}

    public void savePhoto() {
        if (photos != null) {
            int pos = viewPager.getCurrentItem();
            int cameraID = photos.getInt(photos.getColumnIndex("camera_id"));
            // Get the selected photoID
            photos.moveToPosition(pos);
            int photoID = photos.getInt(photos.getColumnIndex("_id"));
            // Reloading refreshes the archive flag, so the save item hides for this photo.
            Photos.save(photoID);
            startingPhotoPosition = pos;
            loadPhotos(cameraID);
        }
    }


	public void confirmRequest() {
		// set up dialog
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int btn) {
				switch (btn) {
					case DialogInterface.BUTTON_POSITIVE:
						requestHiResPhoto();
						break;
				}
			}
		};

		// show confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.photo_slide_request_hi_res));
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNegativeButton(R.string.no, dialogClickListener);
		builder.show();
	}


	public void confirmVideoRequest() {
		// set up dialog
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int btn) {
				switch (btn) {
					case DialogInterface.BUTTON_POSITIVE:
						requestPhotoVideo();
						break;
				}
			}
		};

		// show confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.photo_slide_request_video));
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNegativeButton(R.string.no, dialogClickListener);
		builder.show();
	}

	public void requestHiResPhoto() {
		if (photos != null) {
			int pos = viewPager.getCurrentItem();
			// Get the selected photoID
			photos.moveToPosition(pos);
			int photoID = photos.getInt(photos.getColumnIndex("_id"));
			ArrayList<Integer> aPhotoIDs = new ArrayList<Integer>();
			aPhotoIDs.add(photoID);
			WirelessAPI_Task task = new WirelessAPI_Task(view.getContext(), selectedCameraID, 
					Cameras.getModuleID(selectedCameraID), aPhotoIDs);
			// 15: request hi-res photo
			task.execute(WirelessAPI_Task.RequestHiResPhoto);
			// Shown as soon as the task is started; no result is checked first.
			Toast toast = Toast.makeText(FPTApplication.getAppContext(), R.string.photo_slide_request_sent, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public void requestPhotoVideo() {
		if (photos != null && photoCount > 0) {
			int pos = viewPager.getCurrentItem();
			// Get the selected photoID
			photos.moveToPosition(pos);
			int photoID = photos.getInt(photos.getColumnIndex("_id"));
			ArrayList<Integer> aPhotoIDs = new ArrayList<Integer>();
			aPhotoIDs.add(photoID);
			WirelessAPI_Task task = new WirelessAPI_Task(view.getContext(), selectedCameraID,
					Cameras.getModuleID(selectedCameraID), aPhotoIDs);
			// 19: request video for the photo
			task.execute(WirelessAPI_Task.RequestPhotoVideo);
			Toast toast = Toast.makeText(FPTApplication.getAppContext(), R.string.photo_slide_requestvideo_sent, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	private class ViewPageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			// Only a user drag stops the slideshow; the runnable's own page changes settle without
			// a drag.
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				stopSlide();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pos) {
			photoSelected();
		}
	}

	// Private class to handle notifications
	private class NotificationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastType = intent.getStringExtra("Broadcast Type");
			// Reloads only for new-photo broadcasts about the selected camera; other broadcast
			// types and other cameras are ignored.
			if (broadcastType.equals("New Photo")) {
				int cameraID = intent.getIntExtra("Camera ID", 0);
				if (cameraID == selectedCameraID) {
					// New photos can shift positions, so the current photo's id is kept to find it
					// again after the reload. An empty list has no current photo.
					startingPhotoPosition = viewPager.getCurrentItem();
					if (photos.moveToPosition(startingPhotoPosition)) {
						startingPhotoID = photos.getInt(idIndex);
					}
					loadPhotos(cameraID);
				}
			}
		}
	}	
}
