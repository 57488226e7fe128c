/*
 * Shows the stored status report of one camera (description, module ID, battery, voltage, signal,
 * SD card, temperature, firmware, IP, photo counts, last message) read from a database cursor, and
 * loads a history web page for that camera in a WebView. A camera is chosen through a CameraDialog
 * that is given this fragment as its callback, or is taken from Settings at startup. onNotify is
 * the entry point: it stores the ID, fills the views and then runs updateRequestButton.
 * WirelessAPI_Task runs in the background and reports back through processFinish with a request
 * code and a result, which reloads the screen or switches the request button between its request
 * and cancel states. A receiver registered from onStart to onStop reloads the screen when a new
 * report arrives for the camera on screen.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.nettask.Encryption;
import com.fpt.mywirelesscamera.nettask.IAsyncResponse;
import com.fpt.mywirelesscamera.nettask.INotifyEvent;
import com.fpt.mywirelesscamera.nettask.WirelessAPI_Task;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StatusRptFragment extends Fragment implements IAsyncResponse, INotifyEvent,
																		   View.OnClickListener
{
	/**
	 * Set in onAttach, which runs before onCreateView, so it is ready when onCreateView loads a
	 * camera and reads strings from it.
	 */
	private MainActivity mainActivity;
	private TextView tvCameraDesc;
	private TextView tvModuleID;
	private ImageView ivBattery;
	private TextView tvVolts;
	private ImageView ivSignal;
	private TextView tvCardSize;
	private TextView tvCardSpace;
	private TextView tvTemp;
	private TextView tvFirmware;
	private TextView tvIPAddress;
	private TextView tvPhotosMTD;
	private TextView tvPhotosLifetime;
	private TextView tvStatusDate;
	private TextView tvLastMsg;
	private Button btnRequest;
	private WebView browser;
	/**
	 * 0 means no camera is selected. Only onNotify sets it, and the button and refresh paths check
	 * it before doing anything.
	 */
	private int selectedCameraID;
	/**
	 * Set true on each view creation and cleared before the automatic refresh. The refresh's
	 * result calls loadStatusForCamera again, and without this flag a report that stays stale
	 * would refresh over and over.
	 */
	private boolean updateStatus;
	/**
	 * Holds "Request" or "Cancel" and decides which task the next button press runs; null is
	 * treated as "Request". It survives recreation through onSaveInstanceState.
	 */
	private String action;
	private BroadcastReceiver notificationBroadcastReceiver;
	private View view;
	private ScrollView scrollView2;
	/**
	 * True only right after a restore. It makes the first updateRequestButton keep the restored
	 * button label instead of asking the server again, and it is cleared after that one use.
	 */
	private boolean justRestored;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host must be a MainActivity; any other activity fails on this cast.
		mainActivity = (MainActivity)activity;
		((MainActivity) activity).onFragmentAttached(NavigationDrawerData.idStatusRpt);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		view = inflater.inflate(R.layout.status_rpt_fragment, container, false);
		ivBattery = (ImageView)view.findViewById(R.id.ivBattery);
		tvVolts = (TextView)view.findViewById(R.id.tvVolts);
		ivSignal = (ImageView)view.findViewById(R.id.ivSignal);
		tvCardSize = (TextView)view.findViewById(R.id.tvCardSize);
		tvCardSpace = (TextView)view.findViewById(R.id.tvCardSpace);
		tvTemp = (TextView)view.findViewById(R.id.tvTemp);
		tvFirmware = (TextView)view.findViewById(R.id.tvFirmware);
		tvIPAddress = (TextView)view.findViewById(R.id.tvIPAddress);
		tvPhotosMTD = (TextView)view.findViewById(R.id.tvPhotosMTD);
		tvPhotosLifetime = (TextView)view.findViewById(R.id.tvPhotosLifetime);
		tvStatusDate = (TextView)view.findViewById(R.id.tvStatusDate);
		tvLastMsg = (TextView)view.findViewById(R.id.tvLastMsg);
		scrollView2 = (ScrollView)view.findViewById(R.id.scrollView2);
		btnRequest = (Button)view.findViewById(R.id.btnRequest);
		// Stays hidden until updateRequestButton finds that the user can administer the selected
		// camera.
		btnRequest.setVisibility(View.INVISIBLE);
		btnRequest.setOnClickListener(this);
		justRestored = false;
		if (savedInstanceState != null)
		{
			btnRequest.setText(savedInstanceState.getString("btnRequest.Text",
					                                        getResources().getString(R.string.req_status_rpt)));
			action = savedInstanceState.getString("action");
			justRestored = true;
		}
		browser = (WebView)view.findViewById(R.id.webView);
		// Links clicked on the history page load inside this WebView rather than leaving the app;
		// returning true tells the WebView the load was handled.
		browser.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}
		});
		// Cache and history are cleared on every view creation, so the history page is fetched
		// fresh.
		browser.clearCache(true);
		browser.clearHistory();
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		browser.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		updateStatus = true;
		selectedCameraID = 0;
		tvCameraDesc = (TextView)view.findViewById(R.id.tvCameraDesc);
		tvCameraDesc.setOnClickListener(this);
		tvModuleID = (TextView)view.findViewById(R.id.tvModuleID);
    // A saved ID of 0 means there is no previous choice, so the user is asked. This must stay
    // after every findViewById above, because onNotify fills those views at once.
    if (Settings.getSelectedCameraID() == 0)
    {
      selectCamera();
    }
    else
    {
      onNotify(Settings.getSelectedCameraID());
    }
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The notification is cleared because this screen is about to show the newest report.
		Utilities.cancelNewStatusReportNotification();
		notificationBroadcastReceiver = new NotificationBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
		// Only senders that hold the C2D_MESSAGE permission can deliver to this receiver. onStop
		// unregisters it.
		mainActivity.registerReceiver(notificationBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (notificationBroadcastReceiver != null) mainActivity.unregisterReceiver(notificationBroadcastReceiver);
		Runtime.getRuntime().gc();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Menu items are added only while the navigation drawer is closed.
		if (!mainActivity.mNavigationDrawerFragment.isDrawerOpen())
		{
			inflater.inflate(R.menu.status_rpt_menu, menu);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// btnRequest is null if the view was never created.
		if (btnRequest != null) outState.putString("btnRequest.Text", btnRequest.getText().toString());
		outState.putString("action", action);
	}

	public void onClick(View v)
	{
		if (v == tvCameraDesc)                             // Select camera
		{
      selectCamera();
		}
		else if (v == btnRequest)   							         // Request or Cancel Report
		{
      // Clicks are ignored until a camera is selected.
      if (selectedCameraID != 0)
      {
        WirelessAPI_Task task;
        // "Request", or no action yet, runs task 4; any other action runs task 5. processFinish
        // flips the button from the result.
        if (action == null || action.equalsIgnoreCase("Request"))
        {
          task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
          task.callback = this;
          task.execute(WirelessAPI_Task.RequestStatusReport);
        }
        else
        {
          task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
          task.callback = this;
          task.execute(WirelessAPI_Task.CancelStatusReport);
        }
      }
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.refresh:
				refreshStatusReport();
				handled = true;
				break;
			case R.id.selectCamera:
				selectCamera();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * The dialog gets this fragment as its callback, so the chosen camera comes back through the
	 * INotifyEvent interface.
	 */
	public void selectCamera()
	{
    CameraDialog cd = new CameraDialog(getActivity());
    cd.callback = this;
    cd.show();
  }

	/**
	 * Shows the button only for cameras where Cameras.canAdmin is true. It then sends
	 * InquireStatusReport to find out whether a request is already pending, and processFinish sets
	 * the label from that result.
	 */
	public void updateRequestButton()
	{
		if (Cameras.canAdmin(selectedCameraID))
		{
      btnRequest.setVisibility(View.VISIBLE);
      if (justRestored)
      {
        justRestored = false;
      }
      else
      {
        WirelessAPI_Task task = new WirelessAPI_Task(view.getContext(), selectedCameraID,Cameras.getModuleID(selectedCameraID));
        task.callback = this;
        task.execute(WirelessAPI_Task.InquireStatusReport);
      }
		}
    else
		{
			btnRequest.setVisibility(View.INVISIBLE);
		}
    scrollView2.refreshDrawableState();
	}

  /**
   * Fills every status view from one cursor row. If the cursor is null or empty, it shows the
   * no-camera text, blanks the module ID and returns, leaving the other views as they were.
   */
  public void loadStatusForCamera(int cameraID)
  {
    Cursor camera = new Cameras(getActivity()).getCameraStatus(cameraID);
    if ((camera == null) || (camera.getCount() == 0))
    {
      tvCameraDesc.setText(mainActivity.getString(R.string.status_report_no_camera_selected));
      tvModuleID.setText("");
      if (camera != null) camera.close();
      return;
    }
    try
    {
      tvCameraDesc.setText(camera.getString(camera.getColumnIndex("description")));
      tvModuleID.setText(camera.getString(camera.getColumnIndex("module_id")));

      // Battery volts icon
      ivBattery.setVisibility(View.VISIBLE);
      // Levels 1 to 5 have icons. Any other value, including 0, hides the icon. Signal, below,
      // also has an icon for 0.
      switch (camera.getInt(camera.getColumnIndex("battery")))
      {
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
        default:        // hide battery image for unknown battery levels
          ivBattery.setVisibility(View.INVISIBLE);
          break;
      }

      // Battery voltage text
      tvVolts.setText(String.format("%.1f", camera.getDouble(camera.getColumnIndex("voltage"))) + " volts");

      // Signal strength icon
      ivSignal.setVisibility(View.VISIBLE);
      switch (camera.getInt(camera.getColumnIndex("signal")))
      {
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

      // SD card capacity and free space
      tvCardSize.setText(Utilities.getDiskSize(camera.getDouble(camera.getColumnIndex("sd_size"))));
      tvCardSpace.setText(Utilities.getDiskSize(camera.getDouble(camera.getColumnIndex("sd_freespace"))));
      tvTemp.setText(camera.getString(camera.getColumnIndex("temperature")));
      tvFirmware.setText(camera.getString(camera.getColumnIndex("firmware")));
      tvIPAddress.setText(camera.getString(camera.getColumnIndex("ip_address")));
      tvPhotosMTD.setText(camera.getString(camera.getColumnIndex("photos_mtd")));
      tvPhotosLifetime.setText(camera.getString(camera.getColumnIndex("photos_lifetime")));
      tvStatusDate.setText(camera.getString(camera.getColumnIndex("status_date")));
      tvLastMsg.setText(camera.getString(camera.getColumnIndex("status_msg")));
      try
      {
        // The encrypted camera ID has '/' swapped for '^' and '+' for '*' so it fits in one URL
        // path segment, and is then URL-encoded.
        String eCameraID = URLEncoder.encode(Encryption.SimpleEncryptString(String.valueOf(cameraID)).replaceAll("/", "^").replaceAll("\\+", "*"), "UTF-8");
        browser.loadUrl(FPTApplication.WEB_URL + "/mobile/history/" + eCameraID);
      }
      catch (UnsupportedEncodingException e)
      {
        FPTLog.error("StatusRptFragment.loadStatusForCamera: " + e.getMessage());
      }

      if (updateStatus)
      {
        // Compares the day number stored when the report was downloaded with today. For example, a
        // report from yesterday gives different values, so one refresh runs. updateStatus is
        // cleared first so the reload that follows does not refresh again.
        int jDateStatusLastUpdated = camera.getInt(camera.getColumnIndex("jdate_rpt_downloaded"));
        int todayJDate = Utilities.getCurrentJDate();
        if (todayJDate != jDateStatusLastUpdated)
        {
          updateStatus = false;
          refreshStatusReport();
        }
      }
    }
    catch (Exception e)
    {
      FPTLog.error("StatusRptFragment.loadStatusForCamera: " + e.getMessage());
    }
    finally
    {
      camera.close();
    }
  }

	private void refreshStatusReport()
	{
		// Built without a camera ID, unlike the other tasks here. Its result is handled in the
		// GetStatusReport case of processFinish.
		WirelessAPI_Task task = new WirelessAPI_Task(view.getContext());
		task.callback = this;
    task.execute(WirelessAPI_Task.GetStatusReport);
	}

  @Override
  public void processFinish(int request, int result, String data)
  {
    String msg;

    // Results 0 and 1 count as normal. Any other result shows FPTApplication.lastError in a toast,
    // and the switch below still runs. For example, a result of -1 on RequestStatusReport shows
    // the toast and resets the button to its request state.
    if ((result < 0) || result > 1)
    {
			// An error occurred
      msg = FPTApplication.lastError;
      Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    switch (request)
    {
      case WirelessAPI_Task.GetStatusReport:
        // Update Status Report for currently selected camera
        if (selectedCameraID > 0)
        {
          loadStatusForCamera(selectedCameraID);
          updateRequestButton();
        }
        break;

      case WirelessAPI_Task.RequestStatusReport:
        if (btnRequest != null)
        {
          // 1 means the request was accepted, so the button now offers to cancel (orange). Any
          // other result leaves it offering a request (dark green).
          if (result == 1)
          {
            btnRequest.setText(R.string.cancel_status_rpt);
            btnRequest.setBackgroundColor(getResources().getColor(R.color.Orange));
            action = "Cancel";
          }
          else
          {
            btnRequest.setText(R.string.req_status_rpt);
            btnRequest.setBackgroundColor(getResources().getColor(R.color.GreenDark));
            action = "Request";
          }
        }
        break;

      case WirelessAPI_Task.CancelStatusReport:
        if (btnRequest != null)
        {
          // 1 means the cancel worked, so the button goes back to offering a request. On failure
          // it keeps offering to cancel.
          if (result == 1)
          {
            btnRequest.setText(R.string.req_status_rpt);
            btnRequest.setBackgroundColor(getResources().getColor(R.color.GreenDark));
            action = "Request";
          }
          else
          {
            btnRequest.setText(R.string.cancel_status_rpt);
            btnRequest.setBackgroundColor(getResources().getColor(R.color.Orange));
            action = "Cancel";
          }
        }
        break;

      case WirelessAPI_Task.InquireStatusReport:
        if (btnRequest != null)
        {
          // 1 means a request is already pending for this camera, so the button offers to cancel
          // it.
          if (result == 1)
          {
            btnRequest.setText(R.string.cancel_status_rpt);
            btnRequest.setBackgroundColor(getResources().getColor(R.color.Orange));
            action = "Cancel";
          }
          else
          {
            btnRequest.setText(R.string.req_status_rpt);
            btnRequest.setBackgroundColor(getResources().getColor(R.color.GreenDark));
            action = "Request";
          }
        }
        break;
    }
  }

  /**
   * Callback from the camera dialog; onCreateView also calls it directly with the saved camera ID.
   */
  public void onNotify(int value)
  {
    selectedCameraID = value;
    loadStatusForCamera(selectedCameraID);
    updateRequestButton();
  }

  private class NotificationBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only "New Status Report" broadcasts for the camera on screen cause a reload. Others
			// are ignored.
			String broadcastType = intent.getStringExtra("Broadcast Type");
			if (broadcastType.equals("New Status Report"))
			{
				int cameraID = intent.getIntExtra("Camera ID", 0);
				if (cameraID == selectedCameraID)
				{
					loadStatusForCamera(selectedCameraID);
					updateRequestButton();
				}
			}
		}
	}
}
