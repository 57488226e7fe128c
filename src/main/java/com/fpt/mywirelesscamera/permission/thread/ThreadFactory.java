package com.fpt.mywirelesscamera.permission.thread;

import android.os.Looper;

/**
 * Picks the Thread that gives callbacks back on the calling thread.
 */
public final class ThreadFactory {

	private ThreadFactory() {
	}

	public static Thread makeSameThread() {
		return Looper.myLooper() == Looper.getMainLooper() ? new MainThread() : new WorkerThread();
	}
}
