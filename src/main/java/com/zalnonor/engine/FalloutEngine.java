/*
 * Prepares and starts the native game engine for GameDef.FNV and GameDef.FO3, and collects
 * diagnostics about how the engine process ran. prepare() unpacks the bundled engine data, finds
 * Data and the base master, builds an ordered list of "env:" entries and plain arguments, and
 * merges graphics values into the game's NVForever.ini; it returns a Prepared.Ok or a
 * Prepared.Error. launch() writes that list one entry per line to the args file in internal and
 * external storage, records the running game and starts the game activity, first ending a game
 * process that still runs the other game. Profile combines the quality, GraphicsSettings, the
 * GPU_SAFE level that lighterAfterDeath raises and the flagship device class into those arguments
 * and ini values. State is shared through the SharedPreferences from Prefs and through files in
 * the external files dir and in each game's home dir.
 */
package com.zalnonor.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.zalnonor.game.DeviceProfile;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.GraphicsSettings;
import com.zalnonor.util.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The native engine (Fallout NV / Fallout 3). This class only unpacks the bundled
 * engine data, checks the folder, writes the command files and launches the process.
 */
public final class FalloutEngine {
    /**
     * Holds the engine command line with one entry per line; launch and writeArgs write it to both
     * the internal and the external files dir, and the report copies the external one.
     */
    public static final String ARGS_FILE = "nvport_args.txt";
    /**
     * Deleted before every launch so a status left by an earlier run is not read as the new one;
     * exitStatus returns its trimmed text, and failureSummary treats "ok", "running" or no file as
     * no failure.
     */
    public static final String EXIT_FILE = "nvforever.exit";
    /**
     * Read from the external files dir by lastSessionLogs (its last 96 K characters) and by
     * failureSummary (its last 40 lines).
     */
    public static final String LOG_FILE = "nvforever.log";
    /**
     * lastSessionLogs writes it to the external files dir and returns it to the caller for
     * sharing.
     */
    public static final String REPORT_FILE = "fd_report.txt";  // launcher-compiled report
    // degradation level after deaths of the game process (0 off, 1 lighter effects,
    // 2 + capped render height and textures)
    public static final String GPU_SAFE = "gpu_safe_level";
    // one-off lite run; Profile treats it as at least GPU_SAFE level 1
    public static final String RECOVERY_LITE = "recovery_lite_once";
    // saved render-height pick (0 = native, >0 = capped vertical lines)
    public static final String RENDER_HEIGHT_PICK = "render_height_pick";
    // the engine runs in its own process with this name suffix
    public static final String GAME_PROCESS_SUFFIX = ":game";
    // which game (fnv/fo3) the game process currently runs
    static final String RUNNING_GAME = "running_game";
    /**
     * prepare removes this key as soon as it reads it, so a save path is used at most once even
     * when the file no longer exists.
     */
    public static final String PENDING_LOAD = "pending_load_";  // + scope: save to load on launch

    /**
     * Joined with the app versionCode into the .version stamp; any change to either makes
     * ensureEngineData copy the assets again.
     */
    private static final int ENGINE_DATA_VERSION = 4;

    private FalloutEngine() {}

    /** The game's port home (saves, logs, NVForever.ini), app-scoped. */
    public static File homeDir(Context c, String game) {
        // Falls back to internal filesDir when getExternalFilesDir returns null, as it does when
        // external storage is not available. For game "fnv" the result is <base>/home_fnv, and
        // each call creates the folder if it is missing.
        File ext = c.getExternalFilesDir(null);
        File base = ext != null ? ext : c.getFilesDir();
        File home = new File(base, "home_" + game);
        home.mkdirs();
        return home;
    }

    /** Alternative name for {@link #homeDir}. */
    public static File prefixDir(Context c, String scope) { return homeDir(c, scope); }

    /** Engine data unpacked from assets, app-private. */
    public static File engineDataDir(Context c) { return new File(c.getFilesDir(), "engine"); }

    /** Unpack the bundled engine data into filesDir/engine. Does work only when the
     *  data version or the app versionCode changed. */
    public static void ensureEngineData(Context c) throws java.io.IOException {
        File dir = engineDataDir(c);
        File ver = new File(dir, ".version");
        // For versionCode 123 the stamp is "4:123"; when the stored .version text matches after
        // trimming, nothing is copied.
        String want = ENGINE_DATA_VERSION + ":" + versionCode(c);
        if (ver.isFile() && want.equals(readText(ver).trim())) return;
        // Existing files are overwritten in place. The stamp is written only after the whole copy
        // has succeeded, so a copy cut short by an IOException is repeated on the next call.
        copyAssetTree(c.getAssets(), "engine", dir);
        writeText(ver, want);
    }

    /** Games the native engine can run. */
    public static boolean supports(GameDef g) {
        // prepare and launch depend on this check; every other GameDef gets a Prepared.Error from
        // prepare.
        return g == GameDef.FNV || g == GameDef.FO3;
    }

