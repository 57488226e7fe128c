package com.fpt.mywirelesscamera.gallery.photoview;

import android.content.Context;
import android.util.AttributeSet;

import com.fpt.mywirelesscamera.controls.TouchImageView;

/**
 * Gallery page image: a TouchImageView whose zoom stays off until enable() is called.
 */
public class PhotoView extends TouchImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoomEnabled = false;
    }

    public void enable() {
        zoomEnabled = true;
    }
}
