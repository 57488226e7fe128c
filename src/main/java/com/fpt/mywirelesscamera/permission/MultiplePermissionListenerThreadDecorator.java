/*
 * Wraps a multiple-permissions listener so each callback is forwarded through the given Thread's
 * execute instead of being called directly. Both callbacks build a Runnable that captures the
 * report, or the permission list and token, and calls the same method on the wrapped listener. The
 * listener therefore runs wherever that Thread implementation runs its Runnables.
 */
package com.fpt.mywirelesscamera.permission;

import com.fpt.mywirelesscamera.permission.listener.PermissionRequest;
import com.fpt.mywirelesscamera.permission.listener.multi.MultiplePermissionsListener;
import com.fpt.mywirelesscamera.permission.thread.Thread;

import java.util.List;

final class MultiplePermissionListenerThreadDecorator implements MultiplePermissionsListener {

	private final Thread thread;
	private final MultiplePermissionsListener listener;

	MultiplePermissionListenerThreadDecorator(MultiplePermissionsListener listener, Thread thread) {
		this.thread = thread;
		this.listener = listener;
	}

	@Override public void onPermissionsChecked(final MultiplePermissionsReport report) {
		thread.execute(new Runnable() {
			@Override public void run() {
				listener.onPermissionsChecked(report);
			}
		});
	}

	@Override public void onPermissionRationaleShouldBeShown(final List<PermissionRequest> permissions,
			final PermissionToken token) {
		thread.execute(new Runnable() {
			@Override public void run() {
				listener.onPermissionRationaleShouldBeShown(permissions, token);
			}
		});
	}
}
