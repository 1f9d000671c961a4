package com.zalnonor.mods;

import android.content.Context;

import com.zalnonor.game.GameDef;
import com.zalnonor.util.Files2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zarządza kolejnością wtyczek oraz instaluje i odinstalowuje mody.
 * Mod = jedno archiwum z plikami modeli, tekstur, dźwięków itp.
 * Instalacja rozpakowuje je do katalogu Data/ gry. Przed zapisem pliku
 * do katalogu Data zapisywany jest oryginalny plik (o ile istnieje),
 * żeby móc cofnąć.
 */
public final class ModManager {

    /** Typowe podkatalogi Data/ akceptowane w archiwum modu. */
    private static final String[] DATA_DIRS = {
            "meshes", "textures", "sound", "music", "menus", "shaders",
            "scripts", "strings", "video", "fonts", "lodsettings",
            "trees", "nvse", "fose", "config"
    };

    /** Wtyczka wraz z flagą włączenia. */
    public static final class Plugin {
        public final String name;
        public boolean enabled;
        public final boolean official;   // ESM należący do gry/DLC
        public final boolean master;

        Plugin(String name, boolean enabled, boolean official) {
            this.name = name;
            this.enabled = enabled;
            this.official = official;
            // Master status comes from the .esm extension alone.
            this.master = name.toLowerCase(Locale.ROOT).endsWith(".esm");
        }
    }

    private final GameDef game;
    private final File gameDir;
    private final File dataDir;
    private final File stateDir;

    public ModManager(Context context, GameDef game, File gameDir) {
        this.game = game;
        this.gameDir = gameDir;
        // Data is looked up case-insensitively. If it is absent, "Data" is used as is.
        File data = Files2.findCaseInsensitive(gameDir, "Data");
        this.dataDir = data != null ? data : new File(gameDir, "Data");
        this.stateDir = new File(new File(context.getFilesDir(), "mods"),
                game.id);
        //noinspection ResultOfMethodCallIgnored
        stateDir.mkdirs();
    }

    /** Czy plik to oficjalny ESM (główny plik gry lub DLC z definicji gry). */
    private boolean isOfficial(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // The main ESM name comes from the executable, so "game.exe" gives "game.esm".
        if (lower.equals(game.exe.toLowerCase(Locale.ROOT)
                .replace(".exe", ".esm"))) return true;
        for (String dlc : game.dlcs)
            if (lower.equals(dlc.toLowerCase(Locale.ROOT) + ".esm"))
                return true;
        return false;
    }

    private File orderFile() {
        return new File(stateDir, "loadorder.json");
    }

