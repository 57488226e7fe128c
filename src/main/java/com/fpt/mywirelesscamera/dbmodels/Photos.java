package com.fpt.mywirelesscamera.dbmodels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.utils.DeleteFileUtil;
import com.fpt.mywirelesscamera.utils.StorageAccess;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.io.File;

/*! \class Photos
	\brief The class used to manage the photos cotains in the cameras
	
	\fn Use the getCameraPhotos to query all the photos of a camera, the query
			details includes
			_id, camera_id, hi_res, datetime, new, archive, filetype, havevideo, encryption, download_date, jdate
			Argument for this query is the camera_id.
			The above details will be selected in descending order of _id.
	\fn Use the getMostRecentPhotos to get the given number of most recent photos of a camera.
	\fn Use the exists to return true or false depending on whether the photoID is in the database.
	\fn Use the add to insert a photo, or update it if it already exists.
			Including:
			_id = photoID
			camera_id = cameraID
			hi_res = hiRes
			datetime = datetime 
			new = 1
			archive = 0
			filetype = fileType 
			newfile = 1
			havevideo = haveVideo, or N for a new photo without one
			encryption = 0/1
			download_date = Date which it was downloaded
			jdate = jDate from the camera.
	\fn Use the save to mark a photo as archived.
	\fn Use the delete to delete the specified photo by its ID, looking up its cameraID.
	\fn Use the delete to delete the Photo by Photo and CameraID
			Delete the videos and images of the particular photo.
	\fn Use the deletePhotosByID to delete the Photos by using the cameraID
			path = the root path with the cameraID as the folder name
			delete all the photos using the path
	\fn Use the getCameraID to get the camera by using the photoID
	\fn Use the setNew to set the new flag 
	\fn Use the setHD to set the hi_res flag 
	\fn Use the setVideo to set the video info for a particular photo
	\fn Use the markAllAsViewed to clear the new flag
			cameraID 0 updates all photos, otherwise only the photos of that camera.
	\fn Use the getNewCount to return the count of the new images using the cameraID 
	\fn Use the getCount to return the count of the photos of a camera 
*/
public class Photos {

	private static final String TableName = "photos";
	private final SQLiteDatabase db;
	
    /**
     * This database handle is opened once per instance. Only getCameraPhotos uses it; the static
     * methods fetch their own.
     */
    public Photos(Context context) {
        db = FPTDBHelper.getInstance(context).getWritableDatabase();
    }

    //listing all photos of a camera
	public Cursor getCameraPhotos(int camera_id) {
		// Rows come newest first by _id. The cursor is moved to the first row, and the caller must
		// close it.
		Cursor cursor = db.query(TableName, new String[]{
				"_id", "camera_id", "hi_res", "datetime", "new", "archive", "filetype","havevideo", "encryption","download_date","jdate"
		}, "camera_id=?", new String[]{String.valueOf(camera_id)}, null, null, "_id desc");
		if(cursor != null) cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * The count argument becomes the query LIMIT. For example, count 3 returns at most the three
	 * highest _id rows for that camera.
	 */
	public static Cursor getMostRecentPhotos(int camera_id, int count) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor cursor = db.query(TableName, new String[]{
				"_id", "camera_id", "hi_res", "datetime", "new", "archive", "filetype","havevideo", "encryption"
		}, "camera_id=?", new String[]{String.valueOf(camera_id)}, null, null, "_id desc",Integer.toString(count));
		if(cursor != null) cursor.moveToFirst();
		return cursor;
	}
	
	public static boolean exists(int photoID){
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor cursor = db.query(TableName, new String[]{"_id"}, "_id=?", new String[]{String.valueOf(photoID)}, null, null, null);
		boolean result = cursor != null && cursor.getCount() > 0;
		if(cursor != null) cursor.close();
		return result;
	}
	
	/**
	 * This is an upsert keyed on photoID. On both insert and update it sets new=1, archive=0 and
	 * download_date=today. So re-adding an archived photo clears its archive flag and restarts its
	 * purge age.
	 */
	public static void add(int photoID, int cameraID, String datetime, int jDate, boolean hiRes, int fileType, String haveVideo, boolean encrypted) {
		int today = Utilities.getCurrentJDate();
		ContentValues cvs = new ContentValues();
		cvs.put("camera_id", cameraID);
		cvs.put("hi_res", hiRes ? 1 : 0);
		cvs.put("datetime", datetime);
		cvs.put("jdate", jDate);
		cvs.put("download_date", today);
		cvs.put("new", 1);
		cvs.put("archive", 0);
		cvs.put("filetype", fileType);
		cvs.put("newfile", 1);
		cvs.put("encryption", encrypted ? 1 : 0);
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		// The existence check and the write are two separate statements.
		if(!exists(photoID)) {
			// _id is put only on the insert path, so an update never changes the key.
			cvs.put("_id", photoID);
			if(TextUtils.isEmpty(haveVideo)) {
				cvs.put("havevideo", "N");
 			} else {
				cvs.put("havevideo", haveVideo);
			}
			db.insert(TableName, null, cvs);
		} else {
			// On update, an empty haveVideo leaves the stored value alone. A new row gets "N"
			// instead.
			if(!TextUtils.isEmpty(haveVideo)) {
				cvs.put("havevideo", haveVideo);
			}
			db.update(TableName, cvs, "_id=?", new String[]{String.valueOf(photoID)});
		}
	}

