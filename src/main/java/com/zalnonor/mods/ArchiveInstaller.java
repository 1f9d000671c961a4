/*
 * Installs a mod archive by sniffing its leading bytes to pick a zip, 7z or rar reader behind the
 * private Archive interface, listing entry names, then building a plan that maps each entry to
 * paths relative to the data dir. The plan comes from a FOMOD config when one parses to a
 * non-empty result, and otherwise from the prefix found by dataRoot. An archive with no data root,
 * no data files and exactly one nested archive is unpacked to a sibling temp file and installed
 * recursively. Before writing, body and armor replacers may be refused; a final pass over the
 * entries then writes each planned target under the data dir, backing up existing files first.
 * Every reader converts backslashes to slashes, so names from listing and from iteration match the
 * plan's keys.
 */
package com.zalnonor.mods;

import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;
import com.zalnonor.game.DeviceProfile;
import com.zalnonor.util.Files2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Installs mod archives (.zip/.7z/.rar) into the game's Data dir. Handles files at the
 * archive root, files under a "Data/" folder, FOMOD installers and a wrapper holding a
 * single inner archive. The outcome is reported as a code string in {@link Result}.
 */
public final class ArchiveInstaller {

    /**
     * Values stored in Result.code; ERR is also the value a Result holds before install sets
     * anything.
     */
    public static final String OK = "OK";
    public static final String ERR_FORMAT = "ERR_FORMAT";
    public static final String ERR_LAYOUT = "ERR_LAYOUT";
    public static final String ERR_RAR = "ERR_RAR";
    public static final String ERR_EMPTY = "ERR_EMPTY";
    public static final String ERR_REPLACER = "ERR_REPLACER";

    /**
     * code starts as ERR; files gathers each relative target path written, without duplicates;
     * needsBodyTextures is only computed when at least one file was written.
     */
    public static final class Result {
        public String code = "ERR";
        public String detail = "";
        public final List<String> files = new ArrayList<>();
        public boolean needsBodyTextures;
    }

    public static final String ERR_HTML = "ERR_HTML";
    public static final String ERR = "ERR";

    /**
     * Called once per non-directory entry with a slash-normalized name; the stream is only valid
     * during the call.
     */
    private interface Visitor { void entry(String name, InputStream in) throws IOException; }

    /**
     * names() and each() each reopen the file, so one install reads the archive up to three times:
     * listing, an optional wrapper or FOMOD pass, and the write pass.
     */
    private interface Archive {
        List<String> names() throws IOException;
        void each(Visitor v) throws IOException;
    }

    /**
     * True if the installed files include a gendered upper-body mesh while the matching
     * body texture is missing from the data dir.
     */
    static boolean missingBodyTextures(List<String> names, File dataDir) {
        // Example: "Meshes\Characters\_Male\UpperBody.nif" becomes
        // "meshes/characters/_male/upperbody.nif", which ends with "/upperbody.nif" and contains
        // "characters/_male", so needsMale is set.
        boolean needsFemale = false, needsMale = false;
        for (String raw : names) {
            String n = raw.replace('\\', '/').toLowerCase(Locale.ROOT);
            if (n.endsWith("femaleupperbody.nif")) needsFemale = true;
            else if (n.endsWith("/upperbody.nif") && n.contains("characters/_male")) needsMale = true;
        }
        // Existence is checked first at the exact path, then through Files2.fileExistsIgnoreCase
        // with the same path.
        if (needsFemale && !new File(dataDir, "textures/characters/female/upperbodyfemale.dds").exists()
                && !Files2.fileExistsIgnoreCase(dataDir, "textures/characters/female/upperbodyfemale.dds"))
            return true;
        // The male texture gets the same two-step existence check as the female one.
        if (needsMale && !new File(dataDir, "textures/characters/male/upperbodymale.dds").exists()
                && !Files2.fileExistsIgnoreCase(dataDir, "textures/characters/male/upperbodymale.dds"))
            return true;
        return false;
    }

