/*
 * Detects device capability from build properties, total memory and CPU frequency files, and turns
 * it into a quality level, a landscape backbuffer size, chip and graphics names and a tier string.
 * The chip tests each build one lowercase string from the chip model, hardware and board values
 * and match it against name patterns. autoQuality then lowers its pick when RAM is short, and
 * create sizes the render target from that level. performanceTier adds RAM, clock and core checks
 * on top of veryLow and autoQuality. Every method reads device state afresh on each call; only
 * create freezes results into an instance.
 */
package com.zalnonor.game;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** Auto-detection of graphics level and game backbuffer resolution. */
public final class DeviceProfile {

    /**
     * Ordered from weakest to strongest; create maps LOW, MEDIUM and HIGH to target heights of
     * 720, 900 and 1080 pixels.
     */
    public enum Quality { LOW, MEDIUM, HIGH }

    public final Quality quality;
    /** Game backbuffer width (landscape). */
    public final int renderWidth;
    /** Game backbuffer height (landscape). */
    public final int renderHeight;
    public final long totalRamMb;
    public final String soc;

    private DeviceProfile(Quality quality, int rw, int rh, long ram, String soc) {
        this.quality = quality;
        this.renderWidth = rw;
        this.renderHeight = rh;
        this.totalRamMb = ram;
        this.soc = soc;
    }

    /** True for known low-end chips. */
    public static boolean veryLow() {
        // Joining the three identifiers lets a pattern hit whichever one carries the chip code,
        // and the root locale keeps lowercasing independent of the user's language.
        String soc = (socModel() + " " + Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT);
        return soc.matches(".*(mt676[0-9]|mt6769|mt6768|mt6762|mt6765|ums9230|ums512|t606|t610|t612|t615|t616|t618|sc9863).*");
    }

    public static Quality autoQuality(Context ctx) {
        String soc = (socModel() + " " + Build.HARDWARE + " " + Build.BOARD)
                .toLowerCase(Locale.ROOT);
        long ram = totalRamMb(ctx);
        Quality q;
        // The HIGH patterns are tried first, so a code matching both lists lands in HIGH; anything
        // matching neither, including unrecognised chips, is LOW.
        if (soc.matches(".*(sm8[6-9][0-9]{2}|sm8635|sm8735|mt699[0-9]|mt6989|s5e9955|8 elite).*")) {
            q = Quality.HIGH;
        } else if (soc.matches(".*(sm8[3-5][0-9]{2}|sm7675|sm7750|mt689[6-9]|s5e9945|zuma|laguna|tensor g[3-5]).*")) {
            q = Quality.MEDIUM;
        } else {
            q = Quality.LOW;
        }
        // Demotions run in order, so a HIGH chip can fall two steps: with 5000 MB it becomes
        // MEDIUM here and then LOW on the next line, while 6000 MB leaves it at MEDIUM.
        if (q == Quality.HIGH && ram < 7000) q = Quality.MEDIUM;
        if (q == Quality.MEDIUM && ram < 5500) q = Quality.LOW;
        return q;
    }

