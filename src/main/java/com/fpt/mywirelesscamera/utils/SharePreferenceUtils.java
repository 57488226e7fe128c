/*
 * Reads and writes single settings in a private preferences file named by FILE_NAME. The file is
 * opened again through the application context on every call, so FPTApplication.getAppContext()
 * must return a context before any method here runs.
 */
package com.fpt.mywirelesscamera.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fpt.mywirelesscamera.FPTApplication;

/**
 * Small key/value settings kept in the app's default shared preferences file. Absent keys read
 * as "", false and 0.
 */
public class SharePreferenceUtils {
    private static final String FILE_NAME = "fpt_preferences";

    private static SharedPreferences getPreferences() {
        return FPTApplication.getAppContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getPreferences().getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after a put already sees the new value.
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key) {
        return getPreferences().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }
}
