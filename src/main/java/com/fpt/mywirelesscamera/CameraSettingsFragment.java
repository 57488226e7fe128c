/*
 * Shows one camera's settings as a table built from a JSON list of setting definitions, and sends
 * the edited values back through WirelessAPI_Task together with update, retrieve or cancel
 * requests. Choosing a camera leads through onNotify and getSettingsFromServer to processFinish,
 * which rebuilds the table from the local camera record and then calls processNextAction. Every
 * background task reports to processFinish, and nextAction holds the step to run after that
 * answer, so one confirmed button press becomes a chain of save, request and button refresh. The
 * task field holds the latest started task so onStop can cancel it, and values typed in survive
 * recreation through the instance state bundle.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class CameraSettingsFragment extends Fragment implements
        IAsyncResponse, INotifyEvent, View.OnClickListener {

    /**
     * Inflated root; its context starts every WirelessAPI_Task, so no task can start before
     * onCreateView.
     */
    private View view;
    /**
     * Camera shown; 0 means none, and the button, confirm and load paths do nothing unless it is
     * above 0.
     */
    private int selectedCameraID;
    private TextView tvCameraDesc;
    private TableLayout settingsTable;
    /**
     * One entry per built row, in table order; buildCameraSettings joins their values, and
     * StartStopListener searches it for the interval rows.
     */
    private List<CameraSetting> cameraSettingList;
    /**
     * Setting whose token is timezone; its list is replaced when a GetTimeZones answer reaches
     * processFinish.
     */
    private CameraSetting csTimeZone;
    private WirelessAPI_Task task;
    /**
     * Start and stop settings whose tokens contain ss1 or ss2; StartStopListener shows the
     * interval rows only when all four exist and read OFF.
     */
    private CameraSetting start1, start2, stop1, stop2;
    private MainActivity mainActivity;
    /**
     * The fragment itself, used as task callback from inner listeners, where this means the
     * listener.
     */
    private CameraSettingsFragment self;
    /**
     * Step that processNextAction runs after the next processFinish or a confirmed dialog; holds
     * one of the ACTION_ values below.
     */
    private int nextAction;
    /**
     * The two _SAVE actions first save the edited values and then move to the matching request
     * action; every request action then moves to ACTION_REFRESH_BUTTONS.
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
     * Set in onStop so a table build in progress breaks off.
     */
    private boolean stopping;
    /**
     * True once a table build finishes without being stopped; only then does onSaveInstanceState
     * store the camera and its typed values.
     */
    private boolean settingsLoaded;
    private boolean canAdminCamera;
    /**
     * Result of the last InquireSettings call: 0 means none pending, 1 gives the cancel-retrieve
     * label and 2 the cancel-update label (see refreshMenus).
     */
    private int pendingRequest;
    private Button btnRetrieveSettings, btnCancelSettings, btnUpdateSettings;
    /**
     * Camera whose settings were last fetched; when it matches the selection,
     * getSettingsFromServer skips the download and rebuilds from the local record.
     */
    private int settingsSavedForCamera;
    /**
     * With savedInputSettings, the camera and JSON object of values kept from before recreation;
     * loadSettingsForCamera puts these in place of the stored values for that camera only.
     */
    private int savedCameraID;
    private String savedInputSettings;
    /**
     * Set by refreshMenus from pendingRequest; decides which cancel request the cancel button
     * sends.
     */
    private boolean cancelUpdate;
    private TouchScrollView svSettings;
    /**
     * Rows of the Camera Settings group keyed by caption, shown or hidden by the Camera Mode and
     * Photo Burst spinners; a reload puts new rows under the same captions.
     */
    private Map<String, TableRow> cameraMode = new HashMap<String, TableRow>();
    private LinearLayout llButtonContainer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be MainActivity; the drawer is then told this page is the
        // active one.
        mainActivity = ((MainActivity) activity);
        mainActivity.onFragmentAttached(NavigationDrawerData.idCameraSettings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu add the refresh and select-camera items.
        setHasOptionsMenu(true);
        self = this;
        pendingRequest = 0;
        cameraSettingList = new ArrayList<CameraSetting>();
        view = inflater.inflate(R.layout.camera_settings_fragment, container,
                false);
        settingsTable = (TableLayout) view.findViewById(R.id.settingsTable);
        llButtonContainer = (LinearLayout) view.findViewById(R.id.llButtonContainer);
        btnUpdateSettings = (Button)view.findViewById(R.id.btnUpdateSettings);
        btnRetrieveSettings = (Button)view.findViewById(R.id.btnRetrieveSettings);
        btnCancelSettings = (Button)view.findViewById(R.id.btnCancelSettings);
        btnUpdateSettings.setOnClickListener(this);
        btnRetrieveSettings.setOnClickListener(this);
        btnCancelSettings.setOnClickListener(this);
        svSettings = (TouchScrollView)view.findViewById(R.id.svSettings);
        // The scroll view may take focus ahead of its children, and the touch listener below moves
        // focus onto it, which takes focus off a field being edited; returning false leaves the
        // touch to normal scrolling.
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
        // The last chosen camera; 0 makes onActivityCreated open the camera picker.
        selectedCameraID = Settings.getSelectedCameraID();
        nextAction = ACTION_NONE;
        stopping = false;
        settingsLoaded = false;
        canAdminCamera = false;
        tvCameraDesc = (TextView) view.findViewById(R.id.tvCameraDesc);
        tvCameraDesc.setOnClickListener(this);
        // On a fresh start nothing is kept. After recreation the typed values are read back only
        // when a camera was stored, since onSaveInstanceState writes camera 0 when no table was
        // fully built.
        if (savedInstanceState==null) {
            settingsSavedForCamera = 0;
            savedCameraID = 0;
            savedInputSettings = "";
        }else {
            settingsSavedForCamera = savedInstanceState.getInt("SettingsSavedForCameraID");
            savedCameraID = savedInstanceState.getInt("CameraID");
            if (savedCameraID>0) savedInputSettings = savedInstanceState.getString("InputSettings");
        }
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a camera the picker opens; otherwise the stored camera is loaded as if it had
        // just been picked.
        if (selectedCameraID==0) {
            selectCamera();
        } else onNotify(selectedCameraID);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A return after onStop lets the next settings load build its rows again.
        stopping = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetched-camera marker is always kept, so after recreation the same camera is rebuilt
        // from the local record without a download.
        outState.putInt("SettingsSavedForCameraID", settingsSavedForCamera);
        // Typed values are stored only for a fully built table, so values from a half-built one
        // are never put back later.
        if (settingsLoaded) {
            outState.putInt("CameraID", selectedCameraID);
            outState.putString("InputSettings", buildCameraSettings());
        } else {
            outState.putInt("CameraID", 0);
            outState.putString("InputSettings", "");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopping = true;
        // Stops the latest started background request along with the table build.
        if (task!=null) task.cancel(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are added only while the drawer is closed; refreshMenus then sets the request
        // buttons from pendingRequest.
        if (!mainActivity.mNavigationDrawerFragment.isDrawerOpen()) {
            inflater.inflate(R.menu.camera_settings_menu, menu);
            refreshMenus();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the camera description opens the picker. The request buttons act only with a
        // camera selected: each sets nextAction and asks for confirmation, and the action runs
        // only on Yes.
        if (v==tvCameraDesc) {
            selectCamera();
        } else if (selectedCameraID>0) {
            if (v==btnUpdateSettings) {
                nextAction = ACTION_UPDATE_SETTINGS_SAVE;
                confirm(mainActivity.getString(R.string.camera_settings_update));
            }else if (v==btnRetrieveSettings) {
                nextAction = ACTION_RETRIEVE_SETTINGS_SAVE;
                confirm(mainActivity.getString(R.string.camera_settings_retrieve));
            }else if (v==btnCancelSettings) {
                // True when the last inquiry reported a pending update (pendingRequest 2), so the
                // cancel goes to that request.
                if (cancelUpdate) {
                    nextAction = ACTION_CANCEL_UPDATE;
                    confirm(mainActivity.getString(R.string.camera_settings_cancel_update));
                } else {
                    nextAction = ACTION_CANCEL_RETRIEVE;
                    confirm(mainActivity.getString(R.string.camera_settings_cancel_retrieve));
                }
            }
        }
    }

    @Override
    public void onNotify(int value) {
        // Admin rights read here decide later, in updateRequestButtons, whether the request
        // buttons are shown.
        selectedCameraID = value;
        canAdminCamera = Cameras.canAdmin(selectedCameraID);
        getSettingsFromServer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rslt = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Clearing both markers forces a download and stops values kept from before
                // recreation from replacing the fresh ones.
                settingsSavedForCamera = 0;
                savedCameraID = 0;
                getSettingsFromServer();
                break;
            case R.id.selectCamera:
                selectCamera();
                break;
            default:
                rslt = super.onOptionsItemSelected(item);
                break;
        }
        return rslt;
    }
    
    public void confirm(String msg) {
        // Without a camera the action is dropped and no dialog is shown.
        if (selectedCameraID<=0) {
            nextAction = ACTION_NONE;
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    // Yes runs the chosen step at once; the steps that follow it run from
                    // processFinish.
                    if (btn == DialogInterface.BUTTON_POSITIVE) {
                        // Yes button clicked
                        processNextAction();
                    } else if (btn == DialogInterface.BUTTON_NEGATIVE) {
                        // No button clicked
                        nextAction = ACTION_NONE;
                    }
                    
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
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
    
    public void selectCamera() {
        CameraDialog cd = new CameraDialog(mainActivity);
        cd.callback = this;
        cd.show();
    }

    public void saveSettings() {
        // Module id and model come from the camera's local record. processNextAction has already
        // moved nextAction on, so the save's answer in processFinish sends the follow-up request.
        Cursor camera = new Cameras(mainActivity).getCameras(selectedCameraID);
        String moduleID = camera.getString(camera.getColumnIndex("module_id"));
        String model = camera.getString(camera.getColumnIndex("model"));
        camera.close();
        String cameraSettings = buildCameraSettings();
        task = new WirelessAPI_Task(view.getContext(), moduleID, model, cameraSettings);
        task.callback=this;
        task.execute(WirelessAPI_Task.SaveCameraSettings);
    }
    
    private void getSettingsFromServer() {
        if (selectedCameraID>0) {
            // The buttons are refreshed after the settings arrive, whichever way they are loaded.
            nextAction = ACTION_REFRESH_BUTTONS;
            // Settings already fetched for this camera are rebuilt by calling processFinish
            // directly with a success result, so both paths continue the same way.
            if (settingsSavedForCamera==selectedCameraID) {
                processFinish(WirelessAPI_Task.GetCameraSettings, 1, "");
            } else {
                task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
                task.callback = this;
                task.execute(WirelessAPI_Task.GetCameraSettings);
            }
        }
    }
    
    private String buildCameraSettings() {
        StringBuilder settings = new StringBuilder();
        // Values are read from each row's control at call time, so the object holds what is on
        // screen, not what was loaded.
        for (CameraSetting setting : cameraSettingList) {
            settings.append(setting.getValue());
        }
        // Every entry from getValue ends with a comma, so the last one is dropped before the
        // braces go on. For example, "a":"1","b":"N", becomes {"a":"1","b":"N"}; an empty list
        // gives {}.
        if (settings.length()>0) settings.deleteCharAt(settings.length()-1);
        settings.insert(0, "{");
        settings.append("}");
        return settings.toString();
    }

    @Override
    public void processFinish(int request, int result, String data) {
        // The task that answered is finished, so the field no longer refers to it.
        task = null;
        // A result of -999 skips all handling, processNextAction included, so nextAction stays as
        // it was.
        if (result != -999) {
            switch (request) {
            case WirelessAPI_Task.SaveCameraSettings:
                // A failed save that carries a message shows it and returns before
                // processNextAction. The update or retrieve request meant to follow the save is
                // then not sent, and the chain is cleared so no later request sends it.
                if (result==-1) {
                    if (!data.isEmpty()) {
                        nextAction = ACTION_NONE;
                        Utilities.showDialog(this.getActivity(), mainActivity.getString(R.string.save_settings_title), data);
                        return;
                    }
                }
                break;
            // Success marks this camera as fetched and rebuilds the table from the local record.
            case WirelessAPI_Task.GetCameraSettings:
                if (result==1) {
                    settingsSavedForCamera = selectedCameraID;
                    loadSettingsForCamera();
                }
                break;
            // A region choice fetched a new time zone list; loadSelections keeps the current zone
            // selected when its value is in the new list, otherwise it picks the first entry.
            case WirelessAPI_Task.GetTimeZones:
                if (result==1) {
                    csTimeZone.loadSelections(data);
                }
                break;
            // The result is kept as the kind of pending request and decides which buttons show.
            case WirelessAPI_Task.InquireSettings:
                pendingRequest = result;
                refreshMenus();
                break;
            }
            // Requests with no case above, such as the update, retrieve and cancel requests, reach
            // only this step.
            processNextAction();
        }
    }

    private void refreshMenus() {
        // Skipped while the buttons are not yet looked up.
        if (btnUpdateSettings!=null) {
            if (pendingRequest==0) {
                btnCancelSettings.setVisibility(View.GONE);
                btnUpdateSettings.setVisibility(View.VISIBLE);
                btnRetrieveSettings.setVisibility(View.VISIBLE);
                svSettings.setDispatch(false);
            } else {
                btnUpdateSettings.setVisibility(View.GONE);
                btnRetrieveSettings.setVisibility(View.GONE);
                btnCancelSettings.setVisibility(View.VISIBLE);
                svSettings.setDispatch(true);
                if (pendingRequest==1) {
                    cancelUpdate = false;
                    btnCancelSettings.setText(R.string.cancel_retrieve);
                } else if (pendingRequest==2) {
                    cancelUpdate = true;
                    btnCancelSettings.setText(R.string.cancel_update);
                }
            }
        }
    }
    
    /**
     * Each case moves nextAction on before starting its work, so the answer to that work runs the
     * following step. Example: a confirmed update goes from UPDATE_SETTINGS_SAVE to
     * UPDATE_SETTINGS (save sent), then to REFRESH_BUTTONS (update request sent), then to NONE
     * (InquireSettings sent); ACTION_NONE does nothing.
     */
    public void processNextAction() {
        switch (nextAction) {
            case ACTION_REFRESH_BUTTONS:
                nextAction = ACTION_NONE;
                updateRequestButtons();
                break;
            case ACTION_UPDATE_SETTINGS_SAVE:
                nextAction = ACTION_UPDATE_SETTINGS;
                saveSettings();
                break;
            case ACTION_RETRIEVE_SETTINGS_SAVE:
                nextAction = ACTION_RETRIEVE_SETTINGS;
                saveSettings();
                break;
            case ACTION_UPDATE_SETTINGS:
                nextAction = ACTION_REFRESH_BUTTONS;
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
        }
    }
    
    public void loadSettingsForCamera() {
        // The settings record gives the description and the JSON list of definitions; the features
        // record decides isNew.
        Cursor camera = new Cameras(mainActivity).getCameraSettings(selectedCameraID);
        Cursor camerafeatures = new Cameras(mainActivity).getCameraFeatures(selectedCameraID);
        if (camera==null) {
            tvCameraDesc.setText(R.string.camera_settings_no_camera_selected);
        } else {
            boolean isNew = false;
            try {
                tvCameraDesc.setText(camera.getString(camera.getColumnIndex("description")));
                String settings = camera.getString(camera.getColumnIndex("settings"));
                String features = camerafeatures.getString(camerafeatures.getColumnIndex("features"));
                // A feature list mentioning video selects the fuller Camera Mode handling below.
                isNew = !TextUtils.isEmpty(features) && features.contains("video");
                // An empty definition list leaves the current table as it is; the finally block
                // still closes both cursors.
                if (settings.isEmpty()) return;
                if (settingsTable.getChildCount() > 0) {
                    settingsTable.removeAllViews();
                }
                // The settings of the rows just removed go too.
                cameraSettingList.clear();
                String msg = "", lastGroup = "", group = "";
                boolean evenSection = true;
                CameraSetting startSetting = null;
                TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = 10;
                TableRow.LayoutParams headerParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                // Header cells span both columns; caption and control cells get width 0 and weight
                // 1, so each takes half the row.
                headerParams.span = 2;
                TableRow.LayoutParams captionParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                captionParams.weight = 1.0f;
                captionParams.width = 0;
                TableRow.LayoutParams controlParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                controlParams.weight = 1.0f;
                controlParams.width = 0;
                TableRow row = null;
                int dp1 = Utilities.DIPtoPixels(1);
                int dp2 = Utilities.DIPtoPixels(2);
                int dp4 = Utilities.DIPtoPixels(4);
                int dp5 = Utilities.DIPtoPixels(5);
                int dp10 = Utilities.DIPtoPixels(10);
                try {
                    JSONObject savedValues=null;
                    // Values kept from before recreation replace the stored ones, but only for the
                    // same camera.
                    if (selectedCameraID==savedCameraID) {
                        savedValues = new JSONObject(savedInputSettings);
                    }
                    // Any JSONException below, such as a missing key in a definition or in the
                    // kept values, ends the build: rows added so far stay, and settingsLoaded is
                    // not set.
                    JSONArray jsonSettings = new JSONArray(settings);
                    for (int i = 0; i < jsonSettings.length(); i++) {
                        // onStop breaks off the build; settingsLoaded then stays false.
                        if (stopping) break;
                        row = new TableRow(mainActivity);
                        row.setLayoutParams(rowParams);
                        JSONObject settingFld = jsonSettings.getJSONObject(i);
                        group = settingFld.getString("group");
                        // A short numbering prefix is cut from the group name: "2) Trigger" has
                        // ')' at 1 and becomes "Trigger"; with no ')' indexOf gives -1 and the
                        // whole name is kept, trimmed; a ')' at 4 or later, as in "Mode (A)",
                        // leaves the name unchanged.
                        int pos = group.indexOf(")");
                        if (pos<4) {
									group = group.substring(pos + 1).trim();
								}
                        // A new group adds a header row first, then starts a fresh row for the
                        // setting itself.
                        if (!group.equals(lastGroup)) {
                            if (!evenSection) {
									evenSection = true;
								} else {
									evenSection = false;
								}
                            row.setPadding(dp4, dp2, dp2, dp2);
                            TextView tv = new TextView(mainActivity);
                            row.setBackgroundColor(mainActivity.getResources().getColor(R.color.SettingsHeaderBackground));
                            tv.setTextColor(mainActivity.getResources().getColor(R.color.SettingsHeaderText));
                            tv.setLayoutParams(headerParams);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.camera_settings_header_textsize));
                            tv.setText(group);
                            row.addView(tv);
                            settingsTable.addView(row);
                            row = new TableRow(mainActivity);
                            row.setLayoutParams(rowParams);
                            msg += "\n\n" + group + "\n";
                            lastGroup = group;
                        }
                        String token = settingFld.getString("token_id");
                        CameraSetting cameraSetting = new CameraSetting(token);
                        String caption = settingFld.getString("label");
                        TextView tv = new TextView(mainActivity);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.camera_settings_caption_textsize));
                        tv.setText(caption);
                        tv.setPadding(dp4, dp1, dp10, dp1);
                        tv.setLayoutParams(captionParams);
                        row.setBackgroundColor(mainActivity.getResources().getColor(R.color.SettingsFieldBackground));
                        tv.setTextColor(mainActivity.getResources().getColor(R.color.SettingsFieldText));
                        row.addView(tv);
                        // Rows of this group are registered by caption so the mode spinners can
                        // show or hide them.
                        if (group.equalsIgnoreCase("Camera Settings")) {
                            cameraMode.put(caption, row);
                        }
                        int ctrlType = settingFld.getInt("control_type");
                        String value = "";
                        // A kept value wins unless it is empty, in which case the definition's
                        // value is used.
                        if (savedValues!=null) value = savedValues.getString(token);
                        if (value.isEmpty()) value = settingFld.getString("value");
                        int maxLen = settingFld.getInt("maxlen");
                        // No control exists yet, so loadSelections only fills values and
                        // selections here.
                        cameraSetting.loadSelections(settingFld.getString("selections"));
                        // A list offering only Yes/No is shown as a checkbox
                        if (ctrlType==2 && cameraSetting.values.size()==2 && cameraSetting.values.containsKey("Yes") && cameraSetting.values.containsKey("No")) {
                            ctrlType = 1;
                        }
                        // Type 3 is a text field, 1 a checkbox and 2 a list; any other type gets a
                        // caption only, and getValue then sends an empty value for it.
                        switch (ctrlType) {
                            case 3:
                                EditText editText = new EditText(mainActivity);
                                // A maxlen of 0 or less sets no length limit.
                                if (maxLen > 0) {
                                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
                                }
                                editText.setText(value);
                                editText.setLayoutParams(controlParams);
                                row.addView(editText);
                                cameraSetting.editText = editText;
                                break;
                            case 1:
                                CheckBox checkBox = new CheckBox(mainActivity);
                                checkBox.setChecked(value.equalsIgnoreCase("Y"));
                                checkBox.setGravity(Gravity.RIGHT);
                                checkBox.setLayoutParams(controlParams);
                                checkBox.setButtonDrawable(R.drawable.checkbox_selector);
                                row.addView(checkBox);
                                cameraSetting.checkBox = checkBox;
                                break;
                            case 2:
                                Spinner spinner = new Spinner(mainActivity);
                                spinner.setGravity(Gravity.RIGHT);
                                spinner.setLayoutParams(controlParams);
                                // Without the video feature the Camera Mode list shows only Photo
                                // and Video, while values still maps the labels taken from the
                                // definition.
                                if (!isNew && caption.endsWith("Camera Mode")) cameraSetting.selections = new String[]{"Photo", "Video"};
                                final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                                        mainActivity, android.R.layout.simple_spinner_item,
                                        cameraSetting.selections);
                                dataAdapter
                                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(dataAdapter);
                                // Selects the entry whose value matches, or the first entry when
                                // none does.
                                spinner.setSelection(cameraSetting.getIndexByValue(value));
                                if (caption.endsWith("Camera Mode")) {
                                    // With video support: Photo hides rows with Video in the
                                    // caption and shows the rest; Video shows the Video rows and
                                    // hides Size, Nametag and Burst rows, leaving others as they
                                    // are; any other choice hides only the Burst rows.
                                    if (isNew) {
                                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                if ("photo".equalsIgnoreCase(dataAdapter.getItem(position))) {
                                                    for (String key : cameraMode.keySet()) {
                                                        if (key.contains("Video")) {
                                                            cameraMode.get(key).setVisibility(View.GONE);
                                                        } else {
                                                            cameraMode.get(key).setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                } else if ("video".equalsIgnoreCase(dataAdapter.getItem(position))) {
                                                    for (String key : cameraMode.keySet()) {
                                                        if (key.contains("Video")) {
                                                            cameraMode.get(key).setVisibility(View.VISIBLE);
                                                        } else if (key.contains("Size") || key.contains("Nametag") || key.contains("Burst")) {
                                                            cameraMode.get(key).setVisibility(View.GONE);
                                                        }
                                                    }
                                                } else {
                                                    for (String key : cameraMode.keySet()) {
                                                        if (key.contains("Burst")) {
                                                            cameraMode.get(key).setVisibility(View.GONE);
                                                        } else {
                                                            cameraMode.get(key).setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {

                                            }
                                        });
                                    } else {
                                        // Without video support every choice hides the Video and
                                        // Nametag rows and shows the rest.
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
                                
                                // A burst count of 1 hides the Burst Interval rows; any other
                                // count shows them.
                                if (caption.endsWith("Photo Burst")) {
                                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            if ("1".equals(dataAdapter.getItem(position))) {
                                                for (String key : cameraMode.keySet()) {
                                                    if (key.contains("Burst Interval")) {
                                                        cameraMode.get(key).setVisibility(View.GONE);
                                                    }
                                                }
                                            } else {
                                                for (String key : cameraMode.keySet()) {
                                                    if (key.contains("Burst Interval")) {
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
                                // A spinner keeps only one item-selected listener, so a
                                // token-based listener set below replaces a caption-based one set
                                // above.
                                if (token.equals("timezone")) {
                                    // initialValue lets the first time zone list from GetTimeZones
                                    // select the stored zone.
                                    csTimeZone = cameraSetting;
                                    csTimeZone.initialValue = value;
                                } else if (token.equals("region")) {
                                    // Picking a region fetches its time zones.
                                    spinner.setOnItemSelectedListener(new RegionItemSelected(cameraSetting));
                                } else if (token.contains("_start")) {
                                    if (token.contains("ss1"))
                                    {
                                        start1 = cameraSetting;
                                    }else if (token.contains("ss2"))
                                    {
                                        start2 = cameraSetting;
                                    }
                                    spinner.setOnItemSelectedListener(new StartStopListener(cameraSetting));
                                    // The latest start is remembered so the next stop setting
                                    // pairs with it.
                                    startSetting = cameraSetting;
                                } else if (token.contains("_stop")) {
                                    if (token.contains("ss1"))
                                    {
                                        stop1 = cameraSetting;
                                    }else if (token.contains("ss2"))
                                    {
                                        stop2 = cameraSetting;
                                    }
                                    spinner.setOnItemSelectedListener(new StartStopListener(cameraSetting));
                                    // A stop is linked both ways with the nearest start before it;
                                    // a stop with no earlier start stays unlinked.
                                    if (startSetting != null) {
                                        startSetting.linkedSetting = cameraSetting;
                                        cameraSetting.linkedSetting = startSetting;
                                    }
                                }
                                break;
                        }
                        // Every definition adds its row, whatever its control type.
                        settingsTable.addView(row);
                        cameraSetting.tableRow = row;
                        cameraSettingList.add(cameraSetting);
                    }
                    if (!stopping) {
                        settingsLoaded = true;
                    }
                } catch (JSONException e) {
                    // The parse error is shown and logged; the cursors are still closed in the
                    // finally block.
                    Toast.makeText(mainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    FPTLog.error("loadSettingsForCamera: "+e.getMessage());
                }
            } finally {
                camera.close();
                camerafeatures.close();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void updateRequestButtons() {
        // Admins see the buttons, and the server is asked which request is pending; its answer
        // sets pendingRequest in processFinish.
        if (canAdminCamera) {
            llButtonContainer.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = llButtonContainer.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            llButtonContainer.setLayoutParams(lp);
            task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
            task.callback = this;
            task.execute(WirelessAPI_Task.InquireSettings);
        } else {
            // Other users get the container hidden and shrunk to 2dp, and no inquiry is made, so
            // pendingRequest keeps its last value.
            llButtonContainer.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams lp = llButtonContainer.getLayoutParams();
            lp.height = Utilities.DIPtoPixels(2);
            llButtonContainer.setLayoutParams(lp);
        } 
    }

    /**
     * One setting row: its token, the control built for it, the label-to-value map of a list, and
     * the links the listeners use.
     */
    private class CameraSetting {
        public String token;
        public Spinner spinner;
        public EditText editText;
        public CheckBox checkBox;
        /**
         * Keyed by label, holding the value sent to the server, in list order.
         */
        public LinkedHashMap<String, String> values;
        /**
         * Labels in list order, as the spinner shows them.
         */
        public String[] selections;
        /**
         * Value to select when the list is reloaded with nothing selected; cleared once used.
         */
        public String initialValue;
        /**
         * The paired start or stop setting; set only for start and stop lists.
         */
        public CameraSetting linkedSetting;
        public TableRow tableRow;

        public CameraSetting(String token) {
            this.token = token;
            this.initialValue = "";
            this.linkedSetting = null;
        }
        
        /**
         * Returns false and changes nothing for an empty string. Example: "0=Off|1=On" gives
         * values {Off=0, On=1} and selections [Off, On].
         */
        public boolean loadSelections(String strSelections) {
            boolean rslt = false;
            if (!strSelections.isEmpty()) {
                String value = "";
                // The current value is read before the map is replaced, so it can be selected
                // again in the new list.
                if (spinner!=null) value = getValueByPosition(spinner.getSelectedItemPosition()).trim();
                values = new LinkedHashMap<String, String>();
                // Selections come as "value=label|value=label|..."
                String[] aSelections = strSelections.split("\\|");
                selections = new String[aSelections.length];
                for (int i=0;i<aSelections.length;i++) {
                    // The -1 limit keeps empty parts, so "5=" gives value 5 with an empty label
                    // instead of a single part.
                    String[] aValues = aSelections[i].split("=", -1);
                    // An entry without "=" stands for both its value and its label.
                    if (aValues.length==1) aValues = new String[]{aValues[0], aValues[0]};
                    // An entry with more than one '=' gets a label in selections but no map entry;
                    // entries with the same label share one key, the later value winning.
                    if (aValues.length==2) values.put(aValues[1], aValues[0]);
                    selections[i] = aValues[1];
                }
                if (spinner!=null) {
                    final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                            mainActivity, android.R.layout.simple_spinner_item,
                            selections);
                    dataAdapter
                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(dataAdapter);
                    // initialValue is used once, and only when no current value could be read.
                    if (value.isEmpty() && !initialValue.isEmpty()) {
                        value = initialValue;
                        initialValue = "";
                    }
                    if (value.isEmpty()) {
                        spinner.setSelection(0);
                    } else {
                        int ix = this.getIndexByValue(value);
                        spinner.setSelection(ix);
                    }
                }
                rslt = true;
            }
            return rslt;
        }
        
        /**
         * Walks the map in list order and returns the position of the first entry with that value;
         * an unknown value, or no map yet, gives 0. Example: with {Off=0, On=1}, "1" gives 1.
         */
        public int getIndexByValue(String value) {
            if (values!=null) {
                int i=0;
                for (Map.Entry<String,String> entry: values.entrySet()) {
                    String selValue = entry.getValue();
                    if (!selValue.equals(value)) {
                        i++;
                    } else {
                        return i;
                    }
                }
            }
            return 0;
        }

        /**
         * Maps a spinner position to the value behind its label; a label with no map entry gives
         * null.
         */
        public String getValueByPosition(int position) {
            return values.get(selections[position]);
        }
        
        /**
         * Checkbox rows give Y or N, text rows their text and list rows the selected value; a row
         * with no control gives an empty value. The result is "token":"value", with both parts
         * JSON-quoted, so a checked row with token a gives "a":"Y", and a null value becomes the
         * text null.
         */
        public String getValue() {
            String value = "";
            if (checkBox!=null) {
                if (checkBox.isChecked()) {
                    value = "Y";
                } else {
                    value = "N";
                }
            } else if (editText!=null) {
                value = editText.getText().toString();
            }else if (spinner!=null) {
                value = getValueByPosition(spinner.getSelectedItemPosition());
            }
            return JSONObject.quote(token) + ":" + JSONObject.quote(String.valueOf(value)) + ",";
        }
    }

    private class RegionItemSelected implements AdapterView.OnItemSelectedListener {
        
        private CameraSetting cameraSetting;
        
        public RegionItemSelected(CameraSetting cameraSetting) {
            this.cameraSetting = cameraSetting;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
            if (cameraSetting!=null) {
                // The region's value, not its label, is sent to fetch time zones; an empty or
                // blank value, or a missing view, sends nothing.
                String region = cameraSetting.getValueByPosition(position);
                if (!TextUtils.isEmpty(region) && !region.trim().isEmpty() && view!=null && view.getContext()!=null) {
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

    private class StartStopListener implements AdapterView.OnItemSelectedListener {
        private CameraSetting cameraSetting;

        public StartStopListener(CameraSetting cameraSetting) {
            this.cameraSetting = cameraSetting;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String value = cameraSetting.getValueByPosition(position);
            // Only linked settings react. Choosing OFF sets the paired spinner to the position of
            // OFF in this setting's list; any other choice hides the trigger and time-lapse
            // interval rows.
            if (cameraSetting.linkedSetting!=null) {
                if (value.equalsIgnoreCase("OFF")) {
                    cameraSetting.linkedSetting.spinner.setSelection(cameraSetting.getIndexByValue(value));
                    // The interval rows are shown again only when all four ss1 and ss2 start and
                    // stop settings exist and read OFF.
                    if (start1 !=null && start2!=null && stop1!=null && stop2!=null
                            && start1.getValueByPosition(start1.spinner.getSelectedItemPosition()).equalsIgnoreCase("OFF")
                            && start2.getValueByPosition(start2.spinner.getSelectedItemPosition()).equalsIgnoreCase("OFF")
                            && stop1.getValueByPosition(stop1.spinner.getSelectedItemPosition()).equalsIgnoreCase("OFF")
                            && stop2.getValueByPosition(stop2.spinner.getSelectedItemPosition()).equalsIgnoreCase("OFF"))
                    {
                        for (int i = 0; i < cameraSettingList.size(); i++) {
                            CameraSetting setting = cameraSettingList.get(i);
                            if (setting.token.equals("trigger_interval") || setting.token.equals("timelapse_interval")) {
                                setting.tableRow.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }else {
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
}
