/*
 * Keeps application settings as key/value text rows in the "settings" table of the shared
 * FPTDBHelper database. The typed getters and setters all go through private helpers: setString
 * writes a row with insert-or-replace, getString reads one with a fallback default, and the
 * integer and boolean wrappers convert the stored text. The AES key, the selected camera ID and
 * the selected camera description are also cached in static fields of FPTApplication. Their
 * getters query the database only while the cached value is empty, or -1 for the camera ID.
 * initialize seeds defaults for six keys using whichever database handle it is given.
 */
package com.fpt.mywirelesscamera.dbmodels;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fpt.mywirelesscamera.FPTApplication;

/**
 *Defined the default values for the datdbase
 * Stores the AES key.
 * Set the Camera ID and description allocated
 * Settings of the Photo viewer section
 * UX hints and details used in the application
 */
public class Settings {

	private static final String TableName = "settings";
	
	/**
	 * Works on the database passed in rather than the helper singleton. SET_NAME and SET_VALUE are
	 * paired by index, and the loop runs to SET_NAME.length, so both arrays must stay the same
	 * length.
	 */
	public static void initialize(SQLiteDatabase db) {
		final String[] SET_NAME = new String[] {
			"NewPhotoAutoDownload",
			"NewPhotoWiFiOnly",
			"NewPhotoShowNotification",
			"NewPhotoPlaySound",
			"SinglePhotoConfirmDelete",
			"SinglePhotoConfirmHiResRequest"
		};
		final String[] SET_VALUE = new String[] {
			String.valueOf(true),
			String.valueOf(false),
			String.valueOf(true),
			String.valueOf(true),
			String.valueOf(true),
			String.valueOf(true)
		};
		String sql;
		for (int i=0; i<SET_NAME.length; i++) {
			// Calling this replaces the value of each listed key with its default even when the
			// row already exists. The subselect reuses that row's _id so the replace lands on it
			// instead of adding a second row for the key; when the key is absent, the subselect
			// gives NULL for _id.
			sql = "insert or replace into "+TableName+" (_id, key, value) values ((select _id from settings where key = '"+SET_NAME[i]+"'), '"+SET_NAME[i]+"', '"+SET_VALUE[i]+"')";
			db.execSQL(sql);
		}
	}

	private static void setString(String key, String value) {
		// A null value is stored as "", so a later getBoolean reads false and getInteger reads 0.
		if (value==null) value = "";
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		// Uses the same _id-reusing pattern as initialize, but with bound arguments. That is why
		// the key appears twice in the argument array: once for the subselect and once for the key
		// column.
		String sql = "insert or replace into "+TableName+" (_id, key, value) values ((select _id from settings where key = ?), ?, ?)";
		db.execSQL(sql, new Object[]{key, key, value});
	}
	
	private static String getString(String key) {
		return getString(key, "");
	}
	