    /**
     * Wczytuje listę wtyczek z katalogu Data (najpierw kolejność z pliku,
     * potem doklejone nowo znalezione wtyczki). Postać pliku:
     * {@code [{"name":"...","enabled":true}, ...]}.
     */
    public List<Plugin> loadPlugins() throws JSONException {
        // Wszystkie ESM/ESP w Data.
        List<String> present = new ArrayList<>();
        // list() returns null when Data is missing, and then no plugin is found.
        String[] listed = dataDir.list();
        if (listed != null) {
            for (String n : listed) {
                String l = n.toLowerCase(Locale.ROOT);
                if (l.endsWith(".esm") || l.endsWith(".esp")) present.add(n);
            }
        }
        List<Plugin> out = new ArrayList<>();
        // Any error while reading the file is swallowed. Plugins read so far stay, and the rest
        // are treated as new.
        try {
            if (orderFile().exists()) {
                JSONArray arr = new JSONArray(new String(
                        Files.readAllBytes(orderFile().toPath()),
                        StandardCharsets.UTF_8));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // Names match case-insensitively, and entries whose file is gone are dropped.
                    // Removing the match keeps a repeated entry from appearing twice.
                    String n = findIgnoreCase(present, o.getString("name"));
                    if (n != null) {
                        present.remove(n);
                        out.add(new Plugin(n, o.optBoolean("enabled", true),
                                isOfficial(n)));
                    }
                }
            }
        } catch (Exception ignored) {}
        // Nowo dodane: na koniec.
        Collections.sort(present, (a, b) -> Long.compare(
                new File(dataDir, a).lastModified(),
                new File(dataDir, b).lastModified()));
        for (String n : present) out.add(new Plugin(n, true, isOfficial(n)));
        normalize(out);
        return out;
    }

    private static String findIgnoreCase(List<String> names, String name) {
        for (String n : names) if (n.equalsIgnoreCase(name)) return n;
        return null;
    }

    /** Utrzymuje kanoniczny porządek: główny ESM, DLC (wg game.dlcs),
     * pozostałe ESM, potem ESP. Główny ESM jest zawsze włączony. */
    public void normalize(List<Plugin> list) {
        List<Plugin> official = new ArrayList<>();
        List<Plugin> masters = new ArrayList<>();
        List<Plugin> rest = new ArrayList<>();
        String exeEsm = game.exe.toLowerCase(Locale.ROOT)
                .replace(".exe", ".esm");
        Plugin mainEsm = null;
        for (Plugin p : list) {
            if (p.name.equalsIgnoreCase(exeEsm)) mainEsm = p;
            else if (p.official) official.add(p);
            else if (p.master) masters.add(p);
            else rest.add(p);
        }
        // DLC - w kolejności z game.dlcs.
        official.sort((a, b) -> Integer.compare(dlcIndex(a.name), dlcIndex(b.name)));
        // The sort above is stable, so DLCs missing from game.dlcs (index 99) keep their relative
        // order at the end. Other ESMs always precede ESPs.
        list.clear();
        // The main ESM is forced on, even if the saved file had it disabled.
        if (mainEsm != null) { mainEsm.enabled = true; list.add(mainEsm); }
        list.addAll(official);
        list.addAll(masters);
        list.addAll(rest);
    }

    private int dlcIndex(String name) {
        for (int i = 0; i < game.dlcs.length; i++) {
            if ((game.dlcs[i] + ".esm").equalsIgnoreCase(name)) return i;
        }
        // 99 places unlisted official files after every listed DLC.
        return 99;
    }

    /** Zapisuje porządek + flagi (najpierw sortowanie kanoniczne). */
    public void saveOrder(List<Plugin> list) throws IOException {
        // This reorders the caller's list in place before writing.
        normalize(list);
        try {
            JSONArray arr = new JSONArray();
            for (Plugin p : list) {
                arr.put(new JSONObject().put("name", p.name)
                        .put("enabled", p.enabled));
            }
            Files.write(orderFile().toPath(),
                    arr.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Wdraża listę wtyczek w grze: zapisuje Data/plugins.txt w folderze gry
     * {@code prefix} i nadaje plikom Data czasy modyfikacji rosnące wg kolejności
     * listy.
     * @return liczba wtyczek, których datę modyfikacji nie udało się
     *         zapisać.
     */
    public int apply(File prefix) throws JSONException, IOException {
        // This rereads the saved order from disk, so changes to a list not passed through
        // saveOrder are not applied.
        List<Plugin> list = loadPlugins();
        // plugins.txt: jedna wtyczka na linię (CRLF).
        StringBuilder sb = new StringBuilder();
        int active = 0;
        for (Plugin p : list) {
            if (!p.enabled) continue;
            // Zapisujemy najwyżej 255 włączonych wtyczek; nadmiarowe są pomijane.
            if (active++ >= 255) continue;
            sb.append(p.name).append("\r\n");
        }
        // The engine reads its load order from this file (FalloutEngine.loadOrder).
        com.zalnonor.runtime.ModManager.savePlugins(prefix.getPath(), sb.toString());
        // Czasy modyfikacji: stała baza + minuta na każdą pozycję listy.
        int failed = 0;
        // The fixed base plus one minute per list position makes times rise with load order. For
        // example, position 2 gets base + 120000 ms. The L suffix keeps i * 60000 in long
        // arithmetic.
        long base = 1199145600000L;
        for (int i = 0; i < list.size(); i++) {
            if (!new File(dataDir, list.get(i).name)
                    .setLastModified(base + i * 60000L)) failed++;
        }
        return failed;
    }

    public int enabledCount(List<Plugin> list) {
        int n = 0;
        for (Plugin p : list) if (p.enabled) n++;
        return n;
    }

    /** True, gdy któraś ścieżka archiwum leży pod meshes/ lub textures/
     * w characters, armor albo clothes (zamiennik ciała/ubrań). */
    static boolean isBodyOrArmorReplacer(List<String> files) {
        for (String f : files) {
            String l = f.replace('\\', '/').toLowerCase(Locale.ROOT);
            // The prefixes must start the path, so files under an extra top folder are not
            // matched.
            if (l.startsWith("meshes/characters/") || l.startsWith("meshes/armor/")
                    || l.startsWith("meshes/clothes/") || l.startsWith("textures/characters/")
                    || l.startsWith("textures/armor/") || l.startsWith("textures/clothes/")) return true;
        }
        return false;
    }

    /** Czy segment ścieżki to wtyczka, archiwum BSA lub typowy
     * podkatalog Data. */
    private static boolean looksLikeData(String seg) {
        String l = seg.toLowerCase(Locale.ROOT);
        if (l.endsWith(".esp") || l.endsWith(".esm") || l.endsWith(".bsa")) return true;
        // Only exact names count, so "meshes2" is not a Data folder.
        for (String d : DATA_DIRS) if (l.equals(d)) return true;
        return false;
    }

    /**
     * Wykrywa prefiks ścieżki w archiwum wskazujący na "Data". Gdy któraś
     * ścieżka zawiera segment data/, zwraca prefiks aż do niego włącznie
     * (foo/vortex/data/a.esp → "foo/vortex/data/"). W przeciwnym razie ""
     * gdy pliki leżą od razu jak w Data, "Katalog/" gdy o poziom niżej,
     * lub "" gdy nic nie pasuje.
     */
    static String detectRoot(List<String> names) {
        for (String f : names) {
            String l = f.toLowerCase(Locale.ROOT);
            int at = ("/" + l).indexOf("/data/");
            // The match must start the path or follow '/', so "mydata/x" does not count. The first
            // name with such a segment decides and keeps its original case.
            if (at >= 0) {
                return f.substring(0, at + 5);
            }
        }
        for (String f : names) {
            String[] seg = f.split("/");
            // Names are checked in list order, and the first whose first or second segment looks
            // like Data decides.
            if (seg.length >= 1 && looksLikeData(seg[0])) return "";
            if (seg.length >= 2 && looksLikeData(seg[1])) return seg[0] + "/";
        }
        return "";
    }

    /** Zainstalowany mod: nazwa + lista wypakowanych plików. */
    public static final class InstalledMod {
        public final String name;
        public final List<String> files = new ArrayList<>();

        InstalledMod(String name) { this.name = name; }
    }

    /**
     * Rozpakowuje archiwum do Data/ gry, z kopią nadpisywanych plików
     * w katalogu .bak.
     * @param display nazwa modu (do pliku stanu)
     */
    public InstalledMod install(String display, InputStream zip,
                                File scratch) throws IOException {
        // Archiwum zapisujemy tymczasowo na dysk.
        File archive = new File(scratch, "mod-import.bin");
        // The temporary archive is deleted whether install succeeds or throws.
        try {
            try (FileOutputStream out = new FileOutputStream(archive)) {
                Files2.copy(zip, out);
            }
            // This keeps letters, digits, space, '.', '_' and '-'. The result names both the .bak
            // folder and the .mod.json file.
            String safe = display.replaceAll("[^\\p{L}\\p{N} ._-]", "_");
            InstalledMod mod = new InstalledMod(safe);
            File bak = new File(stateDir, safe + ".bak");
            ArchiveInstaller.Result r = ArchiveInstaller.install(archive, dataDir, bak);
            switch (r.code) {
                case "OK":
                    mod.files.addAll(r.files);
                    break;
                case "ERR_REPLACER":
                    throw new IOException("Body and clothing replacers require"
                            + " Snapdragon 7+ Gen 2 or faster (your chip: " + r.detail + ")");
                case "ERR_RAR":
                    throw new IOException(".rar archives are not supported — repack as .zip or .7z");
                case "ERR_EMPTY":
                    throw new IOException("No files for Data were found in the archive");
                case "ERR_LAYOUT":
                    throw new IOException("The archive has no Data folders (meshes,"
                            + " textures, etc.), only variants. Extract the variant"
                            + " you need as described in the mod instructions.");
                default:
                    throw new IOException("Could not unpack archive (" + r.code + ") " + r.detail);
            }
            // This is reached only on "OK", since every other code throws before the registry is
            // written.
            saveMod(mod);
            return mod;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            archive.delete();
        }
    }

    /** Zapisuje rejestr instalacji (co dokładnie wypakowaliśmy). */
    private void saveMod(InstalledMod mod) throws IOException {
        try {
            JSONArray arr = new JSONArray();
            for (String f : mod.files) arr.put(f);
            JSONObject o = new JSONObject().put("name", mod.name)
                    .put("files", arr);
            // Installing again under the same name overwrites the earlier registry.
            Files.write(new File(stateDir, mod.name + ".mod.json").toPath(),
                    o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Lista zainstalowanych modów (alfabetycznie). */
    public List<InstalledMod> installedMods() throws JSONException {
        List<InstalledMod> out = new ArrayList<>();
        // listFiles returns null if stateDir cannot be read, and then the list is empty.
        File[] files = stateDir.listFiles((d, n) -> n.endsWith(".mod.json"));
        if (files == null) return out;
        for (File f : files) {
            // A file that fails to parse is skipped silently.
            try {
                JSONObject o = new JSONObject(new String(
                        Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8));
                InstalledMod mod = new InstalledMod(o.getString("name"));
                JSONArray arr = o.getJSONArray("files");
                for (int i = 0; i < arr.length(); i++)
                    mod.files.add(arr.getString(i));
                out.add(mod);
            } catch (Exception ignored) {}
        }
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /** Odinstalowuje moda: usuwa dodane pliki i przywraca oryginały z kopii. */
    public void uninstall(InstalledMod mod) throws IOException {
        File bak = new File(stateDir, mod.name + ".bak");
        for (String rel : mod.files) {
            File target = new File(dataDir, rel);
            File old = new File(bak, rel);
            // A backup means the mod overwrote a game file, which is restored. Otherwise the file
            // was new and is deleted.
            if (old.exists()) {
                Files2.copy(old, target);
            } else {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
        }
        // Backup and registry are removed only after every file is handled, so an exception leaves
        // them for a retry.
        Files2.deleteTree(bak);
        //noinspection ResultOfMethodCallIgnored
        new File(stateDir, mod.name + ".mod.json").delete();
    }

}