    /**
     * Target height comes from the quality, is capped at the short screen side, then scaled by the
     * user percentage clamped to 50..100, and the width follows the screen's aspect ratio.
     * Example: MEDIUM on a 2400x1080 screen at 80 percent gives 900, then 720, then width
     * 720*2400/1080 = 1600, so 1600x720.
     */
    public static DeviceProfile create(Context ctx, Quality quality, int userScalePercent) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int screenW = Math.max(dm.widthPixels, dm.heightPixels);
        int screenH = Math.min(dm.widthPixels, dm.heightPixels);
        int target;
        switch (quality) {
            case HIGH:   target = 1080; break;
            case MEDIUM: target = 900;  break;
            case LOW:
            default:     target = 720;  break;
        }
        target = Math.min(target, screenH);
        int scale = Math.max(50, Math.min(100, userScalePercent));
        target = target * scale / 100;
        // Clearing the low bit with & ~1 rounds each dimension down to an even number, so 1601
        // becomes 1600.
        int rw = Math.round(target * screenW / screenH) & ~1;
        return new DeviceProfile(quality, rw, target & ~1, totalRamMb(ctx), socModel());
    }

    public static String chipName() {
        // Before API 31 there is no SOC_MODEL, so the hardware string is used in its place.
        String raw = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : Build.HARDWARE;
        String soc = (raw + " " + Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT);
        String[][] map = {
            {"sm8850","Snapdragon 8 Elite Gen 5"},{"sm8845","Snapdragon 8 Gen 5"},
            {"sm8750","Snapdragon 8 Elite"},{"sm8735","Snapdragon 8s Gen 4"},
            {"sm8650","Snapdragon 8 Gen 3"},{"sm8635","Snapdragon 8s Gen 3"},
            {"sm8550","Snapdragon 8 Gen 2"},{"sm8475","Snapdragon 8+ Gen 1"},
            {"sm8450","Snapdragon 8 Gen 1"},{"sm8350","Snapdragon 888"},
            {"sm8250","Snapdragon 865"},{"sm8150","Snapdragon 855"},
            {"sm7750","Snapdragon 7 Gen 4"},{"sm7675","Snapdragon 7+ Gen 3"},
            {"sm7635","Snapdragon 7s Gen 3"},{"sm7550","Snapdragon 7 Gen 3"},
            {"sm7475","Snapdragon 7+ Gen 2"},{"sm7450","Snapdragon 7 Gen 1"},
            {"sm7435","Snapdragon 7s Gen 2"},{"sm7350","Snapdragon 780G"},
            {"sm7325","Snapdragon 778G"},{"sm7250","Snapdragon 765G"},
            {"sm7225","Snapdragon 750G"},{"sm7150","Snapdragon 730G"},
            {"sm6450","Snapdragon 6 Gen 1"},{"sm6375","Snapdragon 695"},
            {"sm6225","Snapdragon 680"},{"sm6150","Snapdragon 675"},
            {"sm4450","Snapdragon 4 Gen 2"},{"sm4375","Snapdragon 4 Gen 1"},
            {"mt6991","Dimensity 9400"},{"mt6989","Dimensity 9300"},
            {"mt6985","Dimensity 9200"},{"mt6983","Dimensity 9000"},
            {"mt6899","Dimensity 8400"},{"mt6897","Dimensity 8300"},
            {"mt6896","Dimensity 8200"},{"mt6895","Dimensity 8100"},
            {"mt6893","Dimensity 1200"},{"mt6891","Dimensity 1100"},
            {"mt6886","Dimensity 7200"},{"mt6878","Dimensity 7300"},
            {"mt6877","Dimensity 1080"},{"mt6855","Dimensity 7020"},
            {"mt6853","Dimensity 720"},{"mt6835","Dimensity 6100+"},
            {"mt6833","Dimensity 700"},{"mt6789v","Helio G100"},
            {"mt6789","Helio G99"},{"mt6785","Helio G95"},
            {"mt6781","Helio G96"},{"mt6769","Helio G85"},
            {"mt6768","Helio G85"},{"mt6765","Helio G35"},
            {"mt6762","Helio P22"},{"s5e9955","Exynos 2500"},
            {"s5e9945","Exynos 2400"},{"s5e9925","Exynos 2200"},
            {"s5e8845","Exynos 1480"},{"s5e8835","Exynos 1380"},
            {"s5e8825","Exynos 1280"},{"laguna","Tensor G5"},
            {"zumapro","Tensor G4"},{"zuma","Tensor G3"},
            {"gs201","Tensor G2"},{"gs101","Tensor"},
            {"ums9230","Unisoc T606"},{"t618","Unisoc T618"},
            {"t616","Unisoc T616"},
        };
        // Entries are checked in table order with a substring test and the first hit wins, so
        // longer codes such as mt6789v and zumapro sit before the shorter codes they contain.
        for (String[] e : map) if (soc.contains(e[0])) return e[1];
        // With no table hit, a usable raw model is returned as is; a null, empty or "unknown" one
        // falls back to the hardware name.
        if (raw != null && !raw.isEmpty() && !raw.equals("unknown")) return raw;
        return Build.HARDWARE;
    }

    /** True for chips on the replacer allowlist. */
    public static boolean replacersAllowed() {
        // On older APIs this test contributes an empty string rather than the hardware name, which
        // still appears once after it.
        String soc = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : "")
                + " " + Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT);
        return soc.matches(".*(sm7475|sm7550|sm7675|sm7750|sm8450|sm8475|sm8550|"
                + "sm8635|sm8650|sm8735|sm8750|sm8845|sm8850).*");
    }

    /** True for SM-S938 models. */
    public static boolean flagshipProfile() {
        String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.ROOT);
        return model.startsWith("SM-S938");
    }

    /** Graphics-chip family guessed from the chip name and maker. */
    public static String gpuName() {
        String c = chipName();
        String maker = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MANUFACTURER : Build.HARDWARE)
                .toLowerCase(Locale.ROOT);
        if (c.startsWith("Snapdragon") || maker.contains("qti") || maker.contains("qualcomm")) return "Adreno";
        if (c.startsWith("Exynos 2")) return "Xclipse";
        // These specific names are tested before the broad prefix rule below, which would
        // otherwise group them with the rest of their family.
        if (c.startsWith("Helio G35") || c.startsWith("Helio P22")
                || c.equals("Tensor G5")) return "PowerVR";
        if (c.startsWith("Dimensity") || c.startsWith("Helio")
                || c.startsWith("Exynos 1") || c.startsWith("Tensor")
                || c.startsWith("Unisoc")) return "Mali";
        return "Unknown";
    }

    /**
     * Returns the trimmed contents of gpu_name.txt in the given folder, or null when the file is
     * absent, empty after trimming, or any read error occurs.
     */
    public static String vulkanGpu(File dataDir) {
        try {
            File f = new File(dataDir, "gpu_name.txt");
            if (!f.isFile()) return null;
            String s = new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? null : s;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Package-private helper shared by veryLow, autoQuality and create; on API 31 and later it
     * joins maker and model, otherwise it returns the hardware name.
     */
    static String socModel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL;
        }
        return Build.HARDWARE;
    }

    public static long totalRamMb(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // totalMem is in bytes; dividing by 1024*1024 gives whole mebibytes, so 8589934592 bytes
        // becomes 8192.
        return mi.totalMem / (1024 * 1024);
    }

    /** Highest CPU max frequency in MHz, or zero if it cannot be read. */
    public static int maxCpuMhz() {
        int best = 0;
        for (int i = 0; i < 16; ++i) {
            File f = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (!f.isFile()) continue;
            try {
                String value = new String(Files.readAllBytes(f.toPath()),
                        StandardCharsets.US_ASCII).trim();
                // The file holds kHz, so dividing by 1000 yields MHz, e.g. 3187200 becomes 3187;
                // unparseable contents are skipped by the catch.
                best = Math.max(best, (int) (Long.parseLong(value) / 1000L));
            } catch (Exception ignored) {}
        }
        return best;
    }

    /** Performance tier; "potato" for known weak chips, low RAM or slow CPUs. */
    public static String performanceTier(Context ctx) {
        long ram = totalRamMb(ctx);
        int mhz = maxCpuMhz();
        int cores = Runtime.getRuntime().availableProcessors();
        // A zero clock means no frequency could be read and is not treated as slow; any one of the
        // three conditions forces the lowest tier.
        if (veryLow() || ram < 3500 || (mhz > 0 && mhz < 2000)) return "potato";
        Quality q = autoQuality(ctx);
        // Only LOW is lifted, and only to MEDIUM, when clock, cores and RAM are all high, so an
        // unlisted chip with 8 cores, 3000 MHz and 8000 MB rates medium.
        if (q == Quality.LOW && mhz >= 3000 && cores >= 8 && ram >= 7500) q = Quality.MEDIUM;
        switch (q) {
            case HIGH: return "high";
            case MEDIUM: return "medium";
            default: return "low";
        }
    }
}
