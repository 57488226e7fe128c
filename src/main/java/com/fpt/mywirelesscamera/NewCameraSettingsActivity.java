/*
 * Shows the stored settings of one chosen camera as an editable table, and sends edits plus update
 * or retrieve requests through WirelessAPI_Task. Control runs from onCreate or the camera picker
 * into onNotify, then into getSettingsFromServer, whose result reaches processFinish; that builds
 * the table in loadSettingsForCamera and then calls processNextAction. Every task reports back
 * through processFinish, and the nextAction field tells processNextAction which request comes
 * next, so each step sets nextAction before it starts a task. Each row of the table comes from a
 * JSON array of setting descriptions and becomes a CameraSetting, and buildCameraSettings joins
 * their current values into one JSON object for saving and for the instance state. Listeners on
 * the day, camera mode, burst and start/stop controls show, hide or tick related rows through the
 * shared row maps and setting fields.
 */
package com.fpt.mywirelesscamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.INotifyEvent;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.fpt.mywirelesscamera.utils.Utilities;
import com.fpt.mywirelesscamera.view.TouchScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives task results through processFinish, a chosen camera ID through onNotify, and clicks on
 * the description and request buttons through onClick.
 */
public class NewCameraSettingsActivity extends AppCompatActivity implements IAsyncResponse, INotifyEvent, View.OnClickListener {
    /**
     * Steps of a request chain held in nextAction. Each processNextAction case stores the
     * following step before it starts a task, and processFinish calls processNextAction again when
     * that task reports, so one confirmation can run a save, a request and a button refresh in
     * turn. ACTION_NONE ends the chain.
     */
    private final int ACTION_NONE = 0;
    private final int ACTION_REFRESH_BUTTONS = 1;
    private final int ACTION_UPDATE_SETTINGS = 2;
    private final int ACTION_RETRIEVE_SETTINGS = 3;
    private final int ACTION_UPDATE_SETTINGS_SAVE = 4;
    private final int ACTION_RETRIEVE_SETTINGS_SAVE = 5;
    private final int ACTION_CANCEL_UPDATE = 6;
    private final int ACTION_CANCEL_RETRIEVE = 7;

    /**
     * Rows of the "Camera Settings" group, keyed by their label text. The Camera Mode and Photo
     * Burst listeners search these keys by substring to show or hide rows. A second row with the
     * same label replaces the first entry.
     */
    private Map<String, TableRow> cameraMode = new HashMap<>();
    /**
     * Rows of any group whose name ends in "Work Day", keyed by label. The All Days listener ticks
     * the control at child index 1 of each day row, which is the control added after the label.
     */
    private Map<String, TableRow> workDay = new HashMap<>();

    /**
     * The task started last. onStop cancels it, and processFinish clears it when any task reports.
     */
    private WirelessAPI_Task task;
    /**
     * Set only when a table build runs to the end without stopping. onSaveInstanceState saves the
     * typed input only while it is true.
     */
    private boolean settingsLoaded;
    /**
     * One CameraSetting per table row, in display order. buildCameraSettings and StartStopListener
     * walk it, and loadSettingsForCamera clears it before each rebuild.
     */
    private List<CameraSetting> cameraSettingList;
    private int selectedCameraID;
    /**
     * Read from Cameras.canAdmin for the selected camera. updateRequestButtons shows the request
     * buttons and asks for pending requests only when it is true.
     */
    private boolean canAdminCamera;
    /**
     * ID of the camera whose settings were last fetched. When it equals the selected ID,
     * getSettingsFromServer skips the network and loads from local storage. The Refresh menu item
     * sets it to 0 to force a fetch, and it survives recreation through the saved state.
     */
    private int settingsSavedForCamera;
    /**
     * Camera whose input values were saved in the instance state. loadSettingsForCamera overrides
     * the stored values with savedInputSettings only for this camera, and 0 means none.
     */
    private int savedCameraID;

    /**
     * JSON object of token-to-value pairs, as built by buildCameraSettings before the screen was
     * recreated.
     */
    private String savedInputSettings;
    /**
     * Last result of the InquireSettings request. 0 shows the update and retrieve buttons; 1 means
     * a pending retrieve and 2 a pending update, each of which shows only the cancel button. It is
     * also kept in shared preferences under "pending" plus the camera ID.
     */
    private int pendingRequest;
    /**
     * Set by refreshMenus from pendingRequest. onClick uses it to choose between cancelling an
     * update and cancelling a retrieve.
     */
    private boolean cancelUpdate;
    /**
     * True between onStop and onResume. The table build loop checks it on each row and quits
     * early.
     */
    private boolean stopping;
    private int nextAction;
    /**
     * The All Days and single-day checkboxes, which stay null until their rows are built. Each day
     * flag mirrors its box, so a day listener can tell when all seven are ticked without reading
     * the other boxes.
     */
    private CheckBox allDay;
    private CheckBox mondayBox;
    private boolean monday;
    private CheckBox tuesdayBox;
    private boolean tuesday;
    private CheckBox wednesdayBox;
    private boolean wednesday;
    private CheckBox thursdayBox;
    private boolean thursday;
    private CheckBox fridayBox;
    private boolean friday;
    private CheckBox saturdayBox;
    private boolean saturday;
    private CheckBox sundayBox;
    private boolean sunday;

    private TextView tvCameraDesc;
    private TableLayout settingsTable;
    private LinearLayout llButtonContainer;
    private Button btnUpdateSettings;
    private Button btnRetrieveSettings;
    private Button btnCancelSettings;
    private TouchScrollView svSettings;
    /**
     * Point at the controls whose captions end in "Phone Number" and "SMS Control", and stay null
     * until such a row is built. After a successful save, processFinish copies their values to
     * shared preferences.
     */
    private EditText phone;
    private Spinner smsControl;

    /**
     * The timezone setting, whose choices are reloaded when a region's time zone list arrives.
     */
    private CameraSetting csTimeZone;
    /**
     * The start and stop spinners of the "ss1" and "ss2" schedules. StartStopListener shows the
     * interval rows again only when all four read OFF.
     */
    private CameraSetting start1;
    private CameraSetting start2;
    private CameraSetting stop1;
    private CameraSetting stop2;

