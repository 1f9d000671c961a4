/*
 * Holds one set of graphics values, builds them from a fixed quality preset, stores them in shared
 * preferences and translates them into engine options in two ini files. load always starts from
 * preset(base) and overlays stored values only while the gfx_custom flag is true; save sets that
 * flag and resetToPreset clears it. apply turns each coarse level into concrete engine numbers
 * (counts, distances and flags) derived linearly from the field values. Float options pass through
 * f, so they are always written with four decimals and a dot separator.
 */
package com.zalnonor.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalnonor.util.IniFile;
import com.zalnonor.util.Prefs;

import java.util.Locale;

/**
 * Graphics settings persisted in the preferences and applied by writing the engine's options
 * into the .ini files.
 */
public final class GraphicsSettings {

    private static final String P = "gfx_";

    public int textureQuality;   // iTexMipMapSkip (0 high .. 2 low)
    public int anisotropy;       // iMaxAnisotropy (1..16)
    public int shadows;          // bDrawShadows + iActorShadow* (0..3)
    public int viewDistance;     // terrain distance (1..10)
    public int grassDensity;     // Grass* (0=off .. 3)
    public boolean waterReflections;
    /**
     * These two fields are independent, but apply enables the blur shader only for bloom without
     * hdr.
     */
    public boolean hdr, bloom;
    public boolean decals;
    /**
     * Written by apply as bDoCanopyShadowPass. No preset turns it on.
     */
    public boolean treeShadows;
    public int fov;              // default FOV (60..100)
    public int fade;             // draw distance/items (1..10)

    /**
     * fov is 75 in every preset. The default branch handles LOW and any other constant, so every
     * case returns fully filled values.
     */
    public static GraphicsSettings preset(DeviceProfile.Quality q) {
        GraphicsSettings s = new GraphicsSettings();
        s.fov = 75;
        switch (q) {
            case HIGH:
                s.textureQuality = 0; s.anisotropy = 8; s.shadows = 2; s.viewDistance = 8;
                s.grassDensity = 3; s.waterReflections = true; s.hdr = true; s.bloom = false;
                s.decals = true; s.treeShadows = false; s.fade = 8;
                break;
            case MEDIUM:
                s.textureQuality = 0; s.anisotropy = 4; s.shadows = 1; s.viewDistance = 6;
                s.grassDensity = 2; s.waterReflections = true; s.hdr = true; s.bloom = false;
                s.decals = true; s.treeShadows = false; s.fade = 6;
                break;
            default: // LOW
                s.textureQuality = 1; s.anisotropy = 4; s.shadows = 0; s.viewDistance = 4;
                s.grassDensity = 1; s.waterReflections = false; s.hdr = false; s.bloom = true;
                s.decals = true; s.treeShadows = false; s.fade = 4;
        }
        return s;
    }

    /** Loads stored settings (or those of the preset if there is no custom ones). */
    public static GraphicsSettings load(Context c, DeviceProfile.Quality base) {
        SharedPreferences p = Prefs.get(c);
        // Each stored key is read with the preset's value as its default, so a key that was never
        // written keeps the preset value.
        GraphicsSettings s = preset(base);
        // While gfx_custom is false, any gfx_ values left in storage are ignored.
        if (!p.getBoolean("gfx_custom", false)) return s; // follows the preset until customized
        s.textureQuality = p.getInt("gfx_tex", s.textureQuality);
        s.anisotropy = p.getInt("gfx_aniso", s.anisotropy);
        s.shadows = p.getInt("gfx_shadows", s.shadows);
        s.viewDistance = p.getInt("gfx_view", s.viewDistance);
        s.grassDensity = p.getInt("gfx_grass", s.grassDensity);
        s.waterReflections = p.getBoolean("gfx_water", s.waterReflections);
        s.hdr = p.getBoolean("gfx_hdr", s.hdr);
        s.bloom = p.getBoolean("gfx_bloom", s.bloom);
        s.decals = p.getBoolean("gfx_decals", s.decals);
        s.treeShadows = p.getBoolean("gfx_treeshadows", s.treeShadows);
        s.fov = p.getInt("gfx_fov", s.fov);
        s.fade = p.getInt("gfx_fade", s.fade);
        return s;
    }

    /**
     * Writes exactly the keys load reads. SharedPreferences.apply updates the in-memory values at
     * once and writes to disk in the background.
     */
    public void save(Context c) {
        // Saving marks the settings as custom and clears the stored gpu_safe_level.
        Prefs.get(c).edit().remove("gpu_safe_level")
                .putBoolean("gfx_custom", true)
                .putInt("gfx_tex", textureQuality).putInt("gfx_aniso", anisotropy)
                .putInt("gfx_shadows", shadows).putInt("gfx_view", viewDistance)
                .putInt("gfx_grass", grassDensity)
                .putBoolean("gfx_water", waterReflections).putBoolean("gfx_hdr", hdr)
                .putBoolean("gfx_bloom", bloom).putBoolean("gfx_decals", decals)
                .putBoolean("gfx_treeshadows", treeShadows).putInt("gfx_fov", fov)
                .putInt("gfx_fade", fade).apply();
    }

