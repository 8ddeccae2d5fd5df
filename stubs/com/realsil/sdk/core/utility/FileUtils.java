// Stand-in for the OTA SDK's file helper (com.realsil.sdk.core.utility.FileUtils), written from its
// callers: file lookup, extension (without the dot) of a File or of a path, and an existence check.
package com.realsil.sdk.core.utility;

import java.io.File;

public final class FileUtils {

    /** Never null: a null path gives the empty path, which lists no files. */
    public static File getFile(String path) {
        return new File(path == null ? "" : path);
    }

    /** The text after the last dot of the file name, or null when there is none. */
    public static String getExtension(File file) {
        if (file == null) {
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : null;
    }

    /** The extension of the last path segment, ignoring any query or fragment; "" when there is none. */
    public static String getFileExtensionFromUrl(String url) {
        if (url == null) {
            return "";
        }
        int cut = url.indexOf('#');
        if (cut >= 0) url = url.substring(0, cut);
        cut = url.indexOf('?');
        if (cut >= 0) url = url.substring(0, cut);
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
