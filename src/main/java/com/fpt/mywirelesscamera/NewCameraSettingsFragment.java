/*
 * Shows one camera's settings as an editable table, and sends edits and update or retrieve
 * requests for that camera through WirelessAPI_Task. The settings come as a JSON array from the
 * local Cameras store. loadSettingsForCamera turns each entry into a row with a check box, spinner
 * or text box and keeps a CameraSetting for each row; buildCameraSettings turns the rows back into
 * one JSON object. Network work is chained through the nextAction field: a button sets it, confirm
 * asks the user, processNextAction starts the matching task, and processFinish calls
 * processNextAction again when the task replies. The table's current inputs survive recreation
 * through the saved instance state.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.fpt.mywirelesscamera.utils.Utilities;
import com.fpt.mywirelesscamera.view.TouchScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one task reference is held. Each new request replaces it, so onStop cancels only the latest
 * task, and processFinish clears the reference on every reply.
 */
public class NewCameraSettingsFragment extends Fragment implements IAsyncResponse, INotifyEvent, View.OnClickListener {

    /**
     * Holds this fragment so the inner RegionItemSelected listener can pass it as the task
     * callback.
     */
    private NewCameraSettingsFragment self;
    private NewMainActivity mainActivity;
    private WirelessAPI_Task task;
    private View view;
    /**
     * The spinner setting whose token is timezone. Replies to GetTimeZones reload its choices
     * through processFinish.
     */
    private CameraSetting csTimeZone;
    /**
     * settingsSavedForCamera is the camera whose settings were already fetched, so selecting it
     * again skips the network. savedCameraID and savedInputSettings are the camera and the JSON
     * inputs restored from a saved state. pendingRequest is the last InquireSettings result.
     */
    private int selectedCameraID, nextAction, savedCameraID, settingsSavedForCamera, pendingRequest;
    /**
     * settingsLoaded becomes true once a table is fully built, and it decides whether
     * onSaveInstanceState keeps the inputs. canAdminCamera decides whether the request buttons are
     * shown.
     */
    private boolean settingsLoaded, canAdminCamera;
    private String savedInputSettings;
    private List<CameraSetting> cameraSettingList;
    private TouchScrollView svSettings;
    private TableLayout settingsTable;
    private LinearLayout llButtonContainer;
    private Button btnUpdateSettings, btnRetrieveSettings, btnCancelSettings;
    private TextView tvCameraDesc;
    /**
     * The start and stop spinners whose tokens contain ss1 or ss2. StartStopListener reads all
     * four to decide when the interval rows come back.
     */
    private CameraSetting start1;
    private CameraSetting start2;
    private CameraSetting stop1;
    private CameraSetting stop2;

    /**
     * Set by refreshMenus from pendingRequest. It chooses which cancel request the single cancel
     * button sends.
     */
    private boolean cancelUpdate;
    /**
     * Values of nextAction. The *_SAVE actions upload the edited settings first and then move on
     * to the plain request. Every request then moves to ACTION_REFRESH_BUTTONS, which ends at
     * ACTION_NONE.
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
     * Set in onStop and cleared in onStart; it ends the row-building loop early so a half-built
     * table is never marked as loaded.
     */
    private boolean stopping;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a NewMainActivity; any other activity makes this cast throw.
        mainActivity = (NewMainActivity) activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        this.self = this;
        this.pendingRequest = 0;
        this.cameraSettingList = new ArrayList<CameraSetting>();

        view = inflater.inflate(R.layout.camera_settings_fragment, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_camera_settings);

        settingsTable = (TableLayout) view.findViewById(R.id.settingsTable);
        llButtonContainer = (LinearLayout) view.findViewById(R.id.llButtonContainer);

        btnUpdateSettings = (Button) view.findViewById(R.id.btnUpdateSettings);
        btnRetrieveSettings = (Button) view.findViewById(R.id.btnRetrieveSettings);
        btnCancelSettings = (Button) view.findViewById(R.id.btnCancelSettings);

        btnUpdateSettings.setOnClickListener(this);
        btnRetrieveSettings.setOnClickListener(this);
        btnCancelSettings.setOnClickListener(this);

        svSettings = (TouchScrollView) view.findViewById(R.id.svSettings);

        // Let the scrollable view take focus before its descendants.
        svSettings.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        svSettings.setFocusable(true);
        svSettings.setFocusableInTouchMode(true);

        // Returning false leaves the touch to the scroll view's normal handling. Focus moves to
        // the scroll view first, taking it from whichever field had it.
        svSettings.setOnTouchListener(new android.view.View.OnTouchListener()  {

            @Override
            public boolean onTouch(View v, MotionEvent event)  {
                v.requestFocusFromTouch();
                return false;
            }
        });


        // The camera chosen earlier, read from Settings. A value of 0 means none, and
        // onActivityCreated answers that by opening the camera dialog.
        this.selectedCameraID = Settings.getSelectedCameraID();

