package com.fpt.mywirelesscamera.permission.listener;

/**
 * A permission that the app holds, either from before or from the user's answer.
 */
public final class PermissionGrantedResponse {

	private final PermissionRequest requestedPermission;

	public PermissionGrantedResponse(PermissionRequest requestedPermission) {
		this.requestedPermission = requestedPermission;
	}

	public String getPermissionName() {
		return requestedPermission.getName();
	}
}