    /** Builds the engine command line and seeds NVForever.ini for the given game folder. */
    public static Prepared prepare(Context c, GameDef game, File gameDir) {
        // Any game outside FNV and FO3 stops here, before an engine file or preference is touched.
        if (!supports(game)) {
            return new Prepared.Error(game.title + " is not yet supported by the native engine: the Fallout 3 profile (Fallout3.esm without FalloutNV.esm) is still in development. You can select the game folder now; mods and file checks already work.");
        }
        // Runs first so that a newly seen death raises GPU_SAFE before Profile.of reads it further
        // down.
        if (lighterAfterDeath(c))
            android.util.Log.w("NVForever", "the last run died for memory or in native code: GPU_SAFE " + Prefs.get(c).getInt(GPU_SAFE, 0));
        // The schema paths below point into the unpacked data, so the unpack has to finish first;
        // a failure turns into a screen message and no further work is done.
        try { ensureEngineData(c); }
        catch (java.io.IOException e) { return new Prepared.Error("Could not unpack engine data: " + e.getMessage()); }

        File data = findDataDir(gameDir);
        // Both the Data folder and the master are found case-insensitively, so a "data" folder
        // holding "falloutnv.esm" is accepted.
        if (data == null || findChild(data, masterOf(game)) == null) {
            return new Prepared.Error("Folder " + gameDir + " has no Data/" + masterOf(game));
        }

        File sch = new File(engineDataDir(c), "schemas");
        List<String> a = new ArrayList<>();
        // Entries prefixed "env:" carry NAME=value pairs. They sit in the same list as the plain
        // arguments and keep their place in it.
        a.add("env:NVFOREVER_HOME=" + homeDir(c, game.id).getAbsolutePath());
        a.add("env:NVF_PLAY_SCRIPT_FUNCTIONS=" + new File(sch, "script/functions.json").getAbsolutePath());
        a.add("env:NVPORT_GAME=" + game.id);
        // Cyrillic code page for a Cyrillic interface language or a language plugin in Data
        String lang = java.util.Locale.getDefault().getLanguage();
        // getLanguage returns the ISO 639 code, so only Russian, Ukrainian and Belarusian system
        // locales count here.
        boolean cyrillic = lang.equals("ru") || lang.equals("uk") || lang.equals("be");
        if (cyrillic || hasLangPlugin(data)) a.add("env:NVF_CODE_PAGE=1251");
        // A fixed log filter: info level by default, with the listed engine modules raised to warn
        // or error.
        a.add("env:RUST_LOG=info,wgpu=error,naga=warn,bevy_winit=warn,bevy_render=warn,nvforever::post=warn,nvforever::eye_adapt=warn,nvforever::sky=warn,nvforever::imagespace=warn,nvforever::pipeline_disk_cache=warn,nvf_play::file_bytes=warn,nvf_play::music=warn,nvf_play::tiles=warn,nvf_play::pause=warn,nvf_play::settings=warn,nvf_assets=warn");
        a.add("--data"); a.add(data.getAbsolutePath());
        a.add("--esm-schema"); a.add(new File(sch, "fnv").getAbsolutePath());
        a.add("--nif-schema"); a.add(new File(sch, "nif").getAbsolutePath());
        a.add("--window=borderless");

        // The flagship step and the reset below both commit() synchronously, so their markers are
        // on disk before files are deleted or the profile is built.
        SharedPreferences sp = Prefs.get(c);
        // flagship devices get their texture override dropped once
        boolean flagshipClass = com.zalnonor.game.DeviceProfile.flagshipProfile()
                && !sp.getBoolean("flagship_v2", false);
        if (flagshipClass) {
            // flagship_v2 records that the texture override was dropped, so later starts on the
            // same device keep any new texture_quality.txt.
            sp.edit().putBoolean("flagship_v2", true).commit();
            new File(homeDir(c, game.id), "texture_quality.txt").delete();
        }
        // one-time graphics reset: on the flagship bump, with auto graphics on,
        // or when the current reset marker is missing
        boolean reset = flagshipClass || sp.getBoolean("gfx_auto", false)
                || !sp.getBoolean("gfx_auto_v27", false);
        if (reset) {
            // Clearing gfx_custom, GPU_SAFE and the fx_ switches means Profile.of next sees the
            // default graphics for the quality, no degradation level and every effect off.
            SharedPreferences.Editor e = sp.edit().putBoolean("gfx_auto", false)
                    .putBoolean("gfx_auto_v25", true).putBoolean("gfx_auto_v26", true)
                    .putBoolean("gfx_auto_v27", true)
                    .putBoolean("gfx_custom", false).remove(GPU_SAFE);
            for (String k : new String[]{"terrain","shafts","ao","clouds","haze","water"})
                e.putBoolean("fx_" + k, false);
            e.commit();
        }
        // Built after the reset so it reads the cleared preferences; Profile.of may also remove
        // GPU_SAFE itself.
        Profile p = Profile.of(c);
        // the recovery lite run serves once only
        if (p.lite) sp.edit().remove(RECOVERY_LITE).commit();
        // texture quality: profile default, overridden by the user's texture_quality.txt (0..6)
        int mip = p.mipSkip;
        try {
            File tq = new File(homeDir(c, game.id), "texture_quality.txt");
            if (tq.isFile())
                mip = Math.max(0, Math.min(6, Integer.parseInt(readText(tq).trim())));
        } catch (Exception ignored) {}
        a.add("env:NVF_TEX_MIP_SKIP=" + mip);
        // renderHeight returns -1 for native resolution; the max turns that into 0, so the engine
        // gets 0 for native and a line count otherwise.
        a.add("env:NVPORT_RENDER_HEIGHT=" + Math.max(0, renderHeight(c)));
        if (strongGraphics(c)) a.add("env:NVPORT_FULL_GFX=1");
        a.add("env:NVPORT_TIER=" + com.zalnonor.game.DeviceProfile.performanceTier(c));
        // The profile's flags follow the env entries and come before the game-specific and plugin
        // arguments added below.
        p.addArgs(a);
        Map<String, Map<String, String>> ini = new LinkedHashMap<>();
        ini.put("Settings", p.iniSettings());
        // Dropping the "?" turns seeds into plain values, which mergeIni writes over the user's
        // lines. "?Off" becomes "Off", for example.
        if (reset) {  // write the values straight into the file instead of as seeds
            for (java.util.Map.Entry<String, String> entry : ini.get("Settings").entrySet())
                if (entry.getValue() != null && entry.getValue().startsWith("?"))
                    entry.setValue(entry.getValue().substring(1));
            ini.get("Settings").put("shadow-filter", "Smooth");
            // A null value makes mergeIni drop an existing shadow-distance line and write none in
            // its place.
            ini.get("Settings").put("shadow-distance", null);
            // These are written without "?", so a reset sets all four distances back to 1.000 even
            // when the user had changed them.
            for (String k : new String[]{"object-distance","actor-distance","item-distance","grass-distance"})
                ini.get("Settings").put(k, "1.000");
        }
        // anti-aliasing above 2x is lowered to 2x, except the 4x that a flagship profile seeds
        String aa = iniValue(new File(homeDir(c, game.id), "NVForever.ini"), "anti-aliasing");
        if (aa != null && (aa.equalsIgnoreCase("4x") && !p.flagship || aa.equalsIgnoreCase("8x")))
            ini.get("Settings").put("anti-aliasing", "2x");
        // a Temporal shadow filter is replaced with Smooth
        String sf = iniValue(new File(homeDir(c, game.id), "NVForever.ini"), "shadow-filter");
        if (sf != null && sf.equalsIgnoreCase("Temporal"))
            ini.get("Settings").put("shadow-filter", "Smooth");
        // interface translations ship with the engine (engine/lang -> homeDir/lang)
        File hd = homeDir(c, game.id);
        try {
            // copyTree copies only files that are new, changed in size or newer than the copy; an
            // IOException is only logged and the launch goes on.
            copyTree(new File(engineDataDir(c), "lang"), new File(hd, "lang"));
        } catch (java.io.IOException e) { android.util.Log.w("NVForever", "lang: " + e); }
        // language: only until the user has one in the ini
        File engineIni = new File(hd, "NVForever.ini");
        boolean langSet = false;
        // The pattern needs a newline before the key, and it matches in any section. A file that
        // mergeIni creates starts with a comment line, so its language key is never on the first
        // line.
        try { langSet = engineIni.isFile() && readText(engineIni).matches("(?s).*\\n\\s*language\\s*=.*"); }
        catch (java.io.IOException ignored) {}
        if (!langSet) {
            new File(hd, "lang/en.toml").isFile();
            // Reached only when no language line exists, so this plain value fills the gap and
            // overrides nothing.
            ini.get("Settings").put("language", "en");
        }
        if (game == GameDef.FO3) {
            // The same quest id goes to the engine environment and to the ini's [General] section.
            a.add("env:NVF_CHARGEN_QUEST=" + FO3_CHARGEN_QUEST);
            ini.get("Settings").put("hud-colour", "Green");
            ini.get("Settings").put("pipboy-colour", "Green");
            // intro movie only when it is present in Data/Video
            boolean hasIntro = findChild(new File(data, "Video"), FO3_INTRO) != null;
            Map<String, String> general = new LinkedHashMap<>();
            general.put("sCharGenQuest", FO3_CHARGEN_QUEST);
            // An empty value is written when the movie is missing, so a value seeded by an earlier
            // run is replaced too.
            general.put("sIntroMovie", hasIntro ? FO3_INTRO : "");
            ini.put("General", general);
            // only archives that exist are named, in list order
            Map<String, String> archive = new LinkedHashMap<>();
            // Archives missing from Data are left out. If none exist the list is empty.
            archive.put("SArchiveList", existingArchives(data, FO3_ARCHIVES));
            ini.put("Archive", archive);
        }
        // A failed ini write is only logged; the launch goes ahead with the arguments built so
        // far.
        try { mergeIni(new File(homeDir(c, game.id), "NVForever.ini"), ini); }
        catch (java.io.IOException e) { android.util.Log.w("NVForever", "NVForever.ini: " + e); }
        if (game == GameDef.FO3) {
            // Room culling stays on only at Low quality.
            if (p.quality != com.zalnonor.game.DeviceProfile.Quality.LOW)
                a.add("--no-room-culling");
            // FO3 starts in the Wasteland worldspace; FNV gets no --world argument here.
            a.add("--world"); a.add("Wasteland");
        }
        // Masters come first and then the plugins.txt entries; with no such files the --plugins
        // flag is left out.
        List<String> plugins = loadOrder(game, data);
        if (!plugins.isEmpty()) { a.add("--plugins"); a.addAll(plugins); }
        // --play is always followed by exactly one of --load <path> or --menu.
        a.add("--play");
        // a save picked in the launcher is loaded directly; otherwise the main menu opens
        SharedPreferences ps = Prefs.get(c);
        String loadKey = PENDING_LOAD + game.id;
        String load = ps.getString(loadKey, null);
        // apply() writes the removal asynchronously, but the in-memory value is gone at once, so a
        // second prepare in the same process sees no pending load.
        if (load != null) ps.edit().remove(loadKey).apply();  // one-shot
        // A path whose file was deleted since it was picked falls back to the main menu.
        if (load != null && new File(load).isFile()) {
            a.add("--load"); a.add(load);
        } else {
            a.add("--menu");
        }
        return new Prepared.Ok(game, a);
    }

    /** Writes the command line to the internal and the external files dir and clears the exit file. */
    public static void writeArgs(Context c, String args) throws java.io.IOException {
        // The text is written as given. The exit file is deleted only when external storage
        // exists, as in launch.
        writeText(new File(c.getFilesDir(), ARGS_FILE), args);
        File ext = c.getExternalFilesDir(null);
        if (ext != null) {
            new File(ext, EXIT_FILE).delete();
            writeText(new File(ext, ARGS_FILE), args);
        }
    }

