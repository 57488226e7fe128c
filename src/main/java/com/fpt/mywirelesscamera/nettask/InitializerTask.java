package com.fpt.mywirelesscamera.nettask;

import android.app.Activity;
import android.os.AsyncTask;

import com.fpt.mywirelesscamera.utils.AppUtils;

/**
 * Runs AppUtils.initializeApplication in the background and then tells the callback, on the UI
 * thread, 1 for success or 0 for failure.
 */
public class InitializerTask extends AsyncTask<Void, Void, Boolean> {
    public INotifyEvent callback;
    private final Activity activity;

    public InitializerTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return AppUtils.initializeApplication();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (callback != null && !activity.isFinishing()) {
            callback.onNotify(ok ? 1 : 0);
        }
    }
}
