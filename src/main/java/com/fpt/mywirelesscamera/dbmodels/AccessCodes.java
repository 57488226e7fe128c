package com.fpt.mywirelesscamera.dbmodels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account id / access code pairs the user entered (access_codes table). status is 0 while
 * not yet checked, 1 when the server accepted the pair and -1 when it refused it.
 */
public class AccessCodes {
	private static final String TableName = "access_codes";
	private final SQLiteDatabase db;

	public AccessCodes(Context context) {
		db = FPTDBHelper.getInstance(context).getWritableDatabase();
	}

	public long count() {
		return DatabaseUtils.queryNumEntries(db, TableName);
	}

	public Cursor getAll() {
		return db.query(TableName, null, null, null, null, null, "_id");
	}

	public long insert(String acctID, String accessCode, int status) {
		ContentValues cv = values(acctID, accessCode, status);
		return db.insert(TableName, null, cv);
	}

	public int update(long id, String acctID, String accessCode, int status) {
		return db.update(TableName, values(acctID, accessCode, status), "_id=?", new String[]{String.valueOf(id)});
	}

	public void delete(long id) {
		db.delete(TableName, "_id=?", new String[]{String.valueOf(id)});
	}

	/**
	 * Every pair as [{"acct_id": ..., "access_code": ...}], the form the authenticate request sends.
	 */
	public JSONArray getAllAsJsonArray() throws JSONException {
		JSONArray array = new JSONArray();
		Cursor c = getAll();
		while (c.moveToNext()) {
			JSONObject o = new JSONObject();
			o.put("acct_id", c.getString(c.getColumnIndex("acct_id")));
			o.put("access_code", c.getString(c.getColumnIndex("access_code")));
			array.put(o);
		}
		c.close();
		return array;
	}

	/**
	 * Stores the server's verdict, [{"acct_id": ..., "access_code": ..., "status": 1 or -1}], on the
	 * matching pairs.
	 */
	public void updateAccessStatus(JSONArray statuses) throws JSONException {
		for (int i = 0; i < statuses.length(); i++) {
			JSONObject o = statuses.getJSONObject(i);
			ContentValues cv = new ContentValues();
			cv.put("status", o.getInt("status"));
			db.update(TableName, cv, "acct_id=? and access_code=?", new String[]{o.getString("acct_id"), o.getString("access_code")});
		}
	}

	private static ContentValues values(String acctID, String accessCode, int status) {
		ContentValues cv = new ContentValues();
		cv.put("acct_id", acctID);
		cv.put("access_code", accessCode);
		cv.put("status", status);
		return cv;
	}
}
