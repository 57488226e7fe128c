package com.fpt.mywirelesscamera.permission.listener.multi;

import com.fpt.mywirelesscamera.permission.MultiplePermissionsReport;
import com.fpt.mywirelesscamera.permission.PermissionToken;
import com.fpt.mywirelesscamera.permission.listener.PermissionRequest;

import java.util.List;

/**
 * Listener for a request covering several permissions. When wrapped by
 * MultiplePermissionListenerThreadDecorator, these callbacks are run through a Thread
 * implementation rather than on the calling thread.
 */
public interface MultiplePermissionsListener {

	/**
	 * Callback method invoked when the given permissions had been requested.
	 *
	 * @param report The report of the permission request
	 */
	void onPermissionsChecked(MultiplePermissionsReport report);

	/**
	 * Callback method to be invoked when the permission handler needs to show a rationale to the
	 * user to explain why a set of permissions should be requested. Call PermissionToken.continuePermissionRequest()
	 * to continue the request, PermissionToken.cancelPermissionRequest() otherwise
	 *
	 * @see PermissionToken#continuePermissionRequest()
	 *
	 * @param permissions The set of permissions to be requested
	 * @param token The permission token that can cancel or continue the request after the dialog
	 * was shown
	 */
	void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
			PermissionToken token);

}
