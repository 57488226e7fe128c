/*
 * Binds rows of a photo database cursor to grid cells, drawing each thumbnail at a fixed pixel
 * size. A cell's border takes the selection colour when the row's cursor position is in the
 * selected list. Column indexes are looked up once in the constructor, so the cursor must carry
 * those columns. newView inflates a cell with its ItemHolder, bindView reads the row and hands it
 * to the holder, and Refresh swaps in new selected positions and redraws.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fpt.mywirelesscamera.nettask.INotifyEvent;
import com.fpt.mywirelesscamera.utils.ImageLoadUtils;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.util.ArrayList;

public class PhotoGridAdapter extends CursorAdapter {

    public INotifyEvent callback = null;

    public int imageWidth;
    public int imageHeight;
    public int oneDP;

    /**
     * Selection is held as cursor row positions, not photo IDs, so it must be renewed whenever the
     * cursor's rows change order or content.
     */
    private ArrayList<Integer> selectedPositions;
    private LayoutInflater inflater;

    private int photoIndex;
    private int cameraIndex;
    private int hdIndex;
    private int newIndex;
    private int archiveIndex;
    private int fileTypeIndex;
    private int encryptionIndex;

    public PhotoGridAdapter(Context context, Cursor photos, int flags,
                            ArrayList<Integer> selectedPositions,
                            int imageWidth, int imageHeight) {

        super(context, photos, flags);

        this.selectedPositions = selectedPositions;

        // Width and height arrive in dp and are stored in pixels for the cell layout.
        this.imageWidth = Utilities.DIPtoPixels(imageWidth);
        this.imageHeight = Utilities.DIPtoPixels(imageHeight);

        // The context must be an Activity, since its layout inflater is taken here.
        inflater = ((Activity) context).getLayoutInflater();

        // getColumnIndex returns -1 for a missing column, so the cursor passed in must contain
        // every one of these columns.
        photoIndex = photos.getColumnIndex("_id");
        cameraIndex = photos.getColumnIndex("camera_id");
        hdIndex = photos.getColumnIndex("hi_res");
        newIndex = photos.getColumnIndex("new");
        archiveIndex = photos.getColumnIndex("archive");
        fileTypeIndex = photos.getColumnIndex("filetype");
        encryptionIndex = photos.getColumnIndex("encryption");

        oneDP = Utilities.DIPtoPixels(1);
    }

    /**
     * Update the selected positions and redraw the grid
     */

    public void Refresh(ArrayList<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
        // Redraws the visible cells so bindView recomputes their selection state.
        notifyDataSetChanged();
    }


    /**
     * Inflates a new grid cell and attaches its holder
     */

    @Override
    public View newView(Context context, Cursor photos, ViewGroup parent) {
        View cell = inflater.inflate(R.layout.photo_cell, parent, false);
        final ItemHolder itemHolder = new ItemHolder(cell);
        // The holder is stored in the tag so bindView can reuse its views without looking them up
        // again.
        cell.setTag(itemHolder);
        return cell;
    }


    /**
     * assign the data of each cursor row to the cell
     */

    @Override
    public void bindView(View cell, Context context, Cursor photos) {

        // Selection is decided by the row's position in the cursor, e.g. row 4 is highlighted when
        // 4 is in selectedPositions.
        boolean selected = selectedPositions.contains(photos.getPosition());

        ItemHolder itemHolder = (ItemHolder) cell.getTag();
        // Integer columns become booleans: 1 means hi-res, new, archived or encrypted, and file
        // type 2 means video.
        itemHolder.populateRow(

                photos.getInt(cameraIndex),
                photos.getInt(photoIndex),
                photos.getInt(hdIndex) == 1,
                photos.getInt(newIndex) == 1,
                photos.getInt(archiveIndex) == 1,
                photos.getInt(fileTypeIndex) == 2,
                photos.getInt(encryptionIndex) == 1,
                selected);
    }


//    ---------------------------------
//    ItemHolder Class --
//    ---------------------------------

    private class ItemHolder {

        Context context;
        LinearLayout layoutBorder;
        ImageView imageView;

        public ItemHolder(View cell) {
            context = cell.getContext();

            layoutBorder = (LinearLayout) cell.findViewById(R.id.layoutPhotoBorder);
            imageView = (ImageView) cell.findViewById(R.id.ivPhoto);

            // setup image layout properties
            ViewGroup.LayoutParams ivLayout = layoutBorder.getLayoutParams();

            // Existing layout params are reused when present, otherwise new ones are made, so
            // every cell gets the same pixel size.
            if (ivLayout == null) {
                ivLayout = new ViewGroup.LayoutParams(imageWidth, imageHeight);
            } else {
                ivLayout.width = imageWidth;
                ivLayout.height = imageHeight;
            }

            layoutBorder.setLayoutParams(ivLayout);
        }

        public void populateRow(int cameraID,
                                int photoID, boolean hiRes, boolean newImage, boolean saved,
                                boolean isVideo, boolean encryption, boolean selected) {

            // highlight the border if selected
            if (selected) {
                // Both branches set the colour because a recycled cell may have been drawn as
                // selected before.
                layoutBorder.setBackgroundColor(context.getResources().getColor(R.color.PhotoSelect));
            } else {
                layoutBorder.setBackgroundColor(context.getResources().getColor(R.color.PhotoBorder));
            }

            // Encrypted items get a fixed placeholder image instead of their file being loaded.
            if (encryption) {
                // the photo is encrypted so do not load photo into grid
                imageView.setImageResource(R.drawable.encryption);
            } else {
                ImageLoadUtils.loadImage(context, cameraID, photoID, imageView, hiRes, newImage, saved, isVideo, false);
            }
        }
    }
}
