package com.fpt.mywirelesscamera.dragsort;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drag-sort list of the camera screens: the drag-sort-listview library's list, which calls the
 * adapter's drop(from, to) when a row dragged by its drag_handle is let go.
 */
public class DragSortListView extends com.mobeta.android.dslv.DragSortListView {
    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
