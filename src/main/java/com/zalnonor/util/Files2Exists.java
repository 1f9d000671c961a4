package com.zalnonor.util;

import java.io.File;

public final class Files2Exists {

    private Files2Exists() {}

    /** Checks whether the relative path is an existing file, ignoring case. */
    public static boolean ci(File base, String relative) {
        File cur = base;
        for (String part : relative.split("/")) {
            // listFiles() is null when cur is not a directory, which ends the walk with false.
            // There is no exact-match preference: the first case-insensitive name in listing order
            // is used.
            File[] kids = cur.listFiles();
            if (kids == null) return false;
            File match = null;
            for (File k : kids) {
                if (k.getName().equalsIgnoreCase(part)) { match = k; break; }
            }
            if (match == null) return false;
            cur = match;
        }
        return cur.isFile();
    }
}
