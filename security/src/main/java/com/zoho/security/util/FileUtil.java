package com.zoho.security.util;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the file or directory with everything under it.
     *
     * @return true when nothing is left
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteDir(child)) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
