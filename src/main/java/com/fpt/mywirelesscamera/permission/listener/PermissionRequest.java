package com.fpt.mywirelesscamera.permission.listener;

/**
 * A permission about to be asked for, as passed to a rationale callback.
 */
public final class PermissionRequest {
}
