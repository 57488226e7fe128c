package com.fpt.mywirelesscamera.nettask;

import android.database.Cursor;
import android.os.AsyncTask;

import com.fpt.mywirelesscamera.dbmodels.Photos;
import com.fpt.mywirelesscamera.dbmodels.Settings;
import com.fpt.mywirelesscamera.utils.Utilities;

/**
 * Deletes, once a day, the unarchived photos downloaded more than the auto-purge days ago. Does
 * nothing while the auto-purge setting is off (0 days).
 */
public class AutoPurgePhotos_Task extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        int days = Settings.getAutoPurgeDays();
        int today = Utilities.getCurrentJDate();
        if (days > 0 && Settings.getLastAutoPurgeDate() != today) {
            Cursor c = Photos.getPhotosForPurging(Utilities.getTodayPlusDaysJDate(-days));
            if (c != null) {
                while (!c.isAfterLast()) {
                    Photos.delete(c.getInt(c.getColumnIndex("camera_id")), c.getInt(c.getColumnIndex("_id")));
                    c.moveToNext();
                }
                c.close();
            }
            Settings.setLastAutoPurgeDate(today);
        }
        return null;
    }
}
