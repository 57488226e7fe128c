package com.fpt.mywirelesscamera.bean;

/**
 * The add-camera reply, read by Gson.
 */
public class AddCamera {
    private int ResultCode;
    private String ResultMsg;

    public int getResultCode() {
        return ResultCode;
    }

    public String getResultMsg() {
        return ResultMsg;
    }
}
