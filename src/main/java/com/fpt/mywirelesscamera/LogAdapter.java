/*
 * Binds the rows of a log cursor with the columns datetime, message and error to list items,
 * showing the time and the message. Both texts use the InvalidItem color when error is 1 and Black
 * otherwise. newView inflates a row and attaches a RowHolder that caches its two TextViews, and
 * bindView reuses that holder, so the view lookups happen once per row view, not once per bind.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LogAdapter extends CursorAdapter {
    private LayoutInflater inflater;

    public LogAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        // The cast means the context passed in must be an Activity.
        inflater = ((Activity)context).getLayoutInflater();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent is passed without attaching, so the row's layout parameters are kept and the
        // list can add the view itself.
        View row = inflater.inflate(R.layout.log_listitem, parent, false);
        RowHolder holder = new RowHolder(row);
        row.setTag(holder);

        return row;
    }
    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        RowHolder holder = (RowHolder)row.getTag();
        holder.populateRow(cursor);
    }

    static private class RowHolder {
        Context context;
        TextView tvDateTime;
        TextView tvMessage;

        public RowHolder(View row) {
            context = row.getContext();
            tvDateTime = (TextView)row.findViewById(R.id.tvDateTime);
            tvMessage = (TextView)row.findViewById(R.id.tvMessage);
        }

        public void populateRow(Cursor cursor) {
            // Set the text color for the TextViews with Invalid status.
            int color;
            // Any value other than 1, including 0, gives black text.
            int error = cursor.getInt(cursor.getColumnIndex("error"));

            if (error == 1) {
                color = context.getResources().getColor(R.color.InvalidItem);
            } else {
                color = context.getResources().getColor(R.color.Black);
            }

            tvDateTime.setText(cursor.getString(cursor.getColumnIndex("datetime")));
            tvDateTime.setTextColor(color);

            tvMessage.setText(cursor.getString(cursor.getColumnIndex("message")));
            tvMessage.setTextColor(color);
        }
    }
}
