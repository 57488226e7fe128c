/*
 * Binds a cursor of cameras into rows built from the layout ID given to the constructor, and each
 * row shows the camera's description. bindView stores the camera's _id as the row's tag. The
 * listener, attached once in newView, reads that tag, saves it as the selected camera in Settings
 * and then notifies callback.
 */
package com.fpt.mywirelesscamera;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.INotifyEvent;

/**
 * One row per camera (_id, description). Tapping a row makes it the selected camera and passes
 * its ID to callback.
 */
public class CameraAdapter extends CursorAdapter implements View.OnClickListener {
    /**
     * Optional; while it is null a tap only updates Settings.
     */
    public INotifyEvent callback = null;
    private int layoutID;

    public CameraAdapter(Context context, Cursor c, int flags, int rowLayoutID) {
        super(context, c, flags);
        layoutID = rowLayoutID;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(layoutID, parent, false);
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        TextView tvCameraDesc = (TextView) row.findViewById(R.id.tvCameraDesc);
        tvCameraDesc.setText(cursor.getString(cursor.getColumnIndex("description")));
        // Rows are recycled, so the tag is rewritten on every bind and always matches the
        // description shown.
        row.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
    }

    @Override
    public void onClick(View row) {
        // The tag is the Integer boxed from the cursor's int in bindView.
        int id = (Integer) row.getTag();
        Settings.setSelectedCameraID(id);
        if (callback != null) {
            callback.onNotify(id);
        }
    }
}
