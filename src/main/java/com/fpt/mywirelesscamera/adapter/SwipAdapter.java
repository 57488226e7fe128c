/*
 * Base for list rows made of two views side by side. getView asks the subclass for a left view and
 * a right view and places them in that order in a new horizontal LinearLayout. The recycled view
 * argument is ignored, so each call builds fresh views. Subclasses still supply getCount, getItem
 * and getItemId.
 */
package com.fpt.mywirelesscamera.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.List;

public abstract class SwipAdapter extends BaseAdapter {

    private Context mContext;
    private List dataList;

    public SwipAdapter(Context context, List list) {
        super();
        mContext = context;
        dataList = list;
    }

    /**
     * Leaves dataList null.
     */
    public SwipAdapter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View leftView, rightView;
        LinearLayout layout = new LinearLayout(mContext);
        leftView = generateLeftView(position);
        layout.addView(leftView);
        rightView = generateRightView(position);
        layout.addView(rightView);
        return layout;
    }
    protected abstract View generateRightView(int position);

    protected abstract View generateLeftView(int position);
}
