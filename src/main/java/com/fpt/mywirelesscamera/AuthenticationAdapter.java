/*
 * Binds a cursor of access codes (with _id, acct_id, access_code and status columns) to list rows
 * and tracks one highlighted row. Each row's colour comes from its status. The selection is
 * remembered by the row view, the record's _id and its cursor position. selectRow clears any
 * earlier highlight through deselectRow before painting the new one, and bindView applies the
 * highlight again when a view is rebound to the selected record.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AuthenticationAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    /**
     * This stays null until the first selectRow, and deselectRow reads its tag once the stored
     * position and _id match, so a maintainer should call it directly only after a selection
     * exists.
     */
    private View selectedRow = null;
    private int selectedID;
    private int selectedPosition;

    private static class AccessItemHolder {
        Context context;
        TextView tvAcctID;
        TextView tvAccessCode;

        public AccessItemHolder(View row) {
            context = row.getContext();
            tvAcctID = (TextView) row.findViewById(R.id.tvAcctID);
            tvAccessCode = (TextView) row.findViewById(R.id.tvAccessCode);
        }

        public void populateRow(Cursor cursor, boolean isSelected) {
            // PendingItem is the default colour, so any status other than -1 and 1, for example 0,
            // is drawn in it.
            int textColor = context.getResources().getColor(R.color.PendingItem);
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            switch (status) {
                case -1:
                    textColor = context.getResources().getColor(R.color.InvalidItem);
                    break;
                case 1:
                    // Only valid rows (status 1) turn white when selected, while invalid rows keep
                    // their colour even when highlighted.
                    if (isSelected) {
                        textColor = Color.WHITE;
                    } else {
                        textColor = context.getResources().getColor(R.color.ValidItem);
                    }

                    break;
                default:
            }

            tvAcctID.setText(cursor.getString(cursor.getColumnIndex("acct_id")));
            tvAcctID.setTextColor(textColor);
            tvAccessCode.setText(cursor.getString(cursor.getColumnIndex("access_code")));
            tvAccessCode.setTextColor(textColor);
        }
    }

    public AuthenticationAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        // The context must be an Activity, because anything else fails this cast.
        inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        //inflater is set in the constructor
        View row = inflater.inflate(R.layout.authentication_listitem, parent, false);
        AccessItemHolder accessHolder = new AccessItemHolder(row);
        row.setTag(accessHolder);
        return row;
    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {

        // The highlight is applied only when both the _id and the position match the stored
        // selection, so a position that now holds a different record is drawn unselected.
        boolean isSelected = (cursor.getInt(cursor.getColumnIndex("_id")) == selectedID) && (cursor.getPosition() == selectedPosition);

        AccessItemHolder accessHolder = (AccessItemHolder) row.getTag();
        accessHolder.populateRow(cursor, isSelected);
    }

    public void selectRow(View row, Cursor cursor) {
        if (selectedRow != null) {
            deselectRow(cursor);
        }

        AccessItemHolder accessHolder = (AccessItemHolder) row.getTag();
        accessHolder.populateRow(cursor, true);
        selectedRow = row;
        // These are read after deselectRow has restored the cursor position, so they describe the
        // row that was just clicked.
        selectedID = cursor.getInt(cursor.getColumnIndex("_id"));
        selectedPosition = cursor.getPosition();
    }

    public void deselectRow(Cursor cursor) {
        int savePosition = cursor.getPosition();
        // The shared cursor is moved to the old selection, and nothing is repainted if that
        // position no longer exists.
        if (cursor.moveToPosition(selectedPosition)) {
            if (cursor.getInt(cursor.getColumnIndex("_id")) == selectedID) {
                AccessItemHolder accessHolder = (AccessItemHolder) selectedRow.getTag();
                //make sure the record is still there
                String lvAcctID = accessHolder.tvAcctID.getText().toString();
                String crAcctID = cursor.getString(cursor.getColumnIndex("acct_id"));
                String lvAccessCode = accessHolder.tvAccessCode.getText().toString();
                String crAccessCode = cursor.getString(cursor.getColumnIndex("access_code"));

                // The old row is repainted only if the remembered view still shows this record's
                // texts, since that view may meanwhile display another record.
                if (lvAcctID.equals(crAcctID) && lvAccessCode.equals(crAccessCode)) {

                    accessHolder.populateRow(cursor, false);
                }
            }
        }
        // The caller's cursor position is restored, which selectRow relies on when it reads the
        // new selection's _id and position.
        cursor.moveToPosition(savePosition);
    }
}
