package com.fpt.mywirelesscamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that can lock the controls inside it. While dispatch is true every touch is kept
 * by the scroll view itself: the content still scrolls, but no child sees the touch, so the
 * settings inside can't be edited (used while a camera request is pending).
 */
public class TouchScrollView extends ScrollView {
    private boolean dispatch = false;

    public TouchScrollView(Context context) {
        super(context);
    }

    public TouchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDispatch(boolean dispatch) {
        this.dispatch = dispatch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting from ACTION_DOWN on sends the whole gesture to onTouchEvent, which scrolls.
        if (dispatch)
            return true;
        return super.onInterceptTouchEvent(ev);
    }
}
