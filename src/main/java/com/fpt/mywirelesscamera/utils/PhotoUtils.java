/*
 * Reads every row of one camera's photos cursor into PhotoBean objects, copying each column to its
 * matching setter, and returns them in cursor order.
 */
package com.fpt.mywirelesscamera.utils;

import android.database.Cursor;

import com.fpt.mywirelesscamera.FPTApplication;
import com.fpt.mywirelesscamera.bean.PhotoBean;
import com.fpt.mywirelesscamera.dbmodels.Photos;

import java.util.ArrayList;

public class PhotoUtils {

	public static ArrayList<PhotoBean> getAllPhotoList(int cameraID) {
		ArrayList<PhotoBean> photoBeanList = new ArrayList<PhotoBean>();
		Photos photos = new Photos(FPTApplication.getAppContext());
		// The cursor comes from Photos.getCameraPhotos, so which photos are included, and in what
		// order, depends on that query.
		Cursor cPhotos = photos.getCameraPhotos(cameraID);

		// A null or empty cursor skips the loop and yields an empty list, never null.
		if (cPhotos != null && cPhotos.moveToFirst()) {
			do {
				PhotoBean bean = new PhotoBean();
				bean.setPhotoID(cPhotos.getInt(cPhotos
						.getColumnIndex("_id")));
				bean.setCameraID(cPhotos.getInt(cPhotos
						.getColumnIndex("camera_id")));
				bean.setHiRes(cPhotos.getInt(cPhotos
						.getColumnIndex("hi_res")));
				bean.setDatetime(cPhotos.getString(cPhotos
						.getColumnIndex("datetime")));
				bean.setIsNew(cPhotos.getInt(cPhotos
						.getColumnIndex("new")));
				bean.setArchive(cPhotos.getInt(cPhotos
						.getColumnIndex("archive")));
				bean.setFileType(cPhotos.getInt(cPhotos
						.getColumnIndex("filetype")));
				bean.setHaveVideo(cPhotos.getString(cPhotos
						.getColumnIndex("havevideo")));
				bean.setEncrypted(cPhotos.getInt(cPhotos
						.getColumnIndex("encryption")));
				bean.setjDate(cPhotos.getInt(cPhotos
						.getColumnIndex("jdate")));
				bean.setDownloadData(cPhotos.getString(cPhotos
						.getColumnIndex("download_date")));

				photoBeanList.add(bean);
			} while (cPhotos.moveToNext());
		}
		// The cursor is closed after reading, whether or not it had rows.
		if (cPhotos != null) {
			cPhotos.close();
		}
		return photoBeanList;
	}
}
