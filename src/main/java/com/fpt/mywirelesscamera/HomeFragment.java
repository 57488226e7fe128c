/*
 * Shows the list of active cameras (rows with active = 1) in a drag-sortable list, and turns taps
 * on a row's action buttons into navigation, confirmation dialogs, network commands or database
 * updates. loadCameras queries a fresh cursor, wraps it in a new CameraDetailAdapter and restores
 * the saved scroll position. It runs when the view is created, after photos are marked as viewed,
 * and when a broadcast reports a new photo or status report while the fragment is started. Each
 * action first stores the tapped camera as the selected camera in Settings, and the confirmation
 * dialogs read it back from there. The options menu's edit item toggles the adapter's edit mode.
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
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.dragsort.DragSortListView;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.services.DownloadPhotosIntentService;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.fpt.mywirelesscamera.utils.Utilities;

/*
 * Fragment to display the Home screen.
 */
public class HomeFragment extends Fragment implements CameraDetailAdapter.onActionClickListener{

    /**
     * Set in onAttach and used as the context for queries, dialogs, receivers and network tasks,
     * so every other method depends on onAttach having run first.
     */
    private MainActivity mainActivity;
    /**
     * Captured in onCreateOptionsMenu; onOptionsItemSelected reads the edit item's title from it
     * to know the current mode.
     */
    private Menu actionMenu;

    private DragSortListView lvCameras;

    // Cursor will be initialized in loadCameras()
    private Cursor cameras;
    /**
     * Rebuilt on every loadCameras call, so the menu handler always toggles the adapter that is
     * currently shown.
     */
    private CameraDetailAdapter cameraAdapter;
    /**
     * First visible list position; it is saved to preferences under "selection" before opening
     * photos and read back by loadCameras.
     */
    private int selection;
    /**
     * A new receiver is created in each onStart and the same instance is unregistered in onStop,
     * so the two calls must stay paired.
     */
    private BroadcastReceiver notificationBroadcastReceiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        // Reports this fragment's drawer id to the activity.
        mainActivity.onFragmentAttached(NavigationDrawerData.idHome);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu would not be invoked and actionMenu would stay
        // null.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.home_fragment, container, false);

        lvCameras = (DragSortListView) view.findViewById(R.id.lvCameras);

        // Must come after lvCameras is found, because loadCameras sets the adapter on it.
        loadCameras();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clear the new photo notification.
        Utilities.cancelNewPhotoNotification();

        // Register the Broadcast Receiver
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
        // Only broadcasts for this action whose sender holds this app's C2D_MESSAGE permission are
        // delivered, and only between onStart and onStop.
        mainActivity.registerReceiver(notificationBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister the Broadcast Receiver
        mainActivity.unregisterReceiver(notificationBroadcastReceiver);
    }