    /**
     * With no saved state, the fields start empty. After recreation, the saved camera ID, the
     * camera whose fetch already succeeded and the typed input come back, so the reload can skip
     * the fetch and refill the controls. savedInputSettings is read from the bundle only for a
     * positive camera ID, because loading uses it only when that ID matches the selected camera.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_settings_fragment);

        if (savedInstanceState == null) {
            settingsSavedForCamera = 0;
            savedCameraID = 0;
            savedInputSettings = "";
        } else {
            settingsSavedForCamera = savedInstanceState.getInt("SettingsSavedForCameraID");
            savedCameraID = savedInstanceState.getInt("CameraID");
            if (savedCameraID > 0)
                savedInputSettings = savedInstanceState.getString("InputSettings");
        }
        // Runtime state starts fresh on each creation. pendingRequest stays 0 until
        // InquireSettings reports.
        nextAction = ACTION_NONE;
        stopping = false;
        settingsLoaded = false;
        canAdminCamera = false;
        pendingRequest = 0;
        cameraSettingList = new ArrayList<>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_camera_settings);
        setSupportActionBar(toolbar);

        settingsTable = (TableLayout) findViewById(R.id.settingsTable);
        llButtonContainer = (LinearLayout) findViewById(R.id.llButtonContainer);

        btnUpdateSettings = (Button) findViewById(R.id.btnUpdateSettings);
        btnRetrieveSettings = (Button) findViewById(R.id.btnRetrieveSettings);
        btnCancelSettings = (Button) findViewById(R.id.btnCancelSettings);
        btnUpdateSettings.setOnClickListener(this);
        btnRetrieveSettings.setOnClickListener(this);
        btnCancelSettings.setOnClickListener(this);

        svSettings = (TouchScrollView) findViewById(R.id.svSettings);
        // The scroll view takes focus ahead of its children and grabs it on each touch, so a tap
        // outside a text field moves focus off that field. Returning false lets the touch still
        // scroll.
        svSettings.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        svSettings.setFocusable(true);
        svSettings.setFocusableInTouchMode(true);
        svSettings.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });
        // Tapping the camera description opens the camera picker, the same as the menu item.
        tvCameraDesc = (TextView) findViewById(R.id.tvCameraDesc);
        tvCameraDesc.setOnClickListener(this);

        // A stored ID of 0 means no camera is chosen, so the picker opens. Otherwise loading
        // starts for the stored camera, once the views above exist (a
        // recreated screen rebuilds its saved input at once).
        selectedCameraID = Settings.getSelectedCameraID();
        if (selectedCameraID == 0)
            selectCamera();
        else
            onNotify(selectedCameraID);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stores the current control values only when the table finished loading. Otherwise camera 0
     * and an empty string are written, so the next load shows the stored values instead of partial
     * input. The fetched-camera ID is always kept, so a recreated screen can skip the network
     * fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SettingsSavedForCameraID", settingsSavedForCamera);
        if (settingsLoaded) {
            outState.putInt("CameraID", selectedCameraID);
            outState.putString("InputSettings", buildCameraSettings());
        } else {
            outState.putInt("CameraID", 0);
            outState.putString("InputSettings", "");
        }
    }

    /**
     * Marks the screen as stopping, which halts a table build in progress, and cancels the latest
     * task.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopping = true;
        if (task != null)
            task.cancel(true);
    }

    /**
     * Allows table builds again; a build cut short in onStop is not restarted here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stopping = false;
    }

    /**
     * Inflates the menu and syncs the request buttons with pendingRequest. refreshMenus touches
     * only the buttons, not the menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_settings_menu, menu);
        refreshMenus();
        return true;
    }

    /**
     * Request buttons act only once a camera is chosen. Each sets nextAction to the first step of
     * its chain and asks for confirmation, and nothing is sent until Yes runs processNextAction.
     * The cancel button picks its request from cancelUpdate, which refreshMenus set from the
     * pending request type.
     */
    public void onClick(View v) {
        if (v == tvCameraDesc) {
            selectCamera();
        } else if (selectedCameraID > 0) {
            if (v == btnUpdateSettings) {
                nextAction = ACTION_UPDATE_SETTINGS_SAVE;
                confirm(getString(R.string.camera_settings_update));
            } else if (v == btnRetrieveSettings) {
                nextAction = ACTION_RETRIEVE_SETTINGS_SAVE;
                confirm(getString(R.string.camera_settings_retrieve));
            } else if (v == btnCancelSettings) {
                if (cancelUpdate) {
                    nextAction = ACTION_CANCEL_UPDATE;
                    confirm(getString(R.string.camera_settings_cancel_update));
                } else {
                    nextAction = ACTION_CANCEL_RETRIEVE;
                    confirm(getString(R.string.camera_settings_cancel_retrieve));
                }
            }
        }
    }


    // implementation of interface INotifyEvent
    @Override
    public void onNotify(int value) {
        // Called by the camera picker and by onCreate with a camera ID. The admin flag is read
        // before the load because the button refresh that ends the load depends on it.
        selectedCameraID = value;
        canAdminCamera = Cameras.canAdmin(selectedCameraID);
        getSettingsFromServer();
    }

