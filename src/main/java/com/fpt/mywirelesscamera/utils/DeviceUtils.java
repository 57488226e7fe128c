/*
 * Converts density-independent pixels to pixels using the application's display metrics, and
 * checks whether a SIM card is present.
 */
package com.fpt.mywirelesscamera.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.fpt.mywirelesscamera.FPTApplication;

public class DeviceUtils {

	public static int dip2px(int value) {
			// The cast truncates toward zero: 10 dp at density 1.5 gives 15 px, while 3 dp at
			// density 1.5 gives 4.5, which becomes 4.
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					value, FPTApplication.getAppContext()
							.getResources().getDisplayMetrics());
	}

	public static boolean hasSimCard(Context context) {
	    TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    int simState = telMgr.getSimState();
	    boolean result = true;
	    // Only the absent and unknown states count as no SIM; any other state, such as a
	    // PIN-locked card, returns true.
	    switch (simState) {
	        case TelephonyManager.SIM_STATE_ABSENT:
	            result = false; // no sim card
	            break;
	        case TelephonyManager.SIM_STATE_UNKNOWN:
	            result = false;
	            break;
	    }
	    return result;
	}
}
