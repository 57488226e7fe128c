/*
 * Shows the photos of the currently selected camera as a grid and lets the user pick several of
 * them to save, delete, share or request in high resolution. The selected camera ID comes from
 * Settings; onCreate either loads it through onNotify or opens a CameraDialog whose callback is
 * onNotify, and onNotify reloads the grid through loadPhotos. Selection lives in
 * selectedPhotoBeans, which the grid adapter also holds, and selectPhoto keeps selectionMode and
 * the Save, Delete and Share menu items in step with it. A broadcast receiver, live between
 * onStart and onStop, refreshes the grid when a new photo arrives for the shown camera.
 */
package com.fpt.mywirelesscamera;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.mywirelesscamera.adapter.NewPhotoGridAdapter;
import com.fpt.mywirelesscamera.bean.PhotoBean;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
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
import java.util.Iterator;

public class NewPhotoGridActivity extends AppCompatActivity
        implements INotifyEvent, GridView.OnItemClickListener, GridView.OnItemLongClickListener {

    /**
     * Share item kept separately because it may be absent from the menu, so each use is
     * null-checked.
     */
    private MenuItem miShare;
    private GridView gridView;
    /**
     * Size of photoList at the last loadPhotos; it gates the quick tips and appears in the camera
     * toast.
     */
    private int photoCount = 0;
    /**
     * True while at least one photo is selected; a single tap then toggles selection instead of
     * opening the photo.
     */
    private boolean selectionMode;
    private Toolbar toolbar;
    private int selectedCameraID;
    /**
     * Grid position restored by the next loadPhotos; set by the receiver to the first visible cell
     * before a refresh.
     */
    private int startingPhotoPosition;
    private ArrayList<PhotoBean> photoList = new ArrayList<PhotoBean>();
    private NewPhotoGridAdapter photoAdapter;
    /**
     * Same list object is handed to the adapter, so selection changes show once the adapter is
     * refreshed.
     */
    private ArrayList<PhotoBean> selectedPhotoBeans;
    private BroadcastReceiver notificationBroadcastReceiver;
    /**
     * Cell size in dp, computed by computeImageDimensions and converted to pixels for the column
     * width.
     */
    private int imageWidth;
    private int imageHeight;
    private ImageView toolbarLogo;
    private TextView toolbarTitle;

    /**
     * Kept so selection changes can show or hide items; it is null until onCreateOptionsMenu has
     * run.
     */
    private Menu actionMenu;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_newphotogrid);

        selectedCameraID = Settings.getSelectedCameraID();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_view_photos));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Only the selection survives a restart; the photo list is always reloaded from storage
        // below.
        if (savedInstanceState == null) {
            selectionMode = false;
            selectedPhotoBeans = new ArrayList<>();
        } else {
            selectionMode = savedInstanceState.getBoolean("Selection Mode");
            selectedPhotoBeans = (ArrayList<PhotoBean>) savedInstanceState.getSerializable("Selected Beans");
        }

        Settings.setPhotoViewerGridMode(true);
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        // Camera ID 0 means no camera is chosen yet, so the user picks one and the dialog's
        // callback loads the grid.
        if (selectedCameraID == 0) {
            selectCamera();
        } else {
            onNotify(selectedCameraID);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Any pending new-photo notification is cleared because the grid itself now shows new
        // photos.
        Utilities.cancelNewPhotoNotification();
        notificationBroadcastReceiver = new NewPhotoGridActivity.NotificationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
        // The receiver only gets broadcasts whose sender holds this permission; it is paired with
        // the unregister in onStop.
        registerReceiver(notificationBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (notificationBroadcastReceiver != null) {
            unregisterReceiver(notificationBroadcastReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("Selection Mode", selectionMode);
        savedInstanceState.putSerializable("Selected Beans", selectedPhotoBeans);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewphotos_menu, menu);

        actionMenu = menu;
        actionMenu.findItem(R.id.viewFull).setVisible(false);
        actionMenu.findItem(R.id.viewGrid).setVisible(false);
        actionMenu.findItem(R.id.playSlideShow).setVisible(false);
        actionMenu.findItem(R.id.stopSlideShow).setVisible(false);
        actionMenu.findItem(R.id.save).setVisible(false);
        actionMenu.findItem(R.id.delete).setVisible(false);
        // Manual download is offered only when a camera is selected (ID above 0) and auto-download
        // is off for it.
        actionMenu.findItem(R.id.download).setVisible(!Settings.getAutoDownload(Settings.getSelectedCameraID()) && Settings.getSelectedCameraID() > 0);
        MenuItem miRequestHiRes = actionMenu.findItem(R.id.requestHiRes);
        if (miRequestHiRes != null) {
            miRequestHiRes.setVisible(false);
        }

        MenuItem miRequestVideo = actionMenu.findItem(R.id.requestVideo);
        if (miRequestVideo != null) {
            miRequestVideo.setVisible(false);
        }

        miShare = actionMenu.findItem(R.id.share);
        if (miShare != null) {
            miShare.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else is passed on to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.share:
                sharePhotos();
                break;
            case R.id.save:
                savePhotos();
                break;
            case R.id.selectCamera:
                selectCamera();
                break;
            case R.id.requestHiRes:
                confirmRequest();
                break;
            case R.id.download:
                confirmDownload();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void selectCamera() {
        CameraDialog cd = new CameraDialog(this);
        // The dialog calls onNotify once a camera is chosen, which reloads the grid.
        cd.callback = this;
        cd.show();
    }

    public void confirmDownload() {

        // With no camera selected the method does nothing and no dialog appears.
        if (selectedCameraID > 0) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    switch (btn) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The camera ID is read again at the moment of the click rather than
                            // taken from the field.
                            DownloadPhotosIntentService.startDownload(NewPhotoGridActivity.this, Settings.getSelectedCameraID(), true);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String msg = getString(R.string.photo_grid_download_photos);
            // The message template's [camera_desc] placeholder is filled with the selected
            // camera's description.
            msg = msg.replace("[camera_desc]", Settings.getSelectedCameraDesc());
            builder.setMessage(msg);

            builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
            builder.setNegativeButton(getString(R.string.no), dialogClickListener);
            builder.show();

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // In selection mode a tap toggles the photo; otherwise it opens the full-screen viewer at
        // that position.
        if (selectionMode) {

            selectPhoto(position);
            Settings.setUserHasTappedToSelectPhoto(true);

        } else {

            try {

                Bundle args = new Bundle();
                args.putInt("PhotoPosition", position);
                args.putInt("PhotoID", (int) id);
                // The list is serialized into the Intent extras, so it is capped at 1000 entries
                // to keep the extras small. The grid shows at most 1000 photos, so the tapped
                // position lies inside the copy, and the grid's own list stays whole.
                ArrayList<PhotoBean> list = photoList;
                if (photoList.size() > 1000) {
                    list = new ArrayList<>(photoList.subList(0, 1000));
                }
                args.putSerializable("photolist", list);

                Intent intent = new Intent(this, PhotoViewActivity.class);
                intent.putExtras(args);
                startActivity(intent);

            } catch (Exception e) {

            }

        }

    }

    /**
     * Returning true consumes the long press, so no click is delivered after it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // A long press always toggles selection, whether or not selection mode was already on.
        selectPhoto(position);
        Settings.setUserHasLongClickedPhoto(true);

        // The single-tap tip is shown only when there are photos and the helper says it is due;
        // the flag is set first so it is not offered again.
        if (photoCount > 0 && AppUtils.showHowToTapToSelectQuickTip()) {

            Settings.setUserHasTappedToSelectPhoto(true);
            Utilities.showQuickTip(this, getString(R.string.photo_grid_single_tap_tip));

        }

        return true;
    }

    public void selectPhoto(int position) {

        // Positions outside the current list are ignored, as can happen if the list shrank after a
        // refresh.
        if (position < photoList.size()) {

            PhotoBean bean = photoList.get(position);

            // contains uses PhotoBean equality; the loop then confirms a bean with the same photo
            // ID before removing it.
            if (selectedPhotoBeans.contains(bean)) {

                for (int i = 0; i < selectedPhotoBeans.size(); i++) {
                    if (selectedPhotoBeans.get(i).getPhotoID() == bean.getPhotoID()) {
                        selectedPhotoBeans.remove(bean);
                        break;
                    }
                }

                // Selection mode ends as soon as the last selected photo is deselected.
                selectionMode = selectedPhotoBeans.size() > 0;

            } else {

                selectedPhotoBeans.add(bean);
                selectionMode = true;

            }

            if (photoAdapter != null) {
                photoAdapter.refresh(selectedPhotoBeans);
            }

            // Requires actionMenu, so the options menu must already have been created.
            actionMenu.findItem(R.id.save).setVisible(selectionMode);
            actionMenu.findItem(R.id.delete).setVisible(selectionMode);

            if (miShare != null) {
                miShare.setVisible(selectionMode);
            }

        }

    }

    @Override
    public void onNotify(int value) {

        // Switching camera drops the old selection, since those photo IDs belong to another
        // camera.
        if (selectedCameraID != Settings.getSelectedCameraID()) {

            selectionMode = false;
            selectedPhotoBeans.clear();
            selectedCameraID = Settings.getSelectedCameraID();

            actionMenu.findItem(R.id.save).setVisible(selectionMode);
            actionMenu.findItem(R.id.delete).setVisible(selectionMode);

            if (miShare != null) {
                miShare.setVisible(selectionMode);
            }

        }

        // value is the camera ID to show: onCreate passes the stored ID and the camera dialog
        // passes the chosen one.
        loadPhotos(value);
        Toast.makeText(FPTApplication.getAppContext(), Settings.getSelectedCameraDesc() + "  (" + String.valueOf(photoCount) + ")", Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the grid from scratch with a new adapter that shares photoList and the selection
     * list.
     */
    public void loadPhotos(int cameraID) {


        photoList.clear();
        photoList.addAll(PhotoUtils.getAllPhotoList(cameraID));

        computeImageDimensions();
        gridView.setColumnWidth(Utilities.DIPtoPixels(imageWidth));
        photoCount = photoList.size();
        photoAdapter = new NewPhotoGridAdapter(this, photoList, selectedPhotoBeans, imageWidth, imageHeight);
        gridView.setAdapter(photoAdapter);

        // Position 0 is the grid's default, so only a later position is applied.
        if (startingPhotoPosition > 0)
            gridView.setSelection(startingPhotoPosition);

        // At most one quick tip per load: the tap-to-view tip takes priority over the long-press
        // tip.
        if (photoCount > 0 && AppUtils.showHowToTapToViewFullQuickTip()) {

            Settings.setUserHasTappedToViewFullPhoto(true);
            Utilities.showQuickTip(this, getString(R.string.photo_grid_fullscreen_tip));

        } else if (photoCount > 0 && AppUtils.showHowToLongClickQuickTip()) {

            Settings.setUserHasLongClickedPhoto(true);
            Utilities.showQuickTip(this, getString(R.string.photo_grid_long_press_tip));

        }

    }

    /**
     * Reloads the list for selectedCameraID and hands it to the existing adapter; callers must
     * ensure photoAdapter exists.
     */
    private void notifyDataChanged() {

        photoList.clear();
        photoList.addAll(PhotoUtils.getAllPhotoList(selectedCameraID));
        photoAdapter.updateData(photoList);

    }

    /**
     * Fits as many cells of at least 160 dp as the screen allows. For a 400 dp wide screen, 400 /
     * 160 gives 2 columns and imageWidth is 200 minus DIPtoPixels(3); the height is that width
     * divided by 1.33, rounded.
     */
    private void computeImageDimensions() {
        int scrnWidth = Utilities.getScreenWidthInDP(this);
        int wholeImages = (int) Math.floor(scrnWidth / 160);// Determine number of whole images that will fit on the
        // screen.
        imageWidth = (int) Math.floor(scrnWidth / wholeImages) - Utilities.DIPtoPixels(3);
        imageHeight = (int) Math.round(imageWidth / 1.33); // Height equals approximate landscape ratio.
    }

    public void confirmDelete() {

        // With fewer than two photos selected and single-photo confirmation turned off, deletion
        // happens without asking.
        if (selectedPhotoBeans.size() < 2 && !Settings.getSinglePhotoConfirmDelete()) {

            deletePhotos();

        } else {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    switch (btn) {
                        case DialogInterface.BUTTON_POSITIVE:
                            deletePhotos();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String s = selectedPhotoBeans.size() > 1 ? "s" : "";
            String msg = getString(R.string.photo_grid_delete_photos);
            // Placeholders are filled with the count and a plural suffix; with 3 selected,
            // [photo_count] becomes 3 and [s] becomes s.
            msg = msg.replace("[photo_count]", String.valueOf(selectedPhotoBeans.size())).replace("[s]", s);

            builder.setMessage(msg);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.show();

        }

    }

    /**
     * Deletes each selected photo for the current camera, then clears selection and reloads the
     * grid.
     */
    public void deletePhotos() {

        for (PhotoBean bean : selectedPhotoBeans) {

            int photoID = bean.getPhotoID();
            deletePhoto(selectedCameraID, photoID);

        }

        selectedPhotoBeans.clear();
        selectionMode = false;
        // hides the Save, Delete and Share items again
        invalidateOptionsMenu();

        notifyDataChanged();

    }

    /**
     * Saves each selected photo by ID, then ends selection and reloads, as deletePhotos does.
     */
    public void savePhotos() {

        for (PhotoBean bean : selectedPhotoBeans) {

            int photoID = bean.getPhotoID();
            Photos.save(photoID);

        }

        selectedPhotoBeans.clear();
        selectionMode = false;
        // hides the Save, Delete and Share items again
        invalidateOptionsMenu();

        notifyDataChanged();

    }

    /**
     * Sends all selected items to one share chooser as file URIs; videos and photos are resolved
     * to different storage paths.
     */
    public void sharePhotos() {
        Iterator<PhotoBean> it = selectedPhotoBeans.iterator();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");

        ArrayList<Uri> files = new ArrayList<>();

        while (it.hasNext()) {
            PhotoBean bean = it.next();

            int photoID = bean.getPhotoID();

            // File type 2 is a video.
            if (bean.getFileType() == 2) {

                // The video path depends on whether the bean is flagged as encrypted (value 1).
                File file = new File(StorageAccess.getVideoFileName(selectedCameraID, photoID, bean.getEncrypted() == 1));
                Uri uri = Uri.fromFile(file);
                files.add(uri);

            } else {

                File file = new File(StorageAccess.getPhotoFileName(selectedCameraID, photoID));
                Uri uri = Uri.fromFile(file);
                files.add(uri);

            }
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(Intent.createChooser(intent, getString(R.string.photo_slide_share_image)));
    }

    public void deletePhoto(int cameraID, int photoID) {
        Photos.delete(cameraID, photoID);
    }

    /**
     * Asks before requesting hi-res copies; the plural suffix is based on the current selection
     * size.
     */
    public void confirmRequest() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int btn) {
                switch (btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        requestHiResPhoto();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String s = selectedPhotoBeans.size() > 1 ? "s" : "";
        String msg = getString(R.string.photo_grid_hi_res).replace("[s]", s);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();

    }

    /**
     * Drops photos that are already hi-res, sends the IDs of the rest to the camera module in one
     * task, then ends selection.
     */
    public void requestHiResPhoto() {

        removeSelectedHDPhotos();

        // If every selected photo was already hi-res, no request is sent but the toast still
        // appears.
        if (selectedPhotoBeans.size() > 0) {

            ArrayList<Integer> selectedPhotoIDs = new ArrayList<Integer>();

            for (PhotoBean bean : selectedPhotoBeans) {
                selectedPhotoIDs.add(bean.getPhotoID());
            }

            WirelessAPI_Task task = new WirelessAPI_Task(this, selectedCameraID, Cameras.getModuleID(selectedCameraID), selectedPhotoIDs);
            // Task 15 requests the hi-res versions of the selected photos.
            task.execute(WirelessAPI_Task.RequestHiResPhoto);

        }

        // The plural suffix is taken after the hi-res photos were removed and before the selection
        // is cleared.
        String s = selectedPhotoBeans.size() > 1 ? "s" : "";

        selectedPhotoBeans.clear();
        selectionMode = false;
        if (photoAdapter != null) {
            photoAdapter.refresh(selectedPhotoBeans);
        }

        String msg = getString(R.string.photo_grid_toast).replace("[s]", s);
        Toast.makeText(FPTApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();

    }

    /**
     * Removes from the selection each photo whose grid entry is already marked hi-res (value 1).
     */
    private void removeSelectedHDPhotos() {

        // Walking the selection backwards keeps the index valid after a removal, because only
        // entries at or above i shift.
        for (int i = selectedPhotoBeans.size() - 1; i >= 0; i--) {

            for (PhotoBean bean : photoList) {

                if (bean.getHiRes() == 1) {

                    if (bean.getPhotoID() == selectedPhotoBeans.get(i).getPhotoID()) {
                        selectedPhotoBeans.remove(bean);
                        break;
                    }

                }

            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // A reload happens only after the grid has been built once; on first start onCreate has
        // already loaded it.
        if (photoAdapter != null) {
            notifyDataChanged();
        }

    }

    /**
     * Refreshes the grid when a "New Photo" broadcast names the camera being shown; broadcasts for
     * other cameras are ignored.
     */
    private class NotificationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getStringExtra("Broadcast Type").equals("New Photo")) {

                // A missing camera ID reads as 0, which never matches a selected camera.
                int cameraID = intent.getIntExtra("Camera ID", 0);

                if (cameraID == selectedCameraID) {

                    // The first visible cell is stored in startingPhotoPosition, where the next
                    // loadPhotos reads it back.
                    startingPhotoPosition = gridView.getFirstVisiblePosition();
                    notifyDataChanged();

                }

            }

        }
    }
}
