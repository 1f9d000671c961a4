/*
 * Holds a gamepad layout: which key each button sends, which buttons toggle their key, and the
 * stick settings. The editor and the input handler read and write its public fields directly.
 * defaults() builds the built-in layout. load() starts from that layout and replaces it with the
 * JSON file in the app's files directory, falling back to the defaults on any failure. save()
 * writes the same fields back to that file.
 */
package com.zalnonor.controls;

import android.content.Context;
import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GamepadMapping {

    /**
     * These virtual codes sit above the KeyEvent keycode range, so triggers and D-pad directions
     * share one map key space with the real button codes.
     */
    public static final int PAD_RT = 10001, PAD_LT = 10002;
    public static final int PAD_UP = 10003, PAD_DOWN = 10004, PAD_LEFT = 10005, PAD_RIGHT = 10006;

    /**
     * Insertion order sets the order of the editor's rows.
     */
    public static final Map<Integer, String> BUTTON_NAMES = new LinkedHashMap<>();
    static {
        BUTTON_NAMES.put(KeyEvent.KEYCODE_BUTTON_A, "A");
        BUTTON_NAMES.put(KeyEvent.KEYCODE_BUTTON_B, "B");
        BUTTON_NAMES.put(KeyEvent.KEYCODE_BUTTON_X, "X");
        BUTTON_NAMES.put(KeyEvent.KEYCODE_BUTTON_Y, "Y");
        BUTTON_NAMES.put(KeyEvent.KEYCODE_BUTTON_L1, "LB");
        BUTTON_NAMES.put(KeyEvent.KEYCODE_BUTTON_R1, "RB");
        BUTTON_NAMES.put(PAD_LT, "LT");
        BUTTON_NAMES.put(PAD_RT, "RT");
        BUTTON_NAMES.put(KeyEvent.KEYCODE_BUTTON_THUMBL, "L3");
        BUTTON_NAMES.put(KeyEvent.KEYCODE_BUTTON_THUMBR, "R3");
        BUTTON_NAMES.put(KeyEvent.KEYCODE_BUTTON_START, "Start");
        BUTTON_NAMES.put(KeyEvent.KEYCODE_BUTTON_SELECT, "Back");
        BUTTON_NAMES.put(PAD_UP, "D-pad up");
        BUTTON_NAMES.put(PAD_DOWN, "D-pad down");
        BUTTON_NAMES.put(PAD_LEFT, "D-pad left");
        BUTTON_NAMES.put(PAD_RIGHT, "D-pad right");
    }

    /** Gamepad button code (KeyEvent or PAD_*) -> key code from KeyNames.CODES. */
    public final Map<Integer, Integer> keys = new LinkedHashMap<>();

    /** Buttons whose key toggles on each press instead of being held. */
    public final Set<Integer> toggles = new HashSet<>();

    // Look sensitivity multiplier for the right stick.
    public float lookSpeed = 1.0f;
    /** Analog-stick dead zone (0..1); the device's reported flat range is used if larger. */
    public float deadzone = 0.18f;
    /**
     * When true, the vertical right-stick motion is negated before the mouse moves.
     */
    public boolean invertY = false;

    /** Default layout; movement comes from the left stick as WASD. */
    public static GamepadMapping defaults() {
        // Starts with the field defaults: lookSpeed 1.0, dead zone 0.18 and no Y inversion.
        GamepadMapping m = new GamepadMapping();
        m.keys.put(KeyEvent.KEYCODE_BUTTON_A, 69);      // E
        m.keys.put(KeyEvent.KEYCODE_BUTTON_B, 9);       // Tab
        m.keys.put(KeyEvent.KEYCODE_BUTTON_X, 82);      // R
        m.keys.put(KeyEvent.KEYCODE_BUTTON_Y, 32);      // Space
        m.keys.put(KeyEvent.KEYCODE_BUTTON_L1, 86);     // V
        m.keys.put(KeyEvent.KEYCODE_BUTTON_R1, 90);     // Z
        m.keys.put(PAD_LT, 2);                          // RMB
        m.keys.put(PAD_RT, 1);                          // LMB
        m.keys.put(KeyEvent.KEYCODE_BUTTON_THUMBL, 17); // Ctrl
        m.keys.put(KeyEvent.KEYCODE_BUTTON_THUMBR, 70); // F
        m.keys.put(KeyEvent.KEYCODE_BUTTON_START, 27);  // Esc
        m.keys.put(KeyEvent.KEYCODE_BUTTON_SELECT, 84); // T
        m.keys.put(PAD_UP, 49);                         // 1
        m.keys.put(PAD_DOWN, 50);                       // 2
        m.keys.put(PAD_LEFT, 51);                       // 3
        m.keys.put(PAD_RIGHT, 52);                      // 4
        // L3 (Ctrl) toggles instead of being held.
        m.toggles.add(KeyEvent.KEYCODE_BUTTON_THUMBL);
        return m;
    }

    /**
     * Kept in the app-private files directory.
     */
    private static File file(Context c) { return new File(c.getFilesDir(), "gamepad.json"); }

    /**
     * The declared JSONException never leaves this method, because every failure inside the try
     * ends in the catch below.
     */
    public static GamepadMapping load(Context c) throws JSONException {
        GamepadMapping m = defaults();
        try {
            File f = file(c);
            // A missing file means no saved layout yet, so the defaults are kept.
            if (!f.exists()) return m;
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            // A missing "keys" object throws here, and the catch below then returns the defaults.
            JSONObject k = o.getJSONObject("keys");
            // Cleared before filling, so default bindings the user removed are not restored. A
            // button absent from the file stays unbound.
            m.keys.clear();
            Iterator<String> ks = k.keys();
            while (ks.hasNext()) {
                String key = ks.next();
                // JSON names are strings, so the codes are parsed back to ints. A non-numeric name
                // throws and leads to the defaults.
                m.keys.put(Integer.parseInt(key), k.getInt(key));
            }
            m.toggles.clear();
            // A file without "toggles" leaves no button toggling, because the default L3 toggle
            // was already cleared.
            JSONArray t = o.optJSONArray("toggles");
            if (t != null) for (int i = 0; i < t.length(); i++) m.toggles.add(t.getInt(i));
            // The optional settings fall back to the same values as the field defaults.
            m.lookSpeed = (float) o.optDouble("lookSpeed", 1.0);
            m.deadzone = (float) o.optDouble("deadzone", 0.18);
            m.invertY = o.optBoolean("invertY", false);
            return m;
        } catch (Exception ignored) {
            // Discards the partly filled instance and builds a fresh default one.
            return defaults();
        }
    }

    /**
     * Integer map keys become string names because JSON object names must be strings. load()
     * reverses this.
     */
    public void save(Context c) throws Exception {
        JSONObject k = new JSONObject();
        for (Map.Entry<Integer, Integer> e : keys.entrySet()) k.put(String.valueOf(e.getKey()), e.getValue());
        JSONArray t = new JSONArray();
        for (int v : toggles) t.put(v);
        // Indented two spaces and written as UTF-8, replacing any existing file.
        Files.write(file(c).toPath(), new JSONObject()
                .put("keys", k).put("toggles", t).put("lookSpeed", lookSpeed)
                .put("deadzone", deadzone).put("invertY", invertY)
                .toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
