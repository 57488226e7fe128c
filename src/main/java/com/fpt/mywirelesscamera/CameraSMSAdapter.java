/*
 * Lists cameras from a list of CameraBean as one switch each, and stores each switch change as
 * that camera's send-SMS flag through Cameras. The detail adapter's popup reads the same flag to
 * decide whether SMS features are offered.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.fpt.mywirelesscamera.bean.CameraBean;
import com.fpt.mywirelesscamera.dbmodels.Cameras;

import java.util.ArrayList;

public class CameraSMSAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	private Context ctx;
	private LayoutInflater inflater;
	private int layoutID;
	private ArrayList<CameraBean> cameraBeanArrayList = new ArrayList<CameraBean>();

	public CameraSMSAdapter(Context context, ArrayList<CameraBean> list, int rowLayoutID) {

		ctx = context;
		inflater = ((Activity)context).getLayoutInflater();
		layoutID = rowLayoutID;
		cameraBeanArrayList.clear();
		// The adapter keeps its own list, so adding or removing items in the caller's list later
		// does not change the rows.
		cameraBeanArrayList.addAll(list);
	}

	@Override
	public void onCheckedChanged(CompoundButton swButton, boolean isChecked) {
		// The tag is the camera id set in getView.
		int cameraID = (Integer) swButton.getTag();
		Cameras.setSendSMS(cameraID, isChecked);
	}

	@Override
	public int getCount() {
		return cameraBeanArrayList.size();
	}

	@Override
	public CameraBean getItem(int position) {
		return cameraBeanArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return cameraBeanArrayList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		Switch swSendSMS;

		// A fresh row is inflated on every call and convertView is ignored, so a switch never
		// carries a listener from another position.
		row = inflater.inflate(layoutID, parent, false);
		swSendSMS = (Switch) row.findViewById(R.id.swSMSOption);
		CameraBean camera = this.getItem(position);
		
		swSendSMS.setTag(camera.getId());
		swSendSMS.setText(camera.getDescription());
		// The switch shows the camera's stored choice. It is set before the listener is attached,
		// so showing it writes nothing.
		swSendSMS.setChecked(Cameras.getSendSMS(camera.getId()));
		swSendSMS.setOnCheckedChangeListener(this);


		return row;
	}
}
