/*
 * Holds app-wide settings and runtime flags in static fields and fills them in when the process
 * starts. onCreate first takes the API and web addresses from preferences, or from resources when
 * none are stored, and reads more constants from resources. It then loads the chilkat native
 * library, starts a background photo purge and opens the database. It also sets up Stetho for
 * debuggable builds, permissions and crash reporting. The application context is kept statically
 * so other code can reach it through getAppContext.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.facebook.stetho.Stetho;
import com.fpt.mywirelesscamera.dbmodels.FPTDBHelper;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.nettask.AutoPurgePhotos_Task;
import com.fpt.mywirelesscamera.permission.Permission;
import com.fpt.mywirelesscamera.utils.SharePreferenceUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.reflect.Field;

public class FPTApplication extends Application {
	/**
	 * Set in onCreate and overwritten at run time by the debug tab's confirm.
	 */
	public static String API_URL;
	public static String WEB_URL;
	public static String GCM_ProjectNumber;
	public static String applicationID;
	public static String DATABASE_NAME;
	
    public static boolean mainActivityStarted = false;
    public static boolean hasShownAccessError = false;
    public static boolean hasShownDownloadError = false;
    public static Activity mainActivity = null;
    public static String  lastError = "";
    public static boolean fatalException = false;
	public static String fatalTitle = "";
    public static String fatalLastError = "";

    public static int mobileID;
    public static String eMobileID;
    public static String eApplicationID;
	public static String aesKey;
    public static int selectedCameraID;
    public static String selectedCameraDesc;

    public static String ClientID = "2";
	public static String ClientSecret = "YOUR_CLIENT_SECRET";


    @Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing MultiDex in attachBaseContext, which runs before onCreate, lets classes in
		// secondary dex files load before any app code needs them.
		MultiDex.install(this);
	}

    @Override
    public void onCreate() {
        super.onCreate();
		// The context is stored first, so the calls later in onCreate, such as the FPTLog call
		// below, can use it.
		context = getApplicationContext();
        aesKey ="";
        selectedCameraID = -1;
        selectedCameraDesc = "";
        //url
        String Purl = SharePreferenceUtils.getString("apiurl");
        String Pweb = SharePreferenceUtils.getString("weburl");
        // An empty or missing stored address picks the resource default. For example, no saved
        // apiurl gives R.string.api_url.
        if (TextUtils.isEmpty(Purl))
        API_URL = getResources().getString(R.string.api_url);
        else
            API_URL = Purl;

        if (TextUtils.isEmpty(Pweb))
            WEB_URL = getResources().getString(R.string.web_url);
        else
            WEB_URL = Pweb;
        GCM_ProjectNumber = getResources().getString(R.string.gcm_project_number);
        applicationID = getResources().getString(R.string.security_token);
		DATABASE_NAME = getResources().getString(R.string.database_name);

        try {
            System.loadLibrary("chilkat");
        } catch (Exception | UnsatisfiedLinkError ex) {
            FPTLog.error("HCOApplication.onCreate: LoadLibrary Exception: " + ex.getMessage(), context);
        }
        getOverflowMenu();

		AutoPurgePhotos_Task purge = new AutoPurgePhotos_Task();
		// Runs the purge on the shared thread pool rather than the default serial executor, so it
		// does not queue behind other AsyncTasks.
		purge.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		/* make sure we have an instance of the database */
		FPTDBHelper db = FPTDBHelper.getInstance(this);
		db.getWritableDatabase();

		//Use Stetho Lib.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			Stetho.initialize(
					Stetho.newInitializerBuilder(this)
							.enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
							.enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
							.build());
		}

		Permission.initialize();
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection clears the platform's cached permanent-menu-key flag, so the action bar
			// shows an overflow menu even on devices with a hardware menu key. If the field does
			// not exist, getDeclaredField throws and the exception is only printed.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Context getAppContext() {
		return context;
	}
	/**
	 * Assigned in onCreate; getAppContext returns null before that.
	 */
	private static Context context;
}