    /**
     * Reads at most six bytes; an empty file gives n of -1, so every test fails and "?" is
     * returned. A leading '<', space or newline is classed as html.
     */
    static String kind(File f) throws IOException {
        byte[] b = new byte[6];
        int n;
        try (FileInputStream in = new FileInputStream(f)) { n = in.read(b); }
        if (n >= 2 && b[0] == 'P' && b[1] == 'K') return "zip";
        if (n >= 6 && b[0] == '7' && b[1] == 'z' && (b[2] & 0xFF) == 0xBC && (b[3] & 0xFF) == 0xAF) return "7z";
        if (n >= 3 && b[0] == 'R' && b[1] == 'a' && b[2] == 'r') return "rar";
        if (n >= 1 && (b[0] == '<' || b[0] == ' ' || b[0] == '\n')) return "html";
        return "?";
    }

    /**
     * Both methods open their own ZipFile and close it before returning.
     */
    private static Archive zip(File f) {
        return new Archive() {
            public List<String> names() throws IOException {
                List<String> out = new ArrayList<>();
                try (ZipFile z = new ZipFile(f)) {
                    Enumeration<? extends ZipEntry> en = z.entries();
                    while (en.hasMoreElements()) {
                        ZipEntry e = en.nextElement();
                        if (!e.isDirectory()) out.add(e.getName().replace('\\', '/'));
                    }
                }
                return out;
            }
            public void each(Visitor v) throws IOException {
                try (ZipFile z = new ZipFile(f)) {
                    Enumeration<? extends ZipEntry> en = z.entries();
                    while (en.hasMoreElements()) {
                        ZipEntry e = en.nextElement();
                        if (e.isDirectory()) continue;
                        // The entry stream is closed as soon as the visitor returns, so the
                        // visitor must consume it within the call.
                        try (InputStream in = z.getInputStream(e)) { v.entry(e.getName().replace('\\', '/'), in); }
                    }
                }
            }
        };
    }