    /**
     * Writes the prepared arguments and starts the game activity. When the game process is alive
     * and runs the other game, the start is delayed until that process is gone.
     */
    public static void launch(Activity c, Prepared.Ok ok) throws java.io.IOException {
        // low memory: warn, don't block
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // availMem is in bytes; for 1.2 GB free this gives about 1144 MB, which is under the
            // 1500 MB threshold and shows the toast. Any failure here, such as a null
            // ActivityManager, is swallowed so the launch continues.
            long freeMb = mi.availMem / (1024 * 1024);
            if (freeMb < 1500)
                android.widget.Toast.makeText(c,
                        "Low free memory (" + freeMb + " MB). Close other apps or the game may crash while loading.",
                        android.widget.Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
        StringBuilder sb = new StringBuilder();
        // Each entry is followed by '\n', so the text ends with a newline and holds one entry per
        // line.
        for (String s : ok.getArgs()) sb.append(s).append('\n');
        String content = sb.toString();
        writeText(new File(c.getFilesDir(), ARGS_FILE), content);
        File ext = c.getExternalFilesDir(null);
        if (ext != null) {
            new File(ext, EXIT_FILE).delete();
            writeText(new File(ext, ARGS_FILE), content);
        }
        // lastSessionLogs uses last_scope to put this game's logs first in a report.
        Prefs.get(c).edit().putString("last_scope", ok.getScope()).commit();
        // The target class comes from NativeGameActivityFo3.forGame for the game id, and the id
        // also goes along as the "game" extra.
        Intent intent = new Intent(c, NativeGameActivityFo3.forGame(ok.getGame().id));
        intent.putExtra("game", ok.getGame().id);
        // The previous game and the process state are read before RUNNING_GAME is overwritten; the
        // comparison below needs the old value.
        String runningGame = Prefs.get(c).getString(RUNNING_GAME, null);
        boolean processAlive = gameProcessAlive(c);
        Prefs.get(c).edit().putString(RUNNING_GAME, ok.getGame().id).commit();
        // a game process still running another game is killed first; the start
        // waits for its death (polled, up to 6 seconds)
        boolean gameChanged = processAlive
                && !ok.getGame().id.equals(runningGame);
        if (gameChanged) {
            android.util.Log.i("NVForever", "launch: " + runningGame + " still runs; its process ends before " + ok.getGame().id + " starts");
            killGameProcess(c);
            // Polls on the main looper: while the process is still listed and less than 6000 ms
            // have passed, it kills again and checks every 100 ms. After that the activity starts
            // whether the process has gone or not.
            final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
            final long since = android.os.SystemClock.uptimeMillis();
            h.post(new Runnable() { @Override public void run() {
                if (gameProcessAlive(c) && android.os.SystemClock.uptimeMillis() - since < 6000) {
                    killGameProcess(c);
                    h.postDelayed(this, 100);
                } else {
                    c.startActivity(intent);
                }
            }});
            return;
        }
        c.startActivity(intent);
    }

    /** Kills the game process (found by its process name). */
    static void killGameProcess(Context ctx) {
        // With a null ActivityManager or process list nothing is killed. Every process whose name
        // is the package name plus ":game" gets killProcess.
        android.app.ActivityManager am = (android.app.ActivityManager)
                ctx.getSystemService(Context.ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> ps =
                am == null ? null : am.getRunningAppProcesses();
        if (ps == null) return;
        String proc = ctx.getPackageName() + GAME_PROCESS_SUFFIX;
        for (android.app.ActivityManager.RunningAppProcessInfo p : ps)
            if (proc.equals(p.processName)) android.os.Process.killProcess(p.pid);
    }

    /** One value from [Settings] of a saved NVForever.ini. */
    static String iniValue(File ini, String key) {
        // Only lines inside a [Settings] header (matched case-insensitively) count, and the first
        // matching key wins. For "anti-aliasing = 8x" the result is "8x". A missing file, key or
        // read error gives null.
        if (!ini.isFile()) return null;
        try {
            String section = null;
            for (String line : readText(ini).split("\\r?\\n")) {
                String s = line.trim();
                // Any other header ends the Settings scope, so keys of the same name in other
                // sections are ignored.
                if (s.startsWith("[")) { section = s.equalsIgnoreCase("[Settings]") ? "Settings" : null; continue; }
                if (section != null && s.contains("=")
                        && s.substring(0, s.indexOf('=')).trim().equalsIgnoreCase(key))
                    return s.substring(s.indexOf('=') + 1).trim();
            }
        } catch (java.io.IOException ignored) {}
        return null;
    }

    /** Merges seed values into the engine's ini file. Existing lines keep their
     *  place and comments. A value starting with '?' is a seed: written only when
     *  the key is missing, an existing line is left as it is. A null value is not written. */
    static void mergeIni(File ini, Map<String, Map<String, String>> seed) throws java.io.IOException {
        // A missing file starts from a single comment line, so the seeded sections are all
        // appended as new sections at the end.
        String text = ini.isFile() ? readText(ini) : "; NVForever settings.\n";
        StringBuilder out = new StringBuilder();
        // seen holds "section/key" in the seed's spelling. Each key is written at most once,
        // whether kept, replaced or appended.
        java.util.Set<String> seen = new java.util.HashSet<>();
        String section = null;
        java.util.Set<String> sectionsFound = new java.util.HashSet<>();
        // The -1 limit keeps a trailing empty element, so "a\n" adds one more '\n' on each merge.
        // The final replaceAll caps any run of newlines at two, so the file does not grow.
        for (String raw : text.split("\\r?\\n", -1)) {
            String line = raw.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                // A seeded section is closed before the next header is handled, so its missing
                // keys are appended inside it and not under the next header.
                if (section != null) appendMissing(out, section, seed.get(section), seen);
                section = null;
                // Headers are matched case-insensitively, and the seed's spelling becomes the
                // section name. An unseeded section makes section null, so its lines pass through
                // unchanged.
                for (String s : seed.keySet())
                    if (line.equalsIgnoreCase("[" + s + "]")) section = s;
                if (section != null) sectionsFound.add(section);
            } else if (section != null && line.contains("=") && !line.startsWith(";")) {
                String key = line.substring(0, line.indexOf('=')).trim();
                String canon = null;
                for (String k : seed.get(section).keySet()) if (k.equalsIgnoreCase(key)) canon = k;
                if (canon != null) {
                    String val = seed.get(section).get(canon);
                    // A seeded key already in the file keeps its first line as written, so the
                    // user's value stays; later duplicate lines are dropped.
                    if (val != null && val.startsWith("?")) {
                        if (seen.add(section + "/" + canon)) out.append(raw).append('\n');
                        continue;
                    }
                    // A plain value replaces the first occurrence with canon=value. A null value
                    // drops the line, so null removes a key, for example field-of-view.
                    if (seen.add(section + "/" + canon) && val != null)
                        out.append(canon).append('=').append(val).append('\n');
                    continue;  // the duplicate line is dropped
                }
            }
            out.append(raw).append('\n');
        }
        // The last seeded section, which the file ends in without a following header, gets its
        // missing keys here.
        if (section != null) appendMissing(out, section, seed.get(section), seen);
        // Seeded sections with no header in the file are appended in seed order. Example: a file
        // without [Archive] gets "[Archive]" and its SArchiveList at the end.
        for (java.util.Map.Entry<String, Map<String, String>> e : seed.entrySet()) {
            if (sectionsFound.contains(e.getKey())) continue;
            out.append('[').append(e.getKey()).append("]\n");
            appendMissing(out, e.getKey(), e.getValue(), seen);
        }
        writeText(ini, out.toString().replaceAll("\n{3,}", "\n\n"));
    }

    /**
     * Appends to out every key of vals not yet in seen, with the "?" removed, and keeps the
     * section's trailing blank lines after the new keys.
     */
    private static void appendMissing(StringBuilder out, String section,
                                      Map<String, String> vals, java.util.Set<String> seen) {
        // missing keys go before the blank lines that end the section
        int blank = 0;
        // Counts newline pairs at the end of out. For "x\n\n\n" this gives blank = 2: the last two
        // newlines are held back, the keys follow "x\n", and the two newlines are added again
        // after them.
        while (out.length() - blank >= 2
                && out.charAt(out.length() - 1 - blank) == '\n'
                && out.charAt(out.length() - 2 - blank) == '\n') blank++;
        String tail = out.substring(out.length() - blank);
        out.setLength(out.length() - blank);
        for (java.util.Map.Entry<String, String> e : vals.entrySet()) {
            String v = e.getValue();
            // The key is missing from the file, so a seed is written as its plain value.
            if (v != null && v.startsWith("?")) v = v.substring(1);  // seed written down
            // seen.add returns false for keys that were already kept, replaced or appended; null
            // values are never written.
            if (seen.add(section + "/" + e.getKey()) && v != null)
                out.append(e.getKey()).append('=').append(v).append('\n');
        }
        out.append(tail);
    }

    public static DeviceProfile.Quality quality(Context c) {
        // "auto" asks DeviceProfile.autoQuality. Any other string is taken as an enum name in any
        // case ("medium" becomes MEDIUM), and an unknown name gives LOW through the caught
        // exception.
        String q = Prefs.get(c).getString("quality", "auto");
        try {
            return "auto".equals(q)
                    ? com.zalnonor.game.DeviceProfile.autoQuality(c)
                    : com.zalnonor.game.DeviceProfile.Quality.valueOf(q.toUpperCase(java.util.Locale.ROOT));
        } catch (RuntimeException e) {
            return com.zalnonor.game.DeviceProfile.Quality.LOW;
        }
    }

    /** User FPS cap: "auto" -> default, "off" -> 0. Accepts presets like "60 FPS" and a
     *  free integer: the value is snapped up to the next of 30/60/90/120/144. */
    public static int fpsLock(Context c, int def) {
        // def is used for "auto", a missing value or a value stored with another type; "off" gives
        // 0, which means no cap.
        String v = "auto";
        try { v = Prefs.get(c).getString("fps_lock", "auto"); }
        catch (ClassCastException stale) { /* stored with another type: auto */ }
        if (v == null || v.equals("auto")) return def;
        if (v.equals("off")) return 0;
        try {
            // Digits are pulled out of the text: "75 FPS" gives 75, which is snapped up to 90, and
            // "200" gives 144. Text with no digits, or a number too large for an int, throws
            // NumberFormatException, and 0 also returns def.
            int n = Integer.parseInt(v.replaceAll("[^0-9]", ""));
            if (n <= 0) return def;
            return n <= 30 ? 30 : n <= 60 ? 60 : n <= 90 ? 90 : n <= 120 ? 120 : 144;
        } catch (NumberFormatException ignored) { return def; }
    }

    /** The profile's frame cap. */
    public static int frameCap(Context c) { return Profile.of(c).frameCap; }

    /** Internal render height. A user pick of 0 = native (-1), >0 = capped number of
     *  vertical lines; otherwise auto from the quality. */
    public static int renderHeight(Context c) {
        SharedPreferences sp = Prefs.get(c);
        // A stored negative pick other than -1 skips both branches and falls through to the auto
        // height.
        if (sp.contains(RENDER_HEIGHT_PICK)) {
            int pick = sp.getInt(RENDER_HEIGHT_PICK, -1);
            // capped at 660 lines only at degradation level 2
            if (pick == 0) return -1;
            if (pick > 0)
                return sp.getInt(GPU_SAFE, 0) >= 2 ? Math.min(pick, 660) : pick;
        }
        // auto: resolution scale (50..100%) applied to the quality's ceiling,
        // floored at 360 lines
        int ceil;
        com.zalnonor.game.DeviceProfile.Quality qual = quality(c);
        // The flagship ceiling of 1080 applies whatever the quality.
        if (com.zalnonor.game.DeviceProfile.flagshipProfile()) ceil = 1080;
        else ceil = com.zalnonor.game.DeviceProfile.Quality.HIGH == qual ? 810
                  : com.zalnonor.game.DeviceProfile.Quality.MEDIUM == qual ? 660 : 480;
        // res_scale is clamped to 50..100. Example: MEDIUM at 75% gives 660*75/100 = 495 lines.
        // LOW at 50% gives 240, which the floor raises to 360.
        int scale = Math.max(50, Math.min(100, sp.getInt("res_scale", 100)));
        int auto = Math.max(360, ceil * scale / 100);
        // At GPU_SAFE level 2, auto also tops out at 660, so a flagship 1080 becomes 660.
        return sp.getInt(GPU_SAFE, 0) >= 2 ? Math.min(auto, 660) : auto;
    }

    /** The game's masters in load order; only those present in Data are used. */
    private static final String[] FNV_MASTERS = {
        "FalloutNV.esm", "DeadMoney.esm", "HonestHearts.esm", "OldWorldBlues.esm",
        "LonesomeRoad.esm", "GunRunnersArsenal.esm", "ClassicPack.esm",
        "MercenaryPack.esm", "TribalPack.esm", "CaravanPack.esm"};
    /**
     * loadOrder uses this list only for GameDef.FO3 and the FNV list for every other game.
     */
    private static final String[] FO3_MASTERS = {
        "Fallout3.esm", "Anchorage.esm", "ThePitt.esm",
        "BrokenSteel.esm", "PointLookout.esm", "Zeta.esm"};

    /**
     * Load order: the game's masters in their canonical order, then the .esm/.esp
     * entries of Data/plugins.txt ("*" prefix allowed, "#" comments skipped).
     * Only files that actually lie in the folder go in.
     */
    static List<String> loadOrder(GameDef game, File data) {
        // have holds lower-case names already added, so later plugins.txt entries are matched
        // against them case-insensitively.
        List<String> out = new ArrayList<>();
        Set<String> have = new HashSet<>();
        String[] masters = game == GameDef.FO3 ? FO3_MASTERS : FNV_MASTERS;
        for (String m : masters) {
            File f = findChild(data, m);
            // The on-disk spelling of the name is used, so "falloutnv.esm" is passed on as it lies
            // in the folder.
            if (f != null) { out.add(f.getName()); have.add(f.getName().toLowerCase(java.util.Locale.ROOT)); }
        }
        File pl = findChild(data, "plugins.txt");
        if (pl != null) {
            try {
                for (String line : readText(pl).split("\\r?\\n")) {
                    String name = line.trim();
                    if (name.isEmpty() || name.startsWith("#")) continue;
                    // "*MyMod.esp" and "MyMod.esp" give the same name; only the leading star is
                    // removed.
                    if (name.startsWith("*")) name = name.substring(1).trim();
                    String low = name.toLowerCase(java.util.Locale.ROOT);
                    // Entries with other extensions are skipped, and so are masters already listed
                    // above, such as "*DeadMoney.esm".
                    if (!low.endsWith(".esm") && !low.endsWith(".esp")) continue;
                    if (have.contains(low)) continue;
                    File f = findChild(data, name);
                    // A line naming a file that is not in Data is skipped. If plugins.txt cannot
                    // be read, only the masters are returned.
                    if (f != null) { out.add(f.getName()); have.add(low); }
                }
            } catch (java.io.IOException ignored) {}
        }
        return out;
    }

    /** Is a translation plugin ("*_lang.esp") in the Data folder. */
    static boolean hasLangPlugin(File dataDir) {
        // list() returns null when the folder is missing or unreadable, which counts as no
        // language plugin.
        String[] names = dataDir.list();
        if (names == null) return false;
        for (String name : names) {
            String n = name.toLowerCase(java.util.Locale.ROOT);
            if (n.endsWith("_lang.esp")) return true;
        }
        return false;
    }

    /** FO3 archives, in load order. */
    static final String FO3_ARCHIVES =
            "Fallout - Textures.bsa, Fallout - Meshes.bsa, Fallout - Voices.bsa, "
            + "Fallout - Sound.bsa, Fallout - MenuVoices.bsa, Fallout - Misc.bsa";
    /**
     * The quest id goes to NVF_CHARGEN_QUEST and to sCharGenQuest in [General].
     */
    static final String FO3_CHARGEN_QUEST = "CG00";
    /**
     * prepare looks this name up case-insensitively in Data/Video and seeds sIntroMovie only when
     * it is found.
     */
    static final String FO3_INTRO = "Fallout INTRO Vsk.bik";

    /** The listed archives that actually lie in the folder, in list order. */
    static String existingArchives(File dataDir, String wanted) {
        StringBuilder out = new StringBuilder();
        // Each name is trimmed and matched case-insensitively, and the result uses the on-disk
        // names joined by ", ". If only the first two archives exist, only those two appear; if
        // none exist the string is empty.
        for (String name : wanted.split(",")) {
            File f = findChild(dataDir, name.trim());
            if (f == null) continue;
            if (out.length() > 0) out.append(", ");
            out.append(f.getName());
        }
        return out.toString();
    }

    /**
     * The first entry in listing order whose name matches case-insensitively is returned, and it
     * may be a folder. A missing or unreadable folder gives null.
     */
    private static File findChild(File dir, String name) {
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        for (File k : kids) if (k.getName().equalsIgnoreCase(name)) return k;
        return null;
    }

    /** The game's base master file. */
    public static String masterOf(GameDef g) {
        // Every game other than FO3 maps to the FNV master.
        return g == GameDef.FO3 ? "Fallout3.esm" : "FalloutNV.esm";
    }

    /** The Data child of a game folder (case-insensitive), or null. */
    public static File findDataDir(File gameDir) {
        // Only a folder counts; a file named "Data" is skipped. A null or missing game folder
        // gives null.
        if (gameDir == null || !gameDir.isDirectory()) return null;
        File[] kids = gameDir.listFiles();
        if (kids == null) return null;
        for (File c : kids) if (c.isDirectory() && c.getName().equalsIgnoreCase("Data")) return c;
        return null;
    }

    // switches from Settings, saved in SharedPreferences
    public static void setGameDebugLogs(Context c, boolean on) {
        // These three switches only store a value with apply(); nothing in this class reads
        // game_logs, overlay_mode or touch_mode.
        Prefs.get(c).edit().putBoolean("game_logs", on).apply();
    }
    public static void applyPcControls(Context c, String mode) {
        Prefs.get(c).edit().putString("overlay_mode", mode).apply();
    }
    public static void setTouchControlsMode(Context c, String mode) {
        Prefs.get(c).edit().putString("touch_mode", mode).apply();
    }

    /** Last session logs for reports: version/device/exit header, command line,
     *  Android exit records, the app log, the engine run logs and crash reports.
     *  Written to fd_report.txt; null when there is nothing. */
    public static File lastSessionLogs(Context c) {
        File ext = c.getExternalFilesDir(null);
        if (ext == null) return null;
        File appLog = new File(ext, LOG_FILE);
        File exitF = new File(ext, EXIT_FILE);
        // With neither the app log nor the exit file present, no report is written and null is
        // returned.
        if (!appLog.isFile() && !exitF.isFile()) return null;
        StringBuilder out = new StringBuilder();
        // SOC_MODEL exists only from Android 12 (API 31), so older devices get an empty SoC field.
        out.append("Fallout Droid ").append(versionName(c)).append(" (")
           .append(versionCode(c)).append(")\nDevice: ").append(Build.MANUFACTURER)
           .append(' ').append(Build.MODEL)
           .append(", ").append(Build.HARDWARE).append(", SoC ").append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : "")
           .append(", Android ").append(Build.VERSION.RELEASE)
           .append(" (API ").append(Build.VERSION.SDK_INT).append(")\nExit: ")
           .append(exitStatus(c)).append(gameProcessAlive(c) ? " (game process alive)" : "").append("\n");
        section(out, "command line", new File(ext, ARGS_FILE), 16 * 1024);
        // how the game process ended, from Android's own records
        out.append("\n===== how the game process ended (Android) =====\n")
           .append(exitReasons(c, 6)).append('\n');
        section(out, "java crash of the game", new File(ext, "java_crash.txt"), 16 * 1024);
        section(out, "nvforever.log", appLog, 96 * 1024);
        // The game played last comes first. A game without run logs is skipped unless it is that
        // last game, which then gets a "missing" section.
        String last = Prefs.get(c).getString("last_scope", "fnv");
        java.util.List<String> order = "fo3".equals(last)
                ? java.util.Arrays.asList("fo3", "fnv") : java.util.Arrays.asList("fnv", "fo3");
        for (String scope : order) {
            File home = new File(homeDir(c, scope), "logs");
            // the last three run logs per game
            java.util.List<File> runLogs = newestN(home, "nvforever-", ".log", 3);
            if (runLogs.isEmpty() && !scope.equals(last)) continue;
            String tag = scope.equals("fo3") ? "Fallout 3" : "New Vegas";
            for (int i = 0; i < runLogs.size(); i++) {
                // the head of a very long newest log, where start-up errors are
                if (i == 0) headSection(out, tag + ": run log, start",
                        runLogs.get(i), 96 * 1024);
                // newest run 448 KB, older ones 128 KB each
                section(out, tag + ": run log" + (i == 0 ? "" : " -" + i), runLogs.get(i),
                        i == 0 ? 448 * 1024 : 128 * 1024);
            }
            if (runLogs.isEmpty()) section(out, tag + ": run log", null, 0);
            // the last three crash reports
            for (File cr : newestN(home, "crash-", ".txt", 3))
                section(out, tag + ": crash report", cr, 48 * 1024);
        }
        // If the report cannot be written, the raw app log is returned when it exists, and null
        // otherwise.
        File report = new File(ext, REPORT_FILE);
        try {
            writeText(report, out.toString());
            return report;
        } catch (java.io.IOException e) {
            return appLog.isFile() ? appLog : null;
        }
    }

