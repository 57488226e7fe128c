package com.fpt.mywirelesscamera.dbmodels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*! \class FPTLog
	\brief SQL lite log services on the database
	
	\fn Use the util Log.i to log information to trace normal inforamtion and
	includes the log informational messages that log into the database.
	\fn Use the util Log.e to log information to trace errors and
	includes the log errors messages that log into the database.
	\fn Use the Log.addLog to add a entry in the database.
			Including:
			datetime: the time of the log.
			jdate:The system julian date
			error: indicator on wither its normal status or error
			message: the logged text
	\fn Use the getAll to get all the log details from database in descending order.
	\fn Use the clearAll to delete all the log details.
	\fn Use the clear to delete the log details older than the given number of days.
*/
public class FPTLog {
	private static final String TableName = "log";

	/**
	 * This overload and the one below it write the message to logcat and also store it as a normal
	 * (non-error) row. The version without a context uses the application context.
	 */
	public static void info(String message, Context context) {
		Log.i(FPTApplication.applicationID, message);
		addLog(message, false, context);
	}

	public static void info(String message) {
		Log.i(FPTApplication.applicationID, message);
		addLog(message, false, FPTApplication.getAppContext());
	}

	public static void appendLog(String text) {
		File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The path is <Pictures>/<applicationID>/camsettings.dat. Only the file is created here,
		// so the parent folder must already exist.
		String fpath = root + "/" + FPTApplication.applicationID + "/" + "camsettings" + ".dat";
		File logFile = new File(fpath);
		if (!logFile.exists()) {
			// If creating the file fails, the stack trace is printed and the append below is still
			// attempted.
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// BufferedWriter for performance, true to set append to file flag
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
			buf.append(text);
			buf.newLine();
			buf.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void error(String message, Context context) {
		// Before logging, the message is kept in FPTApplication.lastError so other code can read
		// the latest error.
		FPTApplication.lastError = message;
		Log.e(FPTApplication.applicationID, message);
		addLog(message, true, context);
	}

	public static void error(String message) {
		FPTApplication.lastError = message;
		Log.e(FPTApplication.applicationID, message);
		addLog(message, true, FPTApplication.getAppContext());
	}

	/**
	 * Every call also goes to logcat under the tag "FPT". The datetime column is local time text
	 * for display. The jdate column is the integer day that clear() compares against.
	 */
	public static void addLog(String message, boolean error, Context context) {
		Log.w("FPT", message);
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sDate = dateFormat.format(date);
		SQLiteDatabase db = FPTDBHelper.getInstance(context).getWritableDatabase();
		ContentValues cvs = new ContentValues();
		cvs.put("datetime", sDate);
		cvs.put("jdate", Utilities.getCurrentJDate());
		cvs.put("error", error ? 1 : 0);
		cvs.put("message", message);
		db.insert(TableName, null, cvs);
	}

	public static Cursor getAll() {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getReadableDatabase();
		Cursor cursor = db.query(TableName, new String[] { "_id", "datetime", "error", "message" }, null, null, null,
				null, "_id desc");
		// The cursor comes back positioned on the newest row. The caller owns it and must close
		// it.
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public static void clearAll() {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		db.delete(TableName, null, null);
	}

	public static void clear(int greaterThanDaysOld) {
		// Only rows with jdate strictly below the cutoff are deleted. Example: if the cutoff comes
		// out as 93 for 7 days, rows dated 93 through today are kept.
		int jDate = Utilities.getTodayPlusDaysJDate(-greaterThanDaysOld);
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		db.delete(TableName, "jdate < ?", new String[] { String.valueOf(jDate) });
	}
}
