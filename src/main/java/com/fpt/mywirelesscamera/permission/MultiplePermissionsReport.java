/*
 * Collects one response object per asked permission into a granted list and a denied list. Only
 * classes in this package can add to the lists, and listeners read them.
 */
package com.fpt.mywirelesscamera.permission;

import com.fpt.mywirelesscamera.permission.listener.PermissionDeniedResponse;
import com.fpt.mywirelesscamera.permission.listener.PermissionGrantedResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one request: every asked permission ends up in exactly one of the two lists.
 */
public final class MultiplePermissionsReport {

	private final List<PermissionGrantedResponse> grantedPermissionResponses = new ArrayList<>();
	private final List<PermissionDeniedResponse> deniedPermissionResponses = new ArrayList<>();

	/**
	 * Returns the report's own list, so a caller that changes it changes the report.
	 */
	public List<PermissionGrantedResponse> getGrantedPermissionResponses() {
		return grantedPermissionResponses;
	}

	public List<PermissionDeniedResponse> getDeniedPermissionResponses() {
		return deniedPermissionResponses;
	}

	/**
	 * True whenever nothing was denied, so a report for an empty request also counts as all
	 * granted.
	 */
	public boolean areAllPermissionsGranted() {
		return deniedPermissionResponses.isEmpty();
	}

	/**
	 * Package-private: only Permission, which settles each permission, adds entries.
	 */
	void addGrantedPermissionResponse(PermissionGrantedResponse response) {
		grantedPermissionResponses.add(response);
	}

	void addDeniedPermissionResponse(PermissionDeniedResponse response) {
		deniedPermissionResponses.add(response);
	}
}
