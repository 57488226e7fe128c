/*
 * Stand-in for Google Play services' availability check (not served by the registries here):
 * the stand-in GCM client is always present, so it always reports success.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
