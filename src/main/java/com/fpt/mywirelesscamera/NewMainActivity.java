/*
 * Hosts the app's main screen: a LazyViewPager with five tab fragments, kept in step with a
 * RadioGroup so that checking a button moves the pager and selecting a page checks the matching
 * button and records it as currentFragment. onCreate installs the layout, initView wires the views
 * and listeners, and initData then builds the fragments and runs startup steps: the Play Services
 * check, a one-time rename of thumbnail folders, app task setup and a storage permission request.
 * From onStart until onDestroy a receiver turns service broadcasts into dialogs. onNotify either
 * shows a fatal error dialog or starts a photo download, and the Back key is passed to the current
 * tab.
 */
package com.fpt.mywirelesscamera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fpt.mywirelesscamera.adapter.TabFragmentPagerAdapter;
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
import com.fpt.mywirelesscamera.view.LazyViewPager;

import java.util.ArrayList;
import java.util.List;

public class NewMainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, INotifyEvent {

    private RadioGroup radioGroup;
    private RadioButton devices;
    private RadioButton setting;
    private RadioButton help;
    private RadioButton info;
    private RadioButton auth;
    private LazyViewPager viewPager;

    private android.support.v4.app.Fragment home;
    private android.support.v4.app.Fragment settingFragment;
    private android.support.v4.app.Fragment authFragment;
    private android.support.v4.app.Fragment infoFragment;
    private android.support.v4.app.Fragment helpFragment;
    private android.support.v4.app.Fragment accountFragment;
    private FragmentManager fragmentManager;
    /**
     * Page index is the position in this list: 0 home, 1 settings, 2 help, 3 info, 4 account. Both
     * switch statements rely on this order.
     */
    private List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
    private TabFragmentPagerAdapter adapter;
    /**
     * Set on page selection and at startup, and read by onKeyDown to choose which fragment handles
     * Back.
     */
    private android.support.v4.app.Fragment currentFragment;

    private BroadcastReceiver notificationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stored statically so that code outside this instance, such as the receiver's dialog
        // builder below, can use the activity as a Context.
        FPTApplication.mainActivity = this;
        setContentView(R.layout.activity_main_new);

