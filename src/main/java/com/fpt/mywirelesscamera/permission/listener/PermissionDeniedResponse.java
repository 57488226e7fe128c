package com.fpt.mywirelesscamera.permission.listener;

/**
 * A permission the user refused.
 */
public final class PermissionDeniedResponse {
}
