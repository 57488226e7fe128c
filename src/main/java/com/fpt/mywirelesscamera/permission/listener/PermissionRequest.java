package com.fpt.mywirelesscamera.permission.listener;

/**
 * A permission about to be asked for, as passed to a rationale callback.
 */
public final class PermissionRequest {

	private final String name;

	public PermissionRequest(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override public String toString() {
		return "Permission name: " + name;
	}
}
