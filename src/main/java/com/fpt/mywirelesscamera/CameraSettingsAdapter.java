/*
 * Shows one switch per camera row of a cursor and stores each change as a boolean in Settings. The
 * key is the camera id followed by the setting name given to the constructor. One adapter
 * therefore edits one setting for all listed cameras: camera 7 with setting X reads and writes key
 * 7X.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.fpt.mywirelesscamera.dbmodels.Settings;

/**
 * A list adapter that handles all the individual camera rows.
 * 
 */
public class CameraSettingsAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {
	private Context ctx;
	private LayoutInflater inflater;
	private int layoutID;
	private String setting;
	public int descIndex;
	public int idIndex;

	public CameraSettingsAdapter(Context context, Cursor c, int rowLayoutID, String strSetting) {
		super(context, c, 0);

		ctx = context;
		// The cast means the context must be an Activity. The column positions are read once, so
		// later cursors must keep them.
		inflater = ((Activity) context).getLayoutInflater();
		layoutID = rowLayoutID;
		setting = strSetting;
		descIndex = c.getColumnIndex("description");
		idIndex = c.getColumnIndex("_id");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row;

		row = inflater.inflate(layoutID, parent, false);
		RowHolder rowHolder = new RowHolder(row, setting);
		row.setTag(rowHolder);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		RowHolder rowHolder = (RowHolder) row.getTag();

		rowHolder.populateRow(cursor, this, idIndex, descIndex);
	}

	// ****************** Container for Each Row's Views
	private static class RowHolder {
		/**
		 * Static, so the setting name is passed in rather than read from the adapter.
		 */
		Context context;
		private Switch swSetting;
		private String setting;

		public RowHolder(View row, String strSetting) {
			context = row.getContext();
			swSetting = (Switch) row.findViewById(R.id.swSMSOption);

			setting = strSetting;
		}

		// Loads cursor data into the row's views
		public void populateRow(Cursor cursor, CompoundButton.OnCheckedChangeListener ccl, int idIndex, int descIndex) {
			int cameraID = cursor.getInt(idIndex);

			// The tag is set before setChecked. A listener left on a recycled row therefore writes
			// the value just read back under this camera's key, changing nothing.
			swSetting.setTag(cameraID);
			swSetting.setText(cursor.getString(descIndex));
			swSetting.setChecked(Settings.getBoolean(String.valueOf(cameraID) + setting));
			swSetting.setOnCheckedChangeListener(ccl);

		}

	}

	@Override
	public void onCheckedChanged(CompoundButton swButton, boolean isChecked) {
		int cameraID = (Integer) swButton.getTag();
		Settings.setBoolean(String.valueOf(cameraID) + setting, isChecked);
	}
}
