package com.fpt.mywirelesscamera.bean;

/**
 * One purchase in the purchase-history reply ("hist"); field names are the JSON keys.
 */
public class PurchaseHistory {
    private String trans_date;
    private String description;
    private int credits;

    public String getTrans_date() {
        return trans_date;
    }

    public String getDescription() {
        return description;
    }

    public int getCredits() {
        return credits;
    }
}