	/**
	 * An archived photo is excluded from getPhotosForPurging until add() resets the flag.
	 */
	public static void save(int photoID) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		ContentValues cvs = new ContentValues();
		cvs.put("archive", 1);
		db.update(TableName, cvs, "_id=?", new String[]{String.valueOf(photoID)});
	}

	/**
	 * If the photo has no row, getCameraID returns 0, and the file deletions below then target
	 * camera 0.
	 */
	public static void delete(int photoID) {
		int cameraID = getCameraID(photoID);
		delete(cameraID, photoID);
	}
	public static void delete(int cameraID, int photoID) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		// The row is removed first. The photo file and the video file are then deleted separately
		// through StorageAccess.
		db.delete(TableName, "_id = "+ photoID, null);
		StorageAccess.deletePhoto(cameraID, photoID);
		StorageAccess.deleteVideo(cameraID, photoID);
	}
	/**
	 * This removes every row for the camera and then the whole folder
	 * <Pictures>/<applicationID>/<cameraID>.
	 */
	public static void deletePhotosByID(int cameraID){
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		db.delete(TableName, "camera_id=?", new String[]{String.valueOf(cameraID)});
		File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String path = root + "/" + FPTApplication.applicationID + "/" + String.valueOf(cameraID);
		DeleteFileUtil.deleteDirectory(path);
	}
	public static int getCameraID(int photoID) {
		// Returns 0 when no row matches or the query gives no cursor.
		int cameraID = 0;
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor cursor = db.query(TableName, new String[]{"_id", "camera_id"}, "_id=?",new String[]{String.valueOf(photoID)}, null, null, null);
		if(cursor != null){
			if (cursor.moveToFirst()) {
				cameraID = cursor.getInt(cursor.getColumnIndex("camera_id"));
			}
			cursor.close();
		}
		return cameraID;
	}
	
	//set new flag
	public static void setNew(int photoID, boolean newImage) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		ContentValues cvs = new ContentValues();
		cvs.put("new", newImage ? 1 : 0);
		db.update(TableName, cvs, "_id=?", new String[]{String.valueOf(photoID)});
	}
	
	public static void setHD(int photoID, int hiRes) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		ContentValues cvs = new ContentValues();
		cvs.put("hi_res", hiRes);
		db.update(TableName, cvs, "_id=?", new String[]{String.valueOf(photoID)});
	}

	public static void setVideo(int photoID, String video) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		ContentValues cvs = new ContentValues();
		cvs.put("havevideo", video);
		db.update(TableName, cvs, "_id=?", new String[]{String.valueOf(photoID)});
	}

	public static void markAllAsViewed(int cameraID) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		String whereClause = null;
		String[] whereArgs = null;
		ContentValues cvs = new ContentValues();
		cvs.put("new", 0);
		// cameraID 0 means every camera: a null where clause updates all rows. Any other value
		// limits the update to that camera.
		if(cameraID == 0) {
			db.update(TableName, cvs, whereClause, whereArgs);
		} else {
			whereClause = "camera_id=?";
			whereArgs = new String[]{String.valueOf(cameraID)};
			db.update(TableName, cvs, whereClause, whereArgs);
		}
	}

	/**
	 * This counts only rows with new=1, archived ones included. It gives the same result as
	 * getNewPhotoCount.
	 */
	public static int getNewCount(int cameraID) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor c = db.rawQuery("select count(*) from "+TableName+" where camera_id="+String.valueOf(cameraID)+" and new=1", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * This counts all rows for the camera, whatever their new or archive flags.
	 */
	public static int getCount(int cameraID) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor c = db.rawQuery("select count(*) from "+TableName+" where camera_id="+String.valueOf(cameraID), null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}


	/**
	 * This selects unarchived photos whose download_date is strictly before purgeDate. Rows are
	 * ordered by camera and then by _id, so each camera's photos come together. The cursor starts
	 * on the first row and the caller must close it.
	 */
	public static Cursor getPhotosForPurging(int purgeDate) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor c = db.query(TableName, new String[]{
				"_id", "camera_id"
		}, "download_date < ? and archive = 0", new String[]{String.valueOf(purgeDate)}, null, null, "camera_id, _id");
		if(c != null) c.moveToFirst();
		return c;
	}

	public static int getNewPhotoCount(int cameraID) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor c = db.rawQuery("select count(*) from "+TableName+" where new  = 1 and " +
				"camera_id="+String.valueOf(cameraID), null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * Unlike markAllAsViewed, cameraID 0 here matches only rows whose camera_id is 0.
	 */
	public static void markPhoneNotNew(int cameraID) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		ContentValues cvs = new ContentValues();
		cvs.put("new", 0);
		db.update(TableName, cvs, "camera_id=?", new String[] {String.valueOf(cameraID)});

	}

	/**
	 * A missing row gives false. Only a stored value of exactly 1 counts as encrypted.
	 */
	public static boolean getIsEncryption(int photoID){
		int result = 0;
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		String selection = "_id = ?";
		String[] selectionArgs = {String.valueOf(photoID)};
		String columns[] = new String[]{"_id", "encryption"};
		Cursor cursor = db.query(TableName, columns,selection , selectionArgs , null, null, null);
		if(cursor!= null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) result = cursor.getInt(cursor.getColumnIndex("encryption"));
			cursor.close();
		}
		return (result==1);
	}
}
