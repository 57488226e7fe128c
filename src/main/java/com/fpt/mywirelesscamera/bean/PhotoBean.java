/*
 * Holds one photo's values as plain fields and implements Serializable so it can be put in an
 * Intent or Bundle. Identity is photoID alone: equals and hashCode ignore every other field. Two
 * beans with the same ID but different flags therefore count as one photo in a list search or a
 * set.
 */
package com.fpt.mywirelesscamera.bean;

import java.io.Serializable;

/**
 * One row of the photos table. Two beans are equal when they stand for the same photo, so a
 * selection still finds a photo after the list was reloaded.
 */
public class PhotoBean implements Serializable {
    /**
     * The only field equals and hashCode use; changing it while the bean is in a HashSet, or is a
     * HashMap key, leaves it in the wrong bucket.
     */
    private int photoID;
    private int cameraID;
    private int hiRes;
    private String datetime;
    private int isNew;
    private int archive;
    private int fileType;
    private String haveVideo;
    private int encrypted;
    private int jDate;
    private String downloadData;

    public int getPhotoID() {
        return photoID;
    }

    public void setPhotoID(int photoID) {
        this.photoID = photoID;
    }

    public int getCameraID() {
        return cameraID;
    }

    public void setCameraID(int cameraID) {
        this.cameraID = cameraID;
    }

    public int getHiRes() {
        return hiRes;
    }

    public void setHiRes(int hiRes) {
        this.hiRes = hiRes;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public int getIsNew() {
        return isNew;
    }

    public void setIsNew(int isNew) {
        this.isNew = isNew;
    }

    public int getArchive() {
        return archive;
    }

    public void setArchive(int archive) {
        this.archive = archive;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getHaveVideo() {
        return haveVideo;
    }

    public void setHaveVideo(String haveVideo) {
        this.haveVideo = haveVideo;
    }

    public int getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(int encrypted) {
        this.encrypted = encrypted;
    }

    public void setjDate(int jDate) {
        this.jDate = jDate;
    }

    public void setDownloadData(String downloadData) {
        this.downloadData = downloadData;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false. A bean with photoID 7 and
        // isNew 1 equals one with photoID 7 and isNew 0.
        return o instanceof PhotoBean && ((PhotoBean) o).photoID == photoID;
    }

    @Override
    public int hashCode() {
        // Returns the ID itself, which stays consistent with equals because equal IDs give equal
        // hashes; photoID 7 hashes to 7.
        return photoID;
    }
}
