/*
 * Callback with one integer; InitializerTask sends 1 for success, 0 for failure.
 */
package com.fpt.mywirelesscamera.nettask;

public interface INotifyEvent {
    void onNotify(int value);
}
