package com.fpt.mywirelesscamera.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fpt.mywirelesscamera.FPTApplication;

/**
 * Shows a short toast on the main thread, so it may be called from worker threads too.
 */
public class ToastUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void showToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FPTApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
