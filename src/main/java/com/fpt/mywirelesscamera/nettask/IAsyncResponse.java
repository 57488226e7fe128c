package com.fpt.mywirelesscamera.nettask;

/**
 * Receives the outcome of a WirelessAPI_Task request on the UI thread.
 */
public interface IAsyncResponse {
    void processFinish(int request, int result, String data);
}
