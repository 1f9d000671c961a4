/*
 * Holds an INI file as a list of raw lines and edits it in place, so untouched lines, comments and
 * order survive a save. get and set match section headers and key names case-insensitively, using
 * keyOf for keys; save writes a temporary file and renames it over the target.
 */
package com.zalnonor.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Tiny INI editor preserving comments and line order; saves with CRLF line endings. */
public final class IniFile {

    private final List<String> lines = new ArrayList<>();

    public static IniFile load(File file) throws IOException {
        IniFile ini = new IniFile();
        if (file.exists()) {
            // ISO-8859-1 maps each byte to one char and back, so any bytes round-trip unchanged; a
            // missing file leaves an empty list.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            for (String line : text.split("\r?\n", -1)) ini.lines.add(line);
            // Dropping trailing blank lines stops the final CRLF that save appends from adding
            // another blank line on each load and save.
            while (!ini.lines.isEmpty() && ini.lines.get(ini.lines.size() - 1).isEmpty()) {
                ini.lines.remove(ini.lines.size() - 1);
            }
        }
        return ini;
    }

    public void save(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        String text = String.join("\r\n", lines) + "\r\n";
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        if (!tmp.renameTo(file)) throw new IOException("rename failed: " + file);
    }

    private static boolean isSection(String line, String section) {
        String t = line.trim();
        return t.startsWith("[") && t.endsWith("]")
                && t.substring(1, t.length() - 1).trim().equalsIgnoreCase(section);
    }

    private static String keyOf(String line) {
        int eq = line.indexOf('=');
        // Null for lines with no '=' or nothing before it, and for ';' or '#' comment lines.
        if (eq <= 0) return null;
        String t = line.trim();
        if (t.startsWith(";") || t.startsWith("#")) return null;
        return line.substring(0, eq).trim().toLowerCase(java.util.Locale.ROOT);
    }

    /** Returns the value under the section/key, or null. */
    public String get(String section, String key) {
        boolean inSection = false;
        for (String line : lines) {
            if (line.trim().startsWith("[")) {
                // Any line starting with '[' ends the current section, even one that does not
                // match.
                inSection = isSection(line, section);
                continue;
            }
            // The first matching line wins; lines before any header belong to no section.
            if (inSection && key.toLowerCase(java.util.Locale.ROOT).equals(keyOf(line))) {
                return line.substring(line.indexOf('=') + 1).trim();
            }
        }
        return null;
    }

    /** Sets (or adds) the value, creating the section if needed. */
    public void set(String section, String key, String value) {
        String want = key.toLowerCase(java.util.Locale.ROOT);
        int i = 0, sectionStart = -1, sectionEnd = lines.size();
        for (; i < lines.size(); i++) {
            if (lines.get(i).trim().startsWith("[")) {
                // Only the first section with this name is edited; it ends at the next header or
                // the end of the list.
                if (sectionStart >= 0) { sectionEnd = i; break; }
                if (isSection(lines.get(i), section)) sectionStart = i;
            }
        }
        if (sectionStart >= 0) {
            for (int j = sectionStart + 1; j < sectionEnd; j++) {
                if (want.equals(keyOf(lines.get(j)))) {
                    // The whole line is replaced, so the key is written as passed and original
                    // spacing around '=' is lost.
                    lines.set(j, key + "=" + value);
                    return;
                }
                // sectionStart now tracks the last non-blank line, so a new key lands before
                // trailing blanks: ["[A]","x=1","","[B]"] plus y=2 inserts at index 2.
                if (!lines.get(j).trim().isEmpty()) sectionStart = j;
            }
            lines.add(sectionStart + 1, key + "=" + value);
        } else {
            if (!lines.isEmpty()) lines.add("");
            lines.add("[" + section + "]");
            lines.add(key + "=" + value);
        }
    }
}
