/*
 * Shows a titleless dialog that lists active cameras, sorted by description, through a
 * CameraAdapter. The adapter reports to this dialog through onNotify, which closes the dialog
 * before passing the value on to callback.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.nettask.INotifyEvent;

public class CameraDialog extends  Dialog implements INotifyEvent
{
	public Activity	activity;
	/**
	 * Set by the caller after construction. While it is null, a notification only closes the
	 * dialog.
	 */
	public INotifyEvent callback =null;
	public ListView  listView;



	public CameraDialog(Activity a) 
	{
		 super(a);
		 activity = a;
		 
	}
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) 
     {
       super.onCreate(savedInstanceState);
       
       // Must come before setContentView, since Android rejects window features requested after
       // the content is set.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(R.layout.camera_dialog);
       
       listView = (ListView) findViewById(R.id.listView);
       
       Cameras camera = new Cameras(activity);
	   Cursor cameras = camera.getCameras("(active = 1)", null, new String[] { "_id", "description" }, "description");
	   CameraAdapter cameraAdapter = new CameraAdapter(activity, cameras, 0, R.layout.camera_selection_item);
	   cameraAdapter.callback = this;
	   listView.setAdapter(cameraAdapter);
	 }

	@Override
	protected void onStop()
	{
		super.onStop();
		// Each caller builds a new dialog, so the list's cursor is closed when this one closes.
		((CameraAdapter) listView.getAdapter()).changeCursor(null);
	}

	@Override
	public void onNotify(int value) 
	{
		this.dismiss();
		if (callback != null) {
			callback.onNotify(value);
		}
		
	}
}
