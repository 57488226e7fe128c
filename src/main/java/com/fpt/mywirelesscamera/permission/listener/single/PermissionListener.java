package com.fpt.mywirelesscamera.permission.listener.single;

import com.fpt.mywirelesscamera.permission.PermissionToken;
import com.fpt.mywirelesscamera.permission.listener.PermissionDeniedResponse;
import com.fpt.mywirelesscamera.permission.listener.PermissionGrantedResponse;
import com.fpt.mywirelesscamera.permission.listener.PermissionRequest;

/**
 * Single-permission counterpart of MultiplePermissionsListener. The outcome is split into separate
 * granted and denied callbacks, whereas the multi-permission listener receives one report. The
 * rationale callback gets one request, not a list.
 */
public interface PermissionListener {

	/**
	 * Callback method invoked when the permission to the specific resource had been granted to the
	 * requester.
	 *
	 * @param response The permission granted response
	 */
	void onPermissionGranted(PermissionGrantedResponse response);

	/**
	 * Callback method invoked when a runtime permission to the passed resource had been denied by the
	 * user.
	 *
	 * @param response The permission denied response
	 */
	void onPermissionDenied(PermissionDeniedResponse response);

	/**
	 * Callback method to be invoked when the permission handler needs to show a rationale to the
	 * user to explain why a permission should be granted. Call PermissionToken.continuePermissionRequest()
	 * to continue the request, PermissionToken.cancelPermissionRequest() otherwise
	 *
	 * @see PermissionToken#continuePermissionRequest()
	 * @param permission The permission to be requested
	 * @param token The permission token that can cancel or continue the request after the dialog
	 * was shown
	 */
	void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token);

}
