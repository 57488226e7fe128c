/*
 * Runs the mobile settings screen: switches for downloads and confirmations, an auto-purge day
 * count that can be edited as text or with a seek bar, a button that resets quick tips, and camera
 * lists. onCreateView loads each stored value from Settings into its control and then registers
 * this fragment as the listener. After that, user changes reach Settings setters through
 * onCheckedChanged, onProgressChanged, the editor action listener and onClick. onAttach must run
 * before onCreateView because refreshAutoPurgeDays and loadCameras read mainActivity.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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

/**
 * One instance listens to every switch, the seek bar and the reset button; the callbacks tell
 * sources apart by view id or by identity.
 */
public class MobileSettingsFragment extends Fragment implements
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private Switch swWiFiOnly;
	private Switch swAutoDownloadPerCamera;
	private Switch swAutoDownload;
	private Switch swConfirmDelete;
	private Switch swConfirmHiRes;
	private Switch swConfirmVideo;
	private Switch autoDay;
	private EditText tvAutoPurgeValue;
	private SeekBar sbAutoPurgeDays;
	private Button btnResetTips;
	private ListView lvCameras;
	private LinearLayout llSMSSection;
	private LinearLayout inputAutoDay;

	private MainActivity mainActivity;
	/**
	 * Pixel height set in loadCameras: 38 dip per camera plus 40 dip.
	 */
	private int cameraListViewHeight;

	/**
	 * loadCameras replaces this list with a new one from CameraUtils, so an adapter built earlier
	 * keeps the old list.
	 */
	private ArrayList<CameraBean> cameraBeanArrayList = new ArrayList<CameraBean>();
	private ListViewForScroll lvCamerasAD;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a MainActivity; the host is then
		// told that the drawer entry idMobileSettings is showing.
		mainActivity = ((MainActivity) activity);
		mainActivity.onFragmentAttached(NavigationDrawerData.idMobileSettings);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mobile_settings_fragment,
				container, false);

		// Auto Download Per Camera
		swAutoDownloadPerCamera = (Switch) view
				.findViewById(R.id.swAutoDownloadPerCamera);
		// setChecked runs before the listener is attached, so loading the stored value does not
		// call onCheckedChanged and write it back.
		swAutoDownloadPerCamera.setChecked(Settings
				.getNewPhotoAutoDownloadPerCamera());
		swAutoDownloadPerCamera.setOnCheckedChangeListener(this);

		// Auto Download
		swAutoDownload = (Switch) view.findViewById(R.id.swAutoDownload);
		swAutoDownload.setChecked(Settings.getNewPhotoAutoDownload());
		swAutoDownload.setOnCheckedChangeListener(this);

		// WiFi Only
		swWiFiOnly = (Switch) view.findViewById(R.id.swWiFiOnly);
		swWiFiOnly.setChecked(Settings.getNewPhotoWiFiOnly());
		swWiFiOnly.setOnCheckedChangeListener(this);

		// autoDay is not loaded from Settings; its checked state only shows or hides the
		// inputAutoDay row.
		autoDay = (Switch) view.findViewById(R.id.auto_days);
		autoDay.setOnCheckedChangeListener(this);
		inputAutoDay = (LinearLayout) view.findViewById(R.id.input_auto_day);

		// Confirm Delete
		swConfirmDelete = (Switch) view.findViewById(R.id.swConfirmDelete);
		swConfirmDelete.setChecked(Settings.getSinglePhotoConfirmDelete());
		swConfirmDelete.setOnCheckedChangeListener(this);

		// Confirm Hi-Res Retrieval
		swConfirmHiRes = (Switch) view
				.findViewById(R.id.swConfirmHiResRequest);
		swConfirmHiRes
				.setChecked(Settings.getSinglePhotoConfirmHiResRequest());
		swConfirmHiRes.setOnCheckedChangeListener(this);

		// Confirm Video
		swConfirmVideo = (Switch) view
				.findViewById(R.id.swConfirmVideoRequest);
		swConfirmVideo.setChecked(Settings.getSinglePhotoConfirmVideoRequest());
		swConfirmVideo.setOnCheckedChangeListener(this);

		tvAutoPurgeValue = (EditText) view.findViewById(R.id.tvAutoPurgeValue);
        tvAutoPurgeValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the Done action is handled; any other action falls through to return false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int day;
                    try {
                        day = Integer.parseInt(v.getText().toString());
                    } catch (NumberFormatException e) {
                        // Ignore input that is not a plain number
                        return false;
                    }
                    // Anything below 3, including 0 and negative numbers, is stored as 3 and the
                    // dialog explains the minimum; typing 1 saves 3, while typing 10 saves 10.
                    if (day < 3) {
                        Settings.setAutoPurgeDays(3);

                        AlertDialog.Builder normalDialog = new AlertDialog.Builder(
                                getActivity());
                        normalDialog
                                .setMessage("The minimal days for Auto Purge is 3 days.");
                        normalDialog.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });

                        normalDialog.show();
                    }else{
                        Settings.setAutoPurgeDays(day);
                    }
                }
                // Returning false leaves the action unconsumed, so the editor's default Done
                // handling still runs.
                return false;
            }
        });
		sbAutoPurgeDays = (SeekBar) view.findViewById(R.id.sbAutoPurgeDays);
		// The text is written first; setProgress runs before the listener is attached, so it does
		// not trigger onProgressChanged.
		refreshAutoPurgeDays();
		sbAutoPurgeDays.setProgress(Settings.getAutoPurgeDays());
		sbAutoPurgeDays.setOnSeekBarChangeListener(this);

		// Reset Quick Tips Button
		btnResetTips = (Button) view.findViewById(R.id.btnResetTips);
		btnResetTips.setOnClickListener(this);

		//for auto download 
		lvCamerasAD = (ListViewForScroll) view.findViewById(R.id.lvCamerasAD);
        llSMSSection = (LinearLayout) view.findViewById(R.id.llSMSSection);
        // When SMS cannot be sent, lvCameras stays null, and loadCameras uses that null to skip
        // the SMS list.
        if (!Utilities.CanSendSMS()) {

            llSMSSection.setVisibility(View.GONE);
        } else {

            lvCameras = (ListView) view.findViewById(R.id.lvCameras);
        }

        loadCameras();
		enableControls();
		return view;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progresValue,
			boolean fromUser) {
		// check progres value

		if (progresValue > 0 && progresValue < 3) {
			Settings.setAutoPurgeDays(3);
		} else {
			Settings.setAutoPurgeDays(progresValue);
		}
		refreshAutoPurgeDays();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Shows the stored count: below 1 shows the off string; 1 or 2 is raised to 3 in Settings and
	 * shown as 3; otherwise the number is shown, so a stored 7 becomes "7 " followed by the days
	 * string.
	 */
	private void refreshAutoPurgeDays() {
		int days = Settings.getAutoPurgeDays();
		if (days < 1)
			tvAutoPurgeValue
					.setText(mainActivity
							.getString(R.string.mobile_setting_autopurge_off));
		else if (days < 3) {
			Settings.setAutoPurgeDays(3);
			tvAutoPurgeValue.setText("3 "
					+ mainActivity
							.getString(R.string.mobile_setting_autopurge_days));
		} else
			tvAutoPurgeValue
					.setText(days
							+ " "
							+ mainActivity
									.getString(R.string.mobile_setting_autopurge_days));
	}

    private void loadCameras() {

        // clear() empties the old list before the reference is replaced.
        cameraBeanArrayList.clear();
        cameraBeanArrayList = CameraUtils.getAllCameraListNo4G();
        // set view height
        cameraListViewHeight = Utilities.DIPtoPixels(cameraBeanArrayList.size()
                * 38 + 40);
        if (lvCameras != null) {
            // With no cameras returned, the SMS section is hidden; the adapter is still set either
            // way.
            if (cameraBeanArrayList.size() == 0) {
                llSMSSection.setVisibility(View.GONE);
            } else {
                llSMSSection.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        cameraListViewHeight));
            }

            CameraSMSAdapter cameraAdapter = new CameraSMSAdapter(mainActivity,
                    cameraBeanArrayList, R.layout.camera_sms_item);
            lvCameras.setAdapter(cameraAdapter);
        }

        // just for the auto download per camera
        CameraSettingsAdapter cameraSettingsAdapter = new CameraSettingsAdapter(mainActivity, new Cameras(getActivity()).getCameras(),
                R.layout.camera_sms_item, "-AutoDownload");
        lvCamerasAD.setAdapter(cameraSettingsAdapter);
        // Shows or hides the list just built, according to the stored per-camera flag.
        refreshAutoDownload();
    }

	@Override
	public void onCheckedChanged(CompoundButton swButton, boolean isChecked) {
		// User has changed a switch value
		int swBtnID = swButton.getId();

		switch (swBtnID) {
		case R.id.swWiFiOnly:
			Settings.setNewPhotoWiFiOnly(isChecked);
			break;
		// Only visibility changes here; nothing is saved for this switch.
		case R.id.auto_days:
			if (isChecked){
				inputAutoDay.setVisibility(View.VISIBLE);
			}else{
				inputAutoDay.setVisibility(View.GONE);
			}
			break;
		case R.id.swAutoDownloadPerCamera:
			Settings.setNewPhotoAutoDownloadPerCamera(isChecked);
			// The setter must run first, because refreshAutoDownload reads the flag back from
			// Settings, not from the switch.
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

	/**
	 * Changes the caption of swAutoDownload and the visibility of lvCamerasAD according to the
	 * stored per-camera flag.
	 */
	private void refreshAutoDownload() {
		if (Settings.getNewPhotoAutoDownloadPerCamera()) {
			swAutoDownload.setText(getResources().getString(R.string.mobile_setting_auto_download_per_camera));			
			lvCamerasAD.setVisibility(View.VISIBLE);
		} else {			
			swAutoDownload.setText(getResources().getString(R.string.mobile_setting_auto_download));
			lvCamerasAD.setVisibility(View.GONE);
		}
		
	}

	private void enableControls() {
	}

	@Override
	public void onClick(View v) {
		// A reference comparison is enough because btnResetTips is the only view given this
		// listener.
		if (v == btnResetTips)
			resetQuickTips();
	}

	/**
	 * Clears seven Settings flags and the navigation_drawer_learned preference, then shows a
	 * confirmation toast.
	 */
	private void resetQuickTips() {
		// Reset the quick tips preferences so the tips are shown again
		Settings.setUserSelectedAuth(false);
		Settings.setUserAddedAuth(false);
		Settings.setUserHasAuthenticated(false);

		Settings.setUserHasLongClickedPhoto(false);
		Settings.setUserHasTappedToSelectPhoto(false);
		Settings.setUserHasTappedToViewFullPhoto(false);
		Settings.setUserHasDoubleTappedPhoto(false);

		// Reset the "Navigation Drawer" learned flag
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// apply() writes in the background, so the toast can appear before the value is stored.
		sp.edit().putBoolean("navigation_drawer_learned", false).apply();

		Utilities.ToastShort(mainActivity
				.getString(R.string.mobile_settings_tips_reset));
	}
}
