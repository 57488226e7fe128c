/*
 * Models a drawer entry: either a header or a selectable item, with a caption resolved when the
 * entry is built, an icon resource and the id of the fragment it opens. getData builds the fixed,
 * ordered list that NavigationDrawerAdapter displays. The id constants are shared with fragments
 * such as MobileSettingsFragment, which reports its own id to the host.
 */
package com.fpt.mywirelesscamera;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerData {

	public static final int itHeader = 1;
	public static final int itItem = 2;

	/**
	 * getData adds no entries for idAbout or idLog.
	 */
	public static final int idHome = 0;
	public static final int idViewPhotos = 1;
	public static final int idStatusRpt = 2;
	public static final int idCameraSettings = 3;
	public static final int idCameraMgt = 4;
	public static final int idMobileSettings = 5;
	public static final int idAbout = 6;
	public static final int idLog = 7;
	public static final int idActivateCamera = 8;
	public static final int idHelpPage = 9;
	public static final int idInfoPage = 10;

	/** Item Type - Header or Item */
	public int ItemType;

	/** Item Caption */
	public String Caption;

	/** Icon Image Resource ID */
	public int ImgResID;

	/** Fragment ID for this item to host */
	public int ItemID;

	/**
	 * Builds 11 entries in this order: Home, the Cameras header, five camera items, the app-name
	 * header, then three items. List positions follow this order.
	 */
	public static List<NavigationDrawerData> getData() {
		// Return a list of headers and navigation items
		List<NavigationDrawerData> dataList = new ArrayList<NavigationDrawerData>();

		dataList.add(new NavigationDrawerData(itItem, R.string.title_home,
				R.drawable.ic_home, idHome));
		// <HEADER> Cameras
		dataList.add(new NavigationDrawerData(itHeader,
				R.string.header_cameras));
		dataList.add(new NavigationDrawerData(itItem,
				R.string.title_view_photos, R.drawable.ic_action_picture,
				idViewPhotos));
		dataList.add(new NavigationDrawerData(itItem,
				R.string.title_status_report, R.drawable.ic_action_paste,
				idStatusRpt));
		dataList.add(new NavigationDrawerData(itItem,
				R.string.title_camera_settings, R.drawable.ic_action_gear,
				idCameraSettings));
		dataList.add(new NavigationDrawerData(itItem,
				R.string.title_camera_mgt, R.drawable.ic_camera_manage,
				idCameraMgt));
		dataList.add(new NavigationDrawerData(itItem,
				R.string.title_activate_camera, R.drawable.ic_camera_activate,
				idActivateCamera));

		// <HEADER> App name
		dataList.add(new NavigationDrawerData(itHeader, R.string.app_name));
		dataList.add(new NavigationDrawerData(itItem,
				R.string.title_mobile_settings, R.drawable.ic_mobile_settings,
				idMobileSettings));
		dataList.add(new NavigationDrawerData(itItem,
				R.string.title_help_page, R.drawable.ic_action_help,
				idHelpPage));
		dataList.add(new NavigationDrawerData(itItem,
				R.string.title_info_page, R.drawable.ic_action_info,
				idInfoPage));
		return dataList;
	}

	public NavigationDrawerData(int itemType, int captionResID, int imgResID,
			int itemID) {
		this.ItemType = itemType;
		// The caption is stored as a String, so it reflects the resources at the moment of
		// construction; FPTApplication.getAppContext() must already be available.
		this.Caption = FPTApplication.getAppContext().getResources().getString(captionResID);
		this.ImgResID = imgResID;
		this.ItemID = itemID;
	}

	/**
	 * Header form: no icon (0) and ItemID -1, which is the value getID returns for header rows.
	 */
	public NavigationDrawerData(int itemType, int captionResID) {
		this(itemType, captionResID, 0, -1);
	}

	public boolean isHeader() {
	    return (this.ItemType == itHeader);
	}
	
	public boolean isItem() {
	    return (this.ItemType == itItem);
	}

}
