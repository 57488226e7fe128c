package com.fpt.mywirelesscamera.permission.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs callbacks on the background thread that asked: loop() blocks that thread and runs each
 * queued callback on it until quit() is queued, so the caller goes on only once it has its answer.
 */
public final class WorkerThread implements Thread {

	private static final Runnable QUIT = new Runnable() {
		@Override public void run() {
			throw new IllegalStateException("QUIT is a marker and never runs");
		}
	};

	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

	@Override public void loop() {
		try {
			for (Runnable runnable = queue.take(); runnable != QUIT; runnable = queue.take()) {
				runnable.run();
			}
		} catch (InterruptedException e) {
			java.lang.Thread.currentThread().interrupt();
		}
	}

	@Override public void execute(Runnable runnable) {
		queue.add(runnable);
	}

	/** Ends loop() once the callbacks queued before it have run. */
	public void quit() {
		queue.add(QUIT);
	}
}
