/*
 * Turns the rows of the Cameras cursor into CameraBean objects, copying the id, description,
 * module, model and admin-rights columns. A second method filters out the cameras that
 * Cameras.is4GCamera flags. Both methods return a new list, which is empty rather than null when
 * there are no rows.
 */
package com.fpt.mywirelesscamera.utils;

import android.database.Cursor;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.bean.CameraBean;
import com.fpt.mywirelesscamera.dbmodels.Cameras;

import java.util.ArrayList;

public class CameraUtils {

    public static ArrayList<CameraBean> getAllCameraList() {
        ArrayList<CameraBean> cameraBeanList = new ArrayList<CameraBean>();
        Cameras cameras = new Cameras(FPTApplication.getAppContext());
        Cursor cCameras = cameras.getCameras();

        // moveToFirst returns false on an empty cursor, so the do-while body runs only when at
        // least one row exists; a null cursor also yields an empty list.
        if (cCameras != null && cCameras.moveToFirst()) {
            do {
                CameraBean cb = new CameraBean();
                cb.setId(cCameras.getInt(cCameras.getColumnIndex("_id")));
                cb.setDescription(cCameras.getString(cCameras.getColumnIndex("description")));
                cb.setModule_id(cCameras.getString(cCameras.getColumnIndex("module_id")));
                cb.setModel(cCameras.getString(cCameras.getColumnIndex("model")));
                cb.setAdmin_rights(cCameras.getInt(cCameras.getColumnIndex("admin_rights")));
                cameraBeanList.add(cb);
            } while (cCameras.moveToNext());
        }
        // The cursor is closed whether or not it had rows.
        if (cCameras != null) {
            cCameras.close();
        }
        return cameraBeanList;
    }

    /**
     * Keeps only cameras for which Cameras.is4GCamera returns false.
     */
    public static ArrayList<CameraBean> getAllCameraListNo4G() {
        // Filtering keeps the original order and makes one is4GCamera lookup per camera; for
        // example, three cameras with one flagged leave two.
        ArrayList<CameraBean> cameraBeanList = getAllCameraList();
        ArrayList<CameraBean> cameraBeanListNo4G = new ArrayList<CameraBean>();
        for (CameraBean camera : cameraBeanList) {
            if (!Cameras.is4GCamera(camera.getId())) {
                cameraBeanListNo4G.add(camera);
            }
        }
        return cameraBeanListNo4G;
    }
}