	/**
	 * def is returned only when no row matches. A row that holds "" returns "", not def. The
	 * cursor is closed before returning.
	 */
	private static String getString(String key, String def) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getReadableDatabase();
		Cursor cursor = db.query(TableName, new String[]{"key", "value"}, "key=?", new String[]{key}, null,null,null);
		String res = def;
		if (cursor != null){
			if (cursor.moveToFirst()) {
				res = cursor.getString(cursor.getColumnIndex("value"));
			}
			cursor.close();
		}
		return res;
	}
	
	private static void setInteger(String key, int value) {
		setString(key, String.valueOf(value));
	}

	/**
	 * A missing, empty or non-numeric value all give 0. For example, "12a" throws
	 * NumberFormatException and yields 0.
	 */
	private static int getInteger(String key) {
		int res = 0;
		String value = getString(key);
		if(!value.isEmpty()) {
			try {
				res = Integer.parseInt(value);
			} catch(NumberFormatException ex) {
				res = 0;
			}
		}
		return res;
	}
	
	public static void setBoolean(String key, boolean value) {
		setString(key, String.valueOf(value));
	}

	/**
	 * Boolean.parseBoolean gives true only for "true", ignoring case. A missing key reads as "",
	 * which gives false.
	 */
	public static boolean getBoolean(String key) {
		String value = getString(key);
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * The default is turned into text and parsed back, so it takes effect only when the key has no
	 * row.
	 */
	public static boolean getBoolean(String key, boolean def) {
		String value = getString(key, String.valueOf(def));
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * Both the cache and the database are written only when the new key differs from the cached
	 * one.
	 */
	public static void setAESKey(String aes) {
		if(!aes.equals(FPTApplication.aesKey)) {
			FPTApplication.aesKey = aes;
			setString("AESKey", aes);
		}
	}

	/**
	 * Loads the key lazily. If no row exists, the cache stays empty and every call queries the
	 * database again.
	 */
	public static String getAESKey() {
		if(FPTApplication.aesKey.isEmpty()) {
			String aes = getString("AESKey");
			FPTApplication.aesKey = aes;
		}
		return FPTApplication.aesKey;
	}
	
	public static void setMobileID(int value) {
		setInteger("MobileID", value);
	}	
	
	public static int getMobileID() {
		return getInteger("MobileID");
	}
	
	public static void setGCMRegistrationID(String value) {
		setString("GCMRegistrationID", value);
	}
	
	public static String getGCMRegistrationID() {
		return getString("GCMRegistrationID");
	}

	public static void setGCMRegisteredAppVersion(int value) {
		setInteger("GCMRegisteredAppVersion", value);
	}	
	
	public static int getGCMRegisteredAppVersion() {
		return getInteger("GCMRegisteredAppVersion");
	}

	public static void setUpdateWirelessServer(boolean value) {
		setBoolean("UpdateWirelessServer", value);
	}	
	
	public static boolean getUpdateWirelessServer() {
		return getBoolean("UpdateWirelessServer");
	}

	public static void setNeedToAuthenticate(boolean value) {
		setBoolean("NeedToAuthenticate", value);
	}	
	
	public static boolean getNeedToAuthenticate() {
		return getBoolean("NeedToAuthenticate");
	}

	public static void setShowSystemLog(boolean value) {
		setBoolean("ShowSystemLog", value);
	}	
	
	public static boolean getShowSystemLog() {
		return getBoolean("ShowSystemLog");
	}

	public static void setNewPhotoAutoDownloadPerCamera(boolean value) {
		setBoolean("NewPhotoAutoDownloadPerCamera", value);
	}	
	
	public static boolean getNewPhotoAutoDownloadPerCamera() {
		return getBoolean("NewPhotoAutoDownloadPerCamera");
	}

	public static void setNewPhotoAutoDownload(boolean value) {
		setBoolean("NewPhotoAutoDownload", value);
	}	
	
	public static boolean getNewPhotoAutoDownload() {
		return getBoolean("NewPhotoAutoDownload");
	}

	/**
	 * The key is the camera ID followed by "-AutoDownload"; for example, camera 7 uses
	 * "7-AutoDownload".
	 */
	public static void setAutoDownload(int cameraID, boolean value) {
		setBoolean(String.valueOf(cameraID)+"-AutoDownload", value);
	}	
	
	/**
	 * The global NewPhotoAutoDownload value is the result unless NewPhotoAutoDownloadPerCamera is
	 * true. In that case the per-camera key is read, falling back to the global value when it is
	 * missing. For example, global true, per-camera on and no "7-AutoDownload" row gives true.
	 */
	public static boolean getAutoDownload(int cameraID) {
		boolean ad = getNewPhotoAutoDownload();
		if(getNewPhotoAutoDownloadPerCamera()) {
			ad = getBoolean(String.valueOf(cameraID)+"-AutoDownload", ad);
		}
		return ad;
	}

	public static void setNewPhotoWiFiOnly(boolean value) {
		setBoolean("NewPhotoWiFiOnly", value);
	}	
	
	public static boolean getNewPhotoWiFiOnly() {
		return getBoolean("NewPhotoWiFiOnly");
	}

	/**
	 * Updates the cache, stores the ID, then looks up and stores the matching camera description,
	 * so the ID and description are saved together.
	 */
	public static void setSelectedCameraID(int value) {
		FPTApplication.selectedCameraID = value;
		setInteger("SelectedCameraID", value);
		String desc = Cameras.getDescription(value);
		Settings.setSelectedCameraDesc(desc);
	}	
		
	/**
	 * -1 marks "not loaded yet". A missing row reads as 0 and is cached, so later calls skip the
	 * database.
	 */
	public static int getSelectedCameraID() {
		if(FPTApplication.selectedCameraID == -1) {
			int selID = getInteger("SelectedCameraID");
			FPTApplication.selectedCameraID = selID;
		}
		return FPTApplication.selectedCameraID;
	}

	public static void setSelectedCameraDesc(String value) {
		FPTApplication.selectedCameraDesc = value;
		setString("SelectedCameraDesc", value);
	}	
		
	/**
	 * Like getAESKey, an empty cache triggers a read, and a missing row keeps the cache empty, so
	 * the read repeats on each call.
	 */
	public static String getSelectedCameraDesc() {
		if(FPTApplication.selectedCameraDesc.isEmpty()) {
			String d = getString("SelectedCameraDesc");
			FPTApplication.selectedCameraDesc = d;
		}
		return FPTApplication.selectedCameraDesc;
	}

	public static void setPhotoViewerGridMode(boolean value) {
		setBoolean("PhotoViewerGridMode", value);
	}	
	
	public static boolean getPhotoViewerGridMode() {
		return getBoolean("PhotoViewerGridMode");
	}

	public static void setSinglePhotoConfirmDelete(boolean value) {
		setBoolean("SinglePhotoConfirmDelete", value);
	}	
	
	public static boolean getSinglePhotoConfirmDelete() {
		return getBoolean("SinglePhotoConfirmDelete");
	}

	public static void setSinglePhotoConfirmHiResRequest(boolean value) {
		setBoolean("SinglePhotoConfirmHiResRequest", value);
	}	
	
	public static boolean getSinglePhotoConfirmHiResRequest() {
		return getBoolean("SinglePhotoConfirmHiResRequest");
	}

	public static void setSinglePhotoConfirmVideoRequest(boolean value) {
		setBoolean("SinglePhotoConfirmVideoRequest", value);
	}	
	
	public static boolean getSinglePhotoConfirmVideoRequest() {
		return getBoolean("SinglePhotoConfirmVideoRequest");
	}

	public static void setUserHasOpenedDrawer(boolean value) {
		setBoolean("UserHasOpenedDrawer", value);
	}	
	
	public static boolean getUserHasOpenedDrawer() {
		return getBoolean("UserHasOpenedDrawer");
	}

	public static void setPhotoDownloadCount(int value) {
		setInteger("PhotoDownloadCount", value);
	}	
	
	public static int getPhotoDownloadCount() {
		return getInteger("PhotoDownloadCount");
	}
	
	/**
	 * Reads the count and writes it back in two separate database calls. For example, a stored 4
	 * becomes 5, which is saved and returned. An unset count starts from 0, so the first call
	 * returns 1.
	 */
	public static int incPhotoDownloadCount() {
		int count = getPhotoDownloadCount();
		count++;
		setPhotoDownloadCount(count);
		return count;
	}

	public static void setConvertedTinyFolders(boolean value) {
		setBoolean("ConvertedTinyFolders", value);
	}	
	
	public static boolean getConvertedTinyFolders() {
		return getBoolean("ConvertedTinyFolders");
	}

	public static void setUserSelectedAuth(boolean value) {
		setBoolean("UserSelectedAuth", value);
	}	
	
	public static boolean getUserSelectedAuth() {
		return getBoolean("UserSelectedAuth");
	}

	public static void setUserAddedAuth(boolean value) {
		setBoolean("UserAddedAuth", value);
	}	
	
	public static boolean getUserAddedAuth() {
		return getBoolean("UserAddedAuth");
	}

	public static void setUserHasAuthenticated(boolean value) {
		setBoolean("UserHasAuthenticated", value);
	}	
	
	public static boolean getUserHasAuthenticated() {
		return getBoolean("UserHasAuthenticated");
	}

	public static void setUserHasLongClickedPhoto(boolean value) {
		setBoolean("UserHasLongClickedPhoto", value);
	}	
	
	public static boolean getUserHasLongClickedPhoto() {
		return getBoolean("UserHasLongClickedPhoto");
	}

	public static void setUserHasTappedToSelectPhoto(boolean value) {
		setBoolean("UserHasTappedToSelectPhoto", value);
	}	
	
	public static boolean getUserHasTappedToSelectPhoto() {
		return getBoolean("UserHasTappedToSelectPhoto");
	}

	public static void setUserHasTappedToViewFullPhoto(boolean value) {
		setBoolean("UserHasTappedToViewFullPhoto", value);
	}	
	
	public static boolean getUserHasTappedToViewFullPhoto() {
		return getBoolean("UserHasTappedToViewFullPhoto");
	}

	public static void setUserHasDoubleTappedPhoto(boolean value) {
		setBoolean("UserHasDoubleTappedPhoto", value);
	}	
	
	public static boolean getUserHasDoubleTappedPhoto() {
		return getBoolean("UserHasDoubleTappedPhoto");
	}

	public static void setAutoPurgeDays(int value) {
		setInteger("AutoPurgeDays", value);
	}	
	
	/**
	 * An unset or non-numeric value reads as 0 through getInteger.
	 */
	public static int getAutoPurgeDays() {
		return getInteger("AutoPurgeDays");
	}

	public static void setLastAutoPurgeDate(int value) {
		setInteger("LastAutoPurgeDate", value);
	}	
	
	public static int getLastAutoPurgeDate() {
		return getInteger("LastAutoPurgeDate");
	}

	public static void setLastAccessDeniedDate(int value) {
		setInteger("LastAccessDeniedDate", value);
	}	
	
	public static int getLastAccessDeniedDate() {
		return getInteger("LastAccessDeniedDate");
	}

	public static void setMEID(String value) {
		setString("MEID", value);
	}
	
	public static String getMEID() {
		return getString("MEID");
	}
}
