package com.fpt.mywirelesscamera;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fpt.mywirelesscamera.fragment.TabFragment;
import com.fpt.mywirelesscamera.utils.AppUtils;
import com.fpt.mywirelesscamera.utils.StorageAccess;
import com.fpt.mywirelesscamera.utils.Utilities;

import java.util.Calendar;

public class AboutTabFragment extends Fragment implements TabFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        TextView tvAppVersion = (TextView) view.findViewById(R.id.tvAppVersion);
        tvAppVersion.setText(AppUtils.getAppVersionName());
        TextView tvMobileID = (TextView) view.findViewById(R.id.tvMobileID);
        tvMobileID.setText(String.valueOf(FPTApplication.mobileID));
        TextView tvOSVersion = (TextView) view.findViewById(R.id.tvOSVersion);
        // The OS release and the API level are joined with " / " in one text view.
        tvOSVersion.setText(Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT);
        TextView tvModel = (TextView) view.findViewById(R.id.tvModel);
        tvModel.setText(Build.MODEL);
        TextView tvSerial = (TextView) view.findViewById(R.id.tvSerial);
        tvSerial.setText(Build.SERIAL);
        Calendar cal = Calendar.getInstance();
        TextView tvReserved = (TextView) view.findViewById(R.id.tvReserved);
        String copyright = getResources().getString(R.string.about_copyright);
        String year = String.valueOf(cal.get(Calendar.YEAR));
        // The about_copyright resource carries a literal "[year]" token, and every occurrence of
        // it is replaced with the current calendar year from the device clock, so the line never
        // needs a yearly resource change.
        copyright = copyright.replace("[year]", year);
        tvReserved.setText(copyright);
        TextView tvScreenDime = (TextView) view.findViewById(R.id.tvScreenDime);
        tvScreenDime.setText(Utilities.getScreenDimensionsInDP(getActivity()));
        TextView tvFreeSpace = (TextView) view.findViewById(R.id.tvFreeSpace);
        tvFreeSpace.setText(StorageAccess.getFreeSpaceString());
        return view;
    }

    /**
     * Menu selections routed to this tab through TabFragment are ignored, because this screen
     * offers no actions.
     */
    @Override
    public void onMenuItemSelected(int resourceId) {
    }
}
