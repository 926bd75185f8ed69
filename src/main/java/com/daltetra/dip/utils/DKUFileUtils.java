package com.daltetra.dip.utils;

import java.io.File;

public class DKUFileUtils {
    /**
     * The file at the given path under the folder, e.g. build(folder, "a", "b.json") is folder/a/b.json.
     */
    public static File build(File folder, String... path) {
        // With no path parts, the folder itself is returned.
        File file = folder;
        // Parts are joined in the order given, each one nested under the last.
        for (String part : path) {
            file = new File(file, part);
        }
        return file;
    }
}
