/*
 * Maps a storage-access tree URI to a file path and checks a chosen game folder for the files a
 * title needs, collecting problems into a Report. Missing required files are errors, while a
 * partial add-on or an unwritable folder only adds a warning.
 */
package com.zalnonor.game;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.zalnonor.util.Files2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Locates critical game files under the selected (File/document) folder. */
public final class GameFiles {

    /** Result of checks: errors, warnings and DLCs found. */
    public static final class Report {
        public final List<String> errors = new ArrayList<>();
        public final List<String> warnings = new ArrayList<>();
        public final List<String> dlcs = new ArrayList<>();
        /**
         * Warnings never affect the result; only errors make the report fail.
         */
        public boolean ok() { return errors.isEmpty(); }
    }

    private GameFiles() {}

    /** content://.../tree/primary%3APlaying%2FFallout3[...] → file path. */
    public static File treeUriToFile(Uri tree) {
        String docId = DocumentsContract.getTreeDocumentId(tree);
        int colon = docId.indexOf(':');
        // A document id has the form volume:path, and with no colon the whole id is the volume and
        // the path is empty. Example: "primary:Games/X" resolves to Games/X under the external
        // storage root, and "ABCD-1234:Games" to /storage/ABCD-1234/Games.
        String vol = colon >= 0 ? docId.substring(0, colon) : docId;
        String rel = colon >= 0 ? docId.substring(colon + 1) : "";
        File base;
        if ("primary".equalsIgnoreCase(vol)) base = Environment.getExternalStorageDirectory();
        else base = new File("/storage/" + vol);
        return rel.isEmpty() ? base : new File(base, rel);
    }

    /** Checks required files plus official-DLC file pairs. */
    public static Report validate(GameDef game, File source) {
        Report r = new Report();
        // Stops with a single error so no file lookups run against an unusable folder.
        if (source == null || !source.isDirectory() || !source.canRead()) {
            r.errors.add("Folder unavailable. Grant 'All files access' permission.");
            return r;
        }
        for (String rel : game.requiredFiles) {
            if (Files2.findCaseInsensitive(source, rel) == null)
                r.errors.add("Not found: " + rel);
        }
        for (String dlc : game.dlcs) {
            // An add-on counts only when its .esm is found; it is still listed when its archive is
            // missing, alongside the warning.
            if (Files2.findCaseInsensitive(source, "Data/" + dlc + ".esm") == null) continue;
            if (Files2.findCaseInsensitive(source, "Data/" + dlc + " - Main.bsa") == null)
                r.warnings.add("DLC " + dlc + ": found .esm, but missing '" + dlc
                    + " - Main.bsa' — loading may crash.");
            r.dlcs.add(dlc);
        }
        if (!source.canWrite())
            r.warnings.add("Read-only folder: mods cannot be installed into Data/.");
        return r;
    }
}
