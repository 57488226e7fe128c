package com.fpt.mywirelesscamera.bean;

/**
 * One camera's credit period in the credit-history reply ("hist"); field names are the JSON keys.
 */
public class CreditHistory {
    private String camera_id;
    private String camera_desc;
    private String begin;
    private String end;

    public String getCamera_id() {
        return camera_id;
    }

    public String getCamera_desc() {
        return camera_desc;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }
}
