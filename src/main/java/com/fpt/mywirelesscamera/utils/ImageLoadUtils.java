package com.fpt.mywirelesscamera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fpt.mywirelesscamera.R;

import java.io.File;

/**
 * Shows a downloaded photo in an ImageView with its badges (hi-res, new, saved, video): the full
 * file, or its .tiny thumbnail when not fullSize. A photo with no file shows no_photo.
 */
public class ImageLoadUtils {

    public static void loadImage(Context context, int cameraID, int photoID, ImageView imageView, boolean hiRes,
                                 boolean isNew, boolean saved, boolean isVideo, boolean fullSize) {
        Bitmap bitmap;
        if (fullSize) {
            bitmap = StorageAccess.loadPhotoWithMark(StorageAccess.loadPhoto(cameraID, photoID), hiRes, isNew, saved, isVideo);
        } else {
            if (!new File(StorageAccess.getTinyPhotoFileName(cameraID, photoID)).exists()) {
                StorageAccess.createTinyPhoto(cameraID, photoID);
            }
            bitmap = StorageAccess.loadScreenPhotoWithMark(StorageAccess.loadTinyPhoto(cameraID, photoID), hiRes, isNew, saved, isVideo);
        }
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.no_photo);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
