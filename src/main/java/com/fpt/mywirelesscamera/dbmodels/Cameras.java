/*
 * Reads and writes rows of the SQLite cameras table, one row per camera keyed by its numeric _id.
 * Instance methods share the writable database opened in the constructor, while static helpers
 * fetch it again on each call through the FPTDBHelper singleton and the application context.
 * importCameras merges a JSON array of cameras into the table and hands each camera's features to
 * CameraFeatures, and updateStatus stores a status report. Getters return either single values,
 * with empty or false defaults when no row matches, or cursors already moved to their first row
 * that the caller must close. The active column gates several lookups: 1 marks cameras listed and
 * counted, and 2 is counted as inactive.
 */
package com.fpt.mywirelesscamera.dbmodels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cameras {
  private static final String TableName = "cameras";
  /**
   * Writable handle taken once from the shared helper and used by every instance method; the
   * helper owns the database, and it is never closed here.
   */
  private final SQLiteDatabase db;

  public Cameras(Context context) {
    FPTDBHelper helperInstance = FPTDBHelper.getInstance(context);
    db = helperInstance.getWritableDatabase();
  }

  /* ------------------------------------------------------------------------
   * incNotifications
   * ------------------------------------------------------------------------ */
  public void incNotifications(int cameraID, String notificationType) {
    // getCameras(int) returns a cursor already on its first row and limited to active cameras, so
    // an inactive or unknown id gives an empty cursor that sits after the last row.
    Cursor cursor = getCameras(cameraID);
    int notifies;

    if (cursor != null && cursor.isAfterLast()) {
      // No active camera with this id: nothing to count.
      cursor.close();
    } else if (cursor != null) {
      // notificationType is a column name, so it must be one of getCameras' default columns, such
      // as photo_notifications or status_rpt_notifications; a stored count of 3 is written back as
      // 4 through setNotifications.
      notifies = cursor.getInt(cursor.getColumnIndex(notificationType));
      cursor.close();
      notifies++;
      setNotifications(cameraID, notifies, notificationType);
    }
  }

  /* ------------------------------------------------------------------------
   * setNotifications
   * ------------------------------------------------------------------------ */
  public void setNotifications(int cameraID, int _notifies, String notificationType) {
    ContentValues contentValues = new ContentValues();

    // The notification type is used as the column name, and only the row whose _id matches is
    // updated; an unknown id changes nothing.
    contentValues.put(notificationType, _notifies);
    db.update(TableName, contentValues, "_id=?", new String[]{String.valueOf(cameraID)});
  }

  /* ------------------------------------------------------------------------
   * clearNotifications
   * ------------------------------------------------------------------------ */
  public void clearNotifications(String notificationType) {
    ContentValues contentValues = new ContentValues();

    contentValues.put(notificationType, 0);
    // A null where clause resets this counter on every row, active or not.
    db.update(TableName, contentValues, null, null);
  }

  /* ------------------------------------------------------------------------
   * saveSettings 
   * ------------------------------------------------------------------------ */
  public static void saveSettings(int cameraID, String settings) {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    ContentValues cv = new ContentValues();

    cv.put("settings", settings);
    // Replaces the whole settings text of one camera; getCameraSettings reads it back, and an
    // unknown id changes nothing.
    db.update(TableName, cv, "_id=?", new String[]{String.valueOf(cameraID)});
  }

  /* ------------------------------------------------------------------------
   * saveFeatures
   * ------------------------------------------------------------------------ */
  public static void saveFeatures(int cameraID, String features) {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    ContentValues cv = new ContentValues();

    cv.put("features", features);
    // Replaces the whole features text of one camera, the column that getCameraFeatures returns.
    db.update(TableName, cv, "_id=?", new String[]{String.valueOf(cameraID)});
  }

  /* ------------------------------------------------------------------------
   * saveActive
   * ------------------------------------------------------------------------ */
  public static void saveActive(int cameraID, int active) {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    ContentValues cv = new ContentValues();

    cv.put("active", active);
    // The flag is stored as given; getCameraCount counts 1 and getInactiveCameraCount counts 2, so
    // any other value leaves the camera out of both counts.
    db.update(TableName, cv, "_id=?", new String[]{String.valueOf(cameraID)});
  }

  /* ------------------------------------------------------------------------
   * import
   * ------------------------------------------------------------------------ */
  public void importCameras(final JSONArray cameras) {
    ContentValues cv = new ContentValues();
    int camID;
    String description;

    // Admin rights are first withdrawn from every stored camera and given back below only to
    // cameras in this array, so a camera missing from the import stays in the table without admin
    // rights.
    cv.clear();
    cv.put("admin_rights", 0);
    db.update(TableName, cv, null, null);

    for (int i = 0; i < cameras.length(); i++) {
      try {
        JSONObject camera = cameras.getJSONObject(i);

        /* ------------------
         * set the decription
         * ------------------ */
        description = camera.getString("description");
        // An empty description falls back to model and module id joined by a dash, for example
        // model "M1" with module "77" gives "M1 - 77".
        if (description.isEmpty()) {
          description = camera.getString("model") + " - " + camera.getString("module_id");
        }

        camID = camera.getInt("id");
        // The values are cleared for each camera so the defaults set for a previous new camera do
        // not carry into this row.
        cv.clear();
        cv.put("_id", camID);

        if (!exists(camID)) {
          /* --------------------------------------------
           * new camera added with default values (sort
           * position 0); existing rows keep their drag order.
           * description, module_id, model are set below.
           * -------------------------------------------- */
          cv.put("active", 1);
          cv.put("acct_id", 0);
          cv.put("dragsort", "0");
        }

        cv.put("module_id", camera.getString("module_id"));
        cv.put("model", camera.getString("model"));
        cv.put("description", description);
        cv.put("admin_rights", 1);

        // exists is checked again here because the row is only written at this point; a camera
        // seen for the first time is inserted with its JSON id as _id.
        if (exists(camID)) {
          db.update(TableName, cv, "_id=?", new String[]{String.valueOf(camID)});
        } else {
          /* ----------------------
           * add a new camera
           * ---------------------- */
          db.insert(TableName, null, cv);
        }

        // Features are read after the row is written, so a camera whose features entry is missing
        // or malformed keeps its new or updated row but gets no features.
        JSONArray features = camera.getJSONArray("features");
        CameraFeatures.addFeatures(camID, features);

      } catch (JSONException e) {
        Log.e(FPTApplication.applicationID, "Cameras.importCameras: " + e.getMessage());
      } catch (Exception e) {
        Log.e(FPTApplication.applicationID, "Cameras.importCameras: " + e.getMessage());
      }
    }
  }

  /* ------------------------------------------------------------------------
   * exists
   * ------------------------------------------------------------------------ */
  public boolean exists(int cameraID) {
    boolean ret = false;

    // Matches on _id alone, so an inactive camera also counts as existing.
    Cursor c = db.query(TableName,
                        new String[]{"_id"},
                        "_id=?",
                        new String[]{String.valueOf(cameraID)},
                        null,
                        null,
                        null
    );

    if (c != null) {
      ret = (c.getCount() > 0);
    }

    if (c != null) {
      c.close();
    }

    return ret;
  }

  /* ------------------------------------------------------------------------
   * getCameraInfo
   * ------------------------------------------------------------------------ */
  public static String getCameraInfo(int cameraID) {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    Cursor cursor;
    String camName = "";

    String[] columns = new String[]{"_id", "model", "description"};
    String where = "(_id = ?)";
    String[] args = new String[]{String.valueOf(cameraID)};

    // Returns the description of the matching row whatever its active value; isFirst is false on
    // an empty cursor, so an unknown id leaves the empty string.
    cursor = db.query(TableName, columns, where, args, null, null, null);

    if (cursor != null) {
      cursor.moveToFirst();
      if (cursor.isFirst()) {
        camName = cursor.getString(cursor.getColumnIndex("description"));
      }

      cursor.close();
    }

    return camName;
  }

  /* ------------------------------------------------------------------------
   * getCameras - all active cameras
   * ------------------------------------------------------------------------ */
  public Cursor getCameras() {
    String where = "(active = 1)";
    // Only rows flagged 1 are returned, with the default columns and no ordering.
    return getCameras(where, null, null, null);
  }

  /* ------------------------------------------------------------------------
   * getCameras
   * ------------------------------------------------------------------------ */
  public Cursor getCameras(int cameraID) {
    // Ids of zero or below select no single camera and fall back to the list of all active
    // cameras.
    if (cameraID <= 0) {
      return getCameras();
    } else {
      String where = "(_id = ?) and (active = 1)";
      return getCameras(where, new String[]{String.valueOf(cameraID)}, null, null);
    }
  }

  /* ------------------------------------------------------------------------
   * getCameras
   * ------------------------------------------------------------------------ */
  public Cursor getCameras(String where, String[] whereArgs, String[] columns, String orderBy) {
    Cursor c;

    // A null column list falls back to id, naming, admin and notification columns; status,
    // settings and features need the dedicated getters below.
    if (columns == null) {
      columns = new String[]{"_id",
          "module_id",
          "model",
          "description",
          "admin_rights",
          "photo_notifications",
          "status_rpt_notifications"
      };
    }

    /* --------------
     * get the camera
     * -------------- */
    c = db.query(TableName, columns, where, whereArgs, null, null, orderBy);

    /* ----------------------
     * move to the first row
     * ---------------------- */
    if (c != null) {
      // The cursor comes back on its first row, or after the last when nothing matched, so callers
      // check isAfterLast before reading and must close it.
      c.moveToFirst();
    }

    return c;
  }

  /* ------------------------------------------------------------------------
   * getCameraStatus
   * ------------------------------------------------------------------------ */
  public Cursor getCameraStatus(int cameraID) {
    /* ------------------
     * get the camera
     * ------------------ */
    String where = "_id = ?";
    String[] whereArgs = new String[]{String.valueOf(cameraID)};
    String[] columns = new String[]{"_id",
        "description",
        "battery",
        "voltage",
        "signal",
        "sd_size",
        "sd_freespace",
        "temperature",
        "firmware",
        "ip_address",
        "photos_mtd",
        "photos_lifetime",
        "status_msg",
        "status_date",
        "jdate_rpt_downloaded",
        "module_id"
    };

    // Unlike getCameras, this lookup ignores the active flag, so status can be read for inactive
    // cameras too.
    Cursor c = db.query(TableName, columns, where, whereArgs, null, null, null);
    if (c != null) {
      c.moveToFirst();
    }

    return c;
  }

  /* ------------------------------------------------------------------------
   * getCameraSettings
   * ------------------------------------------------------------------------ */
  public Cursor getCameraSettings(int cameraID) {
    /* ------------------
     * get the camera
     * ------------------ */
    String where = "_id = ?";
    String[] whereArgs = new String[]{String.valueOf(cameraID)};
    String[] columns = new String[]{"_id",
        "description",
        "settings"};

    // Same single-row lookup without the active filter, returning the settings text written by
    // saveSettings.
    Cursor c = db.query(TableName, columns, where, whereArgs, null, null, null);
    if (c != null) {
      c.moveToFirst();
    }

    return c;
  }

  /* ------------------------------------------------------------------------
   * getCameraFeatures
   * ------------------------------------------------------------------------ */
  public Cursor getCameraFeatures(int cameraID) {
    /* ------------------
     * get the camera
     * ------------------ */
    String where = "_id = ?";
    String[] whereArgs = new String[]{String.valueOf(cameraID)};
    String[] columns = new String[]{"_id",
        "description",
        "features"};

    // Same single-row lookup without the active filter, returning the features text written by
    // saveFeatures.
    Cursor c = db.query(TableName, columns, where, whereArgs, null, null, null);
    if (c != null) {
      c.moveToFirst();
    }

    return c;
  }

  /* ------------------------------------------------------------------------
   * getCameraCount
   * ------------------------------------------------------------------------ */
  public static int getCameraCount() {
    int ret;
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();

    // count(*) always yields one row, so moveToFirst succeeds even with no active camera and the
    // result is then 0.
    String selectAll = "select count(*) from cameras where active=1";
    Cursor cursor = db.rawQuery(selectAll, null);

    cursor.moveToFirst();
    ret = cursor.getInt(0);
    cursor.close();

    return ret;
  }

  /* ------------------------------------------------------------------------
   * getInactiveCameraCount
   * ------------------------------------------------------------------------ */
  public static int getInactiveCameraCount() {
    int ret;
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();

    // Counts only rows with active = 2; rows with 0 fall in neither this count nor getCameraCount.
    String selectAll = "select count(*) from cameras where active=2";
    Cursor cursor = db.rawQuery(selectAll, null);

    cursor.moveToFirst();
    ret = cursor.getInt(0);
    cursor.close();

    return ret;
  }

  /* ------------------------------------------------------------------------
   * setSelectedCamera
   * ------------------------------------------------------------------------ */
  public static void setSelectedCamera() {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    Cursor cursor;

    String[] columns = new String[]{"_id"};
    String where = "active = 1";

    // No order is given, so the selected camera is whichever active row SQLite returns first, not
    // necessarily the one with the lowest dragsort.
    cursor = db.query(TableName, columns, where, null, null, null, null);

    if (cursor != null) {
      // With no active camera the selection is left as it was.
      if (cursor.moveToFirst()) {
        Settings.setSelectedCameraID(cursor.getInt(cursor.getColumnIndex("_id")));
      }
      cursor.close();
    }
  }

  /* ------------------------------------------------------------------------
   * canAdmin
   * ------------------------------------------------------------------------ */
  public static boolean canAdmin(int cameraID) {
    SQLiteDatabase db;
    Cursor cursor;
    boolean ret = false;

    // Id 0 is treated as no camera and gives false without a query.
    if (cameraID != 0) {
      db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();

      String[] columns = new String[]{"_id", "admin_rights"};
      String where = "(_id = ?) and (active = 1)";
      String[] args = new String[]{String.valueOf(cameraID)};

      cursor = db.query(TableName, columns, where, args, null, null, null);

      if (cursor != null) {
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
          // Admin needs an active row whose admin_rights is exactly 1, which importCameras sets
          // for cameras present in the latest import.
          ret = (cursor.getInt(cursor.getColumnIndex("admin_rights")) == 1);
        }

        cursor.close();
      }
    }

    return ret;
  }

  /* ------------------------------------------------------------------------
   * is4GCamera
   * ------------------------------------------------------------------------ */
  public static boolean is4GCamera(int cameraID) {
    boolean result = false;

    if (cameraID != 0) {
      String[] camera4G = new String[]{
          "GC-V4Gb",
          "GC-V4Gi",
          "GC-A4Gb",
          "GC-A4Gi",
          "GC-LRAb",
          "GC-LRAi",
          "GC-ATTxb",
          "GC-SPTb",
          "GC-SPTi",
          "GC-Z4Gb",
          "GC-Z4Gi",
          "GC-ATTxi"};
      // The model is read without the active filter, so inactive cameras are checked too.
      String mod = Cameras.getModel(cameraID);

      for (String cameraModel : camera4G) {
        // Matches when the stored model appears within a list entry, not only on an exact match.
        // An unknown camera or an empty model matches none.
        if (!mod.isEmpty() && cameraModel.contains(mod)) {
          return true;
        }
      }
    }

    return result;
  }

  /* ------------------------------------------------------------------------
   * getModuleID
   * ------------------------------------------------------------------------ */
  public static String getModuleID(int cameraID) {
    SQLiteDatabase db;
    Cursor cursor;
    String ret = "";

    db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();

    String[] columns = new String[]{"_id", "module_id"};
    String where = "_id = ?";
    String[] args = new String[]{String.valueOf(cameraID)};

    // No active filter: the module id of any stored camera is returned, or an empty string for an
    // unknown id.
    cursor = db.query(TableName, columns, where, args, null, null, null);

    if (cursor != null) {
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        ret = cursor.getString(cursor.getColumnIndex("module_id"));
      }

      cursor.close();
    }

    return ret;
  }

  /* ------------------------------------------------------------------------
   * getModel
   * ------------------------------------------------------------------------ */
  public static String getModel(int cameraID) {
    SQLiteDatabase db;
    Cursor cursor;
    String model = "";

    db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();

    String[] columns = new String[]{"_id", "model"};
    String where = "_id = ?";
    String[] args = new String[]{String.valueOf(cameraID)};

    cursor = db.query(TableName, columns, where, args, null, null, null);

    if (cursor != null) {
      cursor.moveToFirst();
      // isAfterLast right after moveToFirst means the cursor is empty, so the model keeps its
      // empty default.
      if (!cursor.isAfterLast()) {
        model = cursor.getString(cursor.getColumnIndex("model"));
      }

      cursor.close();
    }

    return model;
  }

  /* ------------------------------------------------------------------------
   * getDescription
   * ------------------------------------------------------------------------ */
  public static String getDescription(int cameraID) {
    SQLiteDatabase db;
    Cursor cursor;
    String description = "";

    db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();

    String[] columns = new String[]{"_id", "description"};
    String where = "_id = ?";
    String[] args = new String[]{String.valueOf(cameraID)};

    // Returns the stored description, which importCameras may have built from model and module id.
    cursor = db.query(TableName, columns, where, args, null, null, null);

    if (cursor != null) {
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        description = cursor.getString(cursor.getColumnIndex("description"));
      }

      cursor.close();
    }

    return description;
  }

  /* ------------------------------------------------------------------------
   * getPhone
   * ------------------------------------------------------------------------ */
  public static String getPhone(int cameraID) {
    SQLiteDatabase db;
    Cursor cursor;
    String phone = "";

    db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();

    String[] columns = new String[]{"_id", "phone"};
    String where = "_id = ?";
    String[] args = new String[]{String.valueOf(cameraID)};

    // The phone column is filled only by updateStatus, so a camera with no stored status report
    // yields its empty default.
    cursor = db.query(TableName, columns, where, args, null, null, null);

    if (cursor != null) {
      cursor.moveToFirst();
      if (!cursor.isAfterLast()) {
        phone = cursor.getString(cursor.getColumnIndex("phone"));
      }

      cursor.close();
    }

    return phone;
  }

  /* ------------------------------------------------------------------------
   * updateStatus
   * ------------------------------------------------------------------------ */
  public static void updateStatus(final JSONObject CameraStatus, int camID) {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    ContentValues cv = new ContentValues();

    // Every key is read before the single update, so a missing or mistyped key throws, is logged,
    // and leaves the whole row unchanged.
    try {
      cv.put("voltage", CameraStatus.getDouble("Voltage"));
      cv.put("battery", CameraStatus.getInt("Battery"));
      cv.put("signal", CameraStatus.getInt("Signal"));
      cv.put("sd_size", CameraStatus.getDouble("SDSize"));
      cv.put("sd_freespace", CameraStatus.getDouble("SDFree"));
      cv.put("temperature", CameraStatus.getString("Temperature"));
      cv.put("firmware", CameraStatus.getString("Firmware"));
      cv.put("ip_address", CameraStatus.getString("IPAddress"));
      cv.put("photos_mtd", CameraStatus.getInt("PhotosMTD"));
      cv.put("photos_lifetime", CameraStatus.getInt("PhotosLifetime"));
      cv.put("phone", CameraStatus.getString("Phone"));
      cv.put("status_msg", CameraStatus.getString("Message"));
      cv.put("status_date", CameraStatus.getString("StatusDate"));
      // Stamps the row with the current jdate from Utilities, which is the time of storing and
      // separate from the report's own StatusDate.
      cv.put("jdate_rpt_downloaded", Utilities.getCurrentJDate());

      db.update(TableName, cv, "_id=?", new String[]{String.valueOf(camID)});
    } catch (JSONException e) {
      Log.e(FPTApplication.applicationID, "Cameras.updateStatus: " + e.getMessage());
    } catch (Exception e) {
      Log.e(FPTApplication.applicationID, "Cameras.updateStatus: " + e.getMessage());
    }
  }

  /* ------------------------------------------------------------------------
   * setSendSMS
   * ------------------------------------------------------------------------ */
  public static void setSendSMS(int cameraID, boolean sendSMS) {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    ContentValues cv = new ContentValues();

    // Stored as 1 or 0 in the column added by Upgrade0004, whose default 0 reads back as false.
    cv.put("send_sms", sendSMS ? 1 : 0);

    db.update(TableName, cv, "_id=?", new String[]{String.valueOf(cameraID)});
  }

  /* ------------------------------------------------------------------------
   * getSendSMS
   * ------------------------------------------------------------------------ */
  public static boolean getSendSMS(int cameraID) {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    Cursor cursor;
    boolean sendsms = false;

    String[] columns = new String[]{"_id", "send_sms"};
    String where = "(_id = ?)";
    String[] args = new String[]{String.valueOf(cameraID)};

    cursor = db.query(TableName, columns, where, args, null, null, null);

    if (cursor != null) {
      cursor.moveToFirst();
      if (cursor.isFirst()) {
        // Only 1 counts as true; an unknown id leaves false.
        sendsms = (cursor.getInt(cursor.getColumnIndex("send_sms")) == 1);
      }

      cursor.close();
    }

    return sendsms;
  }

  /* ------------------------------------------------------------------------
   * updatePosition
   * ------------------------------------------------------------------------ */
  public static void updatePosition(int cameraID, int position) {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    ContentValues cv = new ContentValues();

    // The position goes into dragsort, which importCameras sets to 0 only for new cameras.
    cv.put("dragsort", position);
    db.update(TableName, cv, "_id=?", new String[]{String.valueOf(cameraID)});
  }

  /* ------------------------------------------------------------------------
   * deleteCameraByID
   * ------------------------------------------------------------------------ */
  public static void deleteCameraByID(int cameraID) {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    // Removes only the cameras row; no other table is changed here.
    db.delete(TableName, "_id=?", new String[]{String.valueOf(cameraID)});
  }

  /* ------------------------------------------------------------------------
   * deleteAllCameras
   * ------------------------------------------------------------------------ */
  public static void deleteAllCameras() {
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    // Empties the cameras table but keeps its schema.
    db.delete(TableName, null, null);
  }

}