    private static Archive rar(File f) {
        return new Archive() {
            public List<String> names() throws IOException {
                List<String> out = new ArrayList<>();
                // RarException is wrapped in an IOException whose message starts with "RAR: ",
                // which is what install's catch looks for to report ERR_RAR.
                try (com.github.junrar.Archive a = new com.github.junrar.Archive(f)) {
                    for (FileHeader h : a.getFileHeaders())
                        if (!h.isDirectory()) out.add(h.getFileName().replace('\\', '/'));
                } catch (RarException e) {
                    throw new IOException("RAR: " + e.getMessage(), e);
                }
                return out;
            }
            public void each(Visitor v) throws IOException {
                try (com.github.junrar.Archive a = new com.github.junrar.Archive(f)) {
                    for (FileHeader h : a.getFileHeaders()) {
                        if (h.isDirectory()) continue;
                        try (InputStream in = a.getInputStream(h)) { v.entry(h.getFileName().replace('\\', '/'), in); }
                    }
                } catch (RarException e) {
                    throw new IOException("RAR: " + e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Listing uses getEntries while iteration uses getNextEntry; both skip directories and entries
     * without a stream, so the two name lists agree.
     */
    private static Archive sevenZ(File f) {
        return new Archive() {
            public List<String> names() throws IOException {
                List<String> out = new ArrayList<>();
                try (SevenZFile z = new SevenZFile(f)) {
                    for (SevenZArchiveEntry e : z.getEntries())
                        if (!e.isDirectory() && e.hasStream()) out.add(e.getName().replace('\\', '/'));
                }
                return out;
            }
            public void each(Visitor v) throws IOException {
                try (SevenZFile z = new SevenZFile(f)) {
                    SevenZArchiveEntry e;
                    while ((e = z.getNextEntry()) != null) {
                        if (e.isDirectory() || !e.hasStream()) continue;
                        // The stream forwards reads to the SevenZFile, which serves the current
                        // entry; it is not closed, and the next getNextEntry moves on however much
                        // the visitor read.
                        InputStream in = new InputStream() {
                            public int read() throws IOException { return z.read(); }
                            @Override public int read(byte[] b, int off, int len) throws IOException {
                                return z.read(b, off, len);
                            }
                        };
                        v.entry(e.getName().replace('\\', '/'), in);
                    }
                }
            }
        };
    }

    /**
     * Lowercase folder names that mark a path segment as the start of game data.
     */
    private static final String[] DATA_DIRS = { "meshes", "textures", "sound", "music",
            "menus", "shaders", "scripts", "strings", "video", "fonts", "lodsettings",
            "trees", "nvse", "fose", "config", "materials", "facegen" };

    /**
     * For the final segment, the file name, only .esp, .esm or .bsa count; folder segments must
     * equal a DATA_DIRS entry exactly.
     */
    private static boolean dataLike(String seg, boolean isLast) {
        String s = seg.toLowerCase(Locale.ROOT);
        if (isLast) return s.endsWith(".esp") || s.endsWith(".esm") || s.endsWith(".bsa");
        for (String d : DATA_DIRS) if (s.equals(d)) return true;
        return false;
    }

    /** Find the data root: the shallowest prefix over all entries that ends after a
     *  "data" folder or right before a segment that already looks like Fallout data.
     *  Returns the prefix (ending with '/') or "". */
    static String dataRoot(List<String> names) {
        // bestDepth is the number of segments kept in the prefix; a smaller depth replaces the
        // current best, and ties keep the earlier name.
        String best = null;
        int bestDepth = Integer.MAX_VALUE;
        for (String n : names) {
            String low = n.toLowerCase(Locale.ROOT);
            // macOS metadata and FOMOD installer files never decide the root.
            if (low.contains("__macosx/") || low.contains("/fomod/") || low.startsWith("fomod/")) continue;
            String[] p = n.split("/");
            for (int i = 0; i < p.length; i++) {
                String s = p[i].toLowerCase(Locale.ROOT);
                // A "data" segment counts only if something follows it. Example:
                // "MyMod/Data/meshes/a.nif" matches at i=1 and gives prefix "MyMod/Data/" with
                // depth 2.
                if (s.equals("data") && i < p.length - 1) {
                    if (i + 1 < bestDepth) {
                        best = join(p, i + 1);
                        bestDepth = i + 1;
                    }
                    // Only the first matching segment of each name is considered; deeper segments
                    // are ignored.
                    break;
                }
                boolean isLast = (i == p.length - 1);
                // Example: "Mod/textures/x.dds" passes "Mod", matches "textures" at i=1 and gives
                // prefix "Mod/" with depth 1; a name like "meshes/b.nif" matches at i=0 and gives
                // "".
                if (dataLike(p[i], isLast)) {
                    if (i < bestDepth) {
                        best = join(p, i);
                        bestDepth = i;
                    }
                    break;
                }
            }
        }
        // An empty result means either no name matched or the root is the archive top; install
        // tells these apart with hasDataFiles and its top-level check.
        return best == null ? "" : best;
    }

    private static String join(String[] p, int upto) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < upto; i++) sb.append(p[i]).append('/');
        return sb.toString();
    }

    /**
     * Looks for plugin, BSA, DDS or NIF files at any depth; used only to decide whether the
     * wrapper fallback applies.
     */
    private static boolean hasDataFiles(List<String> names) {
        for (String n : names) {
            String s = n.toLowerCase(Locale.ROOT);
            if (s.endsWith(".esp") || s.endsWith(".esm") || s.endsWith(".bsa")
                    || s.endsWith(".dds") || s.endsWith(".nif")) return true;
        }
        return false;
    }

    /**
     * True if any installed target is inside a character/armor/clothes mesh or texture
     * tree. Such mods are only installed where {@link DeviceProfile#replacersAllowed()}
     * permits it.
     */
    public static boolean isBodyOrArmorReplacer(List<String> targets) {
        // Targets are tested as paths relative to the data dir, so they must already have the
        // archive root stripped.
        for (String t : targets) {
            String s = t.replace('\\', '/').toLowerCase(Locale.ROOT);
            if (s.startsWith("meshes/characters/") || s.startsWith("meshes/armor/")
                    || s.startsWith("meshes/clothes/") || s.startsWith("textures/characters/")
                    || s.startsWith("textures/armor/") || s.startsWith("textures/clothes/")) return true;
        }
        return false;
    }

    /**
     * Never throws: any Throwable is turned into ERR or ERR_RAR with its text in detail.
     */
    public static Result install(File archive, File dataDir, File backupDir) {
        Result r = new Result();
        try {
            final Archive a;
            switch (kind(archive)) {
                case "zip": a = zip(archive); break;
                case "7z":  a = sevenZ(archive); break;
                case "rar": a = rar(archive); break;
                // HTML and unrecognized files return before the archive is opened by any reader.
                case "html": r.code = ERR_HTML; return r;
                default: r.code = ERR_FORMAT; return r;
            }
            List<String> names = a.names();
            // Directories are excluded from names, so an archive holding only folders also yields
            // ERR_EMPTY.
            if (names.isEmpty()) { r.code = ERR_EMPTY; return r; }

            // Map: source entry -> relative paths under dataDir
            Map<String, List<String>> plan;
            String root = dataRoot(names);

            // Wrapper fallback: an archive whose only payload is another archive.
            // Unwrap the single inner archive to a temp file and install that instead.
            if (root.isEmpty() && !hasDataFiles(names)) {
                // innerName stays null when no nested archive is found and becomes "" when a
                // second one appears, so unwrapping only happens for exactly one; "a.zip" plus
                // "b.7z" gives "".
                String innerName = null;
                for (String n : names) {
                    String s = n.toLowerCase(Locale.ROOT);
                    if (s.endsWith(".7z") || s.endsWith(".zip") || s.endsWith(".rar")) {
                        if (innerName == null) innerName = n; else { innerName = ""; break; }
                    }
                }
                if (innerName != null && !innerName.isEmpty()) {
                    // The temp file sits next to the input with ".inner" appended; the recursive
                    // call sniffs its kind afresh and the file is deleted whatever the result.
                    final File tmp = new File(archive.getParentFile(), archive.getName() + ".inner");
                    final String target = innerName;
                    a.each((en, in) -> {
                        if (en.equals(target)) {
                            try (FileOutputStream out = new FileOutputStream(tmp)) { copy(in, out); }
                        }
                    });
                    try {
                        return install(tmp, dataDir, backupDir);
                    } finally {
                        tmp.delete();
                    }
                }
            }

            // Prefer an FOMOD installer if the archive carries one: buffer and parse its
            // XML before the main extraction pass.
            plan = null;
            String modCfgName = null;
            for (String n : names) {
                String ln = n.toLowerCase(Locale.ROOT);
                if (ln.equals("fomod/moduleconfig.xml") || ln.endsWith("/fomod/moduleconfig.xml")) { modCfgName = n; break; }
            }
            if (modCfgName != null) {
                final String cfgName = modCfgName;
                // A one-element array lets the lambda store the bytes of the first matching entry.
                final byte[][] cfgBytes = new byte[1][];
                a.each((en, in) -> {
                    if (cfgBytes[0] == null && en.equals(cfgName)) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        copy(in, bo);
                        cfgBytes[0] = bo.toByteArray();
                    }
                });
                try {
                    if (cfgBytes[0] != null) {
                        Fomod f = Fomod.parse(cfgBytes[0]);
                        // base keeps the config path's original casing minus its 22-character
                        // tail; "Mod/fomod/ModuleConfig.xml" gives "Mod/".
                        String base = cfgName.substring(0, cfgName.length() - "fomod/moduleconfig.xml".length());
                        Map<String, List<String>> p = f.plan(names, base);
                        r.detail = "FOMOD: " + f.chosen;
                        // An empty FOMOD plan or any exception leaves plan null so the flat layout
                        // below runs, though detail keeps any FOMOD text already set.
                        if (!p.isEmpty()) plan = p;
                    }
                } catch (Exception ignore) { /* malformed FOMOD → fall back to flat heuristic */ }
            }

            if (plan == null) {
                plan = new HashMap<>();
                // With no root, at least one name must start with a data folder or be a top-level
                // plugin or BSA; "stuff/x.nif" alone yields ERR_LAYOUT.
                if (root.isEmpty()) {
                    boolean ok = false;
                    for (String n : names) {
                        if (dataLike(n.split("/")[0], !n.contains("/"))) ok = true;
                    }
                    if (!ok) { r.code = ERR_LAYOUT; return r; }
                }
                for (String n : names) {
                    String low = n.toLowerCase(Locale.ROOT);
                    if (low.contains("__macosx/") || low.endsWith(".ds_store") || low.startsWith("fomod/") || low.contains("/fomod/")) continue;
                    String rel;
                    // Example with root "Mod/Data/": "Mod/Data/a.esp" maps to "a.esp", a top-level
                    // "x.dll" maps to "NVSE/Plugins/x.dll", and other names outside the root are
                    // dropped.
                    if (!root.isEmpty() && n.startsWith(root)) rel = n.substring(root.length());
                    else if (root.isEmpty()) rel = n;
                    else if (low.endsWith(".dll") && !low.contains("/")) rel = "NVSE/Plugins/" + n;
                    else continue;
                    // Names that reduce to nothing after stripping the root are skipped.
                    if (rel.isEmpty()) continue;
                    List<String> one = new ArrayList<>();
                    one.add(rel);
                    plan.put(n, one);
                }
            }
            final Map<String, List<String>> fplan = plan;
            List<String> allTargets = new ArrayList<>();
            for (List<String> ts : fplan.values()) allTargets.addAll(ts);
            // A plan with no targets returns ERR_EMPTY before anything is written.
            if (allTargets.isEmpty()) { r.code = ERR_EMPTY; return r; }
            // Refuse body/armor replacers on devices that do not allow them, before
            // writing anything.
            if (isBodyOrArmorReplacer(allTargets) && !DeviceProfile.replacersAllowed()) {
                r.code = ERR_REPLACER;
                // detail carries the device's chip name for the caller.
                r.detail = DeviceProfile.chipName();
                return r;
            }
            // Reject any entry that would escape the data dir
            final String safeRoot = dataDir.getCanonicalPath() + File.separator;
            a.each((en, in) -> {
                // Entries absent from the plan are skipped; their streams are still closed by the
                // reader.
                List<String> targets = fplan.get(en);
                if (targets == null) return;
                // An entry's stream can be read only once, but FOMOD plans may map one entry to
                // several targets. The first target that passes the path check is written from the
                // stream, and the rest are copied from that file.
                File first = null;
                for (String rel : targets) {
                    File to = new File(dataDir, rel);
                    if (!to.getCanonicalPath().startsWith(safeRoot)) continue;
                    // A repeated target equal to the first written file is skipped.
                    if (to.equals(first)) continue;
                    // A backup is made only when backupDir is given and the target exists, and
                    // never over an existing backup, so the earliest copy is kept.
                    if (backupDir != null && to.exists()) {
                        File bk = new File(backupDir, rel);
                        if (!bk.exists()) {
                            File bp = bk.getParentFile();
                            if (bp != null) bp.mkdirs();
                            try (FileInputStream fi = new FileInputStream(to);
                                 FileOutputStream fo = new FileOutputStream(bk)) { copy(fi, fo); }
                        }
                    }
                    File parent = to.getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (FileOutputStream out = new FileOutputStream(to)) {
                        if (first == null) copy(in, out);
                        else try (FileInputStream fi = new FileInputStream(first)) { copy(fi, out); }
                    }
                    if (first == null) first = to;
                    // files lists each relative path once, in write order.
                    if (!r.files.contains(rel)) r.files.add(rel);
                }
            });
            // If every target failed the path check, the result is ERR_EMPTY even though the plan
            // was not empty.
            r.code = r.files.isEmpty() ? ERR_EMPTY : OK;
            if (!r.files.isEmpty()) r.needsBodyTextures = missingBodyTextures(r.files, dataDir);
        } catch (Throwable t) {
            // The choice is made on the throwable's text, which catches the "RAR: " prefix added
            // by the rar reader.
            r.code = String.valueOf(t).contains("RAR") ? ERR_RAR : ERR;
            r.detail = String.valueOf(t);
        }
        return r;
    }

    /**
     * Copies through a 64 KiB buffer until read returns a value that is not positive.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

}
