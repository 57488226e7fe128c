/*
 * Hosts the main screen: a toolbar, a navigation drawer and a container that shows the fragment
 * chosen in the drawer. The drawer calls onNavigationDrawerItemSelected, which swaps fragments or
 * starts separate activities. Each fragment reports back through onFragmentAttached, so
 * attachedFragmentID and mTitle drive both the toolbar and the Back key. onCreate publishes this
 * instance in FPTApplication.mainActivity and runs one-time setup; onStart registers two broadcast
 * receivers that onDestroy removes. onNotify reacts to background results by showing a fatal error
 * or starting a photo download.
 */
package com.fpt.mywirelesscamera;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.gcm.GCMHelper;
import com.fpt.mywirelesscamera.nettask.INotifyEvent;
import com.fpt.mywirelesscamera.permission.MultiplePermissionsReport;
import com.fpt.mywirelesscamera.permission.Permission;
import com.fpt.mywirelesscamera.permission.PermissionToken;
import com.fpt.mywirelesscamera.permission.listener.PermissionRequest;
import com.fpt.mywirelesscamera.permission.listener.multi.MultiplePermissionsListener;
import com.fpt.mywirelesscamera.services.DownloadPhotosIntentService;
import com.fpt.mywirelesscamera.utils.AppUtils;
import com.fpt.mywirelesscamera.utils.StorageAccess;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, INotifyEvent {

    /**
     * Set only through onFragmentAttached; onStart and onBackPressed compare it with
     * NavigationDrawerData ids.
     */
    private int attachedFragmentID = 0;                   // 0 means the home fragment
    private String appName;                               // application name

    public NavigationDrawerFragment mNavigationDrawerFragment;

    private CharSequence mTitle;                          // Last screen title.

    private BroadcastReceiver notificationBroadcastReceiver;
    private FinishBroadCast finishBroadCast;

    /**
     * True while the activity is being rebuilt from saved state. Whichever of onStart or
     * onNavigationDrawerItemSelected redraws the toolbar first clears it, so the restored fragment
     * is kept rather than replaced.
     */
    private boolean isRestoring;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageView toolbarLogo;

    //=========================================================================
    // Called when the activity is first created.
    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored statically so code outside this class, and the dialog in confirmReAuthenticate,
        // can reach the running activity.
        FPTApplication.mainActivity = this;

        // Get application name from string resources.
        appName = getResources().getString(R.string.app_name);

        isRestoring = (savedInstanceState != null);

        setContentView(R.layout.main_activity);

        // Make sure download notification is removed.
        Utilities.cancelDownloadNotification();

        //set toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden; restoreActionBar shows either toolbarTitle or toolbarLogo
        // in its place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //toolbar logo
        toolbarLogo = findViewById(R.id.toolbar_logo);

        //toolbar title
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setVisibility(View.GONE);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // When rebuilt from saved state, mTitle is not set here and stays unset until
        // onFragmentAttached assigns it.
        if (savedInstanceState == null) {
            // Initial app created so set title (which is app name).
            mTitle = getTitle();
        }

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        // The static flag outlives recreation of the activity, so the two error flags are reset
        // only on the first creation in the process.
        if (!FPTApplication.mainActivityStarted) {
            // First time the main activity is started.
            FPTApplication.mainActivityStarted = true;

            // Allow one dialog to show per access error and per download error.
            FPTApplication.hasShownAccessError = false;
            FPTApplication.hasShownDownloadError = false;
        }

        // Check Google Play services.
        new GCMHelper().checkGooglePlayServices();

        // Have we converted any tiny folders to db folder names?
        if (!Settings.getConvertedTinyFolders()) {
            // convertTinyFolders sets this flag in its finally block, so the conversion is
            // attempted once.
            convertTinyFolders();
        }

        // Initialize app tasks.
        AppUtils.initAppTask(this);

        // init permission
        initPermissions();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

    }

    @Override
    protected void onStart() {

        super.onStart();

        // When restored onto the home fragment, the toolbar is redrawn here and isRestoring is
        // cleared, so the next drawer callback is handled as a normal selection.
        if (isRestoring && attachedFragmentID == NavigationDrawerData.idHome) {
            isRestoring = false;
            restoreActionBar();
        }

        // Drop receivers registered by an earlier start.
        if (notificationBroadcastReceiver != null) {
            // onStart can run many times for one instance, once after each onStop. The receiver
            // from the previous start is therefore unregistered before a new one replaces the
            // reference, which would otherwise leave the old one registered.
            unregisterReceiver(notificationBroadcastReceiver);
        }
        if (finishBroadCast != null) {
            unregisterReceiver(finishBroadCast);
        }

        //Notification broadcast receiver.
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
        // Both receivers accept only broadcasts from senders holding the C2D_MESSAGE permission.
        registerReceiver(notificationBroadcastReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);

        //Finish itself broadcast receiver.
        finishBroadCast = new FinishBroadCast();
        IntentFilter recreateFilter = new IntentFilter("broad.main.recreate");
        // A "broad.main.recreate" broadcast makes FinishBroadCast recreate this activity.
        registerReceiver(finishBroadCast, recreateFilter, Manifest.permission.C2D_MESSAGE, null);

        //authentication guide
        if (AppUtils.showSelectAuthQuickTip()) {
            Settings.setUserSelectedAuth(true);
            Utilities.showQuickTip(this, getString(R.string.main_tip));
        }

    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onStop() {

        super.onStop();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Utilities.cancelDownloadNotification();

        // Removes the receivers from the last onStart; after any onStart both references are
        // non-null, so both calls run.
        if (notificationBroadcastReceiver != null) {
            unregisterReceiver(notificationBroadcastReceiver);
        }

        if (finishBroadCast != null) {
            unregisterReceiver(finishBroadCast);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Runtime.getRuntime().gc();

    }

    @Override
    public boolean onNavigationDrawerItemSelected(int position, int id) {

        // A negative id is reported as not handled, without touching the fragment or toolbar.
        if (id < 0) {
            return false;
        }

        // After recreation the fragment manager has already restored the fragment on screen, so
        // only the toolbar is redrawn and false is returned.
        if (isRestoring) {
            // Restoring state, so only restore the action bar.
            isRestoring = false;
            restoreActionBar();
        }
        else {
            Fragment fragment = null;
            Bundle args = new Bundle();

            // Ids that map to a fragment reach the replace below and return true. The three ids
            // that start an activity only close an open drawer and return false, so the current
            // fragment stays; any other id also returns false.
            switch (id) {
                case NavigationDrawerData.idHome:
                    fragment = new HomeFragment();         // Device grid.
                    break;

                case NavigationDrawerData.idViewPhotos:
                    fragment = new NewPhotoGridFragment(); // Photo grid.
                    break;

                case NavigationDrawerData.idStatusRpt:
                    fragment = new StatusRptFragment();    // Signal reports.
                    break;

                case NavigationDrawerData.idCameraSettings:
                    fragment = new CameraSettingsFragment();  // Camera settings.
                    break;

                case NavigationDrawerData.idCameraMgt:
                    fragment = new AuthenticationFragment(); // Camera authentication.
                    // Also sets the user-selected-auth setting to true, the same setting onStart
                    // sets when it shows the authentication tip.
                    Settings.setUserSelectedAuth(true);
                    break;

                case NavigationDrawerData.idMobileSettings:
                    fragment = new MobileSettingsFragment(); // Mobile settings.
                    break;

                case NavigationDrawerData.idActivateCamera:
                    Intent intentActivate = new Intent(this, ActivateCameraActivity.class);
                    startActivity(intentActivate);
                    if (mNavigationDrawerFragment.isDrawerOpen())
                        mNavigationDrawerFragment.closeDrawer();
                    break;

                case NavigationDrawerData.idHelpPage:
                    Intent intentHelp = new Intent(this, HelpActivity.class);
                    startActivity(intentHelp);
                    if (mNavigationDrawerFragment.isDrawerOpen())
                        mNavigationDrawerFragment.closeDrawer();
                    break;

                case NavigationDrawerData.idInfoPage:
                    Intent intentInfo = new Intent(this, InfoActivity.class);
                    startActivity(intentInfo);
                    if (mNavigationDrawerFragment.isDrawerOpen())
                        mNavigationDrawerFragment.closeDrawer();
                    break;

            }

            // Insert the fragment by replacing any existing fragment.
            if (fragment != null) {

                fragment.setArguments(args);

                FragmentManager fragmentManager = getSupportFragmentManager();
                // commitAllowingStateLoss lets the replace run even after state has been saved;
                // the cost is that the change can be lost if the activity is then restored.
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                return true;
            }

        }

        return false;

    }


    @Override
    public void onBackPressed() {

        // Back is handled in this order: an open drawer is closed first. On the home screen the
        // default handling runs. On the photo viewer outside grid mode, reselecting the photos
        // item returns to the grid. Anywhere else, home is reselected.
        if (mNavigationDrawerFragment.isDrawerOpen()) {

            // Menu is open, so just close.
            mNavigationDrawerFragment.closeDrawer();

        }
        else {

            if (attachedFragmentID == NavigationDrawerData.idHome) {

                // At Home fragment (screen), so allow back press to exit app.
                super.onBackPressed();

            }
            else if (attachedFragmentID == NavigationDrawerData.idViewPhotos && !Settings.getPhotoViewerGridMode()) {

                // At photo display, so back press to return to photo grid.
                mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idViewPhotos);

            }
            else {

                // Not at Home fragment (screen), so select Home screen.
                mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idHome);

            }
        }

    }


    /**
     * Records the attached fragment and updates the screen title.
     */
    public void onFragmentAttached(int fragmentID) {

        attachedFragmentID = fragmentID;

        // Only the home case redraws the toolbar at once; other titles appear the next time
        // restoreActionBar runs, for example from onCreateOptionsMenu.
        switch (attachedFragmentID) {
            case NavigationDrawerData.idHome:
                mTitle = getResources().getString(R.string.app_name);
                restoreActionBar();
                break;

            case NavigationDrawerData.idViewPhotos:
                mTitle = getResources().getString(R.string.title_view_photos);
                break;

            case NavigationDrawerData.idStatusRpt:
                mTitle = getResources().getString(R.string.title_status_report);
                break;

            case NavigationDrawerData.idCameraSettings:
                mTitle = getResources().getString(R.string.title_camera_settings);
                break;

            case NavigationDrawerData.idCameraMgt:
                mTitle = getResources().getString(R.string.title_camera_mgt);
                break;

            case NavigationDrawerData.idMobileSettings:
                mTitle = getResources().getString(R.string.title_mobile_settings);
                break;

            case NavigationDrawerData.idAbout:
                mTitle = getResources().getString(R.string.title_about);
                break;

            case NavigationDrawerData.idLog:
                mTitle = getResources().getString(R.string.title_system_log);
                break;

            case NavigationDrawerData.idActivateCamera:
                mTitle = getResources().getString(R.string.title_activate_camera);
                break;

            case NavigationDrawerData.idHelpPage:
                mTitle = getResources().getString(R.string.title_help_page);
                break;

            case NavigationDrawerData.idInfoPage:
                mTitle = getResources().getString(R.string.title_info_page);
                break;

        }

    }


    public void restoreActionBar() {
        if (toolbar != null) {
            // The logo replaces the text exactly when mTitle equals the app name, which
            // onFragmentAttached sets for home; any other title is shown as text with the logo
            // hidden.
            if (mTitle.equals(appName)) {
                //toolbar logo
                toolbarTitle.setText(appName);
                toolbarTitle.setVisibility(View.GONE);
                toolbarLogo.setVisibility(View.VISIBLE);
            } else {
                //toolbar title
                toolbarTitle.setText(mTitle);
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarLogo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating a menu leaves the action bar without items and redraws
        // the title; with the drawer open the base class decides.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The settings item is consumed without any action; every other item goes to the base
        // class.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }


    private void initPermissions() {
        // Check permission for external storage.
        if(!Permission.isRequestOngoing()) {
            Permission.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) { }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) { }

            }, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }


    /**
     * Shows a fatal error, or else starts downloading photos.
     */
    @Override
    public void onNotify(int result) {

        // A fatal exception recorded in FPTApplication takes priority; its dialog cannot be
        // cancelled, and OK finishes this activity.
        if (FPTApplication.fatalException) {
            // There has been a fatal exception.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setCancelable(false);
            adb.setTitle(FPTApplication.fatalTitle);
            adb.setMessage(getString(R.string.main_fatal_error) + FPTApplication.fatalLastError);
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            });
            // show alert
            adb.setIcon(android.R.drawable.ic_dialog_alert);
            adb.show();
        }
        else if (!Settings.getNewPhotoWiFiOnly() || Utilities.isConnectedToWiFi()) {
            DownloadPhotosIntentService.startDownload(this, false);
        }

    }


    /**
     * Renames the storage folder of each camera row, keyed by its _id. The finally block closes
     * the cursor and records the conversion as done even if a rename throws, so it is not retried
     * on the next creation.
     */
    private void convertTinyFolders() {

        Cursor cursor = new Cameras(this).getCameras();
        try {
            int columnID = cursor.getColumnIndex("_id");
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int cameraID = cursor.getInt(columnID);
                StorageAccess.renameTinyFolder(cameraID);
                cursor.moveToNext();
            }
        }
        finally {
            cursor.close();

            // Have converted tiny folder to db folder name.
            Settings.setConvertedTinyFolders(true);
        }

    }

    /**
     * Shows the logo without changing mTitle, so the next restoreActionBar call can switch back to
     * text.
     */
    public void showTitleBarLogo() {
        if (toolbarLogo != null && toolbarTitle != null) {
            toolbarLogo.setVisibility(View.VISIBLE);
            toolbarTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Handle events from background processes.
     *
     */
    private class NotificationBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The "Broadcast Type" extra picks the action; any other type is ignored.
            String broadcastType = intent.getStringExtra("Broadcast Type");

            if (broadcastType.equals("Show Dialog")) {
                String title = intent.getStringExtra("Title");
                String message = intent.getStringExtra("Message");
                Utilities.showDialog(context, title, message);
            }

            else if (broadcastType.equals("Access Denied")) {
                // A missing camera id yields -1, which confirmReAuthenticate treats like an
                // unknown camera.
                int cameraID = intent.getIntExtra("Camera ID", -1);
                confirmReAuthenticate(cameraID);
            }

        }


        /**
         * Access to a camera was denied, so ask the user to re-authenticate.
         */
        public void confirmReAuthenticate(final int cameraID) {

            String cameraDesc = "";
            // Only positive ids are looked up; a zero or negative id, or an empty description,
            // falls back to the generic text.
            if (cameraID > 0) {
                cameraDesc = Cameras.getDescription(cameraID);
            }
            if (cameraDesc.isEmpty()) {
                cameraDesc = "one of the cameras";
            }

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == DialogInterface.BUTTON_POSITIVE) {
                        reauthenticate();
                    }
                }
            };

            // The dialog is built on the activity stored in FPTApplication rather than on the
            // receiver's context.
            AlertDialog.Builder builder = new AlertDialog.Builder(FPTApplication.mainActivity);
            String msg = getString(R.string.main_authentication_error);
            // The resource text holds [application_id] and [camera_desc] placeholders, which are
            // replaced literally.
            msg = msg.replace("[application_id]", FPTApplication.applicationID).replace("[camera_desc]", cameraDesc);
            builder.setMessage(msg);
            builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
            builder.show();
        }


        /**
         * Sets the need-to-authenticate flag first, then opens the camera management item through
         * the drawer, which in turn sets the user-selected-auth setting.
         */
        private void reauthenticate() {
            // Go to re-authenticate screen.
            Settings.setNeedToAuthenticate(true);
            mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idCameraMgt);
        }

    }

    class FinishBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast that matches the recreate filter rebuilds the activity; onDestroy
            // removes this instance's receivers and the new instance registers its own in onStart.
            recreate();
        }
    }


}
