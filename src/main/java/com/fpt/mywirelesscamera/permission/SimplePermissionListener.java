package com.fpt.mywirelesscamera.permission;

import com.fpt.mywirelesscamera.permission.listener.PermissionDeniedResponse;
import com.fpt.mywirelesscamera.permission.listener.PermissionGrantedResponse;
import com.fpt.mywirelesscamera.permission.listener.PermissionRequest;
import com.fpt.mywirelesscamera.permission.listener.single.PermissionListener;

/**
 * A PermissionListener to extend for just the callbacks of interest: a denial is ignored and a
 * rationale simply lets the system dialog go ahead.
 */
public class SimplePermissionListener implements PermissionListener {

	@Override public void onPermissionGranted(PermissionGrantedResponse response) {
		// Nothing to do unless a subclass acts on the grant.
	}

	@Override public void onPermissionDenied(PermissionDeniedResponse response) {
		// Nothing to do unless a subclass acts on the denial.
	}

	@Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
		token.continuePermissionRequest();
	}
}
