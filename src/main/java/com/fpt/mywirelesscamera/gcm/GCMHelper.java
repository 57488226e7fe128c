/*
 * Checks that Google Play services are usable, then registers the device with Google Cloud
 * Messaging. Neither method throws: failures are logged through FPTLog and come back as false or
 * an empty string.
 */
package com.fpt.mywirelesscamera.gcm;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.dbmodels.FPTLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers this device with GCM under the app's project number.
 */
public class GCMHelper {

    public boolean checkGooglePlayServices() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(FPTApplication.getAppContext());
        // Any code other than SUCCESS counts as unavailable, and the numeric code is logged so the
        // cause can be told apart.
        if (result != ConnectionResult.SUCCESS) {
            FPTLog.error("GCMHelper.checkGooglePlayServices: " + result);
            return false;
        }
        return true;
    }

    /**
     * Returns the registration id, or "" when registration failed.
     */
    public String registerWithGCM() {
        try {
            return GoogleCloudMessaging.getInstance(FPTApplication.getAppContext()).register(FPTApplication.GCM_ProjectNumber);
        } catch (Exception e) {
            FPTLog.error("GCMHelper.registerWithGCM: " + e.getMessage());
            return "";
        }
    }
}