    // override method onOptionsItemSelected to handle choice from options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.selectCamera:
                selectCamera();
                break;
            case R.id.refresh:
                // Clearing both IDs forces a network fetch for the current camera and stops saved
                // input from overriding the fetched values.
                settingsSavedForCamera = 0;
                savedCameraID = 0;
                getSettingsFromServer();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * With no camera chosen, no dialog is shown and the pending step is dropped. Otherwise Yes
     * runs the step already stored in nextAction, and No clears it.
     */
    public void confirm(String msg) {
        if (selectedCameraID <= 0)
            nextAction = ACTION_NONE;
        else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == DialogInterface.BUTTON_POSITIVE) {
                        processNextAction();
                    } else if (btn == DialogInterface.BUTTON_NEGATIVE) {
                        nextAction = ACTION_NONE;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissed with Back: treated as No, so no later request runs the action.
                    nextAction = ACTION_NONE;
                }
            });
            builder.show();
        }
    }

    // invoke CameraDialog box to select camera
    public void selectCamera() {
        CameraDialog cd = new CameraDialog(this);
        // The picker reports the chosen camera ID back through onNotify.
        cd.callback = this;
        cd.show();
    }

    // invoke AsyncTask to send updated camera settings to server
    public void saveSettings() {
        // Looks up the camera's module ID and model in the local camera table, then sends every
        // control's current value as one JSON object. The result reaches processFinish as
        // SaveCameraSettings, whose processNextAction call then sends the update or retrieve
        // request chosen by the button.
        Cursor camera = new Cameras(this).getCameras(selectedCameraID);
        String moduleID = camera.getString(camera.getColumnIndex("module_id"));
        String model = camera.getString(camera.getColumnIndex("model"));
        camera.close();

        String cameraSettings = buildCameraSettings();
        task = new WirelessAPI_Task(this, moduleID, model, cameraSettings);
        task.callback = this;
        task.execute(WirelessAPI_Task.SaveCameraSettings);
    }

    // invoke AsyncTask to retrieve camera settings from server
    private void getSettingsFromServer() {
        // Nothing happens without a selected camera. The refresh step is stored first, so
        // updateRequestButtons runs after the settings arrive. When this camera's settings were
        // already fetched, processFinish is called at once with result 1 and empty data, which
        // loads the table from local storage with no network request. For example, after a
        // rotation with camera 5 both fetched and selected, the table rebuilds from the stored
        // copy.
        if (selectedCameraID > 0) {
            nextAction = ACTION_REFRESH_BUTTONS;
            if (settingsSavedForCamera == selectedCameraID)
                processFinish(WirelessAPI_Task.GetCameraSettings, 1, "");
            else {
                task = new WirelessAPI_Task(this, selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.GetCameraSettings);
            }
        }
    }

    // build list of camera settings specified as JSON object
    private String buildCameraSettings() {
        // Each getValue returns a quoted pair with a trailing comma, so only the last comma is
        // removed before the braces are added. For a ticked checkbox "a" and a text field "b"
        // holding 3, the result is {"a":"Y","b":"3"}; an empty list gives {}.
        StringBuilder settings = new StringBuilder();
        for (CameraSetting setting : cameraSettingList)
            settings.append(setting.getValue());
        if (settings.length() > 0)
            settings.deleteCharAt(settings.length() - 1);  // delete trailing comma;
        settings.insert(0, "{");
        settings.append("}");
        return settings.toString();
    }

    // implementation of callback method used by AsyncTask
    public void processFinish(int request, int result, String data) {
        // The finished task is dropped first, so onStop no longer cancels it. A result of -999
        // skips all handling, including the processNextAction call, and nextAction keeps its
        // value.
        task = null;
        if (result != -999) {
            switch (request) {
                case WirelessAPI_Task.GetCameraSettings:
                    // Any result other than 1 leaves the table as it was, yet the refresh step
                    // below still runs.
                    if (result == 1) {
                        settingsSavedForCamera = selectedCameraID;
                        loadSettingsForCamera();
                    }
                    break;
                case WirelessAPI_Task.GetTimeZones:
                    // The new list replaces the timezone choices. loadSelections keeps the current
                    // zone selected when its value is still in the list, and selects index 0
                    // otherwise.
                    if (result == 1)
                        csTimeZone.loadSelections(data);
                    break;
                case WirelessAPI_Task.SaveCameraSettings:
                    // A save that fails with a message shows that message and ends the chain, so
                    // the follow-up request 13 or 11 is not sent, now or after a later request.
                    // A -1 result with no message continues the chain.
                    if ((result == -1) && !data.isEmpty()) {
                        nextAction = ACTION_NONE;
                        Utilities.showDialog(this, getString(R.string.save_settings_title), data);
                        return; // don't go to next action
                    }
                    // save local settings
                    if ((smsControl != null) && "always".equals(smsControl.getSelectedItem().toString()))
                        SharePreferenceUtils.putBoolean("smsControl" +  selectedCameraID, true);
                    else SharePreferenceUtils.putBoolean("smsControl" +  selectedCameraID, false);

                    if (phone != null && !TextUtils.isEmpty(phone.getText().toString()))
                        SharePreferenceUtils.putString("phone" + selectedCameraID, phone.getText().toString());
                    break;
                case WirelessAPI_Task.InquireSettings:
                    // A -1 reply shows an error and ends the chain. Any other result becomes
                    // pendingRequest, is kept per camera in preferences and redraws the buttons.
                    if (result == -1) {
                        Utilities.showDialog(this, "Error inquire settings", "");
                        return; // don't go to next action
                    }
                    pendingRequest = result;
                    SharePreferenceUtils.putInt("pending" + selectedCameraID, pendingRequest);
                    refreshMenus();
                    break;
            }
            // Reached for every request type that did not return early, so each task result moves
            // the chain one step.
            processNextAction();
        }
    }

    // refresh visibility of buttons and their titles
    private void refreshMenus() {
        // Skipped while the buttons have not been found yet. With nothing pending, only update and
        // retrieve show; otherwise only cancel shows, with its label set by the pending type, and
        // the scroll view's dispatch flag follows the same split. A pending value other than 0, 1
        // or 2 shows cancel but leaves its label and cancelUpdate unchanged.
        if (btnUpdateSettings != null) {
            if (pendingRequest == 0) { // no request in progress
                btnCancelSettings.setVisibility(View.GONE);
                btnUpdateSettings.setVisibility(View.VISIBLE);
                btnRetrieveSettings.setVisibility(View.VISIBLE);
                svSettings.setDispatch(false);
            } else {
                btnUpdateSettings.setVisibility(View.GONE);
                btnRetrieveSettings.setVisibility(View.GONE);
                btnCancelSettings.setVisibility(View.VISIBLE);
                svSettings.setDispatch(true);
                if (pendingRequest == 1) { // retrieve pending
                    cancelUpdate = false;
                    btnCancelSettings.setText(R.string.cancel_retrieve);
                } else if (pendingRequest == 2) { // update pending
                    cancelUpdate = true;
                    btnCancelSettings.setText(R.string.cancel_update);
                }
            }
        }
    }

    // process next action initiated by the settings buttons
    public void processNextAction() {
        // Each case stores the next step before starting its task, so the step is in place when
        // processFinish calls back. An update runs like this: UPDATE_SETTINGS_SAVE saves the
        // input; the save result triggers UPDATE_SETTINGS, which sends RequestUpdateSettings; its
        // result triggers REFRESH_BUTTONS, which sets NONE and starts InquireSettings, whose
        // result then finds NONE and stops. A retrieve follows the same path with its own request,
        // and the cancel actions skip the save. ACTION_NONE matches no case and does nothing.
        switch (nextAction) {
            case ACTION_UPDATE_SETTINGS_SAVE:
                nextAction = ACTION_UPDATE_SETTINGS;
                saveSettings();
                break;
            case ACTION_UPDATE_SETTINGS:
                nextAction = ACTION_REFRESH_BUTTONS;
                task = new WirelessAPI_Task(this, selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.RequestUpdateSettings);
                break;
            case ACTION_REFRESH_BUTTONS:
                nextAction = ACTION_NONE;
                updateRequestButtons();
                break;
            case ACTION_CANCEL_UPDATE:
                nextAction = ACTION_REFRESH_BUTTONS;
                task = new WirelessAPI_Task(this, selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.CancelUpdateSettings);
                break;
            case ACTION_RETRIEVE_SETTINGS_SAVE:
                nextAction = ACTION_RETRIEVE_SETTINGS;
                saveSettings();
                break;
            case ACTION_RETRIEVE_SETTINGS:
                nextAction = ACTION_REFRESH_BUTTONS;
                task = new WirelessAPI_Task(this, selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.RequestRetrieveSettings);
                break;
            case ACTION_CANCEL_RETRIEVE:
                nextAction = ACTION_REFRESH_BUTTONS;
                task = new WirelessAPI_Task(this, selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.CancelRetrieveSettings);
                break;
        }
    }

    // load and display camera settings
    public void loadSettingsForCamera() {
        // Reads the camera's description, its settings JSON and its feature text from local
        // storage. A feature text containing "video" selects the fuller Camera Mode handling. An
        // empty settings string leaves the current table in place; otherwise the table and setting
        // list are rebuilt row by row.
        Cursor camera = new Cameras(this).getCameraSettings(selectedCameraID);
        Cursor camerafeatures = new Cameras(this).getCameraFeatures(selectedCameraID);
        if (camera == null)
            tvCameraDesc.setText(R.string.camera_settings_no_camera_selected);
        else try {
            tvCameraDesc.setText(camera.getString(camera.getColumnIndex("description")));
            String settings = camera.getString(camera.getColumnIndex("settings"));
            String features = camerafeatures.getString(camerafeatures.getColumnIndex("features"));
            boolean isNew = false;
            if (!TextUtils.isEmpty(features))
                isNew = features.contains("video");
            if (!settings.isEmpty()) {
                if (settingsTable.getChildCount() > 0)
                    settingsTable.removeAllViews();
                // The list holds only the settings of the table now shown.
                cameraSettingList.clear();
                String msg = "";

                TableRow row;
                JSONObject settingFld;
                String group = "";
                String prevGroup = "";
                String token;
                String strValue;
                String strSelections;
                String caption;
                boolean even = true;

                CameraSetting prevSetting = null;
                // Layout params shared by all rows. Headers span both columns, while the label and
                // the control each take half the row width through weight 1 with width 0.
                TableRow.LayoutParams tableRowLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                tableRowLayout.bottomMargin = 10;
                TableRow.LayoutParams headerLayout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                headerLayout.span = 2;
                TableRow.LayoutParams labelLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                labelLayout.weight = 1;
                labelLayout.width = 0;
                TableRow.LayoutParams controlLayout = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                controlLayout.weight = 1;
                controlLayout.width = 0;

                // Paddings in pixels, converted from 1, 2, 4 and 10 density-independent pixels.
                int tiny = Utilities.DIPtoPixels(1);
                int small = Utilities.DIPtoPixels(2);
                int medium = Utilities.DIPtoPixels(4);
                int xxlarge = Utilities.DIPtoPixels(10);
                try {
                    JSONObject savedValues = null;
                    // Values typed before recreation replace the stored ones only for the same
                    // camera.
                    if (selectedCameraID == savedCameraID)
                        savedValues = new JSONObject(savedInputSettings);
                    JSONArray jsonSettings = new JSONArray(settings);
                    // Each description becomes one row. A stop request ends the loop between rows,
                    // leaving a partial table and settingsLoaded unset by this call.
                    for (int i = 0; i < jsonSettings.length() && !stopping; i++) {
                        row = new TableRow(this);
                        row.setLayoutParams(tableRowLayout);
                        settingFld = jsonSettings.getJSONObject(i);
                        group = settingFld.getString("group");
                        // A prefix closed by ")" within the first four characters is cut off. For
                        // "2) Work Day" the index is 1 and the group becomes "Work Day". With no
                        // ")" the index is -1, so substring(0) keeps the whole name; a ")" at
                        // index 4 or later keeps the name unchanged.
                        int ix = group.indexOf(")");
                        if (ix < 4)
                            group = group.substring(ix + 1).trim();

                        // A new group name starts with a full-width header row, after which a
                        // fresh row is created for the field itself.
                        if (!group.equals(prevGroup)) {
                            // toggle odd/even section flag
                            if (!even)
                                even = true;
                            else even = false;

                            row.setPadding(medium, small, small, small);

                            TextView tv = new TextView(this);
                            row.setBackgroundColor(getResources().getColor(R.color.SettingsHeaderBackground));
                            tv.setTextColor(getResources().getColor(R.color.SettingsHeaderText));
                            tv.setLayoutParams(headerLayout);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.camera_settings_header_textsize));
                            tv.setText(group);
                            row.addView(tv);
                            settingsTable.addView(row);
                            row = new TableRow(this);
                            row.setLayoutParams(tableRowLayout);
                            msg += "\n\n" + group + "\n";
                            prevGroup = group;
                        }
                        // add label
                        token = settingFld.getString("token_id");
                        // Each field row holds its caption label at child 0 and its control at
                        // child 1, which the listeners rely on when they call getChildAt(1).
                        CameraSetting cameraSetting = new CameraSetting(token);
                        caption = settingFld.getString("label");
                        TextView tv = new TextView(this);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.camera_settings_caption_textsize));
                        tv.setText(caption);
                        tv.setPadding(medium, tiny, xxlarge, tiny);
                        tv.setLayoutParams(labelLayout);
                        row.setBackgroundColor(getResources().getColor(R.color.SettingsFieldBackground));
                        tv.setTextColor(getResources().getColor(R.color.SettingsFieldText));
                        row.addView(tv);

                        // Rows are registered by caption, so the mode, burst and day listeners can
                        // find them by label text.
                        if (group.equalsIgnoreCase("Camera Settings"))
                            cameraMode.put(caption, row);

                        if (group.endsWith("Work Day"))
                            workDay.put(caption, row);

                        // add control
                        int controlType = settingFld.getInt("control_type");
                        // The typed value saved for this token wins, and an empty one falls back
                        // to the stored value. A token missing from the saved object makes
                        // getString throw JSONException, which ends the build in the catch below.
                        strValue = "";
                        if (savedValues != null)
                            strValue = savedValues.getString(token);
                        if (strValue.isEmpty())
                            strValue = settingFld.getString("value");
                        int maxlen = settingFld.getInt("maxlen");
                        strSelections = settingFld.getString("selections");
                        // The spinner is not set yet, so this call only fills the label list and
                        // the label-to-value map.
                        cameraSetting.loadSelections(strSelections);
                        // a Yes/No spinner is shown as a checkbox
                        if ((controlType == 2) && (cameraSetting.values.size() == 2)
                                && cameraSetting.values.containsKey("Yes") && cameraSetting.values.containsKey("No"))
                            controlType = 1;
                        // For selections "Y=Yes|N=No", the map holds exactly the labels Yes and
                        // No, so the field is drawn as a checkbox. It is ticked when the value is
                        // "Y" in any case, and getValue later writes Y or N.
                        switch (controlType) {
                            case 1:
                                CheckBox checkBox = new CheckBox(this);
                                checkBox.setChecked(strValue.equalsIgnoreCase("Y"));
                                checkBox.setGravity(Gravity.RIGHT);
                                checkBox.setLayoutParams(controlLayout);
                                checkBox.setButtonDrawable(R.drawable.checkbox_selector);
                                // Ticking All Days sets every day flag and ticks the control in
                                // each day row whose label names a weekday. Each of those ticks
                                // also fires that day's own listener.
                                if (caption.endsWith("All Days")) {
                                    allDay = checkBox;
                                    allDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if (isChecked == true) {
                                                monday = true;
                                                tuesday = true;
                                                wednesday = true;
                                                thursday = true;
                                                friday = true;
                                                saturday = true;
                                                sunday = true;
                                                for (String key : workDay.keySet()) {
                                                    if (key.contains("Monday") || key.contains("Tuesday") || key.contains("Wednesday") || key.contains("Thursday")
                                                            || key.contains("Friday") || key.contains("Saturday") || key.contains("Sunday")) {
                                                        TableRow dayRow = workDay.get(key);
                                                        CheckBox check = (CheckBox) dayRow.getChildAt(1);
                                                        check.setChecked(true);

                                                    }
                                                }
                                            } else if (mondayBox.isChecked() && tuesdayBox.isChecked() && wednesdayBox.isChecked() && thursdayBox.isChecked()
                                                    && fridayBox.isChecked() && saturdayBox.isChecked() && sundayBox.isChecked()) {
                                                // Only unticking All Days itself clears every day. A
                                                // day being unchecked unticks All Days and keeps the rest.
                                                monday = false;
                                                tuesday = false;
                                                wednesday = false;
                                                thursday = false;
                                                friday = false;
                                                saturday = false;
                                                sunday = false;
                                                mondayBox.setChecked(false);
                                                tuesdayBox.setChecked(false);
                                                wednesdayBox.setChecked(false);
                                                thursdayBox.setChecked(false);
                                                fridayBox.setChecked(false);
                                                saturdayBox.setChecked(false);
                                                sundayBox.setChecked(false);
                                            }
                                        }
                                    });
                                } else if (caption.endsWith("Monday")) {
                                    // Each day box starts its flag from the loaded value.
                                    // Unticking a day unticks All Days, and ticking one re-ticks
                                    // All Days once all seven flags are true, for example when six
                                    // days are ticked and Sunday is ticked last. The six days
                                    // below follow the same pattern.
                                    monday = checkBox.isChecked();
                                    mondayBox = checkBox;
                                    mondayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if(!isChecked){
                                                allDay.setChecked(false);
                                                monday = false;
                                            }else {
                                                monday = true;
                                                if (monday && tuesday && wednesday && thursday && friday && saturday && sunday) {
                                                    allDay.setChecked(true);
                                                }
                                            }
                                        }
                                    });
                                } else if (caption.endsWith("Tuesday")) {
                                    tuesday = checkBox.isChecked();
                                    tuesdayBox = checkBox;
                                    tuesdayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if(!isChecked){
                                                allDay.setChecked(false);
                                                tuesday = false;
                                            }else{
                                                tuesday = true;
                                                if (monday && tuesday && wednesday && thursday && friday && saturday && sunday) {
                                                    allDay.setChecked(true);
                                                }
                                            }
                                        }
                                    });
                                } else if (caption.endsWith("Wednesday")) {
                                    wednesday = checkBox.isChecked();
                                    wednesdayBox = checkBox;
                                    wednesdayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if(!isChecked){
                                                allDay.setChecked(false);
                                                wednesday = false;
                                            }else{
                                                wednesday = true;
                                                if (monday &&tuesday&& wednesday && thursday&&friday&&saturday&&sunday) {
                                                    allDay.setChecked(true);
                                                }
                                            }
                                        }
                                    });
                                } else if (caption.endsWith("Thursday")) {
                                    thursday = checkBox.isChecked();
                                    thursdayBox = checkBox;
                                    thursdayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if(!isChecked){
                                                allDay.setChecked(false);
                                                thursday = false;
                                            }else{
                                                thursday = true;
                                                if (monday && tuesday && wednesday && thursday && friday && saturday && sunday) {
                                                    allDay.setChecked(true);
                                                }
                                            }
                                        }
                                    });
                                } else if (caption.endsWith("Friday")) {
                                    friday = checkBox.isChecked();
                                    fridayBox = checkBox;
                                    fridayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if(!isChecked){
                                                allDay.setChecked(false);
                                                friday = false;
                                            }else{
                                                friday = true;
                                                if (monday && tuesday && wednesday && thursday && friday && saturday && sunday) {
                                                    allDay.setChecked(true);
                                                }
                                            }
                                        }
                                    });
                                } else if (caption.endsWith("Saturday")) {
                                    saturday = checkBox.isChecked();
                                    saturdayBox = checkBox;
                                    saturdayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if(!isChecked){
                                                allDay.setChecked(false);
                                                saturday = false;
                                            }else{
                                                saturday = true;
                                                if (monday && tuesday && wednesday && thursday && friday && saturday && sunday) {
                                                    allDay.setChecked(true);
                                                }
                                            }
                                        }
                                    });
                                } else if (caption.endsWith("Sunday")) {
                                    sunday = checkBox.isChecked();
                                    sundayBox = checkBox;
                                    sundayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if(!isChecked){
                                                allDay.setChecked(false);
                                                sunday = false;
                                            }else{
                                                sunday = true;
                                                if (monday && tuesday && wednesday && thursday && friday && saturday && sunday){
                                                    allDay.setChecked(true);
                                                }
                                            }
                                        }
                                    });
                                }
                                // The control is kept on the setting, so getValue reads Y or N
                                // from it.
                                row.addView(checkBox);
                                cameraSetting.checkBox = checkBox;
                                break;

                            case 2:
                                Spinner spinner = new Spinner(this);
                                spinner.setGravity(Gravity.RIGHT);
                                spinner.setLayoutParams(controlLayout);

                                // Cameras without the video feature show only Photo and Video as
                                // Camera Mode labels, in place of the loaded label list.
                                if (!isNew && caption.endsWith("Camera Mode"))
                                    cameraSetting.selections = new String[]{"Photo", "Video"};

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                                        android.R.layout.simple_spinner_item, cameraSetting.selections);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(dataAdapter);
                                // Selects the item whose value matches; a value not found selects
                                // the first item.
                                spinner.setSelection(cameraSetting.getIndexByValue(strValue));
                                // Camera Mode decides which mode rows show, and the branch depends
                                // on whether the camera reports the video feature.
                                if (caption.endsWith("Camera Mode")) {
                                    if (isNew) {
                                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            // The first call reports the loaded mode, which keeps the loaded burst count.
                                            private boolean modeLoaded;

                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                // Photo mode hides the Video and Burst Interval
                                                // rows, shows Photo Burst and every other row, and
                                                // resets the burst count to the first item after the
                                                // first call.
                                                if ("photo".equalsIgnoreCase(dataAdapter.getItem(position))) {
                                                    for (String key : cameraMode.keySet()) {
                                                        if (key.contains("Video")) {
                                                            TableRow video = cameraMode.get(key);
                                                            video.setVisibility(View.GONE);
                                                        } else if (key.contains("Photo Burst")) {
                                                            TableRow photoBurst = cameraMode.get(key);
                                                            Spinner spinner = (Spinner) photoBurst.getChildAt(1);
                                                            if (modeLoaded)
                                                                spinner.setSelection(0);
                                                            photoBurst.setVisibility(View.VISIBLE);
                                                        } else if (key.contains("Burst Interval")) {
                                                            TableRow burstInterval = cameraMode.get(key);
                                                            burstInterval.setVisibility(View.GONE);
                                                        } else {
                                                            TableRow other = cameraMode.get(key);
                                                            other.setVisibility(View.VISIBLE);
                                                        }
                                                    }

                                                } else if ("video".equalsIgnoreCase(dataAdapter.getItem(position))) {
                                                    // Video mode shows rows naming Video and hides every
                                                    // row whose label contains Size, Camera ID or Burst.
                                                    // Other rows keep their visibility.
                                                    for (String key : cameraMode.keySet()) {
                                                        if (key.contains("Video")) {
                                                            TableRow video = cameraMode.get(key);
                                                            video.setVisibility(View.VISIBLE);
                                                        } else if (key.contains("Size") || key.contains("Camera ID") || key.contains("Burst")) {
                                                            TableRow other = cameraMode.get(key);
                                                            other.setVisibility(View.GONE);
                                                        } else if (key.contains("Photo Burst")) {
                                                            TableRow photoBurst = cameraMode.get(key);
                                                            Spinner spinner = (Spinner) photoBurst.getChildAt(1);
                                                            spinner.setSelection(0);
                                                        } else if (key.contains("Burst Interval")) {
                                                            TableRow burstInterval = cameraMode.get(key);
                                                            burstInterval.setVisibility(View.GONE);
                                                        }
                                                    }
                                                } else {
                                                    // Any other mode hides every row whose label
                                                    // contains Burst and shows all remaining rows, Video
                                                    // rows included.
                                                    for (String key : cameraMode.keySet()) {
                                                        if (key.contains("Burst")) {
                                                            TableRow burst = cameraMode.get(key);
                                                            burst.setVisibility(View.GONE);
                                                        } else if (key.contains("Photo Burst")) {
                                                            TableRow photoBurst = cameraMode.get(key);
                                                            Spinner spinner = (Spinner) photoBurst.getChildAt(1);
                                                            spinner.setSelection(0);
                                                        } else if (key.contains("Burst Interval")) {
                                                            TableRow burstInterval = cameraMode.get(key);
                                                            burstInterval.setVisibility(View.GONE);
                                                        } else {
                                                            TableRow other = cameraMode.get(key);
                                                            other.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }
                                                modeLoaded = true;
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {
                                            }
                                        });
                                    } else {
                                        // For these cameras, every selection hides the Video and
                                        // Camera ID rows and shows the rest. A Burst Interval row
                                        // is first shown by that else branch and then hidden in
                                        // the same pass, and the burst count resets to the first
                                        // item after the first call.
                                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            // The first call reports the loaded mode, which keeps the loaded burst count.
                                            private boolean modeLoaded;

                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                for (String key : cameraMode.keySet()) {
                                                    if (key.contains("Video") || key.contains("Camera ID")) {
                                                        TableRow video = cameraMode.get(key);
                                                        video.setVisibility(View.GONE);
                                                    } else {
                                                        TableRow other = cameraMode.get(key);
                                                        other.setVisibility(View.VISIBLE);
                                                    }

                                                    if (key.contains("Photo Burst")) {
                                                        TableRow photoBurst = cameraMode.get(key);
                                                        Spinner spinner = (Spinner) photoBurst.getChildAt(1);
                                                        if (modeLoaded)
                                                            spinner.setSelection(0);
                                                    } else if (key.contains("Burst Interval")) {
                                                        TableRow burstInterval = cameraMode.get(key);
                                                        burstInterval.setVisibility(View.GONE);
                                                    }
                                                }
                                                modeLoaded = true;
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {
                                            }
                                        });
                                    }
                                }
                                // A burst count of "1" hides the Burst Interval rows, and any
                                // other count shows them.
                                if (caption.endsWith("Photo Burst")) {
                                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            if ("1".equals(dataAdapter.getItem(position))) {
                                                for (String key : cameraMode.keySet()) {
                                                    if (key.contains("Burst Interval")) {
                                                        TableRow burstInterval = cameraMode.get(key);
                                                        burstInterval.setVisibility(View.GONE);
                                                    }
                                                }
                                            }else {
                                                for (String key : cameraMode.keySet()) {
                                                    if (key.contains("Burst Interval")) {
                                                        TableRow burstInterval = cameraMode.get(key);
                                                        burstInterval.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                        }
                                            @Override
                                            public void onNothingSelected(AdapterView <?> parent){
                                            }
                                        });
                                    }

                                if (caption.endsWith("SMS Control")) {
                                    smsControl = spinner;
                                }

                                row.addView(spinner);
                                cameraSetting.spinner = spinner;

                                // setup listeners
                                if (token.equals("timezone")) {
                                    // No listener is set here. The loaded zone is kept as
                                    // initialValue, so the first time list from a region fetch can
                                    // select it while the spinner shows no value.
                                    csTimeZone = cameraSetting;
                                    csTimeZone.initialValue = strValue;
                                } else if (token.equals("region")) {
                                    // On each region selection, including the one a spinner
                                    // reports after layout, the time zones for that region are
                                    // fetched. Like each setOnItemSelectedListener call below,
                                    // this replaces any listener set above for the same spinner.
                                    spinner.setOnItemSelectedListener(new RegionItemSelected(cameraSetting));
                                } else if (token.contains("_start")) {
                                    if (token.contains("ss1"))
                                        start1 = cameraSetting;
                                    else if (token.contains("ss2"))
                                        start2 = cameraSetting;
                                    spinner.setOnItemSelectedListener(new StartStopListener(cameraSetting));
                                    prevSetting = cameraSetting;
                                } else if (token.contains("_stop")) {
                                    if (token.contains("ss1"))
                                        stop1 = cameraSetting;
                                    else if (token.contains("ss2"))
                                        stop2 = cameraSetting;
                                    spinner.setOnItemSelectedListener(new StartStopListener(cameraSetting));
                                    if (prevSetting != null) {
                                        prevSetting.linkedSetting = cameraSetting;
                                        cameraSetting.linkedSetting = prevSetting;
                                    }
                                }
                                break;

                            case 3:
                                EditText editText = new EditText(this);
                                // A max length of 0 or below leaves the field unlimited.
                                if (maxlen > 0)
                                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlen)});
                                editText.setText(strValue);
                                editText.setLayoutParams(controlLayout);
                                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                if (caption.endsWith("Phone Number"))
                                    phone = editText;
                                row.addView(editText);
                                cameraSetting.editText = editText;
                                break;

                        }
                        // The row is added after its control and stored on the setting, so
                        // StartStopListener can hide or show interval rows by token.
                        settingsTable.addView(row);
                        cameraSetting.tableRow = row;
                        cameraSettingList.add(cameraSetting);
                    }
                    // Only a full build marks the settings as loaded.
                    if (!stopping)
                        settingsLoaded = true;
                } catch (JSONException e) {
                    // A malformed description shows the parser message and logs it; rows added so
                    // far stay on screen.
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    FPTLog.error("loadSettingsForCamera: " + e.getMessage());
                }
            }
        } finally {
            camera.close();
            camerafeatures.close();
        }
    }

    // enable/hide update buttons based on user permissions
    public void updateRequestButtons() {
        // Admins get a visible button bar sized to its content, plus an InquireSettings request
        // whose result sets pendingRequest and redraws the buttons. Other users get an invisible
        // bar squeezed to 2 dp and no request, so pendingRequest keeps its last value.
        if (canAdminCamera) {
            llButtonContainer.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp;
            lp = llButtonContainer.getLayoutParams();
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            llButtonContainer.setLayoutParams(lp);
            task = new WirelessAPI_Task(this, selectedCameraID, Cameras.getModuleID(selectedCameraID));
            task.callback = this;
            task.execute(WirelessAPI_Task.InquireSettings);
        } else {
            llButtonContainer.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams lp;
            lp = llButtonContainer.getLayoutParams();
            lp.height = Utilities.DIPtoPixels(2);
            llButtonContainer.setLayoutParams(lp);
        }
    }

    // drop down item listener to override default timezone based on location setting
    private class RegionItemSelected implements AdapterView.OnItemSelectedListener {
        /**
         * Fetches the time zones of the selected region. The list arrives in processFinish as
         * GetTimeZones and replaces the timezone choices.
         */
        private CameraSetting cameraSetting;

        public RegionItemSelected(CameraSetting cameraSetting) {
            this.cameraSetting = cameraSetting;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A blank region or a missing view skips the fetch; otherwise the task field now
            // points at this fetch.
            if (cameraSetting != null) {
                String region = cameraSetting.getValueByPosition(position);
                if (!TextUtils.isEmpty(region) && !region.trim().isEmpty() && view != null && view.getContext() != null) {
                    task = new WirelessAPI_Task(view.getContext(), region);
                    task.callback = NewCameraSettingsActivity.this;
                    task.execute(WirelessAPI_Task.GetTimeZones);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class StartStopListener implements AdapterView.OnItemSelectedListener {
        private CameraSetting cameraSetting;

        public StartStopListener(CameraSetting cameraSetting) {
            this.cameraSetting = cameraSetting;
        }

        /**
         * Applies to start and stop spinners. Choosing OFF moves the paired spinner to OFF as
         * well, using this spinner's OFF index, which matches when the paired list holds OFF at
         * that same index. Choosing anything else hides the trigger_interval and
         * timelapse_interval rows. A setting with no pair ignores selections. Moving the paired
         * spinner fires its own listener too, which repeats the four-way check.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final String VALUE_OFF = "OFF";

            String value = cameraSetting.getValueByPosition(position);
            if (cameraSetting.linkedSetting != null) {
                if (value.equalsIgnoreCase(VALUE_OFF)) {
                    cameraSetting.linkedSetting.spinner.setSelection(cameraSetting.getIndexByValue(value));
                    // The interval rows come back only when all four slots are known and each one's
                    // own selection reads OFF.
                    if ((start1 != null) && (start2 != null) && (stop1 != null) && (stop2 != null) &&
                            start1.getValueByPosition(start1.spinner.getSelectedItemPosition()).equalsIgnoreCase(VALUE_OFF) &&
                            start2.getValueByPosition(start2.spinner.getSelectedItemPosition()).equalsIgnoreCase(VALUE_OFF) &&
                            stop1.getValueByPosition(stop1.spinner.getSelectedItemPosition()).equalsIgnoreCase(VALUE_OFF) &&
                            stop2.getValueByPosition(stop2.spinner.getSelectedItemPosition()).equalsIgnoreCase(VALUE_OFF)) {
                        for (int i = 0; i < cameraSettingList.size(); i++) {
                            CameraSetting cs = cameraSettingList.get(i);
                            if (cs.token.equals("trigger_interval") || cs.token.equals("timelapse_interval"))
                                cs.tableRow.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    for (int i = 0; i < cameraSettingList.size(); i++) {
                        CameraSetting cs = cameraSettingList.get(i);
                        if (cs.token.equals("trigger_interval") || cs.token.equals("timelapse_interval"))
                            cs.tableRow.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * One setting row: its token, the choice labels in display order, a map from label to value in
     * the same order, and whichever control shows it. Its fields are public to the enclosing
     * activity.
     */
    private class CameraSetting {
        public String token;
        public String[] selections;
        public LinkedHashMap<String, String> values;
        public String initialValue;  // force initial load
        public EditText editText;
        public Spinner spinner;
        public CheckBox checkBox;
        /**
         * The start or stop setting paired by loadSettingsForCamera; null for other settings.
         */
        public CameraSetting linkedSetting;
        public TableRow tableRow;

        public CameraSetting(String token) {
            this.token = token;
            initialValue = "";
            linkedSetting = null;
        }

        /**
         * Parses "value=label" entries separated by "|". For "0=Off|1=On" the map becomes {Off:0,
         * On:1} and the labels ["Off","On"]. An entry with no "=" uses its text as both value and
         * label, and "X=" gives an empty label for X because the split keeps the trailing empty
         * part. An entry with two or more "=" shows its second part as the label but gets no map
         * entry. An empty string changes nothing and returns false.
         */
        public boolean loadSelections(String strSelections) {
            boolean result = false;
            if (!strSelections.isEmpty()) {
                String curValue = "";
                // The current value is read before the lists are replaced, so a reload keeps the
                // selection when that value is still offered.
                if (spinner != null)
                    curValue = getValueByPosition(spinner.getSelectedItemPosition()).trim();
                values = new LinkedHashMap<>();
                String[] aSelections = strSelections.split("\\|");
                selections = new String[aSelections.length];
                for (int i = 0; i < aSelections.length; i++) {
                    String[] aValues = aSelections[i].split("=", -1);
                    // An entry without "=" stands for both its value and its label.
                    if (aValues.length == 1)
                        aValues = new String[]{aValues[0], aValues[0]};
                    if (aValues.length == 2)
                        values.put(aValues[1], aValues[0]);
                    selections[i] = aValues[1];
                }
                if (spinner != null) {
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(NewCameraSettingsActivity.this,
                            android.R.layout.simple_spinner_item, selections);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(dataAdapter);

                    // initialValue is used once, and only when the spinner had no value.
                    if (curValue.isEmpty() && !initialValue.isEmpty()) {
                        curValue = initialValue;  // use initial value
                        initialValue = "";
                    }
                    if (curValue.isEmpty()) {
                        spinner.setSelection(0);
                    } else {
                        int ix = this.getIndexByValue(curValue);
                        spinner.setSelection(ix);
                    }
                }
                result = true;
            }
            return result;
        }

        /**
         * Walks the map in insertion order and returns the position of the first entry whose value
         * matches; for {Off:0, On:1}, "1" gives 1. No match or no map gives 0, the first item.
         * Duplicate labels share one map entry, so positions then follow the map, not the label
         * list.
         */
        public int getIndexByValue(String value) {
            if (values != null) {
                int i = 0;
                Iterator<Map.Entry<String, String>> iterator = values.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    String selValue = entry.getValue();
                    if (selValue.equals(value) == false)
                        i++;
                    else
                        return i;
                }
            }
            return 0;
        }

        /**
         * Maps a spinner position to its value through the label; position 1 of ["Off","On"] gives
         * "1". The position must lie within the label list.
         */
        public String getValueByPosition(int position) {
            return values.get(selections[position]);
        }

        /**
         * Checks the checkbox first (Y or N), then the text field (raw text), then the spinner
         * (mapped value); a setting with none of these gives an empty value. JSONObject.quote
         * escapes quotes and backslashes, and buildCameraSettings removes the trailing comma of
         * the last pair.
         */
        public String getValue() {
            String value = "";

            if (checkBox != null) {
                if (checkBox.isChecked()) {
                    value = "Y";
                } else {
                    value = "N";
                }
            } else if (editText != null) {
                value = editText.getText().toString();
            } else if (spinner != null) {
                value = getValueByPosition(spinner.getSelectedItemPosition());
            }
            return JSONObject.quote(token) + ":" + JSONObject.quote(value) + ",";
        }
    }
}