        nextAction = ACTION_NONE;
        stopping = false;
        settingsLoaded = false;
        canAdminCamera = false;

        tvCameraDesc = (TextView) view.findViewById(R.id.tvCameraDesc);
        tvCameraDesc.setOnClickListener(this);

        // On a fresh start nothing was saved. On recreation the input JSON is read only when a
        // positive camera ID was saved, and loadSettingsForCamera applies it only to that camera.
        if (savedInstanceState == null) {
            settingsSavedForCamera = 0;
            savedCameraID = 0;
            savedInputSettings = "";
        }
        else {
            settingsSavedForCamera = savedInstanceState.getInt("SettingsSavedForCameraID");
            savedCameraID = savedInstanceState.getInt("CameraID");
            if (savedCameraID > 0) {
                savedInputSettings = savedInstanceState.getString("InputSettings");
            }
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no stored camera the user picks one first. Otherwise the stored camera is loaded
        // through onNotify.
        if (selectedCameraID == 0) {
            selectCamera();
        }
        else {
            onNotify(selectedCameraID);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        stopping = false;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetched-camera marker is always kept. Inputs are saved only after a complete table,
        // under that camera's ID. Saving 0 otherwise means no selected camera can match, since
        // loading runs only for positive IDs.
        outState.putInt("SettingsSavedForCameraID", settingsSavedForCamera);
        if (settingsLoaded) {
            outState.putInt("CameraID", selectedCameraID);
            outState.putString("InputSettings", buildCameraSettings());
        }
        else {
            outState.putInt("CameraID", 0);
            outState.putString("InputSettings", "");
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Set before cancelling. A table build that runs while stopped clears the table, adds no
        // rows and leaves settingsLoaded unchanged. The task is cancelled with interruption
        // allowed.
        stopping = true;
        if (task != null) {
            task.cancel(true);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.camera_settings_menu, menu);
        // Inflating the menu is one point where the buttons are matched to pendingRequest.
        // refreshMenus does nothing while the buttons have not yet been found.
        refreshMenus();
    }


    @Override
    public void onClick(View v) {
        // The description text always reopens the camera dialog. A request button only sets
        // nextAction to its upload-first variant and asks for confirmation; nothing is sent until
        // the user answers Yes. Button clicks are ignored while no camera is selected.
        if (v == tvCameraDesc) {
            selectCamera();
        }
        else {
            // Otherwise, if a camera has been selected.
            if (selectedCameraID > 0) {
                if (v == btnUpdateSettings) {
                    nextAction = ACTION_UPDATE_SETTINGS_SAVE;
                    confirm(mainActivity.getString(R.string.camera_settings_update));
                } else if (v == btnRetrieveSettings) {
                    nextAction = ACTION_RETRIEVE_SETTINGS_SAVE;
                    confirm(mainActivity.getString(R.string.camera_settings_retrieve));
                } else if (v == btnCancelSettings) {
                    // cancelUpdate reflects the last InquireSettings result, so the one button
                    // cancels whichever request is pending.
                    if (cancelUpdate) {
                        nextAction = ACTION_CANCEL_UPDATE;
                        confirm(mainActivity.getString(R.string.camera_settings_cancel_update));
                    }
                    else {
                        nextAction = ACTION_CANCEL_RETRIEVE;
                        confirm(mainActivity.getString(R.string.camera_settings_cancel_retrieve));
                    }
                }
            }
        }
    }


    @Override
    public void onNotify(int value) {
        // Also reached from onActivityCreated for a stored camera. The admin flag is read before
        // fetching because updateRequestButtons uses it once the fetch completes.
        selectedCameraID = value;
        canAdminCamera = Cameras.canAdmin(selectedCameraID);
        getSettingsFromServer();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Clearing both markers forces a network fetch even for the same camera. It also
                // drops any restored inputs, so the rebuilt table shows the server values.
                settingsSavedForCamera = 0;
                savedCameraID = 0;
                getSettingsFromServer();
                break;
            case R.id.selectCamera:
                selectCamera();
                break;
            default:
                handled =  super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Dismissing the dialog without pressing either button, such as with Back, clears nextAction
     * as No does.
     */
    public void confirm (String msg) {
        // Make sure a camera has been selected.
        if (selectedCameraID <= 0) {
            // If no camera has been selected, clear the next action.
            nextAction = ACTION_NONE;
        }
        else {
            // Otherwise, ask the user to confirm the next action.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If the user answers 'yes', process the next action.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        processNextAction();
                    }
                    // Otherwise, if the user answers 'no', clear the next action.
                    else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        nextAction = ACTION_NONE;
                    }
                }
            };

            // processNextAction runs only from the Yes button, so the action chosen in onClick
            // stays pending until the user answers.
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    nextAction = ACTION_NONE;
                }
            });
            builder.show();
        }
    }


    public void selectCamera() {
        // The dialog is given this fragment, an INotifyEvent, as its callback; onNotify takes a
        // camera ID.
        CameraDialog cd = new CameraDialog(mainActivity);
        cd.callback = this;
        cd.show();
    }


    /**
     * Reads the camera's module_id and model columns from the local store and uploads the JSON
     * built from the current controls. The reply arrives in processFinish as SaveCameraSettings
     * and continues the chain through nextAction.
     */
    public void saveSettings() {
        Cursor camera = new Cameras(mainActivity).getCameras(selectedCameraID);
        String moduleID = camera.getString(camera.getColumnIndex("module_id"));
        String model = camera.getString(camera.getColumnIndex("model"));
        camera.close();

        String cameraSettings = buildCameraSettings();
        task = new WirelessAPI_Task(view.getContext(), moduleID, model, cameraSettings);
        task.callback = this;
        task.execute(WirelessAPI_Task.SaveCameraSettings);
    }


    private void getSettingsFromServer() {
        // If a camera was successfully selected or is currently logged on.
        if (selectedCameraID > 0) {
            // Set first, so that processFinish ends by refreshing the request buttons whether the
            // data comes from the network or from the shortcut below. With no positive camera ID,
            // nothing happens.
            nextAction = ACTION_REFRESH_BUTTONS;

            // If the selected camera's settings have already been previously retrieved, just pull the requested settings values from local storage.
            if (settingsSavedForCamera == selectedCameraID) {
                // Calls processFinish directly with success and no data, so loadSettingsForCamera
                // rebuilds from the stored settings without any request.
                processFinish(WirelessAPI_Task.GetCameraSettings, 1, "");
            }
            else {
                task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.GetCameraSettings);
            }
        }
    }


    /**
     * Each CameraSetting adds one quoted pair ending in a comma. Example: a checked box with token
     * a and a text box with token b holding 5 give "a":"Y","b":"5", — after the last comma is
     * dropped and braces are added this becomes {"a":"Y","b":"5"}. An empty list gives {}.
     */
    private String buildCameraSettings() {
        StringBuilder settings = new StringBuilder();
        for (CameraSetting setting : cameraSettingList) {
            settings.append(setting.getValue());
        }
        // Drop the trailing comma, if any.
        if (settings.length() > 0) {
            settings.deleteCharAt(settings.length() - 1);
        }
        settings.insert(0, "{");
        settings.append("}");

        return settings.toString();
    }


    @Override
    public void processFinish(int request, int result, String data) {
        // Cleared on every reply, so onStop never cancels a task that has already finished.
        task = null;
        // Ignore tasks that ended with the result -999.
        if (result != -999) {
            switch (request) {
                case WirelessAPI_Task.GetCameraSettings:
                    // Only a successful fetch marks the camera as fetched. A failed fetch still
                    // falls through to processNextAction, which refreshes the buttons.
                    if (result == 1) {
                        // Indicate that the selected camera's settings has now been retrieved and then load the selected camera's settings.
                        settingsSavedForCamera = selectedCameraID;
                        loadSettingsForCamera();
                    }
                    break;
                case WirelessAPI_Task.GetTimeZones:
                    if (result == 1) {
                        // Replaces the time zone choices; loadSelections then reselects the
                        // current value or the initial value.
                        csTimeZone.loadSelections(data);
                    }
                    break;
                case WirelessAPI_Task.SaveCameraSettings:
                    // A failed upload with a message shows it and returns before
                    // processNextAction, so the follow-up request is not sent; nextAction is cleared
                    // so that no later request sends it either.
                    if (result == -1 && !data.isEmpty()) {
                        nextAction = ACTION_NONE;
                        Utilities.showDialog(getActivity(), mainActivity.getString(R.string.save_settings_title), data);
                        return;
                    }
                    // A failure with no message falls through like a success, and the chain goes
                    // on.
                    break;

                case WirelessAPI_Task.InquireSettings:
                    // The reply code is kept as pendingRequest: 0 shows the update and retrieve
                    // buttons, while 1 and 2 show the cancel button with matching text.
                    pendingRequest = result;
                    refreshMenus();
                    break;
            }

            // Runs after every handled reply, so each step in the chain starts the next one. A
            // GetTimeZones reply also runs it, so that reply can advance whatever action is
            // pending at the time.
            processNextAction();
        }
    }


    /**
     * Switches the on-screen buttons to match pendingRequest. Any nonzero code other than 1 or 2
     * shows the cancel button but keeps the previous text and cancelUpdate.
     */
    private void refreshMenus() {

        if (btnUpdateSettings != null) {
            // svSettings.setDispatch is switched on exactly while a request is pending, and off
            // otherwise.
            if (pendingRequest == 0) {
                btnCancelSettings.setVisibility(View.GONE);
                btnUpdateSettings.setVisibility(View.VISIBLE);
                btnRetrieveSettings.setVisibility(View.VISIBLE);
                svSettings.setDispatch(false);
            }
            else {
                btnUpdateSettings.setVisibility(View.GONE);
                btnRetrieveSettings.setVisibility(View.GONE);
                btnCancelSettings.setVisibility(View.VISIBLE);
                svSettings.setDispatch(true);
                if (pendingRequest == 1) {
                    cancelUpdate = false;
                    btnCancelSettings.setText(R.string.cancel_retrieve);
                }
                else if (pendingRequest == 2) {
                    cancelUpdate = true;
                    btnCancelSettings.setText(R.string.cancel_update);
                }
            }
        }
    }


    /**
     * Each case moves nextAction to its successor before starting work, so the reply's own call
     * here performs the next step. Update trace: UPDATE_SETTINGS_SAVE uploads; the save reply
     * moves to UPDATE_SETTINGS, which sends RequestUpdateSettings; that reply moves to
     * REFRESH_BUTTONS, which sets ACTION_NONE and calls updateRequestButtons. ACTION_NONE matches
     * no case.
     */
    public void processNextAction() {
        switch (nextAction) {
            case ACTION_REFRESH_BUTTONS:
                nextAction = ACTION_NONE;
                updateRequestButtons();
                break;

            case ACTION_UPDATE_SETTINGS:
                nextAction = ACTION_REFRESH_BUTTONS;
                // The four request cases differ only in the task constant. Each sends the camera
                // ID and its module ID.
                task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.RequestUpdateSettings);
                break;

            case ACTION_RETRIEVE_SETTINGS:
                nextAction = ACTION_REFRESH_BUTTONS;
                task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.RequestRetrieveSettings);
                break;

            case ACTION_CANCEL_UPDATE:
                nextAction = ACTION_REFRESH_BUTTONS;
                task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.CancelUpdateSettings);
                break;

            case ACTION_CANCEL_RETRIEVE:
                nextAction = ACTION_REFRESH_BUTTONS;
                task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.CancelRetrieveSettings);
                break;

            case ACTION_UPDATE_SETTINGS_SAVE:
                nextAction = ACTION_UPDATE_SETTINGS;
                saveSettings();
                break;

            case ACTION_RETRIEVE_SETTINGS_SAVE:
                nextAction = ACTION_RETRIEVE_SETTINGS;
                saveSettings();
                break;
        }
    }


    /**
     * Rows of the Camera Settings group, keyed by caption. The Camera Mode and Photo Burst
     * listeners use it to show or hide rows by words in the caption. A later row with the same
     * caption replaces the earlier one.
     */
    private Map<String, TableRow> cameraMode = new HashMap<String, TableRow>();

    /**
     * Rebuilds the table from the settings JSON array stored for the selected camera. Each element
     * supplies group, token_id, label, control_type, value, maxlen and selections. Rows are added
     * in array order, with a header row whenever the group changes. Any JSONException shows a
     * toast and stops adding rows, leaving a partial table; this includes a token missing from
     * restored inputs.
     */
    public void loadSettingsForCamera() {
        Cursor camera = new Cameras(mainActivity).getCameraSettings(selectedCameraID);
        Cursor camerafeatures = new Cameras(mainActivity).getCameraFeatures(selectedCameraID);
        if (camera == null) {
            tvCameraDesc.setText(R.string.camera_settings_no_camera_selected);
        }
        else {
            try {
                // Show the camera description and read the settings and features.
                tvCameraDesc.setText(camera.getString(camera.getColumnIndex("description")));
                String settings = camera.getString(camera.getColumnIndex("settings"));
                String features = camerafeatures.getString(camerafeatures.getColumnIndex("features"));
                boolean isNew;
                // isNew is true only when the camera's features text contains video. It picks
                // which Camera Mode behaviour applies.
                if (!TextUtils.isEmpty(features) && features.contains("video")){ isNew = true; }
                else isNew = false;

                // An empty settings string leaves the current table and list untouched.
                if (!settings.isEmpty()) {
                    int i, pos;
                    String token, caption, value, msg, group, lastGroup;
                    boolean evenSection;
                    CameraSetting cameraSetting = null, startSetting = null;
                    TableRow.LayoutParams captionParams, controlParams, rowParams, headerParams;
                    TableRow row;
                    int ctrlType, dpOne, dpTwo, dpFour, dpTen, maxLen;
                    TextView tvCaption, tvHeader;
                    CheckBox checkBox;
                    EditText editText;
                    Spinner spinner;

                    // Remove any previously loaded settings.
                    if (settingsTable.getChildCount() > 0) {
                        settingsTable.removeAllViews();
                    }
                    cameraSettingList.clear();

                    group = lastGroup = msg = "";
                    evenSection = true;

                    // Initialize the common parameters used for the different rows of the settings table.
                    rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    rowParams.bottomMargin = 10;

                    headerParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    headerParams.span = 2;

                    captionParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    captionParams.weight = 1;
                    captionParams.width = 0;

                    controlParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    controlParams.weight = 1;
                    controlParams.width = 0;

                    // Initialize pixel values for the desired paddings and margins around the text-values (converted to pixels from the desired dp value).
                    dpOne = Utilities.DIPtoPixels(1);
                    dpTwo = Utilities.DIPtoPixels(2);
                    dpFour = Utilities.DIPtoPixels(4);
                    dpTen = Utilities.DIPtoPixels(10);

                    // Create the settings array based on the settings retrieved from the server.
                    try {
                        JSONObject savedValues = null;
                        // Restored inputs apply only to the camera they were saved for.
                        if (selectedCameraID == savedCameraID) {
                            savedValues = new JSONObject(savedInputSettings);
                        }

                        JSONArray jsonSettings = new JSONArray(settings);
                        // The stopping check can end the loop early. In that case settingsLoaded
                        // is not set below.
                        for (i = 0; i < jsonSettings.length() && !stopping; i++) {
                            // Create a new row to hold the next setting's controls and initialize the layout.
                            row = new TableRow(mainActivity);
                            row.setLayoutParams(rowParams);

                            JSONObject settingFld = jsonSettings.getJSONObject(i);

                            // Get the current setting's group and determine whether that group matches the group of the previous setting.
                            // If not, we have hit a new group, so insert a group section header.
                            group = settingFld.getString("group");
                            // A prefix ending in ')' at index 0 to 3 is cut off, so "2) Camera
                            // Settings" becomes "Camera Settings". With no ')', indexOf gives -1
                            // and substring(0) keeps the whole text, trimmed. A ')' at index 4 or
                            // later leaves the group untouched.
                            pos = group.indexOf(")");
                            if (pos < 4) {
                                group = group.substring(pos + 1).trim();
                            }

                            // A new group adds a header row spanning both columns, then starts a
                            // fresh row for the setting itself. Each group is compared only with
                            // the previous element's group, so a group that reappears after
                            // another gets a second header.
                            if (!group.equals(lastGroup)) {
                                if (!evenSection) {
                                    evenSection = true;
                                } else {
                                    evenSection = false;
                                }

                                row.setPadding(dpFour, dpTwo, dpTwo, dpTwo);

                                tvHeader = new TextView(mainActivity);

                                row.setBackgroundColor(mainActivity.getResources().getColor(R.color.SettingsHeaderBackground));
                                tvHeader.setTextColor(mainActivity.getResources().getColor(R.color.SettingsHeaderText));
                                tvHeader.setLayoutParams(headerParams);
                                tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.camera_settings_header_textsize));
                                tvHeader.setText(group);
                                row.addView(tvHeader);

                                settingsTable.addView(row);
                                row = new TableRow(mainActivity);
                                row.setLayoutParams(rowParams);
                                msg += "\n\n" + group + "\n";

                                lastGroup = group;
                            }

                            // Save the setting's control token.
                            token = settingFld.getString("token_id");
                            cameraSetting = new CameraSetting(token);

                            // Create the caption to associate with the next setting and add the caption to row.
                            caption = settingFld.getString("label");
                            tvCaption = new TextView(mainActivity);
                            tvCaption.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.camera_settings_caption_textsize));
                            tvCaption.setText(caption);
                            tvCaption.setPadding(dpFour, dpOne, dpTen, dpOne);
                            tvCaption.setLayoutParams(captionParams);
                            row.setBackgroundColor(mainActivity.getResources().getColor(R.color.SettingsFieldBackground));
                            tvCaption.setTextColor(mainActivity.getResources().getColor(R.color.SettingsFieldText));
                            row.addView(tvCaption);

                            // Only settings in the Camera Settings group, compared ignoring case
                            // after the prefix is cut, can be shown or hidden by the mode
                            // listeners.
                            if (group.equalsIgnoreCase("Camera Settings")){
                                cameraMode.put(caption, row);
                            }

                            // Get the type of the control to associate with the setting (spinner, text field, etc.).
                            ctrlType = settingFld.getInt("control_type");

                            // Use the saved input value if there is one, otherwise the value from the server.
                            if (savedValues != null) {
                                // getString throws when the token is missing from the restored
                                // JSON, which ends the build through the catch below.
                                value = savedValues.getString(token);
                            } else {
                                value = "";
                            }

                            // An empty saved value also falls back to the server value, so a text
                            // box the user emptied comes back with the server's text.
                            if (value.isEmpty()) {
                                value = settingFld.getString("value");
                            }
                            maxLen = settingFld.getInt("maxlen");

                            // Selections are parsed before the control is made. spinner is still
                            // null here, so loadSelections only fills values and selections.
                            cameraSetting.loadSelections(settingFld.getString("selections"));
                            // A drop-down whose texts are exactly Yes and No is shown as a check
                            // box instead, and its value is then written as Y or N by the check
                            // box code.
                            if (ctrlType == 2 && cameraSetting.values.size() == 2 && cameraSetting.values.containsKey("Yes") && cameraSetting.values.containsKey("No")) {
                                ctrlType = 1;
                            }

                            // Depending on the control type of the next setting, create the appropriate display control to allow the user to change the setting.
                            switch (ctrlType) {
                                // A check box.
                                case 1:
                                    checkBox = new CheckBox(mainActivity);
                                    // Only Y, ignoring case, checks the box.
                                    checkBox.setChecked(value.equalsIgnoreCase("Y"));
                                    checkBox.setGravity(Gravity.RIGHT);
                                    checkBox.setLayoutParams(controlParams);
                                    checkBox.setButtonDrawable(R.drawable.checkbox_selector);
                                    row.addView(checkBox);

                                    cameraSetting.checkBox = checkBox;

                                    break;

                                // A drop-down list box.
                                case 2:
                                    spinner = new Spinner(mainActivity);
                                    spinner.setGravity(Gravity.RIGHT);
                                    spinner.setLayoutParams(controlParams);
                                    // Without video support, the Camera Mode list displays only
                                    // Photo and Video in place of the parsed texts.
                                    if (!isNew && caption.endsWith("Camera Mode")){
                                        cameraSetting.selections =  new String[]{"Photo","Video"};
                                    }
                                    final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, cameraSetting.selections);
                                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinner.setAdapter(dataAdapter);
                                    // The stored value, not its text, picks the position. An
                                    // unknown value selects the first item.
                                    spinner.setSelection(cameraSetting.getIndexByValue(value));

                                    // For cameras with video: Photo hides rows whose caption
                                    // contains Video and shows the rest. Video shows Video rows
                                    // and hides Size, Nametag and Burst rows, leaving other rows
                                    // as they are. Any other mode hides Burst rows and shows the
                                    // rest. Without video, every choice hides Video and Nametag
                                    // rows and shows the rest.
                                    if (caption.endsWith("Camera Mode")) {
                                        if (isNew){
                                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    if ("photo".equalsIgnoreCase(dataAdapter.getItem(position))) {
                                                        for (String key : cameraMode.keySet()) {
                                                            if (!key.contains("Video")) {
                                                                cameraMode.get(key).setVisibility(View.VISIBLE);
                                                            } else {
                                                                cameraMode.get(key).setVisibility(View.GONE);
                                                            }
                                                        }
                                                    }
                                                    else if ("video".equalsIgnoreCase(dataAdapter.getItem(position))) {
                                                        for (String key : cameraMode.keySet()) {
                                                            if (key.contains("Video")) {
                                                                cameraMode.get(key).setVisibility(View.VISIBLE);
                                                            } else if (key.contains("Size") || key.contains("Nametag") || key.contains("Burst")){
                                                                cameraMode.get(key).setVisibility(View.GONE);
                                                            }
                                                        }
                                                    }
                                                    else {
                                                        for (String key : cameraMode.keySet()) {
                                                            if (key.contains("Burst")) {
                                                                cameraMode.get(key).setVisibility(View.GONE);
                                                            }else {
                                                                cameraMode.get(key).setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {

                                                }
                                            });
                                        }else {
                                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    for (String key : cameraMode.keySet()) {
                                                        if (key.contains("Video") || key.contains("Nametag")) {
                                                            cameraMode.get(key).setVisibility(View.GONE);
                                                        } else {
                                                            cameraMode.get(key).setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {

                                                }
                                            });
                                        }
                                    }

                                    // A burst count of 1 hides every Burst Interval row; any other
                                    // count shows them.
                                    if (caption.endsWith("Photo Burst")){
                                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                if ("1".equals(dataAdapter.getItem(position))){
                                                    for (String key : cameraMode.keySet()) {
                                                        if (key.contains("Burst Interval")){
                                                            cameraMode.get(key).setVisibility(View.GONE);
                                                        }
                                                    }
                                                }else{
                                                    for (String key : cameraMode.keySet()) {
                                                        if (key.contains("Burst Interval")){
                                                            cameraMode.get(key).setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {

                                            }
                                        });
                                    }
                                    row.addView(spinner);

                                    cameraSetting.spinner = spinner;

                                    // These token checks come last. For region, _start and _stop
                                    // tokens they replace any listener set above, since a spinner
                                    // holds only one listener.
                                    if (token.equals("timezone")) {
                                        csTimeZone = cameraSetting;
                                        // initialValue lets loadSelections select the stored zone
                                        // once the region's own list arrives.
                                        csTimeZone.initialValue = value;
                                    } else if (token.equals("region")) {
                                        spinner.setOnItemSelectedListener(new RegionItemSelected(cameraSetting));
                                    } else if (token.contains("_start")) {
                                        if (token.contains("ss1")) {
                                            start1 = cameraSetting;
                                        } else if (token.contains("ss2")) {
                                            start2 = cameraSetting;
                                        }
                                        spinner.setOnItemSelectedListener(new StartStopListener(cameraSetting));
                                        startSetting = cameraSetting;
                                    } else if (token.contains("_stop")) {
                                        if (token.contains("ss1")) {
                                            stop1 = cameraSetting;
                                        } else if (token.contains("ss2")) {
                                            stop2 = cameraSetting;
                                        }
                                        spinner.setOnItemSelectedListener(new StartStopListener(cameraSetting));

                                        if (startSetting != null) {
                                            startSetting.linkedSetting = cameraSetting;
                                            cameraSetting.linkedSetting = startSetting;
                                        }
                                    }

                                    break;

                                // An editable text box.
                                case 3:
                                    editText = new EditText(mainActivity);
                                    // A maxlen of 0 or less leaves the length unlimited.
                                    if (maxLen > 0) {
                                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
                                    }
                                    editText.setText(value);
                                    editText.setLayoutParams(controlParams);
                                    row.addView(editText);

                                    cameraSetting.editText = editText;

                                    break;
                            }

                            // A control_type other than 1, 2 or 3 still adds the caption row, and
                            // getValue then sends an empty string for it.
                            settingsTable.addView(row);

                            cameraSetting.tableRow = row;
                            cameraSettingList.add(cameraSetting);
                        }

                        // Only a loop that reached the end marks the table as loaded.
                        if (!stopping) {
                            settingsLoaded = true;
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                        FPTLog.error("loadSettingsForCamera: " + e.getMessage());
                    }
                }
            }
            finally {
                // Both cursors are closed even when building fails.
                camera.close();
                camerafeatures.close();
            }
        }
    }


    /**
     * Only admins see the buttons, and for them the pending request is queried; processFinish
     * stores the reply in pendingRequest and switches the buttons. Non-admins get an invisible 2dp
     * strip in place of the button row.
     */
    public void updateRequestButtons() {
        if (canAdminCamera) {
            llButtonContainer.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = llButtonContainer.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            llButtonContainer.setLayoutParams(lp);
            task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
            task.callback = this;
            task.execute(WirelessAPI_Task.InquireSettings);
        }
        else {
            llButtonContainer.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams lp = llButtonContainer.getLayoutParams();
            lp.height = Utilities.DIPtoPixels(2);
            llButtonContainer.setLayoutParams(lp);
        }
    }


    /**
     * Internal class to handle change in Time Zone based on change of Region selection.
     */
    private class RegionItemSelected implements AdapterView.OnItemSelectedListener {

        private CameraSetting cameraSetting;


        public RegionItemSelected(CameraSetting cameraSetting) {
            this.cameraSetting = cameraSetting;
        }


        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (cameraSetting != null) {
                String region = cameraSetting.getValueByPosition(position);
                if (!TextUtils.isEmpty(region) && !region.trim().isEmpty() && view != null && view.getContext() != null) {
                    task = new WirelessAPI_Task(view.getContext(), region);
                    task.callback = self;
                    task.execute(WirelessAPI_Task.GetTimeZones);
                }
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }


    /**
     * Internal class to handle change in Start Time or Stop Time selection.
     */
    private class StartStopListener implements AdapterView.OnItemSelectedListener {

        private CameraSetting cameraSetting;


        public StartStopListener(CameraSetting cameraSetting) {
            this.cameraSetting = cameraSetting;
        }


        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The value, not the displayed text, is compared with OFF.
            String value = cameraSetting.getValueByPosition(position);

            // Only linked start/stop settings react. OFF copies OFF to the partner and shows the
            // trigger and timelapse interval rows once all four start/stop settings have OFF
            // selected; any other value hides those rows.
            if (cameraSetting.linkedSetting != null) {
                // If the current value is set to OFF.
                if (value.equalsIgnoreCase("OFF")) {
                    // Set the linked setting value to OFF as well.
                    cameraSetting.linkedSetting.spinner.setSelection(cameraSetting.getIndexByValue(value));

                    // If all the start/stop times are now OFF.
                    if (start1 != null &&  start2 != null && stop1 != null && stop2 != null &&
                            start1.getValueByPosition(start1.spinner.getSelectedItemPosition()).equalsIgnoreCase("OFF") &&
                            start2.getValueByPosition(start2.spinner.getSelectedItemPosition()).equalsIgnoreCase("OFF") &&
                            stop1.getValueByPosition(stop1.spinner.getSelectedItemPosition()).equalsIgnoreCase("OFF") &&
                            stop2.getValueByPosition(stop2.spinner.getSelectedItemPosition()).equalsIgnoreCase("OFF")) {
                        // Show the trigger and timelapse interval rows.
                        for (int i = 0; i < cameraSettingList.size(); i++) {
                            CameraSetting setting = cameraSettingList.get(i);
                            // The rows are found by their exact tokens, trigger_interval and
                            // timelapse_interval.
                            if (setting.token.equals("trigger_interval") || setting.token.equals("timelapse_interval")) {
                                setting.tableRow.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // Hide the trigger and timelapse interval rows.
                    for (int i = 0; i < cameraSettingList.size(); i++) {
                        CameraSetting setting = cameraSettingList.get(i);
                        if (setting.token.equals("trigger_interval") || setting.token.equals("timelapse_interval")) {
                            setting.tableRow.setVisibility(View.GONE);
                        }
                    }

                }
            }
        }


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }


    /**
     * Ties one setting's token to its row and control and, for lists, to the parsed choices.
     * values maps each displayed text to the value sent, in parse order. selections holds the
     * texts in the spinner's order.
     */
    private class CameraSetting {

        public String token;
        // Each setting has only one control value populated out of the following three possible controls.
        public EditText editText;
        public CheckBox checkBox;
        public Spinner spinner;
        public String selections[];

        public TableRow tableRow;
        public LinkedHashMap<String, String> values;

        /**
         * initialValue is reselected once, on the next reload of choices, when the spinner has no
         * current value. linkedSetting pairs a start setting with its stop setting.
         */
        public String initialValue;
        public CameraSetting linkedSetting;


        public CameraSetting(String token) {
            this.token = token;
            initialValue = "";
            linkedSetting = null;
        }


        /**
         * Parses value=text entries separated by |. Example: 0=Off|1=On gives selections [Off, On]
         * and values {Off=0, On=1}. Returns false and changes nothing for an empty string.
         */
        public boolean loadSelections(String strSelections) {
            boolean loaded = false;

            if (!strSelections.isEmpty()) {
                String curValue = "";

                // The current value is read from the old list before it is replaced, so the same
                // value can be selected again.
                if (spinner != null) {
                    curValue = getValueByPosition(spinner.getSelectedItemPosition()).trim();
                }

                values = new LinkedHashMap<String, String>();
                String aSelections[] = strSelections.split("\\|");
                selections = new String[aSelections.length];

                for (int i = 0; i < aSelections.length; i++) {
                    // The -1 limit keeps a trailing empty part, so 5= becomes value 5 with empty
                    // text rather than a one-part entry.
                    String aValues[] = aSelections[i].split("=", -1);
                    // An entry without "=" stands for both its value and its text.
                    if (aValues.length == 1) {
                        aValues = new String[]{aValues[0], aValues[0]};
                    }
                    // An entry with two or more = signs is shown by its second part but gets no
                    // map entry. Duplicate texts share one map entry holding the later value.
                    if (aValues.length == 2) {
                        // Map the displayed text to its value.
                        values.put(aValues[1], aValues[0]);
                    }
                    selections[i] = aValues[1];
                }

                // The spinner exists only when choices are reloaded after the row was built, as
                // with time zones.
                if (spinner != null) {
                    final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, selections);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(dataAdapter);

                    // initialValue is used once and then cleared, so later reloads keep the user's
                    // current choice.
                    if (curValue.isEmpty() && !initialValue.isEmpty()) {
                        curValue = initialValue;
                        initialValue = "";
                    }
                    if (curValue.isEmpty()) {
                        spinner.setSelection(0);
                    } else {
                        int ix = getIndexByValue(curValue);
                        spinner.setSelection(ix);
                    }
                }

                loaded = true;
            }

            return loaded;
        }


        /**
         * Returns the position of the first entry whose value equals value, counting in map order.
         * No match, or no map, gives 0. With values {Off=0, On=1}, 1 gives 1 and 7 gives 0.
         */
        public int getIndexByValue(String value) {
            int i = 0;

            if (values != null) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    String selValue = entry.getValue();
                    if (selValue.equals(value)) {
                        return i;
                    }
                    i++;
                }
            }

            return 0;
        }


        /**
         * Looks up the text at that spinner position and returns its value. A text with no map
         * entry gives null.
         */
        public String getValueByPosition(int position) {
            return values.get(selections[position]);
        }


        /**
         * Checks the check box, then the text box, then the spinner; with none set the value is
         * empty. Returns one JSON member with a trailing comma, such as "a":"Y",. quote escapes
         * both parts, and String.valueOf turns a null value into the text null.
         */
        public String getValue() {
            String value = "";

            if (checkBox != null) {
                // A checkbox value is stored as the string "Y" or "N".
                if (checkBox.isChecked()) {
                    value = "Y";
                }
                else {
                    value = "N";
                }
            }
            else if (editText != null) {
                value = editText.getText().toString();
            }
            else if (spinner != null) {
                value = getValueByPosition(spinner.getSelectedItemPosition());
            }

            return JSONObject.quote(String.valueOf(token)) + ":" + JSONObject.quote(String.valueOf(value)) + ",";
        }
    }
}
