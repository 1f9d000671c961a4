package com.zalnonor.saves;

import android.os.Environment;

import com.zalnonor.game.GameDef;
import com.zalnonor.util.Files2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Менеджер сейвов игры: список, импорт, экспорт, удаление и восстановление автобэкапов.
 */
public final class SaveStore {

    /** Сейв и его сопутствующие файлы. */
    public static final class Save {
        /**
         * A companion may be attached to more than one save, since each save claims every
         * companion whose name starts with its stem.
         */
        public final File         file;
        public final List<File>   companions = new ArrayList<>();

        Save(File file) { this.file = file; }

        /** Название: имя файла без .nvfsave. */
        public String title() { return file.getName().replaceAll("(?i)\\.nvfsave$", ""); }

        /**
         * Total bytes on disk for the save and all its companions, as shown in the list.
         */
        public long size() {
            long s = file.length();
            for (File f : companions) s += f.length();
            return s;
        }
    }

    private final GameDef game;
    /** Папка сейвов — сюда импорт, отсюда экспорт. */
    public  final File    dir;

    public SaveStore(GameDef game, File home) {
        this.game = game;
        // Сейвы лежат в подпапке saves рабочей папки игры.
        this.dir = new File(home, "saves");
        // The mkdirs result is not checked, so an uncreatable folder shows up later as an empty
        // list.
        dir.mkdirs();
    }

    /** Файл сохранения — .nvfsave. */
    private static boolean isSave(String name) {
        // A name ending in ".nvfsave.bak" does not end in ".nvfsave", so this test and isCompanion
        // never both match.
        return name.toLowerCase(Locale.ROOT).endsWith(".nvfsave");
    }
    /** Сопутствующий файл сейва — .nvfsave.bak. */
    private static boolean isCompanion(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".nvfsave.bak");
    }

    /** Список сейвов (новые первыми): основные файлы, компаньоны привязываются к ним по имени. */
    public List<Save> list() {
        List<Save> out = new ArrayList<>();
        File[] files = dir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, which yields an empty
        // list.
        if (files == null) return out;
        for (File f : files) {
            if (!f.isFile() || !isSave(f.getName())) continue;
            Save s = new Save(f);
            String stem = f.getName().substring(0, f.getName().length() - 4);
            for (File other : files) {                   // ищем все файлы "stem..."
                if (other == f) continue;
                // The prefix match ignores case, so a companion named in different case still
                // attaches.
                if (isCompanion(other.getName())
                        && other.getName().regionMatches(true, 0, stem, 0, stem.length()))
                    s.companions.add(other);
            }
            out.add(s);
        }
        // Newest first by modification time; ties keep no defined order.
        out.sort((a, b) -> Long.compare(b.file.lastModified(), a.file.lastModified()));
        return out;
    }

    /** Разбирает загруженный файл: .zip — набор сейвов, иначе один сейв или сопутствующий файл. */
    public int importStream(String name, InputStream in) throws IOException {
        if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) return importZip(in);
        // принимаем сам сейв и сопутствующие файлы
        if (!acceptsFile(name))
            throw new IOException("'" + name + "' \u2014 not a save file (.fos)");
        // Only the bare file name is used, so directory parts in the supplied name cannot place
        // the file outside dir.
        writeAtomic(in, new File(dir, new File(name).getName()));
        // Companions are written but return 0, so the caller's total counts saves only.
        return isSave(name) ? 1 : 0;
    }

    private int importZip(InputStream in) throws IOException {
        int count = 0;
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Backslashes become slashes first, so Windows-style entry paths also reduce to a
                // bare file name.
                String entry = new File(e.getName().replace('\\', '/')).getName();
                // Принимаем сам сейв и сопутствующие файлы; считаем только сейвы.
                if (acceptsFile(entry)) {
                    // Copying from zin reads only up to the end of the current entry, and the
                    // stream stays open for the next one.
                    writeAtomic(zin, new File(dir, entry));
                    if (isSave(entry)) count++;
                }
            }
        }
        // Accepted companions are already written when this is thrown.
        if (count == 0) throw new IOException("No .fos files in the archive");
        return count;
    }

    /** Принимает файл сейва или сопутствующий файл. */
    public static boolean acceptsFile(String name) {
        return isSave(name) || isCompanion(name);
    }

    /** Пишет во временный файл .part, затем заменяет им целевой. */
    private static void writeAtomic(InputStream in, File target) throws IOException {
        File part = new File(target.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            Files2.copy(in, out);
        }
        // The old file is deleted before the rename, so for a moment the target does not exist.
        if (target.exists() && !target.delete())
            throw new IOException("Could not replace " + target.getName());
        if (!part.renameTo(target))
            throw new IOException("Could not save " + target.getName());
    }

    /** Экспорт: копирует все сейвы в Downloads/FalloutDroid/&lt;папка_игры&gt;/. */
    public File exportAll() throws IOException {
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "FalloutDroid/" + game.folder);
        out.mkdirs();
        File[] files = dir.listFiles();
        if (files != null) for (File f : files)
            if (f.isFile() && acceptsFile(f.getName())) Files2.copy(f, new File(out, f.getName()));
        return out;
    }

    /** Удаляет сейв вместе с компаньонами. */
    public void delete(Save s) {
        s.file.delete();
        for (File f : s.companions) f.delete();
    }

    /* ---------------- Автобэкапы ---------------- */

    /** Каталоги автобэкапов игры, отсортированные по имени от новых к старым. */
    public static List<File> backups(File backupRoot, GameDef game) {
        // Backups are looked up in a per-game subfolder of the given root, not in the saves
        // folder.
        File root = new File(backupRoot, game.id);
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs == null) return new ArrayList<>();
        List<File> out = new ArrayList<>(Arrays.asList(dirs));
        // Descending by name; for fixed-width yyyyMMdd_HHmmss names this is newest first.
        out.sort((a, b) -> b.getName().compareTo(a.getName()));
        return out;
    }

    /** Восстанавливает бэкап поверх текущих сейвов. */
    public void restoreBackup(File backup) throws IOException {
        Files2.copyTree(backup, dir);
    }
}
