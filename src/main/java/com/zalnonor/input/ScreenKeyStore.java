/*
 * Keeps the on-screen key layout, a shown flag and a tint colour in one private SharedPreferences
 * file. load and save hand the layout to decode and encode, which turn the whole list into one
 * string and back. decode accepts entries that have fewer trailing fields, filling defaults, and
 * drops malformed entries one at a time rather than failing the whole layout.
 */
package com.zalnonor.input;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Persists the configurable on-screen key layout (which keys exist, their code combos, positions and styling).
 * Stored as one string: entries separated by ';', fields by ':', so the whole set saves/loads together. */
public final class ScreenKeyStore {
    private ScreenKeyStore() {}
    private static final String PREFS = "screen_keys", KEY = "screenKeys", SHOWN = "screenKeysShown", TINT = "tint";
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * A missing value reads as "", which decode turns into an empty list.
     */
    public static List<ScreenKey> load(Context c) { return decode(prefs(c).getString(KEY, "")); }

    public static void save(Context c, List<ScreenKey> keys) {
        // The stored string is replaced as a whole, so saving a list that leaves out a key deletes
        // that key.
        prefs(c).edit().putString(KEY, encode(keys)).apply();
    }

    // Whether the on-screen keys show during play. Defaults on.
    public static boolean shown(Context c) { return prefs(c).getBoolean(SHOWN, true); }
    public static void setShown(Context c, boolean shown) { prefs(c).edit().putBoolean(SHOWN, shown).apply(); }

    /**
     * def is returned until setTint has stored a value.
     */
    public static int tint(Context c, int def) { return prefs(c).getInt(TINT, def); }
    public static void setTint(Context c, int argb) { prefs(c).edit().putInt(TINT, argb).apply(); }

    /**
     * Example: codes [29,42] at 0.5,0.25, size 64, empty strings, opacity 1, shape 0, not toggle,
     * labels on gives "29+42:0.5,0.25,64::::1.0:0:0:1".
     */
    public static String encode(List<ScreenKey> keys) {
        StringBuilder sb = new StringBuilder();
        for (ScreenKey k : keys) {
            // The ';' goes only between entries, so an empty list encodes to "".
            if (sb.length() > 0) sb.append(';');
            for (int i = 0; i < k.codes.size(); i++) { if (i > 0) sb.append('+'); sb.append(k.codes.get(i)); }
            // size is written as an int, but decode parses it as a float and rounds it.
            sb.append(':').append(k.x).append(',').append(k.y).append(',').append(k.size).append(':').append(escape(k.glyph)).append(':').append(escape(k.text));
            sb.append(':').append(escape(k.image));
            sb.append(':').append(k.opacity).append(':').append(k.shape).append(':').append(k.toggle ? 1 : 0)
              .append(':').append(k.labels ? 1 : 0);
        }
        return sb.toString();
    }

    public static List<ScreenKey> decode(String s) {
        List<ScreenKey> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        for (String entry : s.split(";")) {
            // A limit of -1 keeps trailing empty fields, so empty labels still count toward the
            // field indexes below.
            String[] fields = entry.split(":", -1); if (fields.length < 2) continue;   // codes:x,y,size[:glyph[:text[:image[:opacity[:shape[:toggle[:labels]]]]]]]
            List<Integer> codes = new ArrayList<>();
            // A code that does not parse is dropped on its own; the entry is skipped only when
            // none are left.
            for (String part : fields[0].split("\\+")) { try { codes.add(Integer.parseInt(part.trim())); } catch (NumberFormatException ignored) {} }
            if (codes.isEmpty()) continue;
            String[] xy = fields[1].split(",");
            if (xy.length != 3) continue;
            // A bad x, y or size drops only this entry; missing fields default to opacity 1, shape
            // 0, toggle off and labels on.
            try {
                out.add(new ScreenKey(codes, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]),
                        Math.round(Float.parseFloat(xy[2])), fields.length > 2 ? unescape(fields[2]) : "", fields.length > 3 ? unescape(fields[3]) : "",
                        fields.length > 4 ? unescape(fields[4]) : "",
                        fields.length > 5 ? parseF(fields[5], 1f) : 1f, fields.length > 6 ? parseI(fields[6], 0) : 0,
                        fields.length > 7 && "1".equals(fields[7]), fields.length > 8 ? "1".equals(fields[8]) : true));
            } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    private static float parseF(String s, float def) { try { return Float.parseFloat(s); } catch (NumberFormatException e) { return def; } }
    private static int parseI(String s, int def) { try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; } }

    // Custom labels may contain the encoding's structural chars (':' ',' ';'); escape so a label can't corrupt the slot.
    static String escape(String s) {
        // '%' is escaped first so the '%' signs added by later replacements are not escaped again,
        // e.g. "a:b" becomes "a%3Ab".
        return s.replace("%", "%25").replace(";", "%3B").replace(":", "%3A").replace(",", "%2C");
    }
    static String unescape(String s) {
        // "%25" is undone last, so a literal "%3A" label, stored as "%253A", comes back as "%3A"
        // and not ":".
        return s.replace("%2C", ",").replace("%3A", ":").replace("%3B", ";").replace("%25", "%");
    }

    /** One-line summary for the current layout ("15 keys"). */
    public static String describe(List<ScreenKey> keys) {
        // Locale.ROOT keeps the digits ASCII whatever the device locale, e.g. 15 keys gives "15
        // keys".
        return String.format(Locale.ROOT, "%d keys", keys.size());
    }
}
