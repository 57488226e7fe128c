/*
 * Declares loop and execute; the permission decorator sends listener callbacks through execute.
 */
package com.fpt.mywirelesscamera.permission.thread;

public interface Thread {

	void loop();
	void execute(Runnable runnable);

}
