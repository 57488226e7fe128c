/*
 * Shows the user's active cameras in a drag-sortable list and routes each per-camera action to
 * another screen, a text message, a network task or a confirmation dialog. Every onResume starts a
 * GET_CAMERAS request, and its reply arrives in processFinish. Depending on local camera counts,
 * processFinish then shows a no-camera dialog, loads the list, or starts a status-report request,
 * rewrites per-camera auto-download settings and may start the photo download service.
 * Status-report replies, successful removals, stopping cameras in edit mode, mark-as-viewed
 * choices and new-photo or status broadcasts all end in loadCameras, which replaces the cursor and
 * the adapter. The broadcast receiver is registered only between onStart and onStop.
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
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.dragsort.DragSortListView;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.services.DownloadPhotosIntentService;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.fpt.mywirelesscamera.utils.ToastUtils;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's action listener, as the click listener for the add, edit and stop views,
 * and as the completion callback of the network tasks it starts with callback set to this.
 */
public class NewHomeFragment extends Fragment implements CameraDetailAdapter.onActionClickListener, View.OnClickListener, IAsyncResponse {
    private NewMainActivity mainActivity;
    private DragSortListView lvCameras;
    private ImageView add;
    private TextView edit, stop;
    private CameraDetailAdapter cameraAdapter;
    /**
     * Cursor over active cameras that backs cameraAdapter; it must stay open while the adapter
     * reads rows from it.
     */
    private Cursor cameras;
    private RelativeLayout inactive;
    private WirelessAPI_Task task;
    /**
     * Camera chosen for deletion; set before the confirm dialog and read again when the
     * REMOVE_CAMERA reply arrives, to delete that camera's local photos.
     */
    private int delete_id;
    private Menu actionMenu;
    private BroadcastReceiver notificationBroadcastReceiver;
    private View footer;
    /**
     * First visible list row, stored in preferences under "selection" when a camera's photos are
     * opened and restored by loadCameras, so the list returns to the same spot.
     */
    private int selection;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be NewMainActivity; any other host throws
        // ClassCastException here.
        mainActivity = (NewMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_new_home, container, false);
        lvCameras = (DragSortListView) view.findViewById(R.id.lvCameras);
        add = (ImageView) view.findViewById(R.id.add);
        edit = (TextView) view.findViewById(R.id.edit);
        stop = (TextView) view.findViewById(R.id.stop);
        add.setOnClickListener(this);
        edit.setOnClickListener(this);
        stop.setOnClickListener(this);
        // The footer is inflated without a parent and handed to the list, so it sits below the
        // last camera row; its inactive area opens InactiveActivity.
        footer = inflater.inflate(R.layout.home_footer, null);
        inactive = (RelativeLayout) footer.findViewById(R.id.inactive);
        inactive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), InactiveActivity.class);
                startActivity(i);
            }
        });
        // Added here, before any adapter exists, because loadCameras sets the adapter only once a
        // camera reply or broadcast arrives.
        lvCameras.addFooterView(footer);
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Clears the new-photo notification whenever the list becomes visible.
        Utilities.cancelNewPhotoNotification();
        // A fresh receiver is made on every start, and onStop unregisters that same instance, so
        // registrations stay balanced across start and stop cycles.
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        IntentFilter filter = new IntentFilter("Intent Service Notification");

        // Registering with a permission means only senders holding it reach the receiver; the
        // action string must match what the sender broadcasts.
        mainActivity.registerReceiver(notificationBroadcastReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onStop(){
        super.onStop();
        mainActivity.unregisterReceiver(notificationBroadcastReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cameras != null) cameras.close();
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.add:
                i = new Intent();
                i.setClass(getActivity(), ActivateCameraActivity.class);
                startActivity(i);
                break;
            case R.id.edit:
                // Nothing to edit until a camera list has been loaded.
                if (cameraAdapter == null) break;
                // The label text doubles as the mode flag: "Edit" means the list is not being
                // edited, and any other text means editing is on, so each tap flips the adapter's
                // edit mode and the stop view's visibility.
                if ("Edit".equalsIgnoreCase(edit.getText().toString())) {
                    edit.setText("Done");
                    cameraAdapter.setEdit(true);
                    cameraAdapter.notifyDataSetChanged();
                    stop.setVisibility(View.VISIBLE);
                }else{
                    edit.setText("Edit");
                    cameraAdapter.setEdit(false);
                    cameraAdapter.notifyDataSetChanged();
                    stop.setVisibility(View.GONE);
                }
                break;
            case R.id.stop:
                if (cameraAdapter == null) break;
                List<Integer> checkedIDs = cameraAdapter.getCheckID();
                // Every checked camera is saved with active value 2, and since loadCameras queries
                // only active = 1, those cameras leave the list; with nothing checked, nothing
                // happens.
                if(checkedIDs.size() > 0) {
                    for (int index = 0; index < checkedIDs.size(); index++) {
                        Cameras.saveActive(checkedIDs.get(index), 2);
                    }
                    loadCameras();
                    // loadCameras replaces the adapter, so edit mode is set again on the new one
                    // to keep the rows editable while the label still reads Done.
                    cameraAdapter.setEdit(true);
                    cameraAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void processFinish(int webServiceAPI, int result, String data) {
        JSONObject json_obj;
        String cameraList;
        switch(webServiceAPI){
            // A status-report reply reloads the list whatever its result or data.
            case WirelessAPI_Task.GetStatusReport:
                loadCameras();
                break;
            // Get cameras
            case WirelessAPI_Task.GET_CAMERAS:
                // Any result other than 1 gets the same no-camera dialog as an empty camera list.
                if (result == 1) {
                    try {
                        json_obj = new JSONObject(data);
                        // ResultCode defaults to -1 when absent or null, so a reply without it
                        // goes to the error branch and is only logged.
                        int resultCode = -1;
                        if (!json_obj.isNull("ResultCode"))
                            resultCode = json_obj.getInt("ResultCode");
                        if (resultCode == 0) {
                            // The camera list is read as a raw string and is not parsed here; a
                            // missing or null value becomes empty and leads to the no-camera
                            // dialog.
                            cameraList    = json_obj.isNull("Cameras") ? "" : json_obj.getString("Cameras");
                            if(!cameraList.isEmpty()) {
                                // The branch depends only on the local Cameras table: with a
                                // camera count of zero, the dialog appears only if the inactive
                                // count is also zero, and the list is loaded in both cases.
                                if (Cameras.getCameraCount() == 0) {
                                    if (Cameras.getInactiveCameraCount() == 0) {
                                        AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
                                        normalDialog.setMessage(" There's currently no camera on your account.");
                                        normalDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        normalDialog.show();
                                    }
                                    loadCameras();
                                }else{
                                    // With cameras present, a status-report request is started,
                                    // and its reply reloads the list through the GetStatusReport
                                    // case above.
                                    WirelessAPI_Task task = new WirelessAPI_Task(getActivity());
                                    task.callback = this;
                                    task.execute(WirelessAPI_Task.GetStatusReport);
                                    initializeCameras();
                                    // Both shared flags go back to false on each successful camera
                                    // fetch.
                                    FPTApplication.hasShownAccessError   = false;
                                    FPTApplication.hasShownDownloadError = false;
                                    // If wi-fi setting only--do not start downloading service.
                                    if(!Settings.getNewPhotoWiFiOnly() || Utilities.isConnectedToWiFi()){
                                        DownloadPhotosIntentService.startDownload(getActivity(),false);
                                    }
                                    Cameras.setSelectedCamera();
                                }
                            }else{
                                AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
                                normalDialog.setMessage(" There's currently no camera on your account.");
                                normalDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                normalDialog.show();
                            }
                        }else {
                            // A non-zero code is logged with the server's message, and the list is
                            // left as it was.
                            String resultMsg = json_obj.isNull("ResultMsg")?"":json_obj.getString("ResultMsg");
                            FPTLog.error("GetCameras: " + String.valueOf(resultCode) + " - " + resultMsg);
                        }
                    } catch (JSONException e) {
                        FPTLog.error("GetCameras: " + e.getMessage());
                    }
                }else{
                    AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
                    normalDialog.setMessage(" There's currently no camera on your account.");
                    normalDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    normalDialog.show();
                }
                break;
            case WirelessAPI_Task.REMOVE_CAMERA:
                // Here the outcome is decided by ResultCode alone: code 0 deletes the stored
                // camera's photos and reloads the list, while any other code shows the server's
                // message as a toast.
                try {
                    json_obj = new JSONObject(data);
                    int resultCode = -1;
                    if (!json_obj.isNull("ResultCode")) {
                        resultCode = json_obj.getInt("ResultCode");
                    }
                    if (resultCode == 0) {
                        Photos.deletePhotosByID(delete_id);
                        loadCameras();
                    } else {
                        String resultMsg = json_obj.isNull("ResultMsg") ? "" : json_obj.getString("ResultMsg");
                        ToastUtils.showToast(resultMsg);
                    }
                }catch (JSONException e) {
                    FPTLog.error("removeCamera: " + e.getMessage());
                }
                break;
        }
    }

    /**
     * Queries active = 1 rows with the columns the row layout binds, ordered by dragsort and then
     * description, wraps them in a new adapter with this fragment as action listener, and restores
     * the saved scroll position.
     */
    private void loadCameras() {
        // Each reload builds a new cursor and adapter, so the old cursor is closed first. The last
        // one is closed in onDestroyView.
        if (cameras != null) cameras.close();
        cameras = new Cameras(mainActivity).getCameras("(active = 1)", null,
                new String [] { "_id", "description", "model", "battery", "signal", "voltage", "status_date" }, "dragsort,description");
        cameraAdapter = new CameraDetailAdapter(mainActivity, cameras, this, R.layout.camera_detail_item);
        lvCameras.setAdapter(cameraAdapter);
        selection = SharePreferenceUtils.getInt("selection");
        // A saved value of 0 is skipped, since a newly set adapter shows its list from the top.
        if(selection!=0){
            lvCameras.setSelection(selection);
        }
    }

    @Override
    public void onActionClicked(final int cameraID, int action, String cameraDesc, String msgBody, int apiID) {
        Settings.setSelectedCameraID(cameraID);
        Settings.setPhotoViewerGridMode(true);
        Intent i = null;
        switch (action) {
            case CameraDetailAdapter.ACTION_VIEW_PHOTO:
                // Saves the first visible row before leaving, for loadCameras to restore on
                // return.
                selection = lvCameras.getFirstVisiblePosition();
                SharePreferenceUtils.putInt("selection",selection);
                i = new Intent();
                i.setClass(getActivity(),NewPhotoGridActivity.class);
                startActivity(i);
                break;
            case CameraDetailAdapter.ACTION_STATUS_RPT:
                i = new Intent();
                i.setClass(getActivity(),StatusRptActivity.class);
                startActivity(i);
                break;

            case CameraDetailAdapter.ACTION_TAKE_PHOTO:
                // Calls the no-argument takePhotoNow, which opens a text message, not the network
                // variant that takes a camera id.
                takePhotoNow();
                break;
            case CameraDetailAdapter.ACTION_DOWNLOAD_PHOTOS:
                confirmDownload();
                break;
            case CameraDetailAdapter.ACTION_SETTINGS:
                i = new Intent();
                i.setClass(getActivity(),NewCameraSettingsActivity.class);
                startActivity(i);
                break;
            case CameraDetailAdapter.ACTION_MARK_AS_VIEWED:
                confirmMarkAsViewed();
                break;
            case CameraDetailAdapter.ACTION_DELETE_CAMERA:
                delete_id = cameraID;
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
                normalDialog.setTitle("This camera will be deleted.");
                normalDialog.setMessage("Click OK to continue.");
                normalDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeCamera(delete_id);
                    }
                });
                normalDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                normalDialog.show();
                break;
            case CameraDetailAdapter.ACTION_CAMERA_FEATURE:
                // Feature actions pass the adapter's message body, API id and description straight
                // to a network task.
                processCameraAction(cameraID,msgBody,apiID,cameraDesc);
                break;
        }
    }
    /**
     * Sends the id as the task's meid string, so id 17 becomes "17"; the reply comes back to
     * processFinish as REMOVE_CAMERA.
     */
    private void removeCamera(int id){
        WirelessAPI_Task task = new WirelessAPI_Task(mainActivity);
        task.callback = this;
        task.meid = id+"";
        task.execute(WirelessAPI_Task.REMOVE_CAMERA);
    }
    /**
     * Opens a messaging app addressed to the number stored under "phone" plus the selected id (for
     * id 5, key "phone5") with a fixed body; nothing happens unless the selected id is above 0.
     */
    private void takePhotoNow() {
        if(Settings.getSelectedCameraID() > 0) {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + SharePreferenceUtils.getString("phone" + Settings.getSelectedCameraID())));
            sendIntent.putExtra("sms_body", "*500#");
            startActivity(sendIntent);
        }
    }
    /**
     * Asks before calling takePhotoNow(int), which reads the selected camera again when Yes is
     * pressed, not when the dialog is built.
     */
    public void confirmTakePhotoNow() {
        if(Settings.getSelectedCameraID() > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == DialogInterface.BUTTON_POSITIVE)
                        takePhotoNow(Settings.getSelectedCameraID());
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            String message = getResources().getString(R.string.home_take_photo);
            // String.valueOf yields "null" for a null description, so the replace call below still
            // runs.
            String camDesc = String.valueOf(Settings.getSelectedCameraDesc());
            message = message.replace("[camera_desc]", camDesc);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.show();
        }
    }

    public void takePhotoNow(int cameraID) {
        // The task gets the camera's module id from Cameras; with a null callback, no reply
        // reaches processFinish.
        WirelessAPI_Task task = new WirelessAPI_Task(mainActivity, cameraID, Cameras.getModuleID(cameraID));
        task.callback = null;
        task.execute(WirelessAPI_Task.TakePhotoNow);
    }

    public void processCameraAction(int cameraID, String sms, int apiID, String desc) {
        WirelessAPI_Task task = new WirelessAPI_Task(mainActivity, cameraID, Cameras.getModuleID(cameraID), sms, apiID, desc);
        task.callback = null;
        task.execute(WirelessAPI_Task.CameraFeatureAction);
    }


    /**
     * Yes starts the download service for the selected camera only, passing true, unlike the start
     * with false in processFinish.
     */
    public void confirmDownload() {
        if(Settings.getSelectedCameraID() > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == DialogInterface.BUTTON_POSITIVE)
                        DownloadPhotosIntentService.startDownload(mainActivity, Settings.getSelectedCameraID(),true);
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

    /**
     * OK marks the selected camera's photos as viewed, while All passes 0 and also cancels the
     * download notification; both reload the list so its counts refresh, and Cancel does nothing.
     */
    public void confirmMarkAsViewed() {
        if(Settings.getSelectedCameraID() > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == DialogInterface.BUTTON_POSITIVE) {
                        Photos.markAllAsViewed(Settings.getSelectedCameraID());
                        loadCameras();
                    } else if (btn == DialogInterface.BUTTON_NEUTRAL) {
                        Photos.markAllAsViewed(0);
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
            builder.setPositiveButton(R.string.ok, dialogClickListener);
            builder.setNeutralButton(R.string.all, dialogClickListener);
            builder.setNegativeButton(R.string.cancel, dialogClickListener);
            builder.show();
        }

    }

    /**
     * Every return to the screen fetches the camera list again; the list itself is built only when
     * that reply or a broadcast arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        WirelessAPI_Task task = new WirelessAPI_Task(getActivity());
        task.callback = this;
        task.execute(WirelessAPI_Task.GET_CAMERAS);
    }

    /**
     * Not an override, so it runs only when the host passes key events in; Back always asks before
     * finishing the activity, and other keys are ignored.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
            normalDialog.setTitle("Confirm Exit");
            normalDialog.setMessage("Are you sure you want to Exit?");
            normalDialog.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mainActivity.finish();
                }
            });
            normalDialog.setNegativeButton("No",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            normalDialog.show();
        }
    }

    /**
     * Reads each active camera's auto-download value and writes it back unchanged, so a camera
     * whose value is true gets true written again. It uses its own local cursor, separate from the
     * list's, and closes it.
     */
    private void initializeCameras() {
        Cursor cameras = new Cameras(getActivity()).getCameras("(active = 1)", null, new String[]{"_id"}, "_id");
        if (cameras != null) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body runs
            // zero times.
            cameras.moveToFirst();
            while (!cameras.isAfterLast()) {
                int id = cameras.getInt(cameras.getColumnIndex("_id"));
                boolean autoDownload = Settings.getAutoDownload(id);
                Settings.setAutoDownload(id,autoDownload);
                cameras.moveToNext();
            }
            cameras.close();
        }
    }

    /**
     * Reacts only to the "New Photo" and "New Status Report" types. If the local table has
     * cameras, it rebuilds the list; otherwise it asks the server for the camera list, and that
     * reply goes through processFinish.
     */
    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastType = intent.getStringExtra("Broadcast Type");
            if(broadcastType.equals("New Photo") || (broadcastType.equals("New Status Report"))) {
                if(Cameras.getCameraCount() > 0) {
                    loadCameras();
                    return;
                }

                WirelessAPI_Task task = new WirelessAPI_Task(getActivity());
                task.callback = NewHomeFragment.this;
                task.execute(WirelessAPI_Task.GET_CAMERAS);
            }
        }
    }
}
