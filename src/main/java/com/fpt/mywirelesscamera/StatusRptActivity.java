/*
 * Shows the latest stored status of one camera (battery, signal, card, temperature, firmware,
 * photo counts) and that camera's command history, and lets the user request or cancel a status
 * report. onCreate takes the camera from Settings or opens CameraDialog, and both routes end in
 * onNotify, which sets selectedCameraID, fills the screen from the local Cameras table and
 * refreshes the request menu item. Every network call is a WirelessAPI_Task tagged with one of the
 * request codes, and every result returns to processFinish, which branches on that code. Between
 * onStart and onStop a broadcast receiver reloads the screen when a new report for the shown
 * camera arrives. The request item's title and the action field move together and survive
 * recreation through the saved bundle.
 */
package com.fpt.mywirelesscamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.mywirelesscamera.bean.CommandHistory;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.INotifyEvent;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.utils.ToastUtils;
import com.fpt.mywirelesscamera.utils.Utilities;
import com.fpt.mywirelesscamera.view.ListViewForScroll;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusRptActivity extends AppCompatActivity
        implements IAsyncResponse, INotifyEvent, View.OnClickListener
{
    //  Request codes passed to WirelessAPI_Task
    private static final int GET_STATUS_REPORTS = 3;
    private static final int REQUEST_STATUS_REPORT = 4;
    private static final int CANCEL_STATUS_REPORT = 5;
    private static final int GET_STATUS_REPORT_STATE = 6;
    /**
     * These two codes return JSON that processFinish parses, while the status-report codes are
     * judged by resultcode alone.
     */
    private static final int COMMAND_HISTORY = 33;
    private static final int CANCEL_COMMAND = 34;

    /**
     * Status widgets are all filled by loadStatusForCamera from columns of the camera status
     * cursor.
     */
    private ImageView ivBattery;
    private TextView tvVolts;
    private ImageView ivSignal;
    private TextView tvCardSize, tvCardSpace, tvTemp, tvFirmware, tvIPAddress;
    private TextView tvPhotosMTD, tvPhotosLifetime, tvStatusDate, tvLastMsg;
    private ScrollView scrollView2;
    private ListViewForScroll listViewForScroll;

    private TextView tvCameraDesc, tvModuleID;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    private MenuItem request;
    /**
     * Holds the title read from the bundle until the menu exists and can take it.
     */
    private String restoredRequestTitle;
    private int selectedCameraID;
    /**
     * Holds "Request" or "Cancel", or null before any server answer or restore. The request item
     * treats null as "Request".
     */
    private String action;
    /**
     * Set in onCreate and cleared the first time a stale report triggers a server download. This
     * limits loadStatusForCamera to at most one GET_STATUS_REPORTS call per activity instance.
     */
    private boolean updateStatus;
    /**
     * Set when a bundle is restored. The next updateRequestButton call then keeps the restored
     * title instead of asking the server, and clears the flag.
     */
    private boolean justRestored;
    private BroadcastReceiver notificationBroadcastReceiver;

    /**
     * Replaced as a whole by each command history result. CommandAdapter reads this field directly
     * at draw time.
     */
    private List<CommandHistory> list = new ArrayList<>();

    /**
     * When false, loading command history scrolls the page back to the top. Set by the refresh
     * item and after a command is cancelled, so the user's scroll position is kept.
     */
    private boolean refresh = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_rpt_fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_status_report));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ivBattery = (ImageView)findViewById(R.id.ivBattery);
        tvVolts = (TextView)findViewById(R.id.tvVolts);
        ivSignal = (ImageView)findViewById(R.id.ivSignal);
        tvCardSize = (TextView)findViewById(R.id.tvCardSize);
        tvCardSpace = (TextView)findViewById(R.id.tvCardSpace);
        tvTemp = (TextView)findViewById(R.id.tvTemp);
        tvFirmware = (TextView)findViewById(R.id.tvFirmware);
        tvIPAddress = (TextView)findViewById(R.id.tvIPAddress);
        tvPhotosMTD = (TextView)findViewById(R.id.tvPhotosMTD);
        tvPhotosLifetime = (TextView)findViewById(R.id.tvPhotosLifetime);
        tvStatusDate = (TextView)findViewById(R.id.tvStatusDate);
        tvLastMsg = (TextView)findViewById(R.id.tvLastMsg);

        scrollView2 = (ScrollView) findViewById(R.id.scrollView2);

        listViewForScroll = (ListViewForScroll) findViewById(R.id.list);
        justRestored = false;
        // A non-null bundle means the activity is being recreated, so the button title and action
        // are taken from it rather than from the server.
        if (savedInstanceState != null) {
            //  The menu is not created yet; the title is applied in onCreateOptionsMenu
            restoredRequestTitle = savedInstanceState.getString("btnRequest.Text", getResources().getString(R.string.req_status_rpt));
            action = savedInstanceState.getString("action");
            justRestored = true;
        }
        // A new instance may download the status report once if the stored one is from another
        // day.
        updateStatus = true;
        // Zero means no camera is selected, and the refresh and request items ignore clicks in
        // that state.
        selectedCameraID = 0;
        tvCameraDesc = (TextView)findViewById(R.id.tvCameraDesc);
        tvCameraDesc.setOnClickListener(this);
        tvModuleID = (TextView)findViewById(R.id.tvModuleID);
        /*
         *  Load up the status for the last selected camera from the Settings table.
         *  If no camera is selected yet, the CameraDialog is shown, which then calls
         *  back into this.onNotify.
         */
        if (Settings.getSelectedCameraID() == 0)
            selectCamera();
        else
            onNotify(Settings.getSelectedCameraID());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Clears any pending new-status-report notification, since this screen already shows the
        // status.
        Utilities.cancelNewStatusReportNotification();
        // A new receiver is made on each start and removed in onStop. Only broadcasts with this
        // action, sent by holders of the C2D_MESSAGE permission named by Manifest.permission,
        // reach it.
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
        registerReceiver(notificationBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Pairs with the registration in onStart.
        if (notificationBroadcastReceiver != null)
            unregisterReceiver(notificationBroadcastReceiver);
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.status_rpt_menu, menu);
        // The title restored in onCreate is applied here because the menu item does not exist
        // until this point.
        request = menu.findItem(R.id.request);
        if (request != null && restoredRequestTitle != null)
            request.setTitle(restoredRequestTitle);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is saved only once the menu exists, but action is always saved, even when
        // null.
        if (request != null)
            outState.putString("btnRequest.Text", request.getTitle().toString());
        outState.putString("action", action);
    }

    @Override
    public void onClick(View v)
    {
        if (v == tvCameraDesc)
            selectCamera();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.refresh:
                // Reloads only the command history. Setting refresh keeps the current scroll
                // position when the list is rebuilt.
                if (selectedCameraID != 0) {
                    refresh = true;
                    getCommandHistory(selectedCameraID);
                }
                break;
            case R.id.request:
                if (selectedCameraID != 0) {
                    // A null action, as before the state query answers, is treated as a request.
                    // processFinish flips the title and action once the server replies.
                    if (action == null || action.equalsIgnoreCase("Request")) //Request Status report
                    {
                        WirelessAPI_Task task = new WirelessAPI_Task(this, selectedCameraID,
                                             Cameras.getModuleID(selectedCameraID));
                        task.callback = this;
                        task.execute(REQUEST_STATUS_REPORT);
                    }
                    else { // cancel status report
                        WirelessAPI_Task task = new WirelessAPI_Task(this, selectedCameraID,
                                Cameras.getModuleID(selectedCameraID));
                        task.callback = this;
                        task.execute(CANCEL_STATUS_REPORT);
                    }
                }
                break;
            case R.id.selectCamera:
                selectCamera();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The dialog reports the chosen camera by calling onNotify on this activity.
     */
    public void selectCamera(){
        CameraDialog dlg = new CameraDialog(this);
        dlg.callback = this;
        dlg.show();
    }

    //  Update the requestStatusReport button based on whether there is a request pending
    public void updateRequestButton()
    {
        // The pending-request state is queried only for cameras the user can administer. For other
        // cameras the title is left as it is.
        if (Cameras.canAdmin(selectedCameraID))
        {
            // The skip happens once after a restore. Later calls query the server again.
            if (justRestored)   //  button caption was restored from bundle
                justRestored = false;
            else {              //  Get button state from server
                WirelessAPI_Task task = new WirelessAPI_Task(this, selectedCameraID,
                        Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(GET_STATUS_REPORT_STATE);
            }
        }
        scrollView2.refreshDrawableState();
    }

    /**
     * The camera id is sent as a string in the meid field. The reply is handled in the
     * COMMAND_HISTORY branch of processFinish.
     */
    private void getCommandHistory(int cameraID){
        WirelessAPI_Task task = new WirelessAPI_Task(this);
        task.callback = this;
        task.meid = cameraID + "";
        task.execute(COMMAND_HISTORY);
    }

    private class NotificationBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastType = intent.getStringExtra("Broadcast Type");
            if (broadcastType.equals("New Status Report"))
            {
                int cameraID = intent.getIntExtra("Camera ID", 0);
                // Reports for any other camera are ignored, because only the selected camera is on
                // screen.
                if (cameraID == selectedCameraID)
                {
                    loadStatusForCamera(selectedCameraID);
                    updateRequestButton();
                }
            }
        }
    }

    /**
     * Fills every status widget from the stored row for cameraID, then starts a command history
     * fetch. If the stored report is from another day, it may also start one server download of
     * status reports.
     */
    public void loadStatusForCamera(int cameraID)
    {
        Cameras cameras = new Cameras(this);
        Cursor crs = cameras.getCameraStatus(cameraID);

        // With no row, only the description and module id are changed, and the other widgets keep
        // whatever they showed before.
        if (crs == null || crs.getCount() == 0)
        {
            tvCameraDesc.setText(getString(R.string.status_report_no_camera_selected));
            tvModuleID.setText("");
            if (crs != null) crs.close();
        }
        else {
            try {
                tvCameraDesc.setText(crs.getString(crs.getColumnIndex("description")));
                tvModuleID.setText(crs.getString(crs.getColumnIndex("module_id")));
                ivBattery.setVisibility(View.VISIBLE);
                // Battery levels 1 to 5 each have a drawable. Any other value hides the icon but
                // keeps its space in the layout.
                switch(crs.getInt(crs.getColumnIndex("battery"))) {
                    case 1:
                        ivBattery.setImageResource(R.drawable.battery1);
                        break;
                    case 2:
                        ivBattery.setImageResource(R.drawable.battery2);
                        break;
                    case 3:
                        ivBattery.setImageResource(R.drawable.battery3);
                        break;
                    case 4:
                        ivBattery.setImageResource(R.drawable.battery4);
                        break;
                    case 5:
                        ivBattery.setImageResource(R.drawable.battery5);
                        break;
                    default:
                        ivBattery.setVisibility(View.INVISIBLE);
                        break;
                }
                // A stored voltage of 12.345 is shown as "12.3 volts", with the decimal separator
                // of the default locale.
                tvVolts.setText(String.format("%.1f", crs.getDouble(crs.getColumnIndex("voltage"))) + " volts");
                ivSignal.setVisibility(View.VISIBLE);
                // Signal levels 0 to 5 map to drawables, and any other value hides the icon.
                switch(crs.getInt(crs.getColumnIndex("signal"))) {
                    case 0:
                        ivSignal.setImageResource(R.drawable.signal0);
                        break;
                    case 1:
                        ivSignal.setImageResource(R.drawable.signal1);
                        break;
                    case 2:
                        ivSignal.setImageResource(R.drawable.signal2);
                        break;
                    case 3:
                        ivSignal.setImageResource(R.drawable.signal3);
                        break;
                    case 4:
                        ivSignal.setImageResource(R.drawable.signal4);
                        break;
                    case 5:
                        ivSignal.setImageResource(R.drawable.signal5);
                        break;
                    default:
                        ivSignal.setVisibility(View.INVISIBLE);
                        break;
                }
                tvCardSize.setText(Utilities.getDiskSize(crs.getDouble(crs.getColumnIndex("sd_size"))));
                tvCardSpace.setText(Utilities.getDiskSize(crs.getDouble(crs.getColumnIndex("sd_freespace"))));
                tvTemp.setText(crs.getString(crs.getColumnIndex("temperature")));
                tvFirmware.setText(crs.getString(crs.getColumnIndex("firmware")));
                tvIPAddress.setText(crs.getString(crs.getColumnIndex("ip_address")));
                tvPhotosMTD.setText(crs.getString(crs.getColumnIndex("photos_mtd")));
                tvPhotosLifetime.setText(crs.getString(crs.getColumnIndex("photos_lifetime")));
                tvStatusDate.setText(crs.getString(crs.getColumnIndex("status_date")));
                tvLastMsg.setText(crs.getString(crs.getColumnIndex("status_msg")));

                // The history is fetched on every load, so a camera change or a new report also
                // refreshes the list.
                getCommandHistory(cameraID);
                if (updateStatus) {
                    // The stored download day is compared with today's from
                    // Utilities.getCurrentJDate. A mismatch starts one server refresh, and the
                    // GET_STATUS_REPORTS result reloads this screen.
                    int jDateStatusLastUpdated = crs.getInt(crs.getColumnIndex("jdate_rpt_downloaded"));
                    int todayJDate = Utilities.getCurrentJDate();
                    if (todayJDate != jDateStatusLastUpdated) {
                        updateStatus = false;
                        refreshStatusReport();
                    }
                }
            } catch (Exception e) {
                FPTLog.error("StatusRptFragment.loadStatusForCamera: " + e.getMessage());
            } finally {
                // On this branch the cursor is known to be non-null.
                crs.close();
            }
        }
    }

    /**
     * No camera id is passed. When it completes, the GET_STATUS_REPORTS branch reloads the
     * selected camera from the database.
     */
    private void refreshStatusReport(){
        WirelessAPI_Task task = new WirelessAPI_Task(this);
        task.callback = this;
        task.execute(GET_STATUS_REPORTS);
    }

    @Override
    public void processFinish(int reqcode, int resultcode, String jsondata)
    {
        // Result codes 0 and 1 are normal answers, and any other code shows
        // FPTApplication.lastError. The branch for the request code still runs afterwards.
        if (resultcode < 0 || resultcode > 1) Toast.makeText(this, FPTApplication.lastError, Toast.LENGTH_SHORT).show();
        switch(reqcode) {
            // A resultcode of 1 means a report request is pending on the server, so the item
            // offers to cancel it.
            case GET_STATUS_REPORT_STATE:
                if (request != null) {
                    if (resultcode == 1) {
                        request.setTitle(R.string.cancel_status_rpt);
                        action = "Cancel";
                    }
                    else {
                        request.setTitle(R.string.req_status_rpt);
                        action = "Request";
                    }
                }
                break;
            case GET_STATUS_REPORTS:
                // This reload cannot start another download, because updateStatus was already
                // cleared before this refresh was started.
                if (selectedCameraID >0) {
                    loadStatusForCamera(selectedCameraID);
                    updateRequestButton();
                }
                break;
            case COMMAND_HISTORY:
                try{
                    JSONObject root = new JSONObject(jsondata);
                    // A missing or null ResultCode counts as -1, which falls to the error branch
                    // and shows ResultMsg.
                    int ResultCode = root.isNull("ResultCode") ? -1 : root.getInt("ResultCode");
                    if (ResultCode == 0){
                        try{

                            String commandHistory = root.getString("CommandHistory");

                            Gson gson = new Gson();

                            // CommandHistory holds a JSON array as a string. Gson turns it into
                            // the new list, and a fresh adapter makes the view redraw from it.
                            list = gson.fromJson(commandHistory, new TypeToken<List<CommandHistory>>(){}.getType());

                            CommandAdapter adapter = new CommandAdapter();

                            listViewForScroll.setAdapter(adapter);

                            // Loads caused by a camera change or a new report return to the top.
                            // Refresh and cancel keep the current position.
                            if (!refresh) {
                                scrollView2.scrollTo(0, 0);
                            }

                        }catch (Exception e){
                            ToastUtils.showToast(e.getMessage());
                        }
                    } else {
                        String ResultMsg =  root.isNull("ResultMsg") ? "" : root.getString("ResultMsg");
                        ToastUtils.showToast(ResultMsg);
                    }
                } catch (JSONException je) {
                    FPTLog.error("commandhistory: " + je.getMessage());
                }
                break;
            // The server's message is shown whatever it says, and the history is then reloaded
            // without moving the scroll position.
            case CANCEL_COMMAND:
                try {
                    JSONObject root = new JSONObject(jsondata);
                    String ResultMsg =  root.isNull("ResultMsg") ? "" : root.getString("ResultMsg");
                    ToastUtils.showToast(ResultMsg);
                    refresh = true;
                    getCommandHistory(selectedCameraID);
                }catch (JSONException e) {
                    FPTLog.error("cancelCommand: " + e.getMessage());
                }
                break;
            case REQUEST_STATUS_REPORT: {
                if (request != null) {
                    // A resultcode of 1 means the request was accepted, so the item switches to
                    // cancel. Any other code leaves it offering a request.
                    if (resultcode == 1) {
                        request.setTitle(R.string.cancel_status_rpt);
                        action = "Cancel";
                    }
                    else {
                        request.setTitle(R.string.req_status_rpt);
                        action = "Request";
                    }
                }
            }
            break;
            case CANCEL_STATUS_REPORT: {
                if (request != null) {
                    // A resultcode of 1 means the cancel succeeded. Otherwise the request is taken
                    // as still pending and the item keeps offering to cancel.
                    if (resultcode == 1) {
                        request.setTitle(R.string.req_status_rpt);
                        action = "Request";
                    }
                    else {
                        request.setTitle(R.string.cancel_status_rpt);
                        action = "Cancel";
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onNotify(int value)
    {
        // Both the start-up path and the camera dialog come through here, so the three steps
        // always run in this order for a new selection.
        selectedCameraID = value;
        loadStatusForCamera(selectedCameraID);
        updateRequestButton();
    }




    /**
     * Reads the outer list field each time it is asked, so it follows whatever the latest history
     * result put there.
     */
    class CommandAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // An empty list gives null instead of calling get on it.
            return list.size() > 0 ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, and convertView is not reused.
            View v = getLayoutInflater().inflate(R.layout.item_command_history, null);
            TextView action = (TextView) v.findViewById(R.id.action);
            TextView request = (TextView) v.findViewById(R.id.request);
            TextView complete = (TextView) v.findViewById(R.id.complete);
            TextView status = (TextView) v.findViewById(R.id.status);
            TextView message = (TextView) v.findViewById(R.id.message);

            Button cancel = (Button) v.findViewById(R.id.cancel);
            final CommandHistory history = list.get(position);



            // The cancel button sends this entry's action id as meid. The CANCEL_COMMAND result
            // then shows the server message and reloads the list.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WirelessAPI_Task task = new WirelessAPI_Task(StatusRptActivity.this);
                    task.callback = StatusRptActivity.this;
                    task.meid = history.getActionId();
                    task.execute(CANCEL_COMMAND);
                }
            });


            action.setText(history.getAction());

            if (history.getDateRequested() != null) {
                // The zero fraction is removed from the timestamp text, so "12:30:05.000000" is
                // shown as "12:30:05".
                request.setText(history.getDateRequested().getDate().replace(".000000", ""));
            }
            if (history.getDateCompleted() != null) {
                complete.setText(history.getDateCompleted().getDate().replace(".000000",""));
            }
            // Status 1 is pending and is the only state with a cancel button. Other states show
            // "Cancelled" when the camera message contains that word, and "Complete" otherwise.
            if (history.getStatus() == 1) {
                status.setText("Pending");
                cancel.setVisibility(View.VISIBLE);
            }
            else {
                if (history.getCameraMessage().contains("Cancelled")) {
                    status.setText("Cancelled");
                }
                else {
                    status.setText("Complete");
                }
                cancel.setVisibility(View.GONE);
            }
            message.setText(history.getCameraMessage());

            return v;
        }
    }
}
