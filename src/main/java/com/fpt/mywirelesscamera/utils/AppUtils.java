/*
 * Holds app startup and helper routines built on Settings and static FPTApplication fields.
 * initializeApplication keeps the push registration ID and the mobile ID in step. It renews the
 * registration when none is stored or the app version has changed. It then registers the device
 * with the server when there is no mobile ID or an update is pending, and persists and encrypts
 * the resulting ID. The version helpers read the package info, and each quick-tip check returns
 * true until its Settings flag is set.
 */
package com.fpt.mywirelesscamera.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.NewMainActivity;
import com.fpt.mywirelesscamera.dbmodels.Cameras;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.gcm.GCMHelper;
import com.fpt.mywirelesscamera.nettask.Encryption;
import com.fpt.mywirelesscamera.nettask.InitializerTask;
import com.fpt.mywirelesscamera.nettask.WirelessAPI;

public class AppUtils {

    public static boolean initializeApplication() {
        boolean bRet = true;
        try {
            Settings.setShowSystemLog(false);

            // Set either by a fresh registration in this call or by a flag persisted from an
            // earlier run.
            boolean bReregisterWithWirelessServer = false;

            // Stays empty unless a new registration happens below, which lets the stored ID be
            // reused later.
            String strNewGCMRegID = "";
            GCMHelper gcm = new GCMHelper();
            String strGCMRegID = Settings.getGCMRegistrationID();
            int intCurrentAppVersion = AppUtils.getAppVersion();
            int intGCMRegisteredAppVersion = Settings.getGCMRegisteredAppVersion();
            // getAppVersion returns -1 when the lookup fails, so a failed lookup also counts as a
            // version change unless -1 was the stored value.
            if (strGCMRegID.isEmpty() || intCurrentAppVersion != intGCMRegisteredAppVersion) {

                strNewGCMRegID = gcm.registerWithGCM();
                Settings.setGCMRegistrationID(strNewGCMRegID);
                Settings.setGCMRegisteredAppVersion(intCurrentAppVersion);

                bReregisterWithWirelessServer = true;

                // Because the flag is persisted, a run where the server call fails or is skipped
                // leaves it true, and the else branch retries on the next run.
                Settings.setUpdateWirelessServer(true);
            } else
                bReregisterWithWirelessServer = Settings.getUpdateWirelessServer();

            // A mobile ID of 0 triggers server registration below, and only a positive ID gets an
            // encrypted copy.
            FPTApplication.mobileID = Settings.getMobileID();
            FPTApplication.eApplicationID = Encryption.EncryptString(FPTApplication.applicationID);
            if (FPTApplication.mobileID > 0)
                FPTApplication.eMobileID = Encryption.EncryptString(String.valueOf(FPTApplication.mobileID));

            if ((FPTApplication.mobileID == 0) || bReregisterWithWirelessServer) {
                // Prefer a freshly obtained registration ID, otherwise keep the stored one
                if (!strNewGCMRegID.isEmpty())
                    strGCMRegID = strNewGCMRegID;
                // With no registration ID at all, the server call is skipped and the pending flag
                // stays set.
                if (!strGCMRegID.isEmpty()) {
                    FPTApplication.mobileID = WirelessAPI.RegisterMobileDevice(FPTApplication.mobileID, strGCMRegID, intCurrentAppVersion, true);
                    // Only a positive ID clears the pending flag and is saved. A non-positive
                    // return value still overwrites FPTApplication.mobileID.
                    if (FPTApplication.mobileID > 0) {
                        Settings.setUpdateWirelessServer(false);

                        Settings.setMobileID(FPTApplication.mobileID);
                        FPTApplication.eMobileID = Encryption.EncryptString(String.valueOf(FPTApplication.mobileID));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the steps above ends initialization with a toast and a false
            // result; settings already written stay written.
            ToastUtils.showToast("InitializeApplication Exception");
            bRet = false;
        }

        return bRet;
    }

    /**
     * Returns the package versionCode, or -1 when the package cannot be found.
     */
    public static int getAppVersion() {
        int intReturn;

        try {
            PackageInfo info = FPTApplication.getAppContext().getPackageManager().getPackageInfo(FPTApplication.getAppContext().getPackageName(), 0);
            intReturn = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FPTLog.error("HCOApplication.getAppVersion: " + e.getMessage());
            intReturn = -1;
        }

        return intReturn;
    }

    /**
     * Uses the same lookup as getAppVersion but yields versionName, falling back to "unknown".
     */
    public static String getAppVersionName() {
        String strReturn;

        try {
            PackageInfo info = FPTApplication.getAppContext().getPackageManager().getPackageInfo(FPTApplication.getAppContext().getPackageName(), 0);
            strReturn = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FPTLog.error("HCOApplication.getAppVersion: " + e.getMessage());
            strReturn = "unknown";
        }

        return strReturn;
    }

    /**
     * Locks on the class, the same lock getAppMobileId uses. A null activity does nothing, and the
     * task gets the activity as its callback only when it is a NewMainActivity.
     */
    public static synchronized void initAppTask(final Activity activity) {
        if (activity != null) {
            InitializerTask initializer = new InitializerTask(activity);
            if (activity instanceof NewMainActivity)
                initializer.callback = (NewMainActivity) activity;
            initializer.execute();
        }
    }

    /**
     * Initializes only while the mobile ID is still 0, so once registration succeeds, repeated
     * calls do nothing.
     */
    public static synchronized void getAppMobileId() {
        if (FPTApplication.mobileID == 0) {
            initializeApplication();
        }
    }

    /**
     * Shown only while the user has not selected authentication and no cameras exist; either
     * condition hides it.
     */
    public static boolean showSelectAuthQuickTip() {
        if (Settings.getUserSelectedAuth() || Cameras.getCameraCount() != 0)
            return false;
        return true;
    }

    public static boolean showAcctInfoQuickTip() {
        if (Settings.getUserAddedAuth() || Cameras.getCameraCount() != 0)
            return false;
        return true;
    }

    /**
     * Each remaining tip returns true until its single Settings flag becomes true.
     */
    public static boolean showHowToAuthenticateQuickTip() {
        if (Settings.getUserHasAuthenticated())
            return false;
        return true;
    }

    public static boolean showHowToTapToViewFullQuickTip() {
        if (Settings.getUserHasTappedToViewFullPhoto())
            return false;
        return true;
    }

    public static boolean showHowToLongClickQuickTip() {
        if (Settings.getUserHasLongClickedPhoto())
            return false;
        return true;
    }

    public static boolean showHowToTapToSelectQuickTip() {
        if (Settings.getUserHasTappedToSelectPhoto())
            return false;
        return true;
    }

    public static boolean showHowToDoubleTapQuickTip() {
        if (Settings.getUserHasDoubleTappedPhoto())
            return false;
        return true;
    }
}
