/*
 * Shows the photos of the currently selected camera in a grid. Tapping a photo opens it full
 * screen; a long press starts a selection, and later taps add or remove photos from it. Save,
 * delete, share and hi-res request actions then apply to that selection. The camera ID comes from
 * Settings. loadPhotos builds a fresh adapter over photoList, while notifyDataChanged refills the
 * same list in place and hands it to the existing adapter. selectedPhotoBeans is shared with each
 * adapter for highlighting and is kept across rotation through the saved instance state, while a
 * receiver registered between onStart and onStop reloads the grid when a new photo arrives for the
 * shown camera.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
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

/**
 * Implements INotifyEvent so CameraDialog can call onNotify once a camera is picked, and listens
 * to the grid's own tap and long-press events.
 */
public class NewPhotoGridFragment extends Fragment implements INotifyEvent, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private int imageHeight;
    private int imageWidth;
    /**
     * True while at least one photo is selected; decides whether a tap toggles selection or opens
     * the viewer, and whether Save, Delete and Share are visible.
     */
    private boolean selectionMode;
    /**
     * Set only in loadPhotos; notifyDataChanged leaves it unchanged, so it reflects the list size
     * at the last full load.
     */
    private int photoCount = 0;
    private View view;
    private GridView gridView;
    /**
     * Passed by reference to each new adapter so it can highlight the chosen photos; cleared after
     * delete, save, hi-res request or a camera change.
     */
    private ArrayList<PhotoBean> selectedPhotoBeans;
    private NewPhotoGridAdapter photoAdapter;
    private Menu actionMenu;
    private int selectedCameraID;
    private MainActivity mainActivity;
    /**
     * Grid position scrolled to when loadPhotos builds the adapter; read from the PhotoPosition
     * argument and updated by the receiver to the first visible cell.
     */
    private int startingPhotoPosition;
    private BroadcastReceiver notificationBroadcastReceiver;
    /**
     * Cleared and refilled in place by loadPhotos and notifyDataChanged, so the adapter and the
     * hi-res filter keep reading the same list object.
     */
    private ArrayList<PhotoBean> photoList = new ArrayList<PhotoBean>();
    /**
     * Kept as a field because selectPhoto and onNotify toggle it directly, and the inflated menu
     * may lack a share item, hence the null checks.
     */
    private MenuItem miShare;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be MainActivity; this reference is later used for dialogs,
        // strings, starting activities and registering the receiver.
        mainActivity = (MainActivity) activity;

        // Tell the Activity that this fragment is attached.
        mainActivity.onFragmentAttached(1);
    }


    @Override
    public void onResume() {
        super.onResume();

        // reset the photo adapter data
        if (photoAdapter != null) {
            // Only refreshes once loadPhotos has built an adapter, picking up photos saved,
            // deleted or downloaded while another screen was in front.
            notifyDataChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read here, before onActivityCreated, so that onNotify sees no camera change on the first
        // load and keeps any selection restored below; the PhotoPosition argument read next
        // defaults to 0, meaning no scroll.
        selectedCameraID = Settings.getSelectedCameraID();

        // Tell Android that this fragment adds items to the action bar
        setHasOptionsMenu(true);

        //  contains photo index to be the top-left position
        startingPhotoPosition = getArguments().getInt("PhotoPosition");

        if (savedInstanceState == null) {
            selectionMode = false;
            selectedPhotoBeans = new ArrayList<PhotoBean>();
        } else {
            // preserve and reload the selections on screen rotate
            selectionMode = savedInstanceState.getBoolean("Selection Mode");
            // The keys must match those written in onSaveInstanceState; the cast assumes the
            // serialized value is the ArrayList stored there.
            selectedPhotoBeans = (ArrayList<PhotoBean>) savedInstanceState.getSerializable("Selected Beans");
        }

        // store current mode
        Settings.setPhotoViewerGridMode(true);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.photogrid_fragment, container, false);

        gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A camera ID of 0 means none has been chosen, so the camera dialog is shown and its
        // onNotify callback performs the first load; otherwise the stored camera is loaded
        // directly.
        if (selectedCameraID == 0) {
            selectCamera(); // select first camera
        } else {
            onNotify(selectedCameraID);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // cancel all new photo notifications
        Utilities.cancelNewPhotoNotification();

        // setup a receiver to be informed of any new photos after each
        // camera download action.
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
        // Only senders holding the C2D_MESSAGE permission can reach this receiver; it is
        // unregistered in onStop, so new-photo events reload the grid only while the fragment is
        // started.
        mainActivity.registerReceiver(notificationBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }


    @Override
    public void onStop() {
        super.onStop();

        // remove receiver
        if (notificationBroadcastReceiver != null) {
            // Paired with the registration in onStart; a new receiver object is created on every
            // start.
            mainActivity.unregisterReceiver(notificationBroadcastReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // preserve selection on screen rotate
        savedInstanceState.putBoolean("Selection Mode", selectionMode);
        // Read back in onCreateView so the selection and its mode survive a rotation.
        savedInstanceState.putSerializable("Selected Beans", selectedPhotoBeans);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Items are only added while the navigation drawer is closed; otherwise actionMenu and
        // miShare keep whatever value they had before.
        if (!mainActivity.mNavigationDrawerFragment.isDrawerOpen()) {
            inflater.inflate(R.menu.viewphotos_menu, menu);

            actionMenu = menu;

            // turn off menu items not required
            actionMenu.findItem(R.id.viewFull).setVisible(false);
            actionMenu.findItem(R.id.viewGrid).setVisible(false);
            actionMenu.findItem(R.id.playSlideShow).setVisible(false);
            actionMenu.findItem(R.id.stopSlideShow).setVisible(false);
            // Save and Delete start hidden; selectPhoto shows them while a selection exists, and
            // invalidateOptionsMenu after a save or delete runs this method again to hide them.
            actionMenu.findItem(R.id.save).setVisible(false);
            actionMenu.findItem(R.id.delete).setVisible(false);
            // Manual download is offered only when a camera is selected (ID above 0) and that
            // camera does not download automatically.
            actionMenu.findItem(R.id.download).setVisible(
                    !Settings.getAutoDownload(Settings.getSelectedCameraID()) && Settings.getSelectedCameraID() > 0);

            // hide the hi-res and video request items
            MenuItem miRequestHiRes = actionMenu.findItem(R.id.requestHiRes);
            // These items may be absent from the inflated menu, so each is checked for null before
            // hiding.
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
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean handled = true;
        // Delete, share and save act on selectedPhotoBeans; unknown items fall through to the
        // superclass, whose result is returned.
        switch (item.getItemId()) {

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
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }


    private void selectCamera() {

        // The dialog calls back onNotify on this fragment after a camera is picked, which is where
        // the grid reloads.
        CameraDialog cd = new CameraDialog(getActivity());
        cd.callback = this;
        cd.show();
    }


    /**
     * Ask the user to confirm downloading photos from the selected camera.
     */

    public void confirmDownload() {

        // Nothing happens while no camera is selected (ID 0).
        if (selectedCameraID > 0) {
            // ask for confirmation before downloading photos
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int btn) {

                    switch (btn) {
                        // Yes starts the download service for the camera currently stored in
                        // Settings; No only closes the dialog.
                        case DialogInterface.BUTTON_POSITIVE:
                            // initiate the download process
                            DownloadPhotosIntentService.startDownload(view.getContext(), Settings.getSelectedCameraID(), true);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

            String msg = mainActivity.getString(R.string.photo_grid_download_photos);
            // The [camera_desc] placeholder in the string resource is replaced with the selected
            // camera's description.
            msg = msg.replace("[camera_desc]", Settings.getSelectedCameraDesc());
            builder.setMessage(msg);
            builder.setPositiveButton(mainActivity.getString(R.string.yes), dialogClickListener);
            builder.setNegativeButton(mainActivity.getString(R.string.no), dialogClickListener);
            builder.show();
        }
    }


    /***
     * Tap on a photo to either view full screen or toggle its selection.
     *
     * @param adapterView
     * @param view
     * @param index
     * @param pid
     */

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long pid) {

        // In selection mode a tap toggles the photo and records in Settings that the user has
        // tapped to select.
        if (selectionMode) {
            selectPhoto(index);
            Settings.setUserHasTappedToSelectPhoto(true);
        } else {
            // The viewer gets the tapped position, the row ID and the whole list so it can page
            // through the same photos; any exception while starting it is swallowed, leaving the
            // grid as it was.
            try {
                // view the photo full screen
                Bundle args = new Bundle();
                args.putInt("PhotoPosition", index);
                args.putInt("PhotoID", (int) pid);
                args.putSerializable("photolist", photoList);

                Intent intent = new Intent(mainActivity, PhotoViewActivity.class);
                intent.putExtras(args);

                // start the Photo View Activity
                mainActivity.startActivity(intent);
            } catch (Exception ex) {
                // ignore failures to open the viewer
            }
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int index, long id) {

        // A long press selects or deselects the photo even outside selection mode, which is how
        // selection mode is entered.
        selectPhoto(index);

        Settings.setUserHasLongClickedPhoto(true);

        // When photos exist and AppUtils allows it, the tap-to-select tip is shown after a long
        // press, with its Settings flag set just before.
        if (photoCount > 0 && AppUtils.showHowToTapToSelectQuickTip()) {
            Settings.setUserHasTappedToSelectPhoto(true);
            Utilities.showQuickTip(mainActivity, mainActivity.getString(R.string.photo_grid_single_tap_tip));
        }

        // Returning true consumes the press so onItemClick does not also fire for it.
        return true;
    }


    /***
     * Toggles the selection of the photo at the given position. The
     * selectionMode flag is true while any photo is selected, false
     * otherwise. The grid and the menu are refreshed afterwards.
     */

    public void selectPhoto(int index) {

        // ensure position is within bounds of available arraylist
        if (index < photoList.size()) {
            // Only the upper bound is checked; an index at or past the list size leaves the
            // selection and menu unchanged.
            PhotoBean photoBean = (photoList.get(index));

            // If photobean is selected, then toggle selection (remove)
            // Otherwise, add to the selection
            if (selectedPhotoBeans.contains(photoBean)) {

                // Remove by iterating over all the PhotoBeans and comparing PhotoID
                for (int i = 0; i < selectedPhotoBeans.size(); i++) {
                    // The loop only confirms that a bean with the same photo ID is present; the
                    // removal itself goes through ArrayList.remove, which relies on PhotoBean's
                    // equals.
                    PhotoBean bean = selectedPhotoBeans.get(i);
                    if (bean.getPhotoID() == photoBean.getPhotoID()) {
                        selectedPhotoBeans.remove(photoBean);
                        break;
                    }
                }

                // Deselecting the last photo ends selection mode, e.g. going from 1 selected to 0
                // hides Save, Delete and Share again.
                selectionMode = selectedPhotoBeans.size() > 0;

            } else {
                // add selected photo to selection, then go to selection mode
                selectedPhotoBeans.add(photoBean);
                selectionMode = true;
            }

            // refresh the photo collection
            if (photoAdapter != null) {
                // The adapter receives the same list object and redraws the highlights.
                photoAdapter.refresh(selectedPhotoBeans);
            }

            // refresh menu
            actionMenu.findItem(R.id.save).setVisible(selectionMode);
            // Save and Delete follow selectionMode; this needs actionMenu to have been set by
            // onCreateOptionsMenu.
            actionMenu.findItem(R.id.delete).setVisible(selectionMode);

            if (miShare != null) {
                miShare.setVisible(selectionMode);
            }
        }
    }


    @Override
    public void onNotify(int value) {

        // A camera ID in Settings that differs from the one last shown means the selection belongs
        // to other photos, so it is cleared and the selection items hidden before reloading.
        if (selectedCameraID != Settings.getSelectedCameraID()) {
            selectionMode = false;
            selectedPhotoBeans.clear();
            selectedCameraID = Settings.getSelectedCameraID();

            // refresh menu
            actionMenu.findItem(R.id.save).setVisible(selectionMode);
            actionMenu.findItem(R.id.delete).setVisible(selectionMode);

            if (miShare != null) {
                miShare.setVisible(selectionMode);
            }
        }

        // value is the camera ID to load, as passed by onActivityCreated or by the dialog
        // callback.
        loadPhotos(value);

        // The toast shows the camera description and the count just set by loadPhotos, e.g. a
        // camera with 12 photos shows its name followed by (12).
        Toast.makeText(FPTApplication.getAppContext(),
                Settings.getSelectedCameraDesc() + "  (" + String.valueOf(photoCount) + ")",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Load all photos of the given camera into the grid.
     */

    public void loadPhotos(int cameraID) {
        photoList.clear();
        // The list is refilled rather than replaced, since onItemClick and removeSelectedHDPhotos
        // read this same field.
        photoList.addAll(PhotoUtils.getAllPhotoList(cameraID));

        // The sizes must be computed before the column width and the adapter use them.
        computeImageDimensions();

        gridView.setColumnWidth(Utilities.DIPtoPixels(imageWidth));

        photoCount = photoList.size();

        // A new adapter is created on each load, sharing photoList and selectedPhotoBeans by
        // reference.
        photoAdapter = new NewPhotoGridAdapter(view.getContext(), photoList, selectedPhotoBeans, imageWidth, imageHeight);

        gridView.setAdapter(photoAdapter);
        // A position of 0 leaves the grid at the top; any larger value scrolls that photo into
        // view.
        if (startingPhotoPosition > 0) {
            gridView.setSelection(startingPhotoPosition);
        }

        // At most one tip is shown per load: the full-screen tip takes priority over the
        // long-press tip, and each sets its Settings flag as it is shown.
        if (photoCount > 0 && AppUtils.showHowToTapToViewFullQuickTip()) {
            Settings.setUserHasTappedToViewFullPhoto(true);
            Utilities.showQuickTip(mainActivity, mainActivity.getString(R.string.photo_grid_fullscreen_tip));

        } else if (photoCount > 0 && AppUtils.showHowToLongClickQuickTip()) {
            Settings.setUserHasLongClickedPhoto(true);
            Utilities.showQuickTip(mainActivity, mainActivity.getString(R.string.photo_grid_long_press_tip));
        }
    }


    /**
     * Reloads the camera's photos into the existing list and adapter without resetting the scroll;
     * photoAdapter must already exist.
     */
    private void notifyDataChanged() {
        photoList.clear();
        photoList.addAll(PhotoUtils.getAllPhotoList(selectedCameraID));
        photoAdapter.updateData(photoList);
    }


    private void computeImageDimensions() {
        int scrnWidth = Utilities.getScreenWidthInDP(mainActivity);
        // Columns are the screen width in dp divided by 160 with integer division, so Math.floor
        // changes nothing; e.g. 400 dp gives 2 columns.
        int wholeImages = (int) Math.floor(scrnWidth / 160);
        // Each cell gets an even share of the screen width minus 3 dp converted to pixels; with
        // 400 dp and 2 columns this is 200 minus that amount.
        this.imageWidth = ((int) Math.floor(scrnWidth / wholeImages)) - Utilities.DIPtoPixels(3);
        // Height is the width divided by 1.33 and rounded, e.g. a width of 200 gives 150.
        this.imageHeight = (int) Math.round(this.imageWidth / 1.33);
    }


    /**
     * Prompt user for confirmation before deleting the selected photos
     */

    public void confirmDelete() {

        // With zero or one photo selected the prompt is skipped unless the single-photo confirm
        // setting is on; two or more always ask first.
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

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // [photo_count] and [s] fill the message, e.g. 3 selected gives 3 and s, while 1
            // selected gives 1 and an empty suffix.
            String s = selectedPhotoBeans.size() > 1 ? "s" : "";
            String msg = mainActivity.getString(R.string.photo_grid_delete_photos);
            msg = msg.replace("[photo_count]", String.valueOf(selectedPhotoBeans.size())).replace("[s]", s);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.show();
        }
    }


    /**
     * Delete selected photos and reload.
     */

    public void deletePhotos() {

        // Each selected photo is deleted by ID for the camera currently shown.
        for (PhotoBean bean : selectedPhotoBeans) {
            int photoID = bean.getPhotoID();

            deletePhoto(selectedCameraID, photoID);
        }

        selectedPhotoBeans.clear();
        selectionMode = false;
        // hides the Save, Delete and Share items again
        mainActivity.invalidateOptionsMenu();

        // The list and adapter are refilled so the deleted cells disappear; the selection was
        // cleared first, so no highlights remain.
        notifyDataChanged();
    }


    /**
     * Save all the selected photos
     */

    public void savePhotos() {
        // Photos.save is called once per selected photo ID; the grid is then reset the same way as
        // after a delete.
        for (PhotoBean bean : selectedPhotoBeans) {
            int photoID = bean.getPhotoID();

            // save the photo
            Photos.save(photoID);
        }

        // reset the photo grid
        selectedPhotoBeans.clear();
        selectionMode = false;
        // hides the Save, Delete and Share items again
        mainActivity.invalidateOptionsMenu();

        notifyDataChanged();
    }


    /**
     * Share the selected photos
     */
    public void sharePhotos() {
        Intent intent;

        boolean encrypted;

        ArrayList<Uri> files = new ArrayList<Uri>();

        for (PhotoBean bean : selectedPhotoBeans) {
            int photoID = bean.getPhotoID();

            // File type 2 marks a video, whose path also depends on the encryption flag; every
            // other type uses the photo file path.
            if (bean.getFileType() == 2) {
                encrypted = bean.getEncrypted() == 1;

                File photoToShare = new File(StorageAccess.getVideoFileName(selectedCameraID, photoID, encrypted));

                Uri uri = Uri.fromFile(photoToShare);

                files.add(uri);

            } else {
                File photoToShare = new File(StorageAccess.getPhotoFileName(selectedCameraID, photoID));
                Uri uri = Uri.fromFile(photoToShare);

                files.add(uri);
            }
        }

        // The chooser lets the user pick one app to receive every collected file through a single
        // ACTION_SEND_MULTIPLE intent; the selection is left as it was.
        intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        this.startActivity(Intent.createChooser(intent, getString(R.string.photo_slide_share_image)));
    }


    /**
     * Delete a photo
     */
    public void deletePhoto(int cameraID, int photoID) {
        Photos.delete(cameraID, photoID);
    }


    /*************
     * Ask the user to confirm requesting hi-res versions of the selected photos.
     ****************/

    public void confirmRequest() {

        // Yes runs requestHiResPhoto on the current selection; No closes the dialog without
        // changes.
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

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The plural suffix here counts the selection before hi-res photos are filtered out.
        String s = selectedPhotoBeans.size() > 1 ? "s" : "";
        String msg = mainActivity.getString(R.string.photo_grid_hi_res).replace("[s]", s);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }


    public void requestHiResPhoto() {

        // Photos already in hi-res are dropped from the selection first, so only the remaining IDs
        // are requested.
        removeSelectedHDPhotos();

        // If every selected photo was already hi-res, no request is made, but the selection is
        // still cleared and the toast still shown.
        if (selectedPhotoBeans.size() > 0) {

            ArrayList<Integer> selectedPhotoIDs = new ArrayList<>();

            // get hi-res photo from server
            for (PhotoBean bean : selectedPhotoBeans) {
                selectedPhotoIDs.add(bean.getPhotoID());
            }

            WirelessAPI_Task wifiTask = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID), selectedPhotoIDs);
            // The task is given the camera's module ID and the remaining photo IDs, and runs
            // asynchronously with the RequestHiResPhoto command.
            wifiTask.execute(WirelessAPI_Task.RequestHiResPhoto);
        }

        // reset the photo grid
        String s = selectedPhotoBeans.size() > 1 ? "s" : "";
        // The suffix was taken before clearing, so the toast counts the photos actually requested,
        // e.g. 2 remaining gives s.
        selectedPhotoBeans.clear();
        selectionMode = false;

        // refresh the photo collection - only if necessary
        if (photoAdapter != null) {
            photoAdapter.refresh(selectedPhotoBeans);
        }

        String msg = mainActivity.getString(R.string.photo_grid_toast).replace("[s]", s);
        Toast.makeText(FPTApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
    }


    /**
     * Utility method removes hi-res photos from the list of selected Photos.
     * This prevents needlessly requesting a hi-res photo that is already hi-res.
     */
    private void removeSelectedHDPhotos() {

        // Remove any HD images from selectedPhotoBeans

        for (int i = selectedPhotoBeans.size() - 1; i >= 0; i--) {

            // The selection is walked from the end so removals do not shift entries not yet
            // visited; for each selected bean, photoList is scanned for a hi-res bean with the
            // same ID.
            for (PhotoBean bean : photoList) {

                // Only if bean.getHiRes() matches selectedPhotoBeans.PhotoID()
                if (bean.getHiRes() == 1) {
                    if (bean.getPhotoID() == selectedPhotoBeans.get(i).getPhotoID()) {
                        // The matching photoList bean is removed from the selection through
                        // PhotoBean equality, and break stops after the first match.
                        selectedPhotoBeans.remove(bean);
                        break;
                    }
                }
            }
        }
    }


    /***
     * Receiver intercepts notifications sent by the DownloadPhotosService
     * when a new photo has been downloaded
     *
     */
    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts of type New Photo are handled; a missing camera ID reads as 0.
            String broadcastMessage = intent.getStringExtra("Broadcast Type");

            if (broadcastMessage.equals("New Photo")) {
                int cameraID = intent.getIntExtra("Camera ID", 0);

                // Only the camera on screen triggers a reload; the first visible position is
                // stored for the next loadPhotos, while notifyDataChanged itself keeps the current
                // scroll.
                if (cameraID == selectedCameraID) {
                    // reload the grid starting at the first visible photo
                    startingPhotoPosition = gridView.getFirstVisiblePosition();
                    notifyDataChanged();
                }
            }
        }
    }
}
