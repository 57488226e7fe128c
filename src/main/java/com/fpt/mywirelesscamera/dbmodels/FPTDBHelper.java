/*
 * Owns the app's SQLite database through one shared SQLiteOpenHelper that table classes such as
 * Cameras reach with getInstance. A fresh install creates the base tables, seeds settings, then
 * replays every numbered upgrade from version 1, so new and upgraded databases end with the same
 * schema. On an existing database SQLiteOpenHelper calls onUpgrade with the stored version. Each
 * upgrade step runs only when oldVersion is below its own number, adding columns, a table or a
 * settings row and filling values into rows that already exist.
 */
package com.fpt.mywirelesscamera.dbmodels;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.utils.Utilities;

public class FPTDBHelper extends SQLiteOpenHelper {
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open; a new step has to
   * be called from onUpgrade and guarded by its own version, and onCreate then runs it as well
   * because it upgrades up to this value.
   */
  public static final int DATABASE_VERSION = 10;

  private static FPTDBHelper helperInstance = null;

  /**
   * Synchronized so concurrent first calls build only one helper; keeping the application context
   * stops the singleton from holding on to the caller's context.
   */
  public static synchronized FPTDBHelper getInstance(Context context) {
    if (helperInstance == null) {
      helperInstance = new FPTDBHelper(context.getApplicationContext());
    }
    return helperInstance;
  }

  private FPTDBHelper(Context context) {
    super(context, FPTApplication.DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The base schema is the version-1 layout; send_sms, dragsort, features, camera_features and
    // the later photos columns exist only after the upgrade steps run.
    createTables(db);
    Settings.initialize(db);

    /* Run Upgrades */
    int oldVersion = 1;
    int newVersion = DATABASE_VERSION;
    // Replaying from version 1 runs every upgrade step on the freshly created tables, so the
    // result matches a database upgraded one step at a time.
    onUpgrade(db, oldVersion, newVersion);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Steps run in ascending order and each checks oldVersion itself, so from version 6 only the
    // steps for 7 to 10 do any work; new steps belong at the end of this list.
    Upgrade0002(db, oldVersion, newVersion);
    Upgrade0003(db, oldVersion, newVersion);
    Upgrade0004(db, oldVersion, newVersion);
    Upgrade0005(db, oldVersion, newVersion);
    Upgrade0006(db, oldVersion, newVersion);
    Upgrade0007(db, oldVersion, newVersion);
    Upgrade0008(db, oldVersion, newVersion);
    Upgrade0009(db, oldVersion, newVersion);
    Upgrade0010(db, oldVersion, newVersion);
  }

  /**
   * Left empty so opening with a lower version than the stored one keeps the data as it is,
   * instead of SQLiteOpenHelper's default of throwing.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public void createTables(SQLiteDatabase db) {
    String sql = "";

    /* ------------------
     * LOGIN
     * ------------------ */
    sql = "create table access_codes (" +
        "_id integer primary key autoincrement, " +
        " acct_id text not null default ''," +
        " access_code text not null default ''," +
        " status integer default 0" +
        ") ";
    db.execSQL(sql);

    /* ------------------
     * SETTINGS
     * ------------------ */
    sql = "create table settings (" +
        "_id integer primary key autoincrement, " +
        " key text not null default ''," +
        " value text not null default ''" +
        ") ";
    db.execSQL(sql);

    /* ------------------
     * CAMERAS
     * ------------------ */
    sql = "create table cameras (" +
        "_id integer primary key, " +
        " active integer default 0," +
        " description text not null default ''," +
        " module_id text not null default ''," +
        " model text not null default ''," +
        " acct_id integer default 0," +
        " admin_rights integer default 0," +
        " photo_notifications integer default 0," +
        " status_rpt_notifications integer default 0," +
        " battery integer default 0," +
        " voltage real default 0," +
        " signal integer default 0," +
        " sd_size real default 0," +
        " sd_freespace real default 0," +
        " temperature text not null default ''," +
        " firmware text not null default ''," +
        " ip_address text not null default ''," +
        " photos_mtd integer not null default 0," +
        " photos_lifetime integer not null default 0," +
        " phone text not null default ''," +
        " status_msg text not null default ''," +
        " status_date text not null default ''," +
        " jdate_rpt_downloaded integer default 0," +
        " settings text default ''" +
        ")";
    // _id has no autoincrement; importCameras supplies the camera id itself when inserting.
    db.execSQL(sql);

    /* ------------------
     * PHOTOS
     * ------------------ */
    sql = "create table photos (" +
        "_id integer primary key, " +
        " camera_id integer default 0," +
        " hi_res integer default 0," +
        " datetime text not null default ''," +
        " jdate integer default 0," +
        " new integer default 0" +
        ") ";
    db.execSQL(sql);

    /* ------------------
     * APP LOG
     * ------------------ */
    sql = "create table log (" +
        "_id integer primary key autoincrement, " +
        " datetime text not null default ''," +
        " jdate integer default 0," +
        " error integer default 0," +
        " message text not null default ''" +
        ") ";
    db.execSQL(sql);
  }

  /**
   * Uses if exists for each listed table, so a table absent from the database raises no error.
   */
  private void dropAllTables(SQLiteDatabase db) {
    String[] tables = new String[]{
        "access_codes",
        "settings",
        "cameras",
        "photos",
        "log"
    };

    for (String tableName : tables) {
      String sql = "drop table if exists " + tableName;
      db.execSQL(sql);
    }
  }