    /*
     * Load all Active cameras.
     */
    private void loadCameras() {
        // Only cameras with active = 1 are shown; InactiveActivity lists the active = 2 rows.
        String where = "(active = 1)";

        // A cursor is a collection of rows returned from the query methods of the Camera class.
        // Close the existing cursor to prevent memory leaks.
        if (cameras != null) {
            cameras.close();
        }

        // Rows come back ordered by the drag-sort position first, with description breaking ties.
        cameras = new Cameras(mainActivity).getCameras(where, null,
                new String[]{
                        "_id",
                        "description",
                        "model",
                        "battery",
                        "signal",
                        "voltage",
                        "status_date"
                },
                "dragsort,description");

        // Create the CameraDetailsAdapter and use it to populate the ListView.
        cameraAdapter = new CameraDetailAdapter(this.mainActivity,
                cameras,
                this,
                R.layout.camera_detail_item);

        // The adapter is replaced on every reload rather than given a new cursor.
        lvCameras.setAdapter(cameraAdapter);

        // Scroll position restore.
        selection = SharePreferenceUtils.getInt("selection");
        // Position 0 is the top of the list, where a freshly set adapter already sits, so only a
        // non-zero saved position needs setSelection.
        if (selection != 0)
            lvCameras.setSelection(selection);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter's last cursor goes with the list that showed it.
        if (cameras != null) {
            cameras.close();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_menu, menu);
        actionMenu = menu;

        // Forces the edit item to be shown whenever the menu is built.
        actionMenu.findItem(R.id.home_edit).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.home_edit: {
                // The item's own title holds the toggle state: "Edit" (matched case-insensitively)
                // switches to "Done" and turns edit mode on; any other title switches back.
                // notifyDataSetChanged then redraws the rows in the new mode.
                String snTitle = actionMenu.findItem(R.id.home_edit).getTitle().toString();
                if ("Edit".equalsIgnoreCase(snTitle)) {
                    actionMenu.findItem(R.id.home_edit).setTitle("Done");
                    cameraAdapter.setEdit(true);
                    cameraAdapter.notifyDataSetChanged();
                } else {
                    actionMenu.findItem(R.id.home_edit).setTitle("Edit");
                    cameraAdapter.setEdit(false);
                    cameraAdapter.notifyDataSetChanged();
                }
                break;
            }

            default:
                // Items this fragment does not handle are passed on to the default handling.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /*
     * User has selected a specific action button on a camera entry.
     */
    @Override
    public void onActionClicked(int cameraID, int action, String actionDesc, String smsValue, int apiAction) {
        // Set current selected camera
        Settings.setSelectedCameraID(cameraID);
        // Set for every action, so the photo viewer opens in grid mode whichever button was
        // pressed.
        Settings.setPhotoViewerGridMode(true);

        switch (action) {
            case CameraDetailAdapter.ACTION_VIEW_PHOTO: // Photos
                // Saved so that when the list is rebuilt after returning from the photos screen,
                // loadCameras scrolls back to this row.
                selection = lvCameras.getFirstVisiblePosition();
                SharePreferenceUtils.putInt("selection", selection);
                // Navigation goes through the drawer fragment, which swaps in the screen for the
                // given drawer id.
                mainActivity.mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idViewPhotos);
                break;
            case CameraDetailAdapter.ACTION_STATUS_RPT: // GPS
                mainActivity.mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idStatusRpt);
                break;
            case CameraDetailAdapter.ACTION_SETTINGS: // Settings
                mainActivity.mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idCameraSettings);
                break;
            case CameraDetailAdapter.ACTION_TAKE_PHOTO: // Take photo now
                confirmTakePhotoNow();
                break;
            case CameraDetailAdapter.ACTION_DOWNLOAD_PHOTOS: // Download
                confirmDownload();
                break;
            case CameraDetailAdapter.ACTION_MARK_AS_VIEWED: // Mark as viewed
                confirmMarkAsViewed();
                break;
            case CameraDetailAdapter.ACTION_CAMERA_FEATURE: // Custom action
                // Custom actions skip confirmation and pass the row's SMS value, API action code
                // and description straight to the network task.
                processCameraAction(cameraID, smsValue, apiAction, actionDesc);
                break;
            default:
                break;
        }
    }

    /*
     * Confirm the Take Photo Now request.
     */
    public void confirmTakePhotoNow()
    {
        // A non-positive selected id means no camera is selected, and then no dialog is shown.
        // onActionClicked sets the id just before this method is called.
        if (Settings.getSelectedCameraID() > 0)
        {
            // Configure the Confirm Take Photo Now dialog's buttons.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == DialogInterface.BUTTON_POSITIVE) {
                        // The id is read again at click time instead of being captured, so it is
                        // whatever camera is selected when Yes is pressed.
                        takePhotoNow(Settings.getSelectedCameraID());
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            String message = getResources().getString(R.string.home_take_photo);
            String camDesc = String.valueOf(Settings.getSelectedCameraDesc());
            // The string resource carries a "[camera_desc]" placeholder. String.valueOf turns a
            // null description into the text "null" instead of failing.
            message = message.replace("[camera_desc]", camDesc);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.show();
        }
    }

    /*
     * Send a Take Photo Now request to the selected camera.
     */
    public void takePhotoNow(int cameraID) {
        // The module id that the task needs is looked up from the camera id.
        WirelessAPI_Task api_task = new WirelessAPI_Task(mainActivity,
                cameraID,
                Cameras.getModuleID(cameraID));
        // No callback is set, so this fragment does nothing with the task's result.
        api_task.callback = null;
        api_task.execute(WirelessAPI_Task.TakePhotoNow);
    }

    /*
     * Send custom command to camera.
     */
    public void processCameraAction(int cameraID, String smsValue, int apiAction, String actionDesc) {
        WirelessAPI_Task api_task = new WirelessAPI_Task(mainActivity,
                cameraID,
                Cameras.getModuleID(cameraID),
                smsValue,
                apiAction,
                actionDesc);
        // As with take-photo, the result is not handled here.
        api_task.callback = null;
        api_task.execute(WirelessAPI_Task.CameraFeatureAction);
    }

    /*
     * Confirm the Download request.
     */
    public void confirmDownload()
    {
        if (Settings.getSelectedCameraID() > 0)
        {
            // Configure the Confirm Download dialog's buttons.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == DialogInterface.BUTTON_POSITIVE) {
                        // Download all photos for the selected camera.
                        DownloadPhotosIntentService.startDownload(mainActivity, Settings.getSelectedCameraID(), true);
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            String message = getResources().getString(R.string.home_download_photos);
            String camDesc = String.valueOf(Settings.getSelectedCameraDesc());
            message = message.replace("[camera_desc]", camDesc);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.show();
        }
    }

    /*
     * Confirm the Mark As Viewed request.
     */
    public void confirmMarkAsViewed()
    {
        if (Settings.getSelectedCameraID() > 0)
        {
            // Configure the Confirm Mark As Viewed dialog's buttons.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == DialogInterface.BUTTON_POSITIVE) {
                        // Mark as viewed all photos for the selected camera.
                        Photos.markAllAsViewed(Settings.getSelectedCameraID());
                        // Requerying rebuilds the adapter so the rows show the updated photo data.
                        loadCameras();
                    } else if (btn == DialogInterface.BUTTON_NEUTRAL) {
                        // Mark as viewed all photos for all cameras.
                        Photos.markAllAsViewed(0);
                        // Only the all-cameras path also clears the download notification.
                        Utilities.cancelDownloadNotification();
                        loadCameras();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            String message = getResources().getString(R.string.home_mark_photos);
            String camDesc = String.valueOf(Settings.getSelectedCameraDesc());
            message = message.replace("[camera_desc]", camDesc);
            builder.setMessage(message);
            // OK marks the selected camera, All (neutral) marks every camera, and Cancel
            // (negative) is ignored by the listener.
            builder.setPositiveButton(R.string.ok, dialogClickListener);
            builder.setNeutralButton(R.string.all, dialogClickListener);
            builder.setNegativeButton(R.string.cancel, dialogClickListener);
            builder.show();
        }
    }

    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Determine the type of notification received.
            String bundleData = intent.getStringExtra("Broadcast Type");
            // Any other broadcast type is ignored and leaves the list as it is.
            if (bundleData.equals("New Photo") || bundleData.equals("New Status Report")) {
                // There is new data, so reload the cameras adapter.
                loadCameras();
            }
        }
    }
}
