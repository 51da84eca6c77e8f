/*
 * Deletes a single file or a whole directory tree depth-first, removing children before their
 * parent; failed deletes are ignored.
 */
package com.torrorio.android.torrorio.utils;

import java.io.File;

public class FileUtils {

    private FileUtils() {}

    public static void recursiveDelete(File path) {
        if (path.isDirectory()) {
            for (File child: path.listFiles()) {
                recursiveDelete(child);
            }
        }
        path.delete();
    }
}