  /* ------------------------------------------------------------------------
   * UPGRADE 0002
   * ------------------------------------------------------------------------ */
  private void Upgrade0002(SQLiteDatabase db, int oldVersion, int newVersion) {
    final String PHOTOS = "photos";
    final String ARCHIVE = "archive";
    final String DOWNLOAD_DATE = "download_date";

    // The new columns have no default, so existing photos are given archive 0 and today's jdate as
    // their download date.
    if (oldVersion < 2) {
      String sql = "alter table " + PHOTOS + " add column " + ARCHIVE + " integer ";
      db.execSQL(sql);

      sql = "alter table " + PHOTOS + " add column " + DOWNLOAD_DATE + " integer ";
      db.execSQL(sql);

      int currentjdate = Utilities.getCurrentJDate();

      ContentValues cv = new ContentValues();
      cv.put(ARCHIVE, 0);
      cv.put(DOWNLOAD_DATE, currentjdate);
      db.update(PHOTOS, cv, null, null);
    }
  }

  /* ------------------------------------------------------------------------
   * Upgrade0003
   * ------------------------------------------------------------------------ */
  private void Upgrade0003(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 3) {
      String sql = "create table camera_features (" +
          "_id integer primary key autoincrement, " +
          " camera_id integer default 0," +
          " description text not null default ''," +
          " type integer default 0," +
          " sms_value text not null default ''," +
          " api_action integer default 0," +
          " requires_admin integer default 0" +
          ") ";
      db.execSQL(sql);
    }
  }

  /* ------------------------------------------------------------------------
   * Upgrade0004 - Add SendSMS
   * ------------------------------------------------------------------------ */
  private void Upgrade0004(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The column default gives existing and future cameras send_sms 0, so no extra update follows.
    if (oldVersion < 4) {
      String sql = "alter table cameras add column send_sms integer default 0 ";
      db.execSQL(sql);
    }
  }

  /* ------------------------------------------------------------------------
   * Upgrade0005 - Add filetype, havevideo
   * ------------------------------------------------------------------------ */
  private void Upgrade0005(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 5) {
      String sql = "alter table photos add column filetype integer ";
      db.execSQL(sql);

      sql = "alter table photos add column havevideo text ";
      db.execSQL(sql);

      // Existing photos are marked as file type 1 with no video; rows inserted later get null
      // unless the insert sets these columns.
      ContentValues contentValues = new ContentValues();
      contentValues.put("filetype", 1);
      /* N for no video */
      contentValues.put("havevideo", "N");
      db.update("photos", contentValues, null, null);
    }
  }

  /* ------------------------------------------------------------------------
   * Upgrade0006 - Add newfile to photos
   * ------------------------------------------------------------------------ */
  private void Upgrade0006(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 6) {
      String sql = "alter table photos add column newfile integer ";
      db.execSQL(sql);

      ContentValues cv = new ContentValues();
      // Existing photos are marked as not new.
      cv.put("newfile", 0);
      db.update("photos", cv, null, null);
    }
  }

  /* ------------------------------------------------------------------------
   * Upgrade0007 - Add position to cameras
   * ------------------------------------------------------------------------ */
  private void Upgrade0007(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 7) {
      // Rows present at upgrade time are set to 0, while rows inserted later without a value get
      // 999 from the default; importCameras writes 0 for new cameras to keep them at the same
      // position.
      String sql = "alter table cameras add column dragsort integer default 999";
      db.execSQL(sql);

      ContentValues contentValues = new ContentValues();
      contentValues.put("dragsort", 0);
      db.update("cameras", contentValues, null, null);
    }
  }

  /* ------------------------------------------------------------------------
   * Upgrade0008 - Add features
   * ------------------------------------------------------------------------ */
  private void Upgrade0008(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 8) {
      String sql = "alter table cameras add column features text default ''";
      db.execSQL(sql);

      ContentValues contentValues = new ContentValues();
      // Existing cameras get an empty features text, the value saveFeatures later replaces.
      contentValues.put("features", "");
      db.update("cameras", contentValues, null, null);

    }
  }

  /* ------------------------------------------------------------------------
   * Upgrade0009 - Add encryption
   * ------------------------------------------------------------------------ */
  private void Upgrade0009(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 9) {
      String sql = "alter table photos add column encryption integer default 0";
      db.execSQL(sql);

      ContentValues contentValues = new ContentValues();
      contentValues.put("encryption", 0);
      // Existing photos are marked with encryption 0, the same as the column default.
      db.update("photos", contentValues, null, null);

    }
  }

  /* ------------------------------------------------------------------------
   * Upgrade0010 - Add NewPhotoWiFiOnly
   * ------------------------------------------------------------------------ */
  private void Upgrade0010(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 10) {
      // The subquery returns the existing row's _id when the key is present, so that row is
      // replaced in place with value false; when absent it returns null and a new autoincrement
      // row is added, so no duplicate key is created.
      String sql = "insert or replace into settings (_id, key, value) values ((select _id from settings where key = 'NewPhotoWiFiOnly'), 'NewPhotoWiFiOnly', 'false')";
      db.execSQL(sql);
    }
  }

}