        // The download notification is cancelled here on creation and again in onDestroy.
        Utilities.cancelDownloadNotification();
        // initView must run first because initData uses fragmentManager and viewPager, which are
        // assigned there.
        initView();
        initData();
    }

    private void initView(){
        fragmentManager = getSupportFragmentManager();
        radioGroup = (RadioGroup)findViewById(R.id.radio);
        radioGroup.setOnCheckedChangeListener(this);
        devices = (RadioButton)findViewById(R.id.device);
        setting = (RadioButton)findViewById(R.id.settings);
        help = (RadioButton)findViewById(R.id.help);
        info = (RadioButton)findViewById(R.id.info);
        auth = (RadioButton)findViewById(R.id.auth);
        viewPager = (LazyViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
                currentFragment = fragments.get(position);
                // Checking a button fires onCheckedChanged, which sets the same page again, so a
                // swipe and the tab bar stay in agreement without looping to another page.
                switch (position){
                    case 0:
                        devices.setChecked(true);
                        break;
                    case 1:
                        setting.setChecked(true);
                        break;
                    case 2:
                        help.setChecked(true);
                        break;
                    case 3:
                        info.setChecked(true);
                        break;
                    case 4:
                        auth.setChecked(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setOffscreenPageLimit(0);
    }

    private void initData(){
        home = new NewHomeFragment();
        settingFragment = new NewMobileSettingsFragment();
        helpFragment = new HelpFragment();
        infoFragment = new InfoFragment();
        authFragment = new NewAuthenticationFragment();
        accountFragment = new AccountFragment();
        // authFragment is created but not added, so the fifth page, which the auth button selects,
        // shows accountFragment.
        fragments.add(home);
        fragments.add(settingFragment);
        fragments.add(helpFragment);
        fragments.add(infoFragment);
        fragments.add(accountFragment);
        adapter = new TabFragmentPagerAdapter(fragmentManager,fragments);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        // Set directly so Back routing works before the user changes page.
        currentFragment = fragments.get(0);

        // The flags are static on FPTApplication, so this reset happens once per process and not
        // again when the activity is recreated.
        if(!FPTApplication.mainActivityStarted) {
            FPTApplication.mainActivityStarted = true;
            FPTApplication.hasShownAccessError = false;
            FPTApplication.hasShownDownloadError = false;
        }
        GCMHelper gcm = new GCMHelper();
        gcm.checkGooglePlayServices();

        // Rename the tiny folders once, if not done yet
        if (!Settings.getConvertedTinyFolders()){
            // convertTinyFolders sets the flag itself, so this runs at most once unless the flag
            // is cleared elsewhere.
            convertTinyFolders();
        }
        AppUtils.initAppTask(this);
        initPermissions();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps each tab button to its page index, the inverse of onPageSelected.
        switch (checkedId){
            case R.id.device:
                viewPager.setCurrentItem(0);
                break;
            case R.id.settings:
                viewPager.setCurrentItem(1);
                break;
            case R.id.help:
                viewPager.setCurrentItem(2);
                break;
            case R.id.info:
                viewPager.setCurrentItem(3);
                break;
            case R.id.auth:
                viewPager.setCurrentItem(4);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop does not unregister, so a second onStart drops the earlier receiver before
        // registering a new one, which avoids two receivers handling each broadcast.
        if (notificationBroadcastReceiver != null) {
            this.unregisterReceiver(notificationBroadcastReceiver);
        }
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        // The action string must match exactly what the sending service uses.
        IntentFilter intentFilter = new IntentFilter(
                "Intent Service Notification");
        // Only senders holding the app's signature-level C2D_MESSAGE permission can deliver these.
        this.registerReceiver(notificationBroadcastReceiver,
                intentFilter, com.fpt.mywirelesscamera.Manifest.permission.C2D_MESSAGE, null);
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
        // Releases the receiver that onStart last registered.
        if (notificationBroadcastReceiver != null)
        {
            this.unregisterReceiver(notificationBroadcastReceiver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Runtime.getRuntime().gc();
    }

    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "Show Dialog" and "Access Denied" are handled; any other type is ignored.
            String broadcastType = intent.getStringExtra("Broadcast Type");
            if (broadcastType.equals("Show Dialog")){
                String title = intent.getStringExtra("Title");
                String message = intent.getStringExtra("Message");
                Utilities.showDialog(context, title, message);
            } else if (broadcastType.equals("Access Denied")){
                // Defaults to -1 when the extra is missing, which confirmReAuthenticate treats as
                // an unknown camera.
                int cameraID = intent.getIntExtra("Camera ID", -1);
                confirmReAuthenticate(cameraID);
            }
        }

        public void confirmReAuthenticate(int cameraID) {
            String cameraDesc = "";
            // IDs of zero or below skip the lookup. Example: ID -1 leaves the description empty,
            // so the message says "one of the cameras".
            if (cameraID > 0){
                cameraDesc = Cameras.getDescription(cameraID);
            }
            if (cameraDesc.isEmpty()){
                cameraDesc = "one of the cameras";
            }

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == DialogInterface.BUTTON_POSITIVE) reauthenticate();
                }
            };

            // Built on the activity stored in FPTApplication rather than the receiver's context
            // argument.
            AlertDialog.Builder builder = new AlertDialog.Builder(FPTApplication.mainActivity);
            String msg = getString(R.string.main_authentication_error);
            // Fills the [application_id] and [camera_desc] placeholders of the string resource.
            msg = msg.replace("[application_id]", FPTApplication.applicationID)
                    .replace("[camera_desc]", cameraDesc);
            builder.setMessage(msg);
            builder.setPositiveButton(getString(R.string.ok), dialogClickListener);
            builder.show();

        }

        private void reauthenticate()
        {
            // Only records the flag in Settings; no other work happens here.
            Settings.setNeedToAuthenticate(true);
        }
    }

    //get permission
    private void initPermissions() {
        // Skips the request while another one is in progress. Both listener callbacks are empty,
        // so the outcome is not acted on here.
        if (!Permission.isRequestOngoing()) {
            Permission.checkPermissions(new MultiplePermissionsListener() {
                        @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        }
                        @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        }
                    },
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onNotify(int result) {
        // A fatal error takes priority over downloading. The dialog cannot be cancelled, and OK
        // closes the activity.
        if (FPTApplication.fatalException) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setCancelable(false);
            adb.setTitle(FPTApplication.fatalTitle);
            adb.setMessage(getString(R.string.main_fatal_error) + FPTApplication.fatalLastError);
            adb.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            adb.setIcon(android.R.drawable.ic_dialog_alert);
            adb.show();

        } else if (!Settings.getNewPhotoWiFiOnly() || Utilities.isConnectedToWiFi()) {
            DownloadPhotosIntentService.startDownload(this, false);
        }
    }

    //Rename the tiny thumbs folder of every camera
    private void convertTinyFolders() {
        Cursor cursor = new Cameras(this).getCameras();
        try {
            int rcdIDIndex = cursor.getColumnIndex(BaseColumns._ID);
            // For an empty cursor isAfterLast is already true, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each camera's folder is renamed using the row's _ID value.
                StorageAccess.renameTinyFolder(cursor.getInt(rcdIDIndex));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
            // Because this sits in finally, the conversion is marked done even if a rename throws,
            // so it is not retried on the next launch.
            Settings.setConvertedTinyFolders(true);
        }
    }

    /**
     * Called by tab fragments, for example when the settings tab handles Back.
     */
    public void gotoHome(){
        viewPager.setCurrentItem(0);
    }

    // The access codes screen, shown by the account tab.
    public Fragment getAuthFragment(){
        // The fragment returned here is never placed in the pager.
        return authFragment;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The tabs handle only Back; other keys keep their system behaviour.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back is consumed (returns true) whenever the current fragment is one of these types,
        // after that fragment's own onKeyDown runs. Returns false only for any other fragment.
        if(currentFragment instanceof NewHomeFragment){
            ((NewHomeFragment) currentFragment).onKeyDown(keyCode,event);
            return true;
        }else if(currentFragment instanceof NewMobileSettingsFragment){
            ((NewMobileSettingsFragment) currentFragment).onKeyDown(keyCode,event);
            return true;
        }else if(currentFragment instanceof HelpFragment){
            ((HelpFragment) currentFragment).onKeyDown(keyCode,event);
            return true;
        }else if(currentFragment instanceof InfoFragment){
            ((InfoFragment) currentFragment).onKeyDown(keyCode,event);
            return true;
        }else if(currentFragment instanceof NewAuthenticationFragment){
            ((NewAuthenticationFragment) currentFragment).onKeyDown(keyCode,event);
            return true;
        }else if(currentFragment instanceof AccountFragment){
            ((AccountFragment) currentFragment).onKeyDown(keyCode,event);
            return true;
        }
        return false;


    }

}
