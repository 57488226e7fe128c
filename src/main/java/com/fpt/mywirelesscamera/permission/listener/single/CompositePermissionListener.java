/*
 * Sends each PermissionListener callback on to a fixed list of listeners built from the
 * constructor's arguments. Each callback walks the list in argument order and gives every listener
 * the same response, request and token objects, so a listener that throws stops the later ones
 * from getting that callback.
 */
package com.fpt.mywirelesscamera.permission.listener.single;

import com.fpt.mywirelesscamera.permission.PermissionToken;
import com.fpt.mywirelesscamera.permission.listener.PermissionDeniedResponse;
import com.fpt.mywirelesscamera.permission.listener.PermissionGrantedResponse;
import com.fpt.mywirelesscamera.permission.listener.PermissionRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Passes every callback on to each of the given listeners, in order.
 */
public class CompositePermissionListener implements PermissionListener {

	private final List<PermissionListener> listeners;

	public CompositePermissionListener(PermissionListener... listeners) {
		// Arrays.asList keeps the varargs array as a fixed-size list; with no arguments the list
		// is empty and every callback does nothing.
		this.listeners = Arrays.asList(listeners);
	}

	@Override public void onPermissionGranted(PermissionGrantedResponse response) {
		for (PermissionListener listener : listeners) {
			listener.onPermissionGranted(response);
		}
	}

	@Override public void onPermissionDenied(PermissionDeniedResponse response) {
		for (PermissionListener listener : listeners) {
			listener.onPermissionDenied(response);
		}
	}

	@Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
		for (PermissionListener listener : listeners) {
			listener.onPermissionRationaleShouldBeShown(permission, token);
		}
	}
}
