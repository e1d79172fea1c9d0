package com.quavitec.privacy.utils.blanket;

public class FilenameUtils {

    /**
     * Returns the file name of a path, the part after the last '/' or '\'.
     */
    public static String getName(String path) {
        if (path == null) return null;
        int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(separator + 1);
    }
}
