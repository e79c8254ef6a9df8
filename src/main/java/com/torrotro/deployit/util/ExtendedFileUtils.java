/*
 * Compares two paths that must both exist: two files are compared byte for byte through
 * commons-io, a file against a directory is unequal, and two directories are handed to
 * directoryContentEquals.
 */
package com.torrotro.deployit.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ExtendedFileUtils {

    public static boolean contentEquals(File fileOrDir1, File fileOrDir2) throws IOException {
        boolean exists1 = fileOrDir1.exists();
        boolean exists2 = fileOrDir2.exists();

        // A missing path is reported as an error naming that path rather than as a false result.
        if (!exists1) throw new FileNotFoundException(fileOrDir1.getPath());
        if (!exists2) throw new FileNotFoundException(fileOrDir2.getPath());

        if (fileOrDir1.isFile()) {
            if (fileOrDir2.isFile())
                return FileUtils.contentEquals(fileOrDir1, fileOrDir2);
            else
                return false;
        } else {
            if (fileOrDir2.isFile())
                return false;
            else {
                return directoryContentEquals(fileOrDir1, fileOrDir2);
            }
        }
    }

    private static boolean directoryContentEquals(File dir1, File dir2) {
        return false;
    }
}
