/*
 * Lets a rationale callback resume the pending permission request or cancel it.
 */
package com.fpt.mywirelesscamera.permission;

public interface PermissionToken {

	void continuePermissionRequest();

	void cancelPermissionRequest();

}
