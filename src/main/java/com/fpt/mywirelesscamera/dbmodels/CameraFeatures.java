package com.fpt.mywirelesscamera.dbmodels;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fpt.mywirelesscamera.FPTApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extra actions a camera offers (camera_features table), as the server lists them for it.
 */
public class CameraFeatures {
	private static final String TableName = "camera_features";

	/**
	 * Replaces the camera's rows with the given features. A null array only clears them.
	 */
	public static void addFeatures(int cameraID, JSONArray features) throws JSONException {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		db.delete(TableName, "camera_id=?", new String[]{String.valueOf(cameraID)});
		for (int i = 0; features != null && i < features.length(); i++) {
			JSONObject feature = features.getJSONObject(i);
			ContentValues cv = new ContentValues();
			cv.put("camera_id", cameraID);
			cv.put("description", feature.optString("description"));
			cv.put("type", feature.optInt("type"));
			cv.put("sms_value", feature.optString("sms_value"));
			cv.put("api_action", feature.optInt("api_action"));
			cv.put("requires_admin", feature.optInt("requires_admin"));
			db.insert(TableName, null, cv);
		}
	}

	/**
	 * The camera's features of one type; rows that require admin rights only when canAdmin.
	 */
	public static Cursor getFeatures(int cameraID, int type, boolean canAdmin) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		String where = "camera_id=? and type=?" + (canAdmin ? "" : " and requires_admin=0");
		return db.query(TableName, null, where, new String[]{String.valueOf(cameraID), String.valueOf(type)}, null, null, "_id");
	}
}
