/*
 * Installs and inspects mods in a game folder. check reports which required marker files exist,
 * plus the executable's large-address flag, as a JSON object; install runs the executable patch or
 * unpacks bundled asset ZIPs and then returns that same snapshot. The download and local paths
 * hand an archive file to ArchiveInstaller for the Data folder, then add any top-level .esp/.esm
 * results to plugins.txt through ModManager. The listing methods build JSON by hand for a web
 * page, escaping only backslashes and double quotes. Failures mostly become status strings such as
 * "ERR", "NO_DIR" or an err/noDir marker rather than exceptions.
 */
package com.zalnonor.runtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.zalnonor.mods.ArchiveInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CoreModInstaller {

    /** JSON снимок: все обязательные моды + патч */
    public static String check(String gameDir) {
        // A null or empty folder returns only the noDir marker, with none of the flag keys, so
        // callers must test for it before reading flags.
        if (gameDir == null || gameDir.length() == 0) return "{\"noDir\":true}";
        boolean p4 = is4gbPatched(gameDir);
        // Each flag is a plain existence test of one file, so any file at that path counts as
        // installed whatever its contents.
        boolean nvse = new File(gameDir, "nvse_1_4.dll").isFile();
        boolean jipln = new File(gameDir, "Data/NVSE/Plugins/jip_nvse.dll").isFile();
        boolean johnny = new File(gameDir, "Data/NVSE/Plugins/johnnyguitar.dll").isFile();
        boolean knvse = new File(gameDir, "Data/NVSE/Plugins/kNVSE.dll").isFile();
        boolean fps = new File(gameDir, "Data/FPSCounter.esp").isFile();
        // Booleans concatenate as true/false, giving valid JSON such as
        // {"4gb_patch":false,"nvse":true,...} with a fixed key order.
        return "{\"4gb_patch\":" + p4 + ",\"nvse\":" + nvse + ",\"jip_ln\":" + jipln + ",\"johnny_guitar\":" + johnny + ",\"knvse\":" + knvse + ",\"fps_overlay\":" + fps + "}";
    }

    /**
     * Same as the cookie variant with no cookie and the built-in User-Agent.
     */
    public static String downloadAndInstall(String gameDir, String directUrl) {
        return downloadAndInstallWithCookie(gameDir, directUrl, null, null);
    }

    /**
     * Скачивает архив по url (с cookie из WebView) и ставит через ArchiveInstaller.
     * Возвращает код ArchiveInstaller, "OK_TEX", "ERR" или "NO_DIR"
     */
    public static String downloadAndInstallWithCookie(String gameDir, String directUrl, String cookieHeader, String ua) {
        // Null and empty folders both give NO_DIR before any connection is opened.
        if (gameDir == null) return "NO_DIR";
        if (gameDir.length() == 0) return "NO_DIR";
        try {
            String urlStr = directUrl;
            int redirects = 0;
            // Redirects are followed by hand, one fresh connection per hop, so the header rules
            // below are applied again to each new address.
            while (true) {
                URL u = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                // Automatic following is off so every 3xx response reaches the loop and can be
                // counted.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(25000);
                // The read timeout limits each blocking read, not the whole download.
                conn.setReadTimeout(120000);
                // A null ua falls back to a fixed mobile browser string; a non-null one, even
                // empty, is sent as given.
                if (ua == null)
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
                else
                    conn.setRequestProperty("User-Agent", ua);
                // The cookie belongs to the first address's host and goes to no other host.
                if (cookieHeader != null && cookieHeader.length() != 0
                        && u.getHost().equalsIgnoreCase(new URL(directUrl).getHost()))
                    conn.setRequestProperty("Cookie", cookieHeader);
                int code = conn.getResponseCode();
                // Up to five hops are followed; on a sixth 3xx, or a 3xx with no Location header,
                // the loop falls through and that response's body goes to the extractor.
                if (code >= 300 && code <= 399 && redirects < 5) {
                    String loc = conn.getHeaderField("Location");
                    if (loc != null) {
                        // The finished hop's connection is closed before the next one opens.
                        conn.disconnect();
                        urlStr = loc;
                        redirects++;
                        continue;
                    }
                }
                // For 4xx and 5xx responses getInputStream throws, which the outer catch turns
                // into ERR.
                return extractZipStream(gameDir, conn.getInputStream());
            }
        } catch (Throwable t) { return "ERR"; }
    }

    /**
     * Appends fileName to plugins.txt unless a line of the text already holds it. Errors are
     * ignored.
     */
    public static void ensurePlugin(String gameDir, String fileName) {
        try {
            String cur = ModManager.readPlugins(gameDir);
            // Stripping CR and wrapping the text in newlines makes this a whole-line,
            // case-sensitive match: "A.esm\r\nB.esp" becomes "\nA.esm\nB.esp\n", which holds
            // "\nB.esp\n" but not "\nB.es\n".
            if (("\n" + cur.replace("\r", "") + "\n").contains("\n" + fileName + "\n")) return;
            StringBuilder sb = new StringBuilder(cur);
            // A separator is added only when the text is non-empty and lacks a final newline, so
            // the new name never joins the last line; an empty file starts with the name.
            if (sb.length() != 0 && !cur.endsWith("\n")) sb.append("\r\n");
            sb.append(fileName).append("\r\n");
            // savePlugins also turns literal backslash-r and backslash-n sequences anywhere in the
            // text into real breaks before writing.
            ModManager.savePlugins(gameDir, sb.toString());
        } catch (Throwable ignored) {}
    }

    /**
     * Извлекает ZIP/7z/RAR из InputStream и устанавливает через ArchiveInstaller в Data/
     */
    public static String extractZipStream(String gameDir, InputStream is) {
        if (gameDir == null) return "NO_DIR";
        if (gameDir.length() == 0) return "NO_DIR";

        // Сохраняем поток во временный файл (ArchiveInstaller читает из файла)
        File tmpFile = new File(gameDir, ".fd_mod_import.tmp");
        try {
            // The whole stream is first copied to a fixed-name file in the game folder because
            // installArchive works on a file, not a stream.
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                // 64 KiB chunks; the loop ends when read returns 0 or -1.
                byte[] buf = new byte[65536]; int n;
                while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
            }
        } catch (Throwable t) {
            // On a failed copy the stream is closed and the partial file removed, so no
            // half-written archive is left.
            try { is.close(); } catch (Throwable ignored) {}
            tmpFile.delete(); return "ERR";
        }
        String res;
        try {
            // The input is closed before extraction, releasing the connection while the install
            // runs.
            is.close();
            res = installArchive(gameDir, tmpFile);
        } catch (Throwable t) { tmpFile.delete(); return "ERR"; }
        // The temporary file is removed on success too; only the install code is returned.
        tmpFile.delete();
        return res;
    }

    public static String installArchive(String gameDir, File archive) {
        File dataDir = new File(gameDir, "Data");
        // Archive contents are installed under Data; the result carries a code, a detail text, the
        // installed file names and a body-texture flag.
        ArchiveInstaller.Result r = ArchiveInstaller.install(archive, dataDir, null);
        Log.i("FalloutDroid", "mod install: " + r.code + " " + r.detail + ", " + r.files.size() + " files");
        for (String f : r.files) {
            String low = f.toLowerCase();
            // Only names with no slash and an .esp or .esm extension in any case go to
            // plugins.txt, e.g. "Mod.ESP" is added but "Sub/Mod.esp" is not.
            if (!f.contains("/") && (low.endsWith(".esp") || low.endsWith(".esm")))
                ensurePlugin(gameDir, f);
        }
        // OK becomes OK_TEX only when the installer flags body textures; every other code is
        // passed through unchanged.
        if ("OK".equals(r.code) && r.needsBodyTextures) return "OK_TEX";
        return r.code;
    }

    /** Распаковывает ассет-ZIP прямо в gameDir. mod: all | 4gb_patch | nvse | jip_ln | johnny_guitar | knvse | fps_overlay */
    public static String install(Context ctx, String gameDir, String mod) {
        if (gameDir == null || gameDir.length() == 0) return "{\"noDir\":true}";
        // "all" runs every step in the listed order, executable patch first; any other value runs
        // at most one step, and an unknown name runs none yet still returns the snapshot.
        boolean all = mod.equals("all");
        if (all || mod.equals("4gb_patch"))  patch4gb(gameDir);
        if (all || mod.equals("nvse"))       unpackAssetZip(ctx, "core_mods/core_nvse.zip",          gameDir);
        if (all || mod.equals("jip_ln"))     unpackAssetZip(ctx, "core_mods/core_jip_ln.zip",        gameDir);
        if (all || mod.equals("johnny_guitar")) unpackAssetZip(ctx, "core_mods/core_johnny_guitar.zip", gameDir);
        if (all || mod.equals("knvse"))      unpackAssetZip(ctx, "core_mods/core_knvse.zip",         gameDir);
        if (all || mod.equals("fps_overlay")) unpackAssetZip(ctx, "core_mods/core_fps_overlay.zip",   gameDir);
        // Return values of the patch and unpack steps are ignored; the fresh check() snapshot is
        // the only report of what ended up installed.
        return check(gameDir);
    }

    public static String installLocalZip(String gameDir, String zipPath) {
        if (gameDir == null) return "NO_DIR";
        if (gameDir.length() == 0) return "NO_DIR";
        // The chosen archive is installed in place and left on disk; any exception from the
        // installer becomes ERR.
        try {
            return installArchive(gameDir, new File(zipPath));
        } catch (Throwable t) { return "ERR"; }
    }

    /** Читает FalloutNV.exe, проверяет LARGE_ADDRESS_AWARE в PE-заголовке */
    public static boolean is4gbPatched(String gameDir) {
        if (gameDir == null) return false;
        try {
            File exe = new File(gameDir, "FalloutNV.exe");
            if (!exe.isFile()) return false;
            RandomAccessFile f = new RandomAccessFile(exe, "r");
            // Offset 0x3C of the DOS header holds the little-endian 32-bit offset of the PE
            // signature, assembled here one byte at a time.
            f.seek(60L);
            int peOff = f.read() | (f.read() << 8) | (f.read() << 16) | (f.read() << 24);
            // The 4-byte signature plus Machine, NumberOfSections, TimeDateStamp,
            // PointerToSymbolTable, NumberOfSymbols and SizeOfOptionalHeader (18 bytes) put the
            // low byte of Characteristics at +22.
            f.seek(peOff + 22);
            int chars = f.read(); f.close();
            // Bit 0x20 is the large-address-aware flag: a low byte of 0x02 reads as unpatched,
            // 0x22 as patched.
            if ((chars & 0x20) != 0) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Список папок и .zip/.7z/.rar в директории для диалога выбора файла */
    public static String listDirJson(String dirPath) {
        try {
            // Проверяем MANAGE_EXTERNAL_STORAGE
            if (!Environment.isExternalStorageManager()) {
                return "{\"noPerm\":true}";
            }
            // A null or empty path falls back to the primary shared storage root.
            String base = (dirPath != null && dirPath.length() != 0) ? dirPath : "/storage/emulated/0";
            File parent = new File(base);
            StringBuilder sb = new StringBuilder("{\"path\":\"");
            // Only backslash and double quote are escaped, e.g. a"b becomes a\"b; other control
            // characters are copied as is.
            sb.append(parent.getAbsolutePath().replace("\\", "\\\\").replace("\"", "\\\""));
            // hasFnv and hasFo3 tell the picker whether either game executable sits directly in
            // this folder.
            sb.append("\",\"hasFnv\":").append(new File(parent, "FalloutNV.exe").isFile());
            sb.append(",\"hasFo3\":").append(new File(parent, "Fallout3.exe").isFile());
            sb.append(",\"dirs\":[");
            // listFiles gives null for a non-directory or unreadable path; the else branch still
            // closes dirs and opens zips so the JSON stays well-formed.
            File[] kids = parent.listFiles();
            if (kids != null) {
                boolean first = true;
                for (File kid : kids) {
                    if (!kid.isDirectory()) continue;
                    // The first flag puts commas only between entries; it is reset before the
                    // second array.
                    if (!first) sb.append(","); first = false;
                    String n = kid.getName().replace("\\", "\\\\").replace("\"", "\\\"");
                    sb.append("\"").append(n).append("\"");
                }
                sb.append("],\"zips\":[");
                first = true;
                for (File kid : kids) {
                    if (!kid.isFile()) continue;
                    String n = kid.getName();
                    // Extensions match in any case, so "MOD.ZIP" and "pack.7Z" are both listed.
                    if (!n.toLowerCase().endsWith(".zip") && !n.toLowerCase().endsWith(".7z") && !n.toLowerCase().endsWith(".rar"))
                        continue;
                    if (!first) sb.append(","); first = false;
                    n = n.replace("\\", "\\\\").replace("\"", "\\\"");
                    sb.append("\"").append(n).append("\"");
                }
            } else {
                sb.append("],\"zips\":[");
            }
            sb.append("]}");
            return sb.toString();
        } catch (Throwable t) { return "{\"err\":true}"; }
    }

    /** JSON: .esm/.esp из Data/ и содержимое plugins.txt */
    public static String listPluginsJson(String gameDir) {
        if (gameDir == null) return "{\"noDir\":true}";
        if (gameDir.length() == 0) return "{\"noDir\":true}";
        try {
            File dataDir = new File(gameDir, "Data");
            StringBuilder sb = new StringBuilder("{\"files\":[");

            // .esm/.esp
            File[] kids = dataDir.listFiles();
            // A missing Data folder gives an empty files array, but plugins.txt is still read.
            if (kids != null) {
                boolean first = true;
                for (File kid : kids) {
                    if (!kid.isFile()) continue;
                    String n = kid.getName(), low = n.toLowerCase();
                    if (!low.endsWith(".esm") && !low.endsWith(".esp")) continue;
                    if (!first) sb.append(","); first = false;
                    n = n.replace("\\", "\\\\").replace("\"", "\\\"");
                    sb.append("\"").append(n).append("\"");
                }
            }

            // plugins is a single JSON string holding the whole file, not an array of names.
            sb.append("],\"plugins\":\"");

            // plugins.txt
            String pl = ModManager.readPlugins(gameDir);
            if (pl != null) {
                // Backslashes are escaped before quotes so added escapes are not doubled; CR is
                // dropped and LF becomes \n, so "A.esm\r\nB.esp" becomes A.esm\nB.esp inside the
                // string.
                pl = pl.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
                sb.append(pl);
            }
            sb.append("\"}");
            return sb.toString();
        } catch (Throwable t) { return "{\"err\":true}"; }
    }

    /** Распаковка ZIP из assets/ прямо в gameDir */
    public static boolean unpackAssetZip(Context ctx, String assetName, String gameDir) {
        // Each entry is written under gameDir at its stored path, overwriting existing files.
        try (ZipInputStream zi = new ZipInputStream(
                    ctx.getAssets().open(assetName))) {
            byte[] buf = new byte[16384]; int n;
            ZipEntry e;
            while ((e = zi.getNextEntry()) != null) {
                // Directory entries are skipped; folders come from each file's parent path
                // instead.
                if (e.isDirectory()) continue;
                File out = new File(gameDir, e.getName());
                File par = out.getParentFile();
                if (par != null) par.mkdirs();
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    while ((n = zi.read(buf)) > 0) fos.write(buf, 0, n);
                }
                zi.closeEntry();
            }
            // true only when every entry was written; any exception, including a missing asset,
            // returns false, possibly after some files were already replaced.
            return true;
        } catch (Throwable t) { return false; }
    }

    public static boolean patch4gb(String gameDir) {
        if (gameDir == null) return false;
        try {
            File exe = new File(gameDir, "FalloutNV.exe");
            if (!exe.isFile()) return false;
            // Opened read-write; the header walk matches is4gbPatched.
            RandomAccessFile f = new RandomAccessFile(exe, "rw");
            f.seek(60L);
            int peOff = f.read() | (f.read() << 8) | (f.read() << 16) | (f.read() << 24);
            f.seek(peOff + 22);
            int chars = f.read();
            // Only the flag bit is ORed into that one byte and written back, and only when it is
            // clear, so an already patched file is not written.
            if ((chars & 0x20) == 0) { f.seek(peOff + 22); f.write(chars | 0x20); }
            // true both when the bit was just set and when it was already set.
            f.close(); return true;
        } catch (Throwable t) { return false; }
    }

    /** Сохраняет настройки стика из строки вида a_b_c_d_e в SharedPreferences "stick" */
    public static void saveTouchCfg(Context ctx, String cfg) {
        if (ctx == null || cfg == null) return;
        try {
            // Expects at least five underscore-separated integers: "1_200_150_0_5" stores
            // dynamic=true, width=200, height=150, zoom=false, step=5; extra parts are ignored.
            String[] p = cfg.split("_");
            // With fewer than five parts nothing is stored; a non-numeric part throws before
            // apply, so none of the keys change.
            if (p.length >= 5) {
                boolean dynamic = Integer.parseInt(p[0]) != 0;
                int width = Integer.parseInt(p[1]);
                int height = Integer.parseInt(p[2]);
                boolean zoom = Integer.parseInt(p[3]) != 0;
                int step = Integer.parseInt(p[4]);
                SharedPreferences.Editor editor = ctx.getSharedPreferences("stick", Context.MODE_PRIVATE).edit();
        editor.putBoolean("dynamic", dynamic);
        editor.putInt("width", width);
        editor.putInt("height", height);
        editor.putBoolean("zoom", zoom);
        editor.putInt("step", step);
                // apply writes to disk asynchronously; the in-memory values update at once.
                editor.apply();
            }
        } catch (Throwable ignored) {}
    }
}