    /** The game process exit records, newest first, at most {@code max}; for the
     *  newest ANR the main-thread stack of its trace is added. */
    public static String exitReasons(Context c, int max) {
        // getHistoricalProcessExitReasons exists only from Android 11 (API 30); older systems get
        // a fixed note.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return "(Android 11+)";
        StringBuilder out = new StringBuilder();
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);
            String proc = c.getPackageName() + GAME_PROCESS_SUFFIX;
            int taken = 0;
            boolean anrTraceTaken = false;
            // Asks for up to 30 records of every process of the package (pid 0). Only the game
            // process's records are kept, and at most max of them are printed.
            for (android.app.ApplicationExitInfo ei : am.getHistoricalProcessExitReasons(
                    c.getPackageName(), 0, 30)) {
                if (!proc.equals(ei.getProcessName())) continue;
                out.append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT)
                        .format(new java.util.Date(ei.getTimestamp())))
                   .append(" pid ").append(ei.getPid()).append(": ")
                   .append(reasonName(ei.getReason())).append(" status ").append(ei.getStatus())
                   .append(", pss ").append(ei.getPss() / 1024).append(" MB, rss ")
                   .append(ei.getRss() / 1024).append(" MB")
                   .append(ei.getDescription() == null ? "" : ", " + ei.getDescription())
                   .append('\n');
                // Only the first ANR record seen gets its trace. Later ANRs show just their
                // summary line.
                if (ei.getReason() == android.app.ApplicationExitInfo.REASON_ANR && !anrTraceTaken) {
                    try (java.io.InputStream tin = ei.getTraceInputStream()) {
                        if (tin != null) {
                            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                            byte[] buf = new byte[16 * 1024];
                            int n;
                            // Reading stops at end of stream or once 4 MiB are collected, so the
                            // buffer can go past that by at most one 16 KiB read.
                            while ((n = tin.read(buf)) > 0 && bo.size() < 4 * 1024 * 1024)
                                bo.write(buf, 0, n);
                            out.append(mainThreadOf(bo.toString("UTF-8")));
                        }
                    } catch (Exception ignored) {}
                    anrTraceTaken = true;
                }
                if (++taken >= max) break;
            }
        } catch (Exception e) {
            // A failure, such as a SecurityException, is printed into the text instead of thrown,
            // after any records already added.
            out.append(e).append('\n');
        }
        return out.length() == 0 ? "(no record)" : out.toString();
    }

    /** The main-thread stack out of an ANR trace (up to 60 lines). */
    private static String mainThreadOf(String trace) {
        // The stack starts at the first "main" thread header. From there at most 60 lines are
        // copied, up to the first blank line after the header, each indented four spaces.
        int at = trace.indexOf("\"main\"");
        if (at < 0) return "  (no main thread in the trace)\n";
        String[] lines = trace.substring(at).split("\n");
        StringBuilder s = new StringBuilder("  ANR main thread:\n");
        for (int i = 0; i < lines.length && i < 60; i++) {
            if (i > 0 && lines[i].trim().isEmpty()) break;
            s.append("    ").append(lines[i]).append('\n');
        }
        return s.toString();
    }

    /**
     * Turns ApplicationExitInfo reason constants into readable names. An unlisted code is shown
     * with its number, e.g. "UNKNOWN(99)".
     */
    private static String reasonName(int r) {
        switch (r) {
            case android.app.ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case android.app.ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case android.app.ApplicationExitInfo.REASON_ANR: return "ANR";
            case android.app.ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY (killed by the system for memory)";
            case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case android.app.ApplicationExitInfo.REASON_CRASH: return "CRASH (java)";
            case android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
            case android.app.ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
            case android.app.ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
            case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case android.app.ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case android.app.ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            case android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case android.app.ApplicationExitInfo.REASON_OTHER: return "OTHER";
            default: return "UNKNOWN(" + r + ")";
        }
    }

    /** Strong graphics: High quality, or replacers allowed on this device. */
    public static boolean strongGraphics(Context c) {
        // strongGraphics and mayDegrade test the same two conditions with opposite results, so a
        // profile with strong graphics is not degraded by a GPU_SAFE level.
        return quality(c) == DeviceProfile.Quality.HIGH || DeviceProfile.replacersAllowed();
    }

    /** May the degradation levels (GPU_SAFE 1/2) lower the setup at all. */
    public static boolean mayDegrade(Context c, DeviceProfile.Quality q) {
        // True only below High quality on devices where DeviceProfile.replacersAllowed is false.
        // Profile.of removes GPU_SAFE when this is false.
        return q != DeviceProfile.Quality.HIGH && !DeviceProfile.replacersAllowed();
    }

    /**
     * After a death of the game process: one degradation step for the next start.
     * Counted are native crashes and low-memory kills from Android's exit records
     * and "device lost" crash reports newer than the last check. The first
     * observation only sets the baseline. Returns whether a new death was seen.
     */
    public static boolean lighterAfterDeath(Context c) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return false;
        SharedPreferences sp = Prefs.get(c);
        // game_death_seen is the timestamp in milliseconds of the newest exit record already
        // processed; 0 means none was recorded yet.
        long seen = sp.getLong("game_death_seen", 0);
        boolean observed = false;
        long freshest = seen;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);
            String proc = c.getPackageName() + GAME_PROCESS_SUFFIX;
            for (android.app.ApplicationExitInfo ei : am.getHistoricalProcessExitReasons(
                    c.getPackageName(), 0, 10)) {
                if (!proc.equals(ei.getProcessName())) continue;
                // Records at or before the mark were handled on an earlier call. Every newer
                // record moves the mark forward, even when its reason does not count.
                if (ei.getTimestamp() <= seen) continue;
                freshest = Math.max(freshest, ei.getTimestamp());
                int r = ei.getReason();
                // Only low-memory kills and native crashes count as deaths; Java crashes, ANRs and
                // user stops do not.
                if (r == android.app.ApplicationExitInfo.REASON_LOW_MEMORY
                        || r == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE)
                    observed = true;
            }
        } catch (Exception ignored) { return false; }
        // crash reports of the port that name a lost GPU device
        long gpuSeen = sp.getLong("gpu_report_seen", 0);
        long freshestGpu = gpuSeen;
        // Checks the two newest crash reports of each game by lastModified, and only those newer
        // than gpu_report_seen.
        for (String scope : new String[]{"fnv", "fo3"})
            for (File cr : newestN(new File(homeDir(c, scope), "logs"), "crash-", ".txt", 2))
                if (cr.lastModified() > gpuSeen) {
                    freshestGpu = Math.max(freshestGpu, cr.lastModified());
                    try {
                        String body = readText(cr).toLowerCase(java.util.Locale.ROOT);
                        // The body is lower-cased first, so "Device Lost" and "DeviceLost" match
                        // too.
                        if (body.contains("device lost") || body.contains("devicelost"))
                            observed = true;
                    } catch (java.io.IOException ignored) {}
                }
        SharedPreferences.Editor ed = sp.edit()
                .putLong("game_death_seen", freshest)
                .putLong("gpu_report_seen", freshestGpu);
        // first-ever observation: baseline only, never punished
        boolean baseline = seen == 0 && gpuSeen == 0;
        if (observed && !baseline) {
            // On a device that may not degrade, the death is still reported but the level is not
            // raised.
            if (mayDegrade(c, quality(c)))
                ed.putInt(GPU_SAFE, Math.min(2, sp.getInt(GPU_SAFE, 0) + 1));
        }
        ed.commit();
        return observed && !baseline;
    }

    /** Last recorded exit status (EXIT_FILE), e.g. "ok", "running", "panic...",
     *  "java...". Empty when there is none. */
    public static String exitStatus(Context c) {
        // A missing external dir, missing file or read error gives an empty string.
        File ext = c.getExternalFilesDir(null);
        File exit = ext == null ? null : new File(ext, EXIT_FILE);
        if (exit == null || !exit.isFile()) return "";
        try { return readText(exit).trim(); } catch (java.io.IOException e) { return ""; }
    }

    /** Is the game process running. */
    public static boolean gameProcessAlive(Context c) {
        // The game process is found by its name, the package name plus ":game". A null
        // ActivityManager or process list counts as not running.
        android.app.ActivityManager am = (android.app.ActivityManager)
                c.getSystemService(Context.ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> ps =
                am == null ? null : am.getRunningAppProcesses();
        if (ps == null) return false;
        String proc = c.getPackageName() + GAME_PROCESS_SUFFIX;
        for (android.app.ActivityManager.RunningAppProcessInfo p : ps)
            if (proc.equals(p.processName)) return true;
        return false;
    }

    /**
     * After a launch: what went wrong. Null when the exit status is "ok", "running"
     * or missing. Otherwise a message with the end of the log.
     */
    public static String failureSummary(Context c) {
        // Example: "panic index out of range" becomes "Engine error: index out of range", and
        // "java" statuses become "Launch error: ...". Any other non-empty status other than
        // "running" is shown whole.
        String status = exitStatus(c);
        gameProcessAlive(c);
        if ("ok".equals(status)) return null;
        boolean failed = !"running".equals(status) && !status.isEmpty();
        if (!failed) return null;
        String summary;
        if (status.startsWith("panic"))
            summary = "Engine error: " + status.substring(5).trim();
        else if (status.startsWith("java"))
            summary = "Launch error: " + status.substring(4).trim();
        else
            summary = "Engine exited with an error (" + status + ").";
        File ext = c.getExternalFilesDir(null);
        // The last 40 lines of the app log are appended after a blank line, and only when the log
        // has text.
        String log = ext == null ? "" : tail(new File(ext, LOG_FILE), 40);
        return log.isEmpty() ? summary : summary + "\n\nEnd of log:\n" + log;
    }

    // --- diagnostic report: log collection and packaging ---

    /** The head of a log longer than 448 KB (the tail section shows only its end). */
    private static void headSection(StringBuilder out, String title, File f, int headBytes) {
        // The 448 K limit is counted in characters of the decoded text. The same limit is
        // hard-coded as the newest log's tail size in lastSessionLogs, so the head shows only what
        // the tail leaves out.
        if (f == null || !f.isFile()) return;
        try {
            String text = readText(f);
            if (text.length() <= 448 * 1024) return;   // small enough: the tail section covers it
            out.append('\n').append("===== ").append(title).append(" (")
               .append(f.getAbsolutePath()).append(") =====\n");
            out.append(text, 0, Math.min(headBytes, text.length())).append("\n...\n");
        } catch (java.io.IOException ignored) {}
    }

    /**
     * Every call writes a header. A null or missing file writes "missing", and a read error writes
     * the exception text instead of the content.
     */
    private static void section(StringBuilder out, String title, File f, int tailBytes) {
        out.append('\n').append("===== ").append(title);
        if (f == null || !f.isFile()) { out.append(": missing =====\n"); return; }
        out.append(" (").append(f.getAbsolutePath()).append(") =====\n");
        try {
            String text = readText(f);
            // Example: a 200 K log with a 128 K limit keeps its last 128 K characters after a
            // "..." line.
            if (text.length() > tailBytes)   // the end is what counts
                text = "...\n" + text.substring(text.length() - tailBytes);
            out.append(text).append('\n');
        } catch (java.io.IOException e) { out.append(e).append('\n'); }
    }

    /**
     * The newest file in dir whose name has the given prefix and suffix, by lastModified. On a tie
     * the earlier listed file stays; a missing folder or no match gives null.
     */
    private static File newest(File dir, String prefix, String suffix) {
        File[] kids = dir.listFiles();
        if (kids == null) return null;
        File best = null;
        for (File k : kids) {
            String n = k.getName();
            if (n.startsWith(prefix) && n.endsWith(suffix)
                    && (best == null || k.lastModified() > best.lastModified())) best = k;
        }
        return best;
    }

    /** JSON per game scope: {when (lastModified of mod_report.tsv, 0 if none),
     *  plugins: [{name, scripts, bytes, missing:[...]}], dropped: [names from mod_dropped.txt]}. */
    public static String modReportJson(Context c) {
        // Gives one entry per game, for example {"fnv":{"when":0,"plugins":[],"dropped":[]}}.
        // homeDir creates the folder, so a game with no reports still gets an entry. Any exception
        // drops that game's entry and leaves the other's.
        org.json.JSONObject root = new org.json.JSONObject();
        for (String scope : new String[]{"fnv", "fo3"}) {
            try {
                File home = homeDir(c, scope);
                File tsv = new File(home, "mod_report.tsv");
                File dropped = new File(home, "mod_dropped.txt");
                org.json.JSONObject port = new org.json.JSONObject();
                port.put("when", tsv.isFile() ? tsv.lastModified() : 0L);
                org.json.JSONArray plugins = new org.json.JSONArray();
                if (tsv.isFile()) {
                    for (String line : readText(tsv).split("\n")) {
                        // The -1 limit keeps trailing empty fields, so "Mod.esp\t3\t1200\t" has
                        // four fields and an empty missing list. Rows with fewer fields or an
                        // empty name are skipped.
                        String[] f = line.split("\t", -1);
                        if (f.length < 4 || f[0].isEmpty()) continue;
                        org.json.JSONObject p = new org.json.JSONObject();
                        p.put("name", f[0]);
                        // parseIntOr turns unreadable or too-large numbers into 0, so one bad row
                        // does not drop the whole game.
                        p.put("scripts", parseIntOr(f[1], 0));
                        p.put("bytes", parseIntOr(f[2], 0));
                        org.json.JSONArray miss = new org.json.JSONArray();
                        for (String id : f[3].split(",")) if (!id.isEmpty()) miss.put(id);
                        p.put("missing", miss);
                        plugins.put(p);
                    }
                }
                port.put("plugins", plugins);
                org.json.JSONArray drop = new org.json.JSONArray();
                if (dropped.isFile()) {
                    for (String line : readText(dropped).split("\n"))
                        if (!line.trim().isEmpty()) drop.put(line.trim());
                }
                port.put("dropped", drop);
                root.put(scope, port);
            } catch (Exception ignored) {}  // no entry for this scope
        }
        return root.toString();
    }

    /**
     * Trims before parsing; for " 12 " it gives 12, and for "" or "x" it gives or.
     */
    private static int parseIntOr(String s, int or) {
        try { return Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return or; }
    }

    /**
     * Sorted newest first by lastModified. For more than n hits the first n come back as a subList
     * view; a missing folder gives an empty list.
     */
    private static java.util.List<File> newestN(File dir, String prefix, String suffix, int n) {
        java.util.List<File> hits = new java.util.ArrayList<>();
        File[] kids = dir.listFiles();
        if (kids == null) return hits;
        for (File k : kids) {
            String name = k.getName();
            if (name.startsWith(prefix) && name.endsWith(suffix)) hits.add(k);
        }
        java.util.Collections.sort(hits, (a, b) ->
                Long.compare(b.lastModified(), a.lastModified()));
        return hits.size() > n ? hits.subList(0, n) : hits;
    }

    /**
     * Splits on \n or \r\n and keeps the last lines. The joined text is trimmed, so a file of
     * blank lines gives "".
     */
    private static String tail(File f, int lines) {
        if (!f.isFile()) return "";
        try {
            String[] ls = readText(f).split("\\r?\\n");
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, ls.length - lines); i < ls.length; i++) sb.append(ls[i]).append('\n');
            return sb.toString().trim();
        } catch (java.io.IOException e) { return ""; }
    }

    /** Share intent for the report file. */
    public static android.content.Intent shareLogsIntent(Context c, File f) {
        // The authority is the package name plus ".files". FileProvider.getUriForFile throws
        // IllegalArgumentException for a file outside the paths configured for that provider. The
        // read grant lets the receiving app open the URI.
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                c, c.getPackageName() + ".files", f);
        return new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_STREAM, uri)
                .putExtra(android.content.Intent.EXTRA_SUBJECT, "Fallout Droid: engine log")
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Any failure gives 0, so the engine data stamp becomes e.g. "4:0".
     */
    private static long versionCode(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) { return 0; }
    }

    /**
     * Used in the report header; "?" stands in when the package info cannot be read.
     */
    static String versionName(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    // --- helpers ---

    private static void copyAssetTree(android.content.res.AssetManager am, String path, File to)
            throws java.io.IOException {
        // A path with no listed children is treated as a file and streamed in 64 KiB chunks.
        // Otherwise the folder is created and each child is copied by recursion.
        String[] kids = am.list(path);
        if (kids == null || kids.length == 0) {
            to.getParentFile().mkdirs();
            try (java.io.InputStream in = am.open(path);
                 java.io.OutputStream out = new java.io.FileOutputStream(to)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return;
        }
        to.mkdirs();
        for (String k : kids) copyAssetTree(am, path + "/" + k, new File(to, k));
    }

    /** Copy files from the source folder (only ones where the source is newer or the size differs). */
    private static void copyTree(File from, File to) throws java.io.IOException {
        // A missing or unreadable source folder copies nothing. Sub-folders are walked by
        // recursion, and files only in the destination are left as they are.
        java.io.File[] kids = from.listFiles();
        if (kids == null) return;
        to.mkdirs();
        for (java.io.File k : kids) {
            java.io.File dst = new java.io.File(to, k.getName());
            if (k.isDirectory()) { copyTree(k, dst); continue; }
            // A copy is made when the destination is missing, differs in length or has an older
            // lastModified than the source. Same size and a newer copy means it is skipped.
            if (!dst.isFile() || dst.length() != k.length() || dst.lastModified() < k.lastModified()) {
                java.nio.file.Files.copy(k.toPath(), dst.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    private static String readText(File f) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Creates the parent folders, then replaces any existing content with the UTF-8 bytes of s.
     */
    private static void writeText(File f, String s) throws java.io.IOException {
        f.getParentFile().mkdirs();
        try (java.io.OutputStream o = new java.io.FileOutputStream(f)) {
            o.write(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /**
     * A callback taking a stage label and a percent; nothing in this class calls it.
     */
    public interface Progress { void on(String stage, int percent); }
    /**
     * Returns true without checking any state.
     */
    public static boolean ready(Context c) { return true; }

    /** The effective graphics profile: quality, user settings, degradation level and device class. */
    static final class Profile {
        /**
         * The quality from FalloutEngine.quality, which decides the defaults below.
         */
        DeviceProfile.Quality quality;
        boolean strong;
        /**
         * True only for the one-off RECOVERY_LITE run; it also keeps the flagship settings off.
         */
        boolean lite;
        boolean flagship;
        boolean fpsCounter;
        /**
         * Value for NVF_TEX_MIP_SKIP, in the range 0..3 once of() returns; higher values come with
         * lower texture quality.
         */
        int mipSkip;
        int frameCap;
        /**
         * Effective degradation level: GPU_SAFE, raised to at least 1 in a lite run.
         */
        int safe;
        boolean custom;
        GraphicsSettings g;
        boolean fxTerrain, fxShafts, fxAo, fxClouds, fxHaze, fxWater;

        /**
         * Steps run in order and later ones win: quality defaults, then the Low rules, degradation
         * levels, the lite run and last the flagship overrides. A flagship profile outside a lite
         * run therefore gets quality shadows even at level 1.
         */
        static Profile of(Context c) {
            Profile p = new Profile();
            p.quality = FalloutEngine.quality(c);
            p.g = GraphicsSettings.load(c, p.quality);
            // texture mip skip: 1..3, one more below High
            p.mipSkip = Math.min(3, Math.max(1, p.g.textureQuality
                    + (p.quality == com.zalnonor.game.DeviceProfile.Quality.HIGH ? 0 : 1)));
            // Default cap: 120 at HIGH and 60 at MEDIUM. At LOW it is 60, or 30 on very low
            // devices; fpsLock then applies the user's choice.
            p.frameCap = FalloutEngine.fpsLock(c, p.quality == com.zalnonor.game.DeviceProfile.Quality.HIGH ? 120
                    : (p.quality == com.zalnonor.game.DeviceProfile.Quality.MEDIUM
                       || !com.zalnonor.game.DeviceProfile.veryLow()) ? 60 : 30);
            p.custom = Prefs.get(c).getBoolean("gfx_custom", false);
            p.fpsCounter = Prefs.get(c).getBoolean(Prefs.SHOW_HUD, false);  // Settings' "FPS counter"
            // Without custom graphics the loaded shadow value is replaced: 2 on High and none
            // otherwise.
            if (!p.custom) p.g.shadows = p.quality == com.zalnonor.game.DeviceProfile.Quality.HIGH ? 2 : 0;
            if (p.quality == com.zalnonor.game.DeviceProfile.Quality.LOW) {
                if (!p.custom) p.g.grassDensity = 0;
                // big-RAM phones keep sharper textures
                p.mipSkip = Math.max(p.mipSkip,
                        DeviceProfile.totalRamMb(c) >= 7000 ? 1 : 2);
            }
            if (!FalloutEngine.mayDegrade(c, p.quality))
                Prefs.get(c).edit().remove(GPU_SAFE).apply();  // clear levels left over from degradable profiles
            p.safe = Prefs.get(c).getInt(GPU_SAFE, 0);
            p.strong = FalloutEngine.strongGraphics(c);
            // one-off recovery lite run
            if (Prefs.get(c).getBoolean(RECOVERY_LITE, false)) {
                p.safe = Math.max(p.safe, 1);
                p.lite = true;
            }
            // per-effect switches
            SharedPreferences sp = Prefs.get(c);
            p.fxTerrain = sp.getBoolean("fx_terrain", false);
            p.fxShafts = sp.getBoolean("fx_shafts", false);
            p.fxAo = sp.getBoolean("fx_ao", false);
            p.fxClouds = sp.getBoolean("fx_clouds", false);
            p.fxHaze = sp.getBoolean("fx_haze", false);
            p.fxWater = sp.getBoolean("fx_water", false);
            // Shadows and grass are set to 0 even with custom graphics.
            if (p.safe >= 1) {     // level 1: no shadows, no grass
                p.g.shadows = 0;
                p.g.grassDensity = 0;
            }
            if (p.safe >= 2) {     // level 2: lower-resolution textures
                // Raises mipSkip to at least 2 and keeps it within 3.
                p.mipSkip = Math.min(3, Math.max(p.mipSkip, 2));
            }
            // flagship devices (unless in a lite run): full textures, quality
            // shadows, bloom, 16x anisotropy, cloud shadows; other effects off
            p.flagship = DeviceProfile.flagshipProfile()
                    && !p.lite;
            // mipSkip 0 means full textures. Grass is raised to density 1 if it was off.
            if (p.flagship) {
                p.mipSkip = 0;
                p.g.shadows = 3;
                p.g.bloom = true;
                p.g.anisotropy = 16;
                if (p.g.grassDensity <= 0) p.g.grassDensity = 1;
                p.fxClouds = true;
                p.fxWater = false;
                p.fxHaze = false;
                p.fxAo = false;
                p.fxShafts = false;
                p.fxTerrain = false;
            }
            return p;
        }

        /** Engine command-line args of the profile. */
        void addArgs(java.util.List<String> a) {
            // viewDistance is taken as at least 1, and values of 9 or more give --radius 2.
            int radius = Math.max(1, g.viewDistance);
            boolean high = quality == com.zalnonor.game.DeviceProfile.Quality.HIGH;
            boolean low = quality == com.zalnonor.game.DeviceProfile.Quality.LOW;
            add(a, "--radius", radius >= 9 ? 2 : 1);
            a.add("--no-lodgen");
            // Low keeps the LOD distances within a view distance of 3
            int lodR = low ? Math.min(radius, 3) : radius;
            add(a, "--lod-distance", 10000 + lodR * 6000);
            add(a, "--lod-near-distance", 5000 + lodR * 2500);
            add(a, "--tree-distance", low ? 0 : lodR * 2500);
            int lodgenRadius = lodR >= 9 ? 3 : lodR >= 6 ? 2 : 1;
            add(a, "--lodgen-radius", lodgenRadius);
            add(a, "--lodgen-res", 256);
            add(a, "--lodgen-step", high ? 4 : 8);
            add(a, "--cell-fade", 0.50f);
            // MSAA 2 only at High with no degradation level; every other case gets 1.
            add(a, "--msaa", (high && safe == 0) ? 2 : 1);
            add(a, "--physics-hz", 60);
            add(a, "--fov", g.fov);
            add(a, "--viewmodel-fov", 50);
            add(a, "--music-volume", 0.45f);
            if (g.grassDensity > 0) {
                // Density 1 gives distance 1800 and density 0.35; density 4 reaches the limits,
                // 3500 and 0.7.
                add(a, "--grass-distance", Math.min(3500, 1000 + g.grassDensity * 800));
                add(a, "--grass-density", Math.min(0.7f, 0.2f + g.grassDensity * 0.15f));
            }
            if (g.shadows > 0) {
                a.add(g.shadows >= 3 ? "--sun-shadows=quality" : "--sun-shadows=performance");
                // Shadow level 2 gives performance shadows to 4500, level 3 gives quality shadows
                // to 6000.
                add(a, "--shadow-distance", 1500 + g.shadows * 1500);
            } else a.add("--no-sun-shadows");
            // extra graphics on top of vanilla
            java.util.List<String> on = new java.util.ArrayList<>();
            if (g.bloom) on.add("bloom");
            if (g.anisotropy >= 8) on.add("anisotropic");
            // With bloom and anisotropy 16 the flags are "--graphics-only bloom,anisotropic"; with
            // neither, "--graphics vanilla".
            if (on.isEmpty()) { a.add("--graphics"); a.add("vanilla"); }
            else { a.add("--graphics-only"); a.add(android.text.TextUtils.join(",", on)); }
        }

        /** [Settings] values for NVForever.ini: a "?" prefix marks a seed (written
         *  only when the user has no value), null means the key is not written. */
        java.util.Map<String, String> iniSettings() {
            // Keys keep their insertion order, and mergeIni appends missing keys in that order.
            java.util.LinkedHashMap<String, String> m = new java.util.LinkedHashMap<>();
            // A cap of 0, fpsLock's "off", is written as "Off".
            m.put("frame-cap", frameCap <= 0 ? "Off" : String.valueOf(frameCap));
            boolean low = quality == com.zalnonor.game.DeviceProfile.Quality.LOW;
            // Order of checks: flagship seeds 4x; any degradation level forces FXAA over the
            // user's value; otherwise High seeds 2x, Low seeds Off and Medium seeds FXAA.
            m.put("anti-aliasing", flagship ? "?4x"
                    : safe > 0 ? "FXAA"
                    : quality == com.zalnonor.game.DeviceProfile.Quality.HIGH ? "?2x"
                    : low ? "?Off" : "?FXAA");
            m.put("upscaler", "Off");
            // At a degradation level shadows and grass are forced off; without one they are only
            // seeds taken from the profile.
            if (safe > 0) m.put("sun-shadows", "Off");
            else m.put("sun-shadows", g.shadows > 0
                    ? (g.shadows >= 3 ? "?Quality" : "?Performance") : "?Off");
            m.put("grass", safe > 0 ? "0" : g.grassDensity > 0 ? "?1" : "?0");
            m.put("distant-lod", "1");
            m.put("fps-counter", fpsCounter ? "1" : "0");
            m.put("fps-counter-cpu", "0");
            m.put("fps-counter-gpu", "0");
            m.put("true-iron-sights", "1");
            // null makes mergeIni drop any existing line for the key; tree-distance and
            // display-sync below work the same way.
            m.put("field-of-view", null);
            m.put("physics-rate", "60");
            for (String k : new String[]{"object-distance", "actor-distance", "item-distance", "grass-distance"})
                m.put(k, "?1.000");
            m.put("tree-distance", null);
            m.put("shadow-resolution", "2048");
            m.put("fine-shadows", "0");
            m.put("mesh-terrain-blend", "0");
            m.put("terrain-shadows", "0");
            // High seeds 0 and strong graphics seeds 1; any other profile forces 1 over the user's
            // value.
            m.put("sharpen", quality == com.zalnonor.game.DeviceProfile.Quality.HIGH ? "?0"
                    : strong ? "?1" : "1");
            // without a degradation level the effect switches are seeds
            String seed = safe == 0 ? "?" : "";
            m.put("terrain-height-blend", seed + (safe == 0 && fxTerrain ? "1" : "0"));
            m.put("terrain-anti-tiling", seed + (safe == 0 && fxTerrain ? "1" : "0"));
            m.put("light-shafts", seed + (safe == 0 && fxShafts ? "1" : "0"));
            m.put("ambient-occlusion", seed + (safe == 0 && fxAo ? "Performance" : "Off"));
            // With strong graphics, cloud shadows are seeded on at level 0 and forced off at a
            // level. Otherwise they follow fx_clouds like the other effects.
            m.put("cloud-shadows", strong ? (safe == 0 ? "?1" : "0") : seed + (safe == 0 && fxClouds ? "1" : "0"));
            m.put("heat-haze", seed + (safe == 0 && fxHaze ? "1" : "0"));
            m.put("desert-haze", seed + (safe == 0 && fxHaze ? "1" : "0"));
            m.put("water-effects", seed + (safe == 0 && fxWater ? "1" : "0"));
            m.put("bloom", g.bloom ? "?1" : "?0");
            m.put("anisotropic", g.anisotropy >= 8 ? "?1" : "?0");
            m.put("water-reflections", seed + "0");
            m.put("water-mirror", "0");
            m.put("smooth-terrain", "Off");
            m.put("frame-generation", "Off");
            m.put("display-sync", null);
            // The lite run forces both off, and the strong-graphics block below is skipped for it.
            if (lite) {
                m.put("cloud-shadows", "0");
                m.put("eye-adaptation", "0");
            }
            // strong graphics: these keys are only seeds, the user's values stay
            if (strong && !lite) {
                // Plain values of these keys get a "?", so the user's saved lines stay. Keys
                // already seeded and null keys are left as they are.
                for (String k : new String[]{"sharpen", "mesh-terrain-blend", "terrain-height-blend",
                        "terrain-anti-tiling", "light-shafts", "ambient-occlusion", "heat-haze",
                        "desert-haze", "water-effects", "water-reflections", "water-mirror",
                        "smooth-terrain", "anti-aliasing", "sun-shadows", "grass"}) {
                    String v = m.get(k);
                    if (v != null && !v.startsWith("?")) m.put(k, "?" + v);
                }
            }
            return m;
        }

        /**
         * Adds the flag and then its value as text, e.g. 0.50f becomes "0.5".
         */
        private static void add(java.util.List<String> a, String flag, Object v) {
            a.add(flag); a.add(String.valueOf(v));
        }
    }

    /** Prepared launch: either the game with its command line, or a message for the screen. */
    public abstract static class Prepared {
        /**
         * With a private constructor, Ok and Error are the only subclasses, so callers can tell
         * the result apart with instanceof.
         */
        private Prepared() {}
        public static final class Ok extends Prepared {
            private final GameDef game;
            private final List<String> args;
            /**
             * The list is stored as given; launch later writes each entry on its own line.
             */
            public Ok(GameDef game, List<String> args) { this.game = game; this.args = args; }
            public GameDef getGame() { return game; }
            public List<String> getArgs() { return args; }
            /**
             * The game id, which launch stores as last_scope for ordering the report.
             */
            public String getScope() { return game.id; }
        }
        public static final class Error extends Prepared {
            private final String message;
            /**
             * Text ready for the screen, e.g. an unpack failure or a Data folder without the
             * game's master.
             */
            public Error(String message) { this.message = message; }
            public String getMessage() { return message; }
        }
    }
}
