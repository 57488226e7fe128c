package com.fpt.mywirelesscamera.permission.listener;

/**
 * A permission that the app holds, either from before or from the user's answer.
 */
public final class PermissionGrantedResponse {
}
