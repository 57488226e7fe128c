/*
 * Turns the NavigationDrawerData list into drawer rows. Each row layout holds both a header part
 * and an item part, and populateItem shows one and hides the other. A holder kept in each view's
 * tag lets recycled rows skip the view lookups. getID and getPosition translate between list
 * positions and fragment ids.
 */
package com.fpt.mywirelesscamera;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerData> {

	private Context context;
	int layoutResID;
	private List<NavigationDrawerData> dataList;

	public NavigationDrawerAdapter(Context context, int layoutResourceID,
			List<NavigationDrawerData> listItems) {
		super(context, layoutResourceID, listItems);
		this.context = context;
		layoutResID = layoutResourceID;
		dataList = listItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		DrawerItemHolder drawerHolder;

		if (view == null) {
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutResID, parent, false);
			drawerHolder = new DrawerItemHolder(view);
			// The holder is stored in the tag so that a recycled convertView reuses its looked-up
			// views.
			view.setTag(drawerHolder);
		} else {
			drawerHolder = (DrawerItemHolder) view.getTag();
		}

		NavigationDrawerData dataItem = this.dataList.get(position);
		drawerHolder.populateItem(dataItem, view);

		return view;
	}

	/**
	 * Returns -1 for positions out of range and for headers, whose ItemID is -1; position 1 of
	 * getData's list is the Cameras header, so it gives -1.
	 */
	public int getID(int position) {
		return (this.dataList.size() <= position || position < 0) ? -1 : this.dataList
				.get(position).ItemID;
	}

	/**
	 * A linear scan that returns the first row with the given id, or -1. This takes an id, unlike
	 * ArrayAdapter's getPosition(item).
	 */
	public int getPosition(int itemID) {
		int position = -1;

		for (int i = 0; i < this.dataList.size(); i++) {
			if (itemID == this.dataList.get(i).ItemID) {
				position = i;
				break;
			}
		}

		return position;
	}

	private static class DrawerItemHolder {
		LinearLayout layoutHeader;
		TextView tvHeaderCaption;
		LinearLayout layoutItem;
		TextView tvItemCaption;
		ImageView ivItemIcon;

		public DrawerItemHolder(View itemView) {
			layoutHeader = (LinearLayout) itemView
					.findViewById(R.id.layoutHeader);
			tvHeaderCaption = (TextView) itemView
					.findViewById(R.id.tvHeaderCaption);
			layoutItem = (LinearLayout) itemView.findViewById(R.id.layoutItem);
			tvItemCaption = (TextView) itemView
					.findViewById(R.id.tvItemCaption);
			ivItemIcon = (ImageView) itemView.findViewById(R.id.ivItemIcon);
		}

		/**
		 * INVISIBLE keeps the hidden part's space in the row, unlike GONE. Headers have ImgResID
		 * 0, and that value never reaches getDrawable because only items load an icon.
		 */
		public void populateItem(NavigationDrawerData dataItem, View view) {
			if (dataItem.isHeader()) {
				layoutHeader.setVisibility(View.VISIBLE);
				layoutItem.setVisibility(View.INVISIBLE);
				tvHeaderCaption.setText(dataItem.Caption);
			} else {
				layoutHeader.setVisibility(View.INVISIBLE);
				layoutItem.setVisibility(View.VISIBLE);
				ivItemIcon.setImageDrawable(view.getResources().getDrawable(dataItem.ImgResID));
				tvItemCaption.setText(dataItem.Caption);
			}
		}
	}

}
