package com.fpt.mywirelesscamera.permission.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs callbacks on the UI thread, whose looper is already running.
 */
final class MainThread implements Thread {

	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override public void loop() {
		// The main looper already loops; the caller just returns and gets its callbacks later.
	}

	@Override public void execute(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}
}
