package com.zalnonor.game;

import com.zalnonor.util.Files2;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Save backups: copies a game's saves/ folder into a timestamped backup folder, keeping a
 * limited number of versions per game.
 */
public final class SaveBackup {

    private static final int KEEP = 5;

    private SaveBackup() {}

    /**
     * Copies {@code gameRoot}/saves/ into {@code backupRoot}/{game}/yyyyMMdd-HHmmss and prunes
     * old backups beyond KEEP. No-op if there are no saves.
     */
    public static void backup(GameDef g, File gameRoot, File backupRoot) throws IOException {
        File saves = new File(gameRoot, "saves");
        String[] names = saves.list();
        // list() returns null when saves/ is missing or not a directory. In that case, or when it
        // is empty, nothing is copied or pruned.
        if (names == null || names.length == 0) return;

        // This stamp format sorts by name in time order, which prune relies on to find the oldest
        // backups.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File root = new File(backupRoot, g.id);
        File dest = new File(root, stamp);
        Files2.copyTree(saves, dest);
        prune(root);
    }

    private static void prune(File root) throws IOException {
        File[] backups = root.listFiles(new FileFilter() {
            @Override public boolean accept(File f) { return f.isDirectory(); }
        });
        // Only subdirectories count as backups; other files are never deleted.
        if (backups == null || backups.length <= KEEP) return;
        Arrays.sort(backups, new Comparator<File>() {
            @Override public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
        });
        // Deletes the oldest backups past KEEP, e.g. 7 backups -> the first 2 by name.
        for (int i = 0; i < backups.length - KEEP; i++) Files2.deleteTree(backups[i]);
    }
}
