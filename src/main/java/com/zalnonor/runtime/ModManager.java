/*
 * Static helpers for the game's Data folder: copying an asset to disk, listing plugin files, and
 * reading and writing plugins.txt. Each one swallows exceptions and falls back to an empty string
 * or to doing nothing, so callers cannot tell a missing file from a failure.
 */
package com.zalnonor.runtime;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ModManager {

    public static void copyAsset(AssetManager am, File base, String assetPath, String relPath) {
        try {
            File out = new File(base, relPath);
            // Missing parent folders are created first; an existing target file is overwritten.
            File parent = out.getParentFile(); if (parent != null) parent.mkdirs();
            try (InputStream is = am.open(assetPath); FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[16384]; int n;
                while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
            }
        } catch (Throwable ignored) {}
    }

    /** Список .esm/.esp в Data/ */
    public static String listMods(String gameDir) {
        if (gameDir == null) return "";
        try {
            File dataDir = new File(gameDir, "Data");
            // A null folder, a missing Data or a non-directory gives an empty string rather than
            // an error.
            if (!dataDir.exists() || !dataDir.isDirectory()) return "";
            File[] kids = dataDir.listFiles();
            if (kids == null) return "";
            StringBuilder sb = new StringBuilder();
            for (File kid : kids) {
                if (!kid.isFile()) continue;
                String n = kid.getName(), low = n.toLowerCase();
                if (low.endsWith(".esm") || low.endsWith(".esp")) {
                    // One name per line, each ending in "\n", in listFiles order, which is
                    // unsorted.
                    sb.append(n).append("\n");
                }
            }
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    /** Читает Data/plugins.txt */
    public static String readPlugins(String gameDir) {
        if (gameDir == null) return "";
        try {
            File f = new File(new File(gameDir, "Data"), "plugins.txt");
            if (!f.exists()) return "";
            int len = (int) f.length();
            // An empty file, or one over 256 KiB (262144 bytes), reads as an empty string.
            if (len <= 0 || len > 262144) return "";
            byte[] buf = new byte[len];
            FileInputStream fis = new FileInputStream(f);
            // One read call fills the buffer; the bytes decode with the platform default charset.
            int n = fis.read(buf); fis.close();
            return n > 0 ? new String(buf, 0, n) : "";
        } catch (Throwable t) { return ""; }
    }

    /** Записывает Data/plugins.txt, раскрывая экранированные \\r и \\n */
    public static void savePlugins(String gameDir, String text) {
        if (gameDir == null || text == null) return;
        try {
            // Literal backslash-r and backslash-n sequences sent by the web page become real line
            // breaks before writing.
            String unescaped = text.replace("\\r", "\r").replace("\\n", "\n");
            File pf = new File(new File(gameDir, "Data"), "plugins.txt");
            byte[] bytes = unescaped.getBytes();
            // The file is replaced in full, encoded with the platform default charset.
            try (FileOutputStream fos = new FileOutputStream(pf)) { fos.write(bytes); }
        } catch (Throwable ignored) {}
    }
}
