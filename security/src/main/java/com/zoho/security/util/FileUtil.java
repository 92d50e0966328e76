package com.zoho.security.util;

import java.io.File;
import java.nio.file.Files;

public class FileUtil {

    /**
     * Deletes the file or directory with everything under it. A symbolic link is deleted, not
     * followed.
     *
     * @return true when nothing is left
     */
    public static boolean deleteDir(File dir) {
        File[] children = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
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
