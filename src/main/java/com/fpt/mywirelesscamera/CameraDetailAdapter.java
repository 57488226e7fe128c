/*
 * Binds camera cursor rows to list rows that show a name, model and id, a new-photo badge, recent
 * thumbnails, voltage, battery and signal icons, and edit-mode drag and tick controls. Each
 * clickable view in a row carries the camera id as its tag and sends its click to this adapter.
 * The adapter turns the click into an action code for the onActionClickListener. The settings and
 * menu buttons open a popup instead, whose extra entries come from a feature cursor. The camera id
 * and that cursor stay in fields until a menu item is picked.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fpt.mywirelesscamera.dbmodels.CameraFeatures;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dragsort.SimpleDragSortCursorAdapter;
import com.fpt.mywirelesscamera.utils.DeviceUtils;
import com.fpt.mywirelesscamera.utils.ImageLoadUtils;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list adapter that handles all the individual camera rows.
 * 
 */
public class CameraDetailAdapter extends SimpleDragSortCursorAdapter implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	/**
	 * Receives the action a user picks from a camera row
	 * 
	 */
	public interface onActionClickListener {
		/**
		 * action is one of the ACTION_ constants below. The three menu values are filled only for
		 * ACTION_CAMERA_FEATURE, from the picked feature row. For every other action they are
		 * empty strings and zero.
		 */
		public void onActionClicked(int cameraID, int action, String menuDesc, String menuSMS, int menuAction);
	}

	public static final int ACTION_VIEW_PHOTO = 1;
	public static final int ACTION_STATUS_RPT = 2;
	public static final int ACTION_SETTINGS = 3;
	public static final int ACTION_TAKE_PHOTO = 4;
	public static final int ACTION_DOWNLOAD_PHOTOS = 5;
	public static final int ACTION_MARK_AS_VIEWED = 6;
	public static final int ACTION_DELETE_CAMERA = 7;
	/**
	 * Not a menu item id. Feature entries get ids from 5000 up and are reported with this code.
	 */
	public static final int ACTION_CAMERA_FEATURE = 100;

	/**
	 * Ordered ids of ticked cameras, handed out by getCheckID. hasID keeps an id from being added
	 * twice.
	 */
	private List<Integer> checkID = new ArrayList<Integer>();
	/**
	 * Ticked state keyed by camera id. Only true is ever stored, so containsKey gives the tick a
	 * rebound row should show.
	 */
	private Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	private Context ctx;
	private onActionClickListener acl;
	private LayoutInflater inflater;
	private int layoutID;
	/**
	 * Feature rows for the camera whose popup is open. They are queried again each time a popup
	 * opens and read again when a feature item is picked.
	 */
	private Cursor features;
	/**
	 * Set when a popup opens and read by onMenuItemClick, so a menu pick refers to the camera
	 * whose popup was opened last.
	 */
	private int selectedCameraID;
	/**
	 * Read by each RowHolder at bind time, so a change shows only on rows bound after it.
	 */
	private boolean isEdit;
	public int descIndex;
	public int idIndex;

	public CameraDetailAdapter(Context context, Cursor c, onActionClickListener acl, int rowLayoutID) {
		super(context, rowLayoutID, c, new String[] {
			"description"
		}, new int[] {R.id.tvCameraDesc}, 0);

		ctx = context;
		this.acl = acl;
		// The cast means the context must be an Activity.
		inflater = ((Activity)context).getLayoutInflater();
		layoutID = rowLayoutID;
		// Column positions are read once from the first cursor, so any cursor swapped in later
		// must keep description and _id at the same positions.
		descIndex = c.getColumnIndex("description");
		idIndex = c.getColumnIndex("_id");
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row;

		// The holder is built once per inflated row; bindView reuses it when the list recycles the
		// row.
		row = inflater.inflate(layoutID, parent, false);
		RowHolder rowHolder = new RowHolder(row);
		row.setTag(rowHolder);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		RowHolder rowHolder = (RowHolder) row.getTag();
		rowHolder.populateRow(cursor, this, descIndex, idIndex);

	}

	// Called when an icon is clicked
	@Override
	public void onClick(View v) {
		// Stays 0 for the tick box and popup cases, so those send nothing to the listener at the
		// end.
		int action = 0;

		switch (v.getId()) {
		case R.id.camera_detail_checkbox:
			if (v instanceof CheckBox) {
				int id = (Integer) v.getTag();
				if (((CheckBox) v).isChecked()) {
					if (!hasID(id)) {
						checkID.add(id);
					}
				} else {
					for (int i = 0; i < checkID.size(); i++) {
						if (id == checkID.get(i)) {
							checkID.remove(i);
						}
					}
				}
			}
			break;

		case R.id.ivRecentPhoto1:
		case R.id.ivRecentPhoto2:
		case R.id.ivRecentPhoto3:
		case R.id.ivRecentPhoto4:
		case R.id.ivRecentPhoto5:
			action = ACTION_VIEW_PHOTO;
			break;

		// The signal and battery icons both ask for the status report.
		case R.id.ivSignal:
			action = ACTION_STATUS_RPT;
			break;

		case R.id.ivBattery:
			action = ACTION_STATUS_RPT;
			break;

		case R.id.setting:
		case R.id.ibPopupMenu:
			// The tag is the camera id set in populateRow. It is stored because the menu pick
			// arrives later, in onMenuItemClick.
			selectedCameraID = (Integer) v.getTag();

			boolean canAdmin = Cameras.canAdmin(selectedCameraID);
			boolean is4GCamera = Cameras.is4GCamera(selectedCameraID);

			PopupMenu popup = new PopupMenu(ctx, v);
			popup.getMenuInflater().inflate(R.menu.main_camera_popup, popup.getMenu());

			MenuItem takePhoto = popup.getMenu().findItem(R.id.takePhotoNow);

			// Take photo now is offered only to an admin of a non-4G camera that has a stored
			// phone number, SMS control on, a SIM card in this device and no pending request.
			// Otherwise the item is hidden.
			if (canAdmin && !is4GCamera) {
				if (!TextUtils.isEmpty(SharePreferenceUtils.getString("phone" + selectedCameraID))// there is a phone for this camera?
					&& SharePreferenceUtils.getBoolean("smsControl" + selectedCameraID)// camera is enabled for sms control?
					&& DeviceUtils.hasSimCard(ctx)// there is a simcard
					&& SharePreferenceUtils.getInt("pending" + selectedCameraID) == 0) {// no pending camera
					takePhoto.setVisible(true);
				} else {
					takePhoto.setVisible(false);
				}

			} else {
				if (takePhoto != null) {
					takePhoto.setVisible(false);
				}
			}

			// Closing the old cursor first means only one feature cursor is held at a time.
			if (features != null) {
				features.close();
			}

			features = CameraFeatures.getFeatures(selectedCameraID, 1, canAdmin);

			if (features != null) {
				features.moveToPosition(-1);
				int order = 1000;
				while (features.moveToNext()) {
					// The item id is 5000 plus the cursor position, and the order counts up from
					// 1001, so the third row gets id 5002 and order 1003. Skipped rows still use
					// up their position, so onMenuItemClick maps an id straight back with id -
					// 5000.
					int itemID = features.getPosition() + 5000;
					int itemOrder = ++order;
					String desc = features.getString(features.getColumnIndex("description"));
					String sms_value = features.getString(features.getColumnIndex("sms_value"));
					int apiAction = features.getInt(features.getColumnIndex("api_action"));

					// api feature or sms feature with camera sms support
					if (apiAction > 0
						|| (Utilities.CanSendSMS() && Cameras
							.getSendSMS(selectedCameraID))) {
						// Added when the feature has an API action, or when SMS can be sent and
						// SMS sending is switched on for this camera.
						popup.getMenu().add(Menu.NONE, itemID, itemOrder, desc);
					}
				}
			}

			popup.setOnMenuItemClickListener(this);
			popup.show();
			break;

		case R.id.refresh:
			action = ACTION_DOWNLOAD_PHOTOS;
			break;
		}

		if (action != 0) {
			// Each view that reaches here with an action got the camera id as its tag in
			// populateRow.
			int cameraID = (Integer) v.getTag();

			this.acl.onActionClicked(cameraID, action, "", "", 0);
		}
	}

	// Called when a pop-up menu is clicked
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int action = 0;
		String menuDesc = "";
		String menuSMS = "";
		int menuAction = 0;

		switch (item.getItemId()) {
		case R.id.viewPhotos:
			action = ACTION_VIEW_PHOTO;
			break;

		case R.id.downloadPhotos:
			action = ACTION_DOWNLOAD_PHOTOS;
			break;

		case R.id.markAllAsViewed:
			action = ACTION_MARK_AS_VIEWED;
			break;

		case R.id.statusReport:
			action = ACTION_STATUS_RPT;
			break;

		case R.id.delete:
			action = ACTION_DELETE_CAMERA;
			break;

		case R.id.takePhotoNow:
			action = ACTION_TAKE_PHOTO;
			break;

		case R.id.cameraSettings:
			action = ACTION_SETTINGS;
			break;

		default:
			int id = item.getItemId();
			// Ids from 5000 up are feature entries, so 5002 moves to cursor row 2. The values are
			// read before the cursor is closed; the next popup queries a new one.
			if (id >= 5000 && features != null) { // a camera feature should
													// process this
				features.moveToPosition(id - 5000);
				menuDesc = features.getString(features.getColumnIndex("description"));
				menuSMS = features.getString(features.getColumnIndex("sms_value"));
				menuAction = features.getInt(features.getColumnIndex("api_action"));

				action = ACTION_CAMERA_FEATURE;

				features.close();
			}
			break;
		}

		if (action != 0) {
			this.acl.onActionClicked(selectedCameraID, action, menuDesc, menuSMS, menuAction);
		}

		// Returns true for every item, so the click counts as handled even when no action was
		// sent.
		return true;
	}

	/**
	 * Rows pick this up when they are next bound, which shows or hides their drag handle and tick
	 * box.
	 */
	public void setEdit(boolean ed) {
		isEdit = ed;
	}

	@Override
	public void drop(int from, int to) {
		super.drop(from, to);
		// After the base class reorders the rows, every item is read in its new order and its
		// index is stored as the camera position. Moving the row at 3 to 0 stores 0 for it and 1,
		// 2 and 3 for the rows it passed, and writes the rest with unchanged values.
		for (int loop = 0; loop < this.getCount(); loop++) {
			Cursor c = (Cursor) this.getItem(loop);
			int id = c.getInt(idIndex);

			Cameras.updatePosition(id, loop);
		}
	}

	// check id is existed in the list
	private boolean hasID(int id) {
		if (checkID.size() > 0) {
			for (int i = 0; i < checkID.size(); i++) {
				if (id == checkID.get(i)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * get checked id list
	 */
	public List<Integer> getCheckID() {
		// Returns the live list, not a copy, so later ticks show up in the caller's list.
		return checkID;
	}

	// ****************** Container for Each Row's Views

	private class RowHolder {
		/**
		 * An inner class, so it reads and updates the adapter's isEdit, map and checkID directly.
		 */
		Context context;
		TextView tvCameraDesc;
		TextView tvCameraInfo;
		TextView tvCornerTips;
		ImageView ivRecentPhoto1;
		ImageView ivRecentPhoto2;
		ImageView ivRecentPhoto3;
		ImageView ivRecentPhoto4;
		ImageView[] aImages;
		ImageView dragHandle;
		TextView tvVolts;
		ImageView ivBattery;
		ImageView ivSignal;
		ImageButton ibPopupMenu;
		CheckBox checkBox;
		ImageView setting;
		ImageView share;
		ImageView refresh;
		RelativeLayout rlCameraDetails;

		public RowHolder(View row) {
			context = row.getContext();
			tvCameraDesc = (TextView) row.findViewById(R.id.tvCameraDesc);
			tvCameraInfo = (TextView) row.findViewById(R.id.tvCameraInfo);
			tvCornerTips = (TextView) row.findViewById(R.id.tvCornerTips);
			// Six slots are looked up, but populateRow fills only the first five.
			aImages = new ImageView[6];
			aImages[0] = (ImageView) row.findViewById(R.id.ivRecentPhoto1);
			aImages[1] = (ImageView) row.findViewById(R.id.ivRecentPhoto2);
			aImages[2] = (ImageView) row.findViewById(R.id.ivRecentPhoto3);
			aImages[3] = (ImageView) row.findViewById(R.id.ivRecentPhoto4);
			aImages[4] = (ImageView) row.findViewById(R.id.ivRecentPhoto5);
			aImages[5] = (ImageView) row.findViewById(R.id.ivRecentPhoto6);
			dragHandle = (ImageView) row.findViewById(R.id.drag_handle);
			tvVolts = (TextView) row.findViewById(R.id.tvVolts);
			ivBattery = (ImageView) row.findViewById(R.id.ivBattery);
			ivSignal = (ImageView) row.findViewById(R.id.ivSignal);
			ibPopupMenu = (ImageButton) row.findViewById(R.id.ibPopupMenu);
			checkBox = (CheckBox) row.findViewById(R.id.camera_detail_checkbox);
			setting = (ImageView) row.findViewById(R.id.setting);
			share = (ImageView) row.findViewById(R.id.share);
			refresh = (ImageView) row.findViewById(R.id.refresh);
		}

		// Loads cursor data into the row's views
		public void populateRow(Cursor cursor, View.OnClickListener cl, int descIndex, int idIndex) {
			// The camera id becomes the tag of each clickable view, so onClick can tell which
			// camera a click came from.
			final int cameraID = cursor.getInt(idIndex);

			tvCameraDesc.setText(cursor.getString(descIndex));
			tvCameraInfo.setText(cursor.getString(cursor.getColumnIndex("model")) + " - " + String.valueOf(cameraID));
			// set new photos
			int newPhotoCount = Photos.getNewPhotoCount(cameraID);
			// The corner badge shows the number of new photos and is hidden at zero.
			if (newPhotoCount == 0) {
				tvCornerTips.setVisibility(View.GONE);
			} else {
				tvCornerTips.setVisibility(View.VISIBLE);
				tvCornerTips.setText("" + newPhotoCount);
			}

			Cursor photos = Photos.getMostRecentPhotos(cameraID, 5);

			// The loop reads the photo cursor's current row and advances one row per filled slot,
			// so it expects the cursor on its first row. With two photos, slots 0 and 1 get images
			// and slots 2 to 4 get the placeholder. An encrypted photo shows the encryption image
			// but still uses up its row.
			for (int iLoop = 0; iLoop < 5; iLoop++) {
				if (aImages[iLoop] != null) {
					aImages[iLoop].setTag(cameraID);
					aImages[iLoop].setOnClickListener(cl);

					if (photos == null || photos.isAfterLast()) {
						aImages[iLoop].setImageResource(R.drawable.no_photo);
					} else {
						boolean bEncrypted = (photos.getInt(photos.getColumnIndex("encryption")) == 1);

						if (bEncrypted) {
							aImages[iLoop].setImageResource(R.drawable.encryption);
						} else {

							ImageLoadUtils.loadImage(context, cameraID, photos.getInt(photos.getColumnIndex("_id")), aImages[iLoop],
									photos.getInt(photos.getColumnIndex("hi_res")) == 1,
									photos.getInt(photos.getColumnIndex("new")) == 1,
									photos.getInt(photos.getColumnIndex("archive")) == 1,
									photos.getInt(photos.getColumnIndex("filetype")) == 2,
									false);
						}
						photos.moveToNext();
					}
				}
			}

			if (photos != null) {
				photos.close();
			}

			if (isEdit) {
				dragHandle.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.VISIBLE);
			} else {
				dragHandle.setVisibility(View.GONE);
				checkBox.setVisibility(View.GONE);
			}

			double voltage = cursor.getDouble(cursor.getColumnIndex("voltage"));
			// One decimal place in the default locale, so 12.34 shows as 12.3v.
			tvVolts.setText(String.format("%.1f", voltage) + "v");

			ivBattery.setTag(cameraID);
			ivBattery.setOnClickListener(cl);
			int iRes = cursor.getInt(cursor.getColumnIndex("battery"));
			// Levels 1 to 5 pick their own icon; any other value shows battery1.
			switch (iRes) {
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
			default:
				ivBattery.setImageResource(R.drawable.battery1);
				break;

			}

			ivSignal.setTag(cameraID);
			ivSignal.setOnClickListener(cl);
			iRes = cursor.getInt(cursor.getColumnIndex("signal"));
			// Any value outside 1 to 5, including 0, shows signal0.
			switch (iRes) {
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
				ivSignal.setImageResource(R.drawable.signal0);
				break;

			}

			checkBox.setTag(cameraID);

			// The new listener replaces the one from the row's earlier camera before setChecked
			// runs. Any callback it fires then updates map and checkID only for this camera.
			checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							map.put(cameraID, true);
							if (hasID(cameraID) == false) {
								checkID.add(cameraID);
							}
						} else {
							map.remove(cameraID);

							for (int iLoop = 0; iLoop < checkID.size(); iLoop++) {
								if (cameraID == checkID.get(iLoop)) {
									checkID.remove(iLoop);
								}
							}
						}
					}
				});
			// A recycled row shows the tick of the camera it now shows.
			checkBox.setChecked(map.containsKey(cameraID));

			ibPopupMenu.setTag(cameraID);
			ibPopupMenu.setOnClickListener(cl);

			setting.setOnClickListener(cl);
			setting.setTag(cameraID);

			refresh.setOnClickListener(cl);
			refresh.setTag(cameraID);
		}
	}
}
