package com.fpt.mywirelesscamera.controls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ImageView that zooms in on a double tap (around the tapped point) and back out on the next one.
 * While zoomed, a drag moves the image; canScrollHorizontally tells TouchViewPager whether the
 * image still has room to move, so the pager only takes the drags the image cannot use.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float ZOOM = 2.5f;

    protected boolean zoomEnabled = true;
    private boolean zoomed;
    private final Matrix matrix = new Matrix();
    private GestureDetector detector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!zoomEnabled) {
                    return false;
                }
                if (zoomed) {
                    resetZoom();
                } else {
                    zoomAt(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!zoomed) {
                    return false;
                }
                matrix.postTranslate(-dx, -dy);
                keepInView();
                return true;
            }
        });
    }

    /** Zooms to ZOOM times the fitted size, keeping the point (x, y) under the finger. */
    public void zoomAt(float x, float y) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return;
        }
        float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(fit, fit);
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fit) / 2, (getHeight() - d.getIntrinsicHeight() * fit) / 2);
        matrix.postScale(ZOOM, ZOOM, x, y);
        setScaleType(ScaleType.MATRIX);
        zoomed = true;
        keepInView();
    }

    public void resetZoom() {
        zoomed = false;
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!zoomed) {
            return false;
        }
        RectF r = imageRect();
        return direction < 0 ? r.left < -1 : r.right > getWidth() + 1;
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    /** Stops the image edges from moving inside the view; an image smaller than it stays centred. */
    private void keepInView() {
        RectF r = imageRect();
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : Math.max(Math.min(0, -r.left), getWidth() - r.right);
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : Math.max(Math.min(0, -r.top), getHeight() - r.bottom);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