    /** Drops the custom flag so that the settings follow the preset again. */
    public static void resetToPreset(Context c) {
        // Leaves the stored gfx_ values in place. load skips them until the next save sets the
        // flag again.
        Prefs.get(c).edit().remove("gpu_safe_level").putBoolean("gfx_custom", false).apply();
    }

    /**
     * Locale.US forces a dot as the decimal separator whatever the device locale; for example, 75
     * becomes "75.0000".
     */
    private static String f(float v) { return String.format(Locale.US, "%.4f", v); }

    /** Writes the settings into the .ini files. */
    public void apply(IniFile gwl, IniFile ini) {
        // --- Textures / filtering ---
        ini.set("Display", "iTexMipMapSkip", String.valueOf(textureQuality));
        ini.set("Display", "iMaxAnisotropy", String.valueOf(anisotropy));
        ini.set("Display", "fDefaultFOV", f(fov));
        ini.set("Display", "fDefaultWorldFOV", f(fov));
        // First-person FOV is capped at 85, so fov 100 writes "85.0000" here and "100.0000" in the
        // two lines above.
        ini.set("Display", "fDefault1stPersonFOV", f(Math.min(fov, 85)));

        // --- Shadows and lighting ---
        ini.set("Display", "bDrawShadows", shadows > 0 ? "1" : "0");
        // Worked example: shadows 2 gives 4 exterior and 6 interior actor shadows, a 512 map and
        // filter 2. Shadows 3 gives 6, 9, a 1024 map and filter 2, since the filter is capped at
        // 2. Shadows 0 turns everything off.
        ini.set("Display", "iActorShadowCountExt", String.valueOf(shadows > 0 ? shadows * 2 : 0));
        ini.set("Display", "iActorShadowCountInt", String.valueOf(shadows > 0 ? shadows * 3 : 0));
        ini.set("Display", "iShadowMapResolution", shadows >= 3 ? "1024" : "512");
        ini.set("Display", "iShadowFilter", shadows > 0 ? String.valueOf(Math.min(shadows, 2)) : "0");
        ini.set("Display", "bDoCanopyShadowPass", treeShadows ? "1" : "0");
        ini.set("Display", "bShadowsOnGrass", "0");
        ini.set("BlurShaderHDR", "bDoHighDynamicRange", hdr ? "1" : "0");
        // HDR takes priority: with hdr true the blur shader stays off even if bloom is true.
        ini.set("BlurShader", "bUseBlurShader", (!hdr && bloom) ? "1" : "0");
        ini.set("Display", "bDecalsOnSkinnedGeometry", decals ? "1" : "0");
        ini.set("Display", "iMaxDecalsPerFrame", decals ? "20" : "0");
        ini.set("Display", "iMaxSkinDecalsPerFrame", decals ? "10" : "0");

        // --- Water reflections ---
        ini.set("Water", "bUseWaterReflections", waterReflections ? "1" : "0");
        // The three reflection flags follow waterReflections, the tree and actor flags are always
        // off, and the same main flag is also written into gwl.
        ini.set("Water", "bUseWaterReflectionsMisc", waterReflections ? "1" : "0");
        ini.set("Water", "bUseWaterReflectionsStatics", waterReflections ? "1" : "0");
        ini.set("Water", "bUseWaterReflectionsTrees", "0");
        ini.set("Water", "bUseWaterReflectionsActors", "0");
        gwl.set("Water", "bUseWaterReflections", waterReflections ? "1" : "0");

        // --- Draw distance ---
        ini.set("LOD", "fLODFadeOutMultObjects", f(4.0f + viewDistance * 1.6f));
        // For example, viewDistance 10 makes the objects multiplier above 20.0000. fade 4 gives
        // items 3.9000, actors 7.0000, and 1000.0000 for both start-fade distances below.
        ini.set("LOD", "fLODFadeOutMultItems", f(1.5f + fade * 0.6f));
        ini.set("LOD", "fLODFadeOutMultActors", f(3.0f + fade * 1.0f));
        ini.set("Display", "fSpecularLODStartFade", f(400f + fade * 150f));
        ini.set("Display", "fLightLODStartFade", f(400f + fade * 150f));

        // --- Terrain/object loading distance ---
        ini.set("TerrainManager", "fBlockLoadDistanceLow", f(15000f + viewDistance * 5000f));

        // For example, viewDistance 8 gives a low block distance of 55000, a block distance of
        // 130000 and a tree distance of 50000.
        ini.set("TerrainManager", "fBlockLoadDistance", f(50000f + viewDistance * 10000f));

        ini.set("TerrainManager", "fTreeLoadDistance", f(10000f + viewDistance * 5000f));

        // --- Grass ---
        boolean grass = grassDensity > 0;
        ini.set("Grass", "bGrassPointLighting", "0");
        // Density 3 gives a start fade of 6000, a maximum start fade of 7000 and a minimum grass
        // size of 40. Density 0 writes 0, 0 and 120.
        ini.set("Grass", "fGrassStartFadeDistance", f(grass ? (1500f + grassDensity * 1500f) : 0f));
        ini.set("Grass", "fGrassMaxStartFadeDistance", f(grass ? 7000f : 0f));
        ini.set("Grass", "iMinGrassSize", String.valueOf(grass ? (100 - grassDensity * 20) : 120));

    }

}
