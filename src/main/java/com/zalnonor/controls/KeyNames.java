/*
 * Builds two parallel arrays once, when the class loads: display names and key codes, where
 * NAMES[i] labels CODES[i]. The entries are, in order: the special keys, letters A–Z, digits 0–9
 * and F1–F12. name() and indexOf() search them linearly. The editor uses the arrays for its choice
 * list.
 */
package com.zalnonor.controls;

import java.util.ArrayList;
import java.util.List;

public final class KeyNames {

    public static final String[] NAMES;
    public static final int[] CODES;

    static {
        List<String> names = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        // Each row is a name followed by its code.
        Object[][] special = {
                {"LMB", 1}, {"RMB", 2}, {"MMB", 4},
                {"Space", 32}, {"Enter", 13},
                {"Esc", 27}, {"Tab", 9}, {"Shift", 16},
                {"Ctrl", 17}, {"Alt", 18},
                {"Caps Lock", 20}, {"Backspace", 8},
                {"Up", 38}, {"Down", 40},
                {"Left", 37}, {"Right", 39},
                {"`/~ (console)", 192}
        };
        for (Object[] s : special) { names.add((String) s[0]); codes.add((Integer) s[1]); }
        // Letters and digits use their char values as codes, e.g. 'A' gives 65 and '0' gives 48.
        for (char c = 'A'; c <= 'Z'; c++) { names.add(String.valueOf(c)); codes.add((int) c); }
        for (char c = '0'; c <= '9'; c++) { names.add(String.valueOf(c)); codes.add((int) c); }
        // F1..F12 are codes 112..123.
        for (int i = 1; i <= 12; i++) { names.add("F" + i); codes.add(i + 111); }

        NAMES = names.toArray(new String[0]);
        CODES = new int[codes.size()];
        for (int i = 0; i < CODES.length; i++) CODES[i] = codes.get(i);
    }

    private KeyNames() {}

    public static String name(int vk) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i] == vk) return NAMES[i];
        // An unlisted code is shown in hex, e.g. 200 gives "0xC8".
        return String.format("0x%02X", vk);
    }

    /** Index in the flat NAMES/CODES list for preselection. */
    public static int indexOf(int vk) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i] == vk) return i;
        // An unlisted code returns 0, which preselects the first entry, LMB.
        return 0;
    }
}
