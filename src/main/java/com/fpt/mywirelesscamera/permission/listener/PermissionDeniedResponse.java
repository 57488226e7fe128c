package com.fpt.mywirelesscamera.permission.listener;

/**
 * A permission the user refused. Permanently denied means the system will not ask again
 * ("don't ask again" was ticked), so only the app settings can grant it.
 */
public final class PermissionDeniedResponse {

	private final PermissionRequest requestedPermission;
	private final boolean permanentlyDenied;

	public PermissionDeniedResponse(PermissionRequest requestedPermission, boolean permanentlyDenied) {
		this.requestedPermission = requestedPermission;
		this.permanentlyDenied = permanentlyDenied;
	}

	public String getPermissionName() {
		return requestedPermission.getName();
	}

	public boolean isPermanentlyDenied() {
		return permanentlyDenied;
	}
}
