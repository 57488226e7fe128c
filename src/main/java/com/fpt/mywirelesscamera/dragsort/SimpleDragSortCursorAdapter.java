package com.fpt.mywirelesscamera.dragsort;

import android.content.Context;
import android.database.Cursor;

/**
 * Cursor adapter for a DragSortListView: binds the "from" columns to the "to" views of each row
 * and keeps the dragged order, so getItem(position) moves the cursor to the row now shown there.
 */
public class SimpleDragSortCursorAdapter extends com.mobeta.android.dslv.SimpleDragSortCursorAdapter {
    public SimpleDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
