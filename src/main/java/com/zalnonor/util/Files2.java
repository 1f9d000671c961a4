package com.zalnonor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Raw file copy and tree helpers using java.io streams.
 */
public final class Files2 {

    private Files2() {}

    /** Simple byte-for-byte copy, creating parent directories if needed. */
    public static void copy(File from, File to) throws IOException {
        File parent = to.getParentFile();
        // Parent directories are created when needed. An existing target is truncated and
        // overwritten.
        if (parent != null) parent.mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }

    /** Streams everything from {@code in} to {@code out}. Returns the byte count. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        // Data is copied in 64 KiB chunks. Neither stream is closed here; that stays with the
        // caller.
        byte[] buf = new byte[65536];
        long total = 0;
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    /** Recursively copies a directory tree. */
    public static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            // list() returns null on an I/O error; the target directory is then left empty.
            String[] children = from.list();
            if (children != null) {
                for (String child : children) copyTree(new File(from, child), new File(to, child));
            }
        } else {
            copy(from, to);
        }
    }

    /** Deletes a file or a whole tree. */
    public static void deleteTree(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            // Children go first because a directory can only be deleted once it is empty. Failed
            // deletes are ignored silently.
            if (children != null) for (File c : children) deleteTree(c);
        }
        dir.delete();
    }

    /**
     * Case-insensitive, slash-separated lookup under {@code root}; an exact
     * match is preferred. Returns null when a part cannot be found.
     */
    public static File findCaseInsensitive(File root, String relative) {
        File cur = root;
        for (String part : relative.split("/")) {
            if (cur == null || !cur.isDirectory()) return null;
            File exact = new File(cur, part);
            // An exact hit skips listing the directory. Otherwise the first case-insensitive name
            // in listing order wins.
            if (exact.exists()) { cur = exact; continue; }
            File match = null;
            String[] children = cur.list();
            if (children != null) {
                for (String child : children) {
                    if (child.equalsIgnoreCase(part)) { match = new File(cur, child); break; }
                }
            }
            cur = match;
        }
        // This may be a directory as well as a file.
        return cur;
    }

    /** Checks whether the relative path is an existing file, ignoring case. */
    public static boolean fileExistsIgnoreCase(File base, String relative) {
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
