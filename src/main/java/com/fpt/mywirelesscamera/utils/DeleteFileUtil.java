package com.fpt.mywirelesscamera.utils;

import java.io.File;

public class DeleteFileUtil {

    /**
     * Deletes the folder with everything below it. Returns false when it is not a folder or a
     * part could not be deleted.
     */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return false;
        }
        boolean ok = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                ok &= f.isDirectory() ? deleteDirectory(f.getPath()) : f.delete();
            }
        }
        return dir.delete() && ok;
    }
}
