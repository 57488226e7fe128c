/*
 * Shows and edits the mobile settings tab. onCreateView loads each switch from Settings and then
 * listens for changes, which are written straight back. Turning off the auto-days switch hides the
 * auto-purge day input. That field is checked when the user presses Done and saved with a minimum
 * of 1. loadCameras fills an SMS camera list, used only when the device can send SMS, and a
 * per-camera auto-download list. refreshAutoDownload shows either that list or the global
 * auto-download switch, depending on the per-camera setting. A button resets the quick-tip flags,
 * and Back returns to the home tab.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.fpt.mywirelesscamera.bean.CameraBean;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.utils.CameraUtils;
import com.fpt.mywirelesscamera.utils.Utilities;
import com.fpt.mywirelesscamera.view.ListViewForScroll;

import java.util.ArrayList;

public class NewMobileSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
    private Switch swWiFiOnly;
    private Switch autoDay;
    private Switch swConfirmDelete;
    private Switch swConfirmHiRes;
    private Switch swConfirmVideo;
    private Switch swAutoDownload;
    private Switch swAutoDownloadPerCamera;
    private SeekBar sbAutoPurgeDays;
    private EditText tvAutoPurgeValue;
    private LinearLayout llSMSSection;
    private LinearLayout inputAutoDay;
    private Button btnResetTips;
    private ListView lvCameras;
    private ListViewForScroll lvCamerasAD;
    private NewMainActivity mainActivity;
    private ArrayList<CameraBean> cameraBeanArrayList = new ArrayList<>();
    /**
     * Pixel height for the SMS section, computed in loadCameras from the camera count.
     */
    private int cameraListViewHeight;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be NewMainActivity; any other activity makes this cast throw
        // ClassCastException.
        mainActivity = (NewMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mobile_settings_fragment, container, false);
        Toolbar tb = (Toolbar) view.findViewById(R.id.toolbar);
        tb.setTitle(R.string.title_mobile_settings);

        swAutoDownloadPerCamera = (Switch) view.findViewById(R.id.swAutoDownloadPerCamera);
        // The stored value is applied before the listener is attached, so loading does not write
        // the value back or trigger refreshAutoDownload.
        swAutoDownloadPerCamera.setChecked(Settings.getNewPhotoAutoDownloadPerCamera());
        swAutoDownloadPerCamera.setOnCheckedChangeListener(this);

        swAutoDownload = (Switch) view.findViewById(R.id.swAutoDownload);
        swAutoDownload.setChecked(Settings.getNewPhotoAutoDownload());
        swAutoDownload.setOnCheckedChangeListener(this);

        swWiFiOnly = (Switch) view.findViewById(R.id.swWiFiOnly);
        swWiFiOnly.setChecked(Settings.getNewPhotoWiFiOnly());
        swWiFiOnly.setOnCheckedChangeListener(this);

        // Not loaded from Settings: its starting state comes from the layout, and it only changes
        // the visibility of inputAutoDay.
        autoDay = (Switch) view.findViewById(R.id.auto_days);
        autoDay.setOnCheckedChangeListener(this);

        inputAutoDay = (LinearLayout) view.findViewById(R.id.input_auto_day);

        swConfirmDelete = (Switch) view.findViewById(R.id.swConfirmDelete);
        swConfirmDelete.setChecked(Settings.getSinglePhotoConfirmDelete());
        swConfirmDelete.setOnCheckedChangeListener(this);

        swConfirmHiRes = (Switch) view.findViewById(R.id.swConfirmHiResRequest);
        swConfirmHiRes.setChecked(Settings.getSinglePhotoConfirmHiResRequest());
        swConfirmHiRes.setOnCheckedChangeListener(this);

        swConfirmVideo = (Switch) view.findViewById(R.id.swConfirmVideoRequest);
        swConfirmVideo.setChecked(Settings.getSinglePhotoConfirmVideoRequest());
        swConfirmVideo.setOnCheckedChangeListener(this);

        tvAutoPurgeValue = (EditText) view.findViewById(R.id.tvAutoPurgeValue);
        // A stored 0 is shown as 1, the smallest allowed value.
        if (Settings.getAutoPurgeDays() == 0){
            tvAutoPurgeValue.setText("1");
        }else {
            tvAutoPurgeValue.setText(""+Settings.getAutoPurgeDays());
        }

        tvAutoPurgeValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action saves. Returning false lets the system's default handling
                // of the action still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int day;
                    try {
                        day = Integer.parseInt(v.getText().toString());
                    } catch (NumberFormatException e) {
                        // empty or invalid input is treated as below the minimum
                        day = 0;
                    }
                    // Example: "0" or "" saves 1 and shows the minimum notice, while "7" saves 7.
                    // The text in the field is not changed.
                    if (day < 1) {
                        Settings.setAutoPurgeDays(1);
                        AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
                        normalDialog.setMessage("The minimal days for Auto Purge is 1 day.");
                        normalDialog.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        normalDialog.show();
                    } else {
                        Settings.setAutoPurgeDays(day);
                    }
                }
                return false;
            }
        });
        sbAutoPurgeDays = (SeekBar) view.findViewById(R.id.sbAutoPurgeDays);

        btnResetTips = (Button) view.findViewById(R.id.btnResetTips);
        btnResetTips.setOnClickListener(this);

        lvCamerasAD = (ListViewForScroll) view.findViewById(R.id.lvCamerasAD);

        llSMSSection = (LinearLayout) view.findViewById(R.id.llSMSSection);
        // When SMS is unavailable, lvCameras stays null and loadCameras skips the SMS list
        // entirely.
        if (Utilities.CanSendSMS()) {
            lvCameras = (ListView) view.findViewById(R.id.lvCameras);
        }
        else {
            llSMSSection.setVisibility(View.GONE);
        }
        loadCameras();

        enableControls();

        return view;
    }

    // region Cameras Section
    private void loadCameras()
    {
        cameraBeanArrayList.clear();
        cameraBeanArrayList = CameraUtils.getAllCameraListNo4G();
        // Each row is 38 dp plus 40 dp for the rest of the section. Example: 3 cameras give
        // 3*38+40 = 154 dp, converted to pixels.
        cameraListViewHeight = Utilities.DIPtoPixels((cameraBeanArrayList.size() * 38) + 40);
        if (lvCameras != null) {
            // hide SMS panel if no appropriate cameras
            if (cameraBeanArrayList.size() == 0) {
                llSMSSection.setVisibility(View.GONE);
            } else {
                llSMSSection.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, cameraListViewHeight));
            }
            CameraSMSAdapter cameraAdapter = new CameraSMSAdapter(mainActivity, cameraBeanArrayList, R.layout.camera_sms_item);
            lvCameras.setAdapter(cameraAdapter);
        }
        // Backed by a cursor over all cameras, not the filtered SMS list, and uses the
        // "-AutoDownload" suffix.
        CameraSettingsAdapter cameraSettingsAdapter = new CameraSettingsAdapter(mainActivity, new Cameras(getActivity()).getCameras(), R.layout.camera_sms_item, "-AutoDownload");
        lvCamerasAD.setAdapter(cameraSettingsAdapter);
        // Needs swAutoDownload and lvCamerasAD to be assigned already, which onCreateView does
        // before calling loadCameras.
        refreshAutoDownload();
    }
    // endregion

    @Override
    public void onCheckedChanged(CompoundButton swButton, boolean isChecked) {
        int swBtnID = swButton.getId();
        // Each switch saves its own setting; auto_days only changes the visibility of the input
        // row and saves nothing.
        switch(swBtnID) {
            case R.id.swWiFiOnly:
                Settings.setNewPhotoWiFiOnly(isChecked);
                break;
            case R.id.auto_days:
                if(isChecked){
                    inputAutoDay.setVisibility(View.VISIBLE);
                }else {
                    inputAutoDay.setVisibility(View.GONE);
                }
                break;
            case R.id.swAutoDownloadPerCamera:
                Settings.setNewPhotoAutoDownloadPerCamera(isChecked);
                // Switching between per-camera and global mode changes which control is visible.
                refreshAutoDownload();
                break;
            case R.id.swAutoDownload:
                Settings.setNewPhotoAutoDownload(isChecked);
                break;
            case R.id.swConfirmDelete:
                Settings.setSinglePhotoConfirmDelete(isChecked);
                break;
            case R.id.swConfirmHiResRequest:
                Settings.setSinglePhotoConfirmHiResRequest(isChecked);
                break;
            case R.id.swConfirmVideoRequest:
                Settings.setSinglePhotoConfirmVideoRequest(isChecked);
                break;
        }
        enableControls();
    }

    private void enableControls() {
    }

    private void refreshAutoDownload() {
        // In per-camera mode the global switch is hidden and the camera list is shown; otherwise
        // the reverse.
        if (Settings.getNewPhotoAutoDownloadPerCamera()){
            swAutoDownload.setVisibility(View.GONE);
            lvCamerasAD.setVisibility(View.VISIBLE);
        }else {
            swAutoDownload.setVisibility(View.VISIBLE);
            lvCamerasAD.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnResetTips) {
            resetQuickTips();
        }
    }

    /**
     * Sets each tip-progress flag in Settings back to false, along with the drawer's
     * "navigation_drawer_learned" preference, then confirms with a toast.
     */
    private void resetQuickTips() {
        Settings.setUserSelectedAuth(false);
        Settings.setUserAddedAuth(false);
        Settings.setUserHasAuthenticated(false);
        Settings.setUserHasLongClickedPhoto(false);
        Settings.setUserHasTappedToSelectPhoto(false);
        Settings.setUserHasTappedToViewFullPhoto(false);
        Settings.setUserHasDoubleTappedPhoto(false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // apply() saves the preference in the background without blocking the UI thread.
        sp.edit().putBoolean("navigation_drawer_learned", false).apply();

        Utilities.ToastShort(mainActivity.getString(R.string.mobile_settings_tips_reset));
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        // Reached through NewMainActivity.onKeyDown; Back on this tab always moves the pager to
        // page 0.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            mainActivity.gotoHome();
        }
    }
}
