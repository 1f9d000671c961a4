/*
 * Enumerates the two supported titles, each carrying its executable, folder, script-extender
 * loader, required data files, optional add-on names and two packed colour values. It also
 * resolves each title's saved game folder from shared preferences, one key per title.
 * GameFiles.validate reads requiredFiles and dlcs to check a chosen folder.
 */
package com.zalnonor.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalnonor.util.Prefs;

/** Catalog of supported games and their data-file requirements. */
public enum GameDef {

    /**
     * Required files are paths relative to the game folder; add-on entries are bare names to which
     * validation appends .esm and " - Main.bsa".
     */
    FO3("fo3", "Fallout 3", "Fallout3.exe", "Fallout3",
        "fose_loader.exe", "FOSE",
        new String[]{"Data/Fallout3.esm", "Data/Fallout - Meshes.bsa",
                     "Data/Fallout - Textures.bsa", "Data/Fallout - Sound.bsa",
                     "Data/Fallout - Voices.bsa", "Data/Fallout - MenuVoices.bsa",
                     "Data/Fallout - Misc.bsa"},
        new String[]{"Anchorage", "ThePitt", "BrokenSteel", "PointLookout", "Zeta"},
        0xFF5F7F4F, 0xFF1A2216),

    FNV("fnv", "Fallout: New Vegas", "FalloutNV.exe", "FalloutNV",
        "nvse_loader.exe", "NVSE",
        new String[]{"Data/FalloutNV.esm", "Data/Fallout - Meshes.bsa",
                     "Data/Fallout - Textures.bsa", "Data/Fallout - Textures2.bsa",
                     "Data/Fallout - Sound.bsa", "Data/Fallout - Voices1.bsa",
                     "Data/Fallout - Misc.bsa"},
        new String[]{"DeadMoney", "HonestHearts", "OldWorldBlues", "LonesomeRoad",
                     "GunRunnersArsenal", "CaravanPack", "ClassicPack",
                     "MercenaryPack", "TribalPack"},
        0xFFB4552A, 0xFF2A120A);

    public final String id, title, exe, folder;
    public final String scriptExtender, scriptExtenderName;
    public final String[] requiredFiles, dlcs;
    public final int accent, dark;

    GameDef(String id, String title, String exe, String folder,
            String scriptExtender, String scriptExtenderName,
            String[] requiredFiles, String[] dlcs, int accent, int dark) {
        this.id = id;
        this.title = title;
        this.exe = exe;
        this.folder = folder;
        this.scriptExtender = scriptExtender;
        this.scriptExtenderName = scriptExtenderName;
        this.requiredFiles = requiredFiles;
        this.dlcs = dlcs;
        this.accent = accent;
        this.dark = dark;
    }

    /**
     * Unknown ids, including null, fall back to FO3 instead of failing, since equals with a null
     * argument returns false.
     */
    public static GameDef byId(String id) {
        for (GameDef g : values()) if (g.id.equals(id)) return g;
        return FO3;
    }

    /** SharedPreferences key for this game's folder. */
    public String dirKey() {
        // Produces keys such as "game_dir_fnv", so each title's folder is stored separately.
        return "game_dir_" + id;
    }

    /** Selected game's saved folder path, or null. FO3 falls back to the older "game_dir" key. */
    public String gameDir(Context ctx) {
        SharedPreferences p = Prefs.get(ctx);
        String d = p.getString(dirKey(), null);
        // The fallback key is read only for FO3 and only when its own key is unset.
        if (d == null && this == FO3) d = p.getString("game_dir", null);
        return d;
    }
}
