/*
 * Shows one camera's stored photos as swipeable pages, with a timed slideshow and menu actions to
 * delete, archive, share, download, and request a higher-resolution copy or a video of the current
 * photo. onCreate reads the start position, photo ID and first list from the Intent, then either
 * opens the camera picker or calls onNotify, which reloads the list from storage through
 * loadPhotos. The menu actions, photoSelected and the page listener all use the pager's current
 * item as the index into photoList. A broadcast receiver reloads the list when a new photo arrives
 * for the selected camera, and keeps the viewed photo by its ID.
 */
package com.fpt.mywirelesscamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.fpt.mywirelesscamera.adapter.PhotoPagerFragmentAdapter;
import com.fpt.mywirelesscamera.bean.PhotoBean;
import com.fpt.mywirelesscamera.controls.TouchImageView;
import com.fpt.mywirelesscamera.controls.TouchViewPager;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.INotifyEvent;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.services.DownloadPhotosIntentService;
import com.fpt.mywirelesscamera.utils.AppUtils;
import com.fpt.mywirelesscamera.utils.PhotoUtils;
import com.fpt.mywirelesscamera.utils.StorageAccess;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.io.File;
import java.util.ArrayList;

public class PhotoViewActivity extends AppCompatActivity implements INotifyEvent {
    /**
     * The list the pager shows. loadPhotos replaces it with a new list on every reload, so the
     * adapter is handed each new list through updateData.
     */
    private ArrayList<PhotoBean> photoList = new ArrayList<>();
    private ViewPager viewPager;
    private boolean canAdminCamera;
    /**
     * These stay null until onCreateOptionsMenu runs, so every method that changes their
     * visibility checks for null first.
     */
    private MenuItem miPlaySlide, miStopSlide, miRequestHiRes, miSave, miRequestVideo;
    private BroadcastReceiver notificationBroadcastReceiver;
    private PhotoPagerFragmentAdapter photoAdapter;
    /**
     * Pending target for the next loadPhotos: a page index and a photo ID to find again.
     * loadPhotos zeroes both once it has applied them.
     */
    private int photoPosition;
    private int photoID;
    /**
     * 0 means no camera has been chosen in Settings. onNotify reads it from Settings again each
     * time.
     */
    private int selectedCameraID;
    /**
     * The runnable is the slideshow step and reposts itself on this handler.
     * removeCallbacks(runnable) is the only way the slideshow stops.
     */
    private Handler handler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoview);

        //Add toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(this.getResources().getString(R.string.title_view_photos));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Cancel any download notifications
        Utilities.cancelDownloadNotification();

        //Register for downloads to add new photos to the view
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        // Receives the download service's broadcasts. Only senders that hold the C2D_MESSAGE
        // permission from the app's own Manifest class can reach this receiver.
        IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
        registerReceiver(notificationBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);

        selectedCameraID = Settings.getSelectedCameraID();

        photoPosition = getIntent().getIntExtra("PhotoPosition", 0);
        photoID = getIntent().getIntExtra("PhotoID", 0);
        canAdminCamera = Cameras.canAdmin(selectedCameraID);

        // This starting list is only what the caller passed. loadPhotos replaces it as soon as a
        // camera's photos are loaded.
        photoList.addAll((ArrayList<PhotoBean>) getIntent().getSerializableExtra("photolist"));

        viewPager = (TouchViewPager) findViewById(R.id.vpPhotos);
        // Keeps one page on each side built, and those are the neighbours that stopVideoPlay
        // searches for.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPageListener());

        //Do slideshow
        handler = new Handler();
        // Advances one page and wraps from the last page to the first, then reposts itself 3.5
        // seconds later. Example: with 4 photos on page 3 it goes to page 0. On page 1 it goes to
        // page 2.
        runnable = new Runnable() {
            public void run() {
                int pos = viewPager.getCurrentItem();
                if (pos >= photoList.size() - 1) {
                    pos = 0;
                }
                else {
                    pos++;
                }
                viewPager.setCurrentItem(pos, true);
                handler.postDelayed(runnable, 3500);
            }
        };

        // With no camera selected, the picker is shown first. The dialog gets this activity as its
        // callback, and onNotify is what loads the photos.
        if (selectedCameraID == 0) {
            selectCamera();
        }
        else {
            //Load photos
            onNotify(selectedCameraID);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (notificationBroadcastReceiver != null) {
            unregisterReceiver(notificationBroadcastReceiver);
        }
        // Ends a running slideshow, which would otherwise keep turning this closed screen's pages.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewphotos_menu, menu);

        //Initialize menu items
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

        //If camera will automatically download photos on notification, don't show download menu item
        boolean enableDownloadItem = !Settings.getAutoDownload(Settings.getSelectedCameraID()) && (Settings.getSelectedCameraID() > 0);
        menu.findItem(R.id.download).setVisible(enableDownloadItem);

        // The menu reflects the page that is showing at the moment the menu is built.
        // photoSelected keeps it in step after later page changes.
        int pos = viewPager.getCurrentItem();
        if (photoList != null && photoList.size() > 0) {
            //For the Req full photo feature, only display if user can admin and photo is low res only
            miRequestHiRes.setVisible((photoList.get(pos).getHiRes() == 0) && (canAdminCamera) && (photoList.get(pos).getFileType() != 2));

            //For the save photo feature, only display if photo is not already saved
            miSave.setVisible(photoList.get(pos).getArchive() == 0);

            // The flag is compared case-insensitively with "Y". A null flag counts as no video,
            // because the call is made on the literal.
            String hasVideo = photoList.get(pos).getHaveVideo();
            miRequestVideo.setVisible(("Y".equalsIgnoreCase(hasVideo)) && (canAdminCamera));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Tells the framework whether the item was handled. Each case here sets it to true, except
        // home and default, which pass on the superclass result.
        boolean consumed = false;
        int pos = viewPager.getCurrentItem();
        String photoFileName = "";

        switch (menuItem.getItemId()) {
            case R.id.viewGrid:
                switchToGridMode();
                consumed = true;
                break;
            case R.id.playSlideShow:
                startSlide();
                consumed = true;
                break;
            case R.id.stopSlideShow:
                stopSlide();
                consumed = true;
                break;
            case R.id.delete:
                // Stops the slideshow first, so the runnable does not move pages while the confirm
                // dialog is open or the list is reloading.
                stopSlide();
                if (Settings.getSinglePhotoConfirmDelete()) {
                    confirmDelete();
                }
                else {
                    deletePhoto();
                }
                consumed = true;
                break;
            case R.id.save:
                savePhoto();
                consumed = true;
                break;
            case R.id.share:
                // With no photos, share does nothing but still reports the item as handled.
                if (photoList == null || photoList.size() == 0) {
                    consumed = true;
                    break;
                }

                // The shared file is located on local storage from the camera and photo IDs. It is
                // sent as a file Uri with a JPEG type, and the chooser lets the user pick the
                // receiving app.
                photoFileName = StorageAccess.getPhotoFileName(photoList.get(pos).getCameraID(), photoList.get(pos).getPhotoID());

                //Share photo
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoFileName)));

                //Start Activity for sharing viewer
                startActivity(Intent.createChooser(shareIntent, getString(R.string.photo_slide_share_image)));

                consumed = true;
                break;
            case R.id.download:
                confirmDownload();
                consumed = true;
                break;
            case R.id.requestHiRes:
                stopSlide();

                if (Settings.getSinglePhotoConfirmHiResRequest()) {
                    confirmRequest();
                }
                else {
                    requestHiResPhoto();
                }

                consumed = true;
                break;
            case R.id.requestVideo:
                stopSlide();
                if (Settings.getSinglePhotoConfirmVideoRequest()) {
                    confirmVideoRequest();
                }
                else {
                    requestPhotoVideo();
                }
                consumed = true;
                break;
            case R.id.selectCamera:
                selectCamera();
                consumed = true;
                break;
            case android.R.id.home:
                // Closes the screen, then returns the superclass result for the home item.
                this.finish();
                consumed = super.onOptionsItemSelected(menuItem);
                break;
            default:
                consumed = super.onOptionsItemSelected(menuItem);
                break;
        }

        return consumed;
    }

    @Override
    public void onNotify(int cameraID) {
        // Admin rights come from the camera stored in Settings, but the photos that are loaded
        // belong to the cameraID argument.
        selectedCameraID = Settings.getSelectedCameraID();
        canAdminCamera = Cameras.canAdmin(selectedCameraID);

        //If switched to a camera you can't admin, hide hires menu
        if (!canAdminCamera && (miRequestHiRes != null)) {
            miRequestHiRes.setVisible(false);
        }

        loadPhotos(cameraID);
    }

    private void selectCamera(){
        //Stop any slide if running
        stopSlide();

        CameraDialog cd = new CameraDialog(this);
        // The dialog reports the chosen camera back through this activity's onNotify.
        cd.callback = this;
        cd.show();
    }

    public void startSlide() {
        if (miPlaySlide != null) {
            miPlaySlide.setVisible(false);
        }
        if (miStopSlide != null) {
            miStopSlide.setVisible(true);
        }

        // Runs the first step at once, so the page changes immediately. Later steps follow every
        // 3.5 seconds through the runnable's own postDelayed.
        runnable.run();
    }

    private void stopSlide() {
        if (miPlaySlide != null) {
            miPlaySlide.setVisible(true);
        }
        if (miStopSlide != null) {
            miStopSlide.setVisible(false);
        }

        // Removes any pending post of the runnable. Nothing else triggers it, so the slideshow
        // stops here.
        handler.removeCallbacks(runnable);
    }

    /**
     * Syncs the menu and the "new" flag with the current page. The bounds check covers a reload
     * that left the pager pointing past the end of the list. The hi-res and video items are only
     * updated here when the camera can be administered.
     */
    public void photoSelected() {
        if ((photoList.size() == 0) || (photoList.size() <= viewPager.getCurrentItem())) {
            return;
        }

        PhotoBean photoBean = photoList.get(viewPager.getCurrentItem());
        // This local photoID hides the field of the same name, so the field is left unchanged
        // here.
        int photoID = photoList.get(viewPager.getCurrentItem()).getPhotoID();

        if (photoBean.getIsNew() == 1) {
            // Clears the stored "new" flag for the photo as soon as it is shown.
            Photos.setNew(photoID, false);
        }

        if (canAdminCamera) {
            if (miRequestHiRes != null) {
                miRequestHiRes.setVisible((photoBean.getHiRes() == 0) && (photoBean.getFileType() != 2));
            }
            if (miRequestVideo != null) {
                FPTLog.error("haveVideoIndex:" + photoBean.getHaveVideo());
                miRequestVideo.setVisible(("Y".equalsIgnoreCase(photoBean.getHaveVideo())));
            }
        }
        if (miSave != null) {
            miSave.setVisible(photoBean.getArchive() == 0);
        }
    }

    /**
     * Replaces the list from storage and clamps photoPosition into range. Example: with 5 photos,
     * a position of 7 becomes 4. With no photos it becomes -1, which the pager ignores while it
     * has no pages.
     */
    public void loadPhotos(int cameraID) {
        // The list always comes fresh from storage for the given camera, whatever list the Intent
        // supplied.
        photoList = PhotoUtils.getAllPhotoList(cameraID);

        if (photoPosition >= photoList.size()) {
            photoPosition = photoList.size() -1;
        }
        else if (photoPosition < 0) {
            photoPosition = 0;
        }

        // Counted here so the quick tip below uses the size of this reload.
        int photoCount = photoList.size();

        // The adapter is created once. Later reloads pass the new list to the existing adapter
        // instead of replacing it.
        if (photoAdapter == null) {
             photoAdapter = new PhotoPagerFragmentAdapter(getSupportFragmentManager(), photoList);
            viewPager.setAdapter(photoAdapter);
        }
        else {
            photoAdapter.updateData(photoList);
        }

        // The first jump uses the clamped position. The ID search below may move the pager again.
        viewPager.setCurrentItem(photoPosition);
        Settings.setUserHasTappedToViewFullPhoto(true);

        // New photos can shift indices, so the photo being viewed is found again by its ID (the
        // last match wins). Both values are reset afterwards so a later reload doesn't reuse them.
        // This search runs when the position is above 0 or a photo ID was given.
        if (photoPosition > 0 || photoID > 0) {
            if (photoID > 0) {
                // Example: photo ID 42 was on page 3, and a new photo is inserted ahead of it. ID
                // 42 is now at index 4, so the pager moves to 4 and the user stays on the same
                // photo.
                for (int idx = 0; idx < photoList.size(); idx++) {
                    if (photoList.get(idx).getPhotoID() == photoID) {
                        photoPosition = idx;
                    }
                }
            }

            viewPager.setCurrentItem(photoPosition);
            photoPosition = 0;
            photoID = 0;
        }

        //Update menu items for the current photo
        photoSelected();

        //Set photo slide tip if required
        if ((photoCount > 0) && (AppUtils.showHowToDoubleTapQuickTip())) {
            Settings.setUserHasDoubleTappedPhoto(true);
            Utilities.showQuickTip(PhotoViewActivity.this, getString(R.string.photo_slide_tip));
        }
    }

    public void confirmDownload() {
        // With no camera selected this does nothing, and no dialog appears.
        if (selectedCameraID > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    // Only the Yes button starts the download. The camera ID is read from Settings
                    // again when the button is tapped.
                    if (btn == Dialog.BUTTON_POSITIVE) {
                        //Start downloading photos for selected camera
                        DownloadPhotosIntentService.startDownload(PhotoViewActivity.this, Settings.getSelectedCameraID(), true);
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewActivity.this);
            String msg = PhotoViewActivity.this.getString(R.string.photo_slide_download_photos);
            // Puts the selected camera's description in place of the "[camera_desc]" placeholder
            // in the string.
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
        // Passes the current page to the grid under the same "PhotoPosition" key that onCreate
        // reads from its Intent.
        args.putInt("PhotoPosition", viewPager.getCurrentItem());

        NewPhotoGridFragment frgGrid = new NewPhotoGridFragment();
        frgGrid.setArguments(args);
        FragmentManager frgManager = getSupportFragmentManager();
        // Replaces the contents of R.id.container with the grid. The transaction is not added to
        // the back stack.
        frgManager.beginTransaction().replace(R.id.container, frgGrid).commit();
    }

    public void confirmDelete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                if (btn == Dialog.BUTTON_POSITIVE) {
                    deletePhoto();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewActivity.this);
        builder.setMessage(R.string.photo_slide_delete_photo);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    public void deletePhoto() {
        if (photoList.size() > 0) {
            int pos = viewPager.getCurrentItem();
            int cameraID = photoList.get(pos).getCameraID();
            // Deletes by camera and photo ID, then reloads at the same index so the following
            // photo takes its place. Example: with 5 photos, deleting index 4 leaves 4 photos, and
            // loadPhotos clamps the position to 3.
            Photos.delete(cameraID, photoList.get(pos).getPhotoID());

            photoPosition = pos;
            loadPhotos(cameraID);
        }
    }

    public void savePhoto() {
        if (photoList.size() == 0) {
            return;
        }
        int pos = viewPager.getCurrentItem();
        int cameraID = photoList.get(pos).getCameraID();

        //Save photo by marking it as archived
        Photos.save(photoList.get(pos).getPhotoID());

        //Refresh view
        photoPosition = pos;
        // Reloads at the same index so the user stays on the saved photo.
        loadPhotos(cameraID);
    }

    public void confirmRequest() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                if (btn == Dialog.BUTTON_POSITIVE) {
                    requestHiResPhoto();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewActivity.this);
        builder.setMessage(getString(R.string.photo_slide_request_hi_res));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    public void confirmVideoRequest() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                if (btn == Dialog.BUTTON_POSITIVE) {
                    requestPhotoVideo();
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewActivity.this);
        builder.setMessage(getString(R.string.photo_slide_request_video));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    public void requestHiResPhoto() {
        if (photoList.size() == 0) {
            return;
        }
        int pos = viewPager.getCurrentItem();
        ArrayList<Integer> aPhotoIDs = new ArrayList<Integer>();
        // The task takes a list of photo IDs, so the single current photo is wrapped in a one-item
        // list.
        aPhotoIDs.add(photoList.get(pos).getPhotoID());

        WirelessAPI_Task task = new WirelessAPI_Task(this, selectedCameraID, Cameras.getModuleID(selectedCameraID), aPhotoIDs);
        task.execute(WirelessAPI_Task.RequestHiResPhoto);

        // The toast is shown as soon as the task starts, not when the request completes. It uses
        // the application context.
        Toast.makeText(FPTApplication.getAppContext(), R.string.photo_slide_request_sent, Toast.LENGTH_LONG).show();
    }

    public void requestPhotoVideo() {
        if (photoList.size() == 0) {
            return;
        }
        int pos = viewPager.getCurrentItem();
        ArrayList<Integer> aPhotoIDs = new ArrayList<Integer>();
        // Same one-item ID list as the hi-res request, but the task is run with the video request
        // code.
        aPhotoIDs.add(photoList.get(pos).getPhotoID());

        WirelessAPI_Task task = new WirelessAPI_Task(this, selectedCameraID, Cameras.getModuleID(selectedCameraID), aPhotoIDs);
        task.execute(WirelessAPI_Task.RequestPhotoVideo);

        Toast.makeText(FPTApplication.getAppContext(), R.string.photo_slide_requestvideo_sent, Toast.LENGTH_LONG).show();
    }

    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            // Only "New Photo" broadcasts for the camera on screen cause a reload. Every other
            // type or camera is ignored.
            String msgType = intent.getStringExtra("Broadcast Type");

            if (msgType.equals("New Photo")) {
                int cameraID = intent.getIntExtra("Camera ID", 0);
                if (cameraID == selectedCameraID) {
                    // When the list is empty, no reload happens here.
                    if (photoList.size() > 0) {
                        // Saves the current page and its photo ID, so that loadPhotos can find the
                        // same photo again after new ones shift the indices.
                        photoPosition = viewPager.getCurrentItem();
                        photoID = photoList.get(photoPosition).getPhotoID();
                        loadPhotos(cameraID);
                    }
                }
            }
        }
    }

    private class ViewPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Updates the menu for the new page and stops any video left playing on the pages next
            // to it.
            photoSelected();
            stopVideoPlay(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Any drag by the user ends the slideshow, so timed steps do not fight manual swiping.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                stopSlide();
            }
        }
    }

    /**
     * Stops playback on the adjacent pages and shows their still image again. The range checks
     * skip the missing neighbour at index 0 and at the last index. Pages are found by the photo ID
     * tag that PhotoPageItemFragment sets, because the pager's child order is not page order.
     */
    private void stopVideoPlay(int position) {
        if(position > 0) {
            // Pages carry their photo ID as a tag, so the previous photo's ID finds the previous
            // page's view.
            View preChild = viewPager.findViewWithTag(photoList.get(position - 1).getPhotoID());

            if (preChild != null) {
                VideoView videoView = (VideoView) preChild.findViewById(R.id.pager_video);

                if (videoView != null) {
                    // Stops the video and hides it, and the still image below is shown again.
                    videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);

                }

                TouchImageView touchImageView = (TouchImageView) preChild.findViewById(R.id.pager_image);
                if (touchImageView != null) {
                    touchImageView.setVisibility(View.VISIBLE);
                }
            }
        }

        if(position < (photoList.size() - 1)) {
            // Same reset for the next page. The check above skips it when the current page is the
            // last one.
            View nextChild = viewPager.findViewWithTag(photoList.get(position + 1).getPhotoID());

            if (nextChild != null) {
                VideoView videoView = (VideoView) nextChild.findViewById(R.id.pager_video);

                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView.setVisibility(View.GONE);

                }
                TouchImageView touchImageView = (TouchImageView) nextChild.findViewById(R.id.pager_image);
                if (touchImageView != null) {
                    touchImageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
