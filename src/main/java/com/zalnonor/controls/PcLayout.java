/*
 * Builds and installs the default on-screen control layout, and lists the key codes and labels
 * that controls can be bound to. defaults creates ScreenKey entries placed by screen fractions and
 * sized from the shorter screen edge in dip. installIfEmpty stores that list through
 * ScreenKeyStore, but only when nothing is stored yet. isMouse and CHOICES let other code tell
 * mouse-button codes from keyboard codes and offer a code picker.
 */
package com.zalnonor.controls;

import android.content.Context;
import android.util.DisplayMetrics;

import com.zalnonor.input.ScreenKey;
import com.zalnonor.input.ScreenKeyStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PcLayout {

    /**
     * Mouse-button codes sit in a block starting at 0x110, apart from the small keyboard codes
     * below, which is what isMouse tests for.
     */
    public static final int BTN_LEFT = 0x110;
    public static final int BTN_RIGHT = 0x111;
    public static final int BTN_MIDDLE = 0x112;

    private static final int ESC = 1, TAB = 15;
    private static final int KEY_GRAB = 44; // Z
    private static final int KEY_FORWARD = 17; // W
    private static final int KEY_BACK = 31;   // S
    private static final int KEY_LEFT = 30;   // A
    private static final int KEY_RIGHT = 32;  // D
    private static final int KEY_ACTIVATE = 18;  // E
    private static final int KEY_RELOAD = 19; // R
    private static final int KEY_WAIT = 20;   // T
    private static final int KEY_VATS = 47;   // V
    private static final int KEY_VIEW = 33;   // F
    private static final int KEY_SLOT_1 = 2;  // 1 .. 8
    private static final int KEY_SLOT_2 = 3;
    private static final int KEY_SLOT_3 = 4;
    private static final int LCTRL = 29, LSHIFT = 42, CAPS = 58, SPACE = 57;
    private static final int F5 = 63; // quicksave
    private static final int F9 = 67; // quickload
    
    private static final int LAYOUT_VERSION = 4;

    private PcLayout() {
    }

    /**
     * Wraps one code in a single-element list and takes a size that is already computed, unlike
     * the Context overload, which derives it.
     */
    private static ScreenKey key(int pcCode, float x, float y, int size, String label, int shape, boolean toggle) {
        return new ScreenKey(Collections.singletonList(pcCode), x, y, size, "", label, "", 1f, shape, toggle, true);
    }

    /**
     * Returns a size proportional to the shorter screen edge in dip, so keys keep their proportion
     * in portrait and landscape. Example: 1080×2400 px at density 2.75 gives 392.7 dip, and a
     * scale of 0.34 gives round(133.5) = 134.
     */
    private static int scaledSize(Context context, float screenDipScale) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int smallestScreenEdge = Math.min(metrics.widthPixels, metrics.heightPixels);
        float smallestScreenEdgeInDip = smallestScreenEdge / metrics.density;
        return Math.round(screenDipScale * smallestScreenEdgeInDip);
    }

    /**
     * Always builds a non-toggle key whose size comes from scaledSize; every default key except
     * the movement pad is made here.
     */
    private static ScreenKey key(Context context, int pcCode, float x, float y, float screenDipScale, String label, int shape) {
        return key(pcCode, x, y, scaledSize(context, screenDipScale), label, shape, false);
    }

    // The default scheme:
    public static List<ScreenKey> defaults(Context context) {
        List<ScreenKey> out = new ArrayList<>();

        // Four-way movement pad on W, D, S, A
        List<Integer> pad = Arrays.asList(
            KEY_FORWARD, 0,
            KEY_RIGHT, 0,
            KEY_BACK, 0,
            KEY_LEFT, 0
        );
        // The movement pad puts its four codes, each followed by a 0, into one ScreenKey of shape
        // 6 instead of four separate keys.
        int padSize = scaledSize(context, 0.34f);
        out.add(new ScreenKey(pad, 0.14f, 0.70f, padSize, "", "", "", 1f, 6, false, true));

        // Thumb cluster
        out.add(key(context, BTN_LEFT, 0.90f, 0.68f, 0.210f, "FIRE", 2));
        out.add(key(context, BTN_RIGHT,0.92f, 0.36f, 0.140f, "AIM", 2));
        out.add(key(context, KEY_ACTIVATE,0.76f, 0.86f, 0.140f, "GRAB", 2));
        out.add(key(context, SPACE,         0.775f, 0.56f, 0.130f, "JUMP", 2));
        out.add(key(context, KEY_RELOAD,0.655f, 0.88f, 0.12f, "RELOAD", 2));
        out.add(key(context, KEY_VATS, 0.66f, 0.66f, 0.12f, "V.A.T.S.", 2));
        out.add(key(context, LCTRL, 0.05f, 0.40f, 0.12f, "CROUCH", 2));
        out.add(key(context, CAPS, 0.05f, 0.22f, 0.10f, "RUN/WALK", 2));

        // Header row buttons
        out.add(key(context, ESC,0.06f, 0.08f, 0.075f, "MENU", 0));
        out.add(key(context, F5, 0.18f, 0.08f, 0.075f, "SAVE", 0));
        out.add(key(context, F9, 0.30f, 0.08f, 0.075f, "LOAD", 0));
        out.add(key(context, KEY_WAIT, 0.42f, 0.08f, 0.075f, "WAIT", 0));
        out.add(key(context, KEY_VIEW, 0.78f, 0.08f, 0.075f, "VIEW", 0));
        out.add(key(context, TAB, 0.90f, 0.08f, 0.075f, "PIP-BOY", 0));

        // Quickbar row and keys 1-8
        for (int slot = KEY_SLOT_1; slot <= 9; slot++) {
            float qx = 0.24f + (slot - 1) * 0.045f;
            out.add(key(context, slot, qx, 0.94f, 0.08f, String.valueOf(slot - 1), 2));
        }

        return out;
    }

    /**
     * Leaves any stored layout alone, even an edited one; defaults are written only when load
     * returns an empty list, so calling this on every start changes nothing once a layout exists.
     */
    public static void installIfEmpty(Context context) {
        List<ScreenKey> existing = ScreenKeyStore.load(context);
        if (existing.isEmpty()) {
            ScreenKeyStore.save(context, defaults(context));
        }
    }
    /**
     * Covers 0x110 to 0x117, the three BTN constants plus five further codes in the same block.
     */
    public static boolean isMouse(int code) {
        return code >= 0x110 && code <= 0x117;
    }

    /**
     * Each row is {Integer code, String label} with the code autoboxed, so readers must cast
     * row[0] and row[1]. Codes 5 to 9, 28 and 41 are written as literals instead of constants.
     */
    public static final Object[][] CHOICES = {
            {BTN_LEFT, "Left mouse: fire"},
            {BTN_RIGHT, "Right mouse: aim"},
            {BTN_MIDDLE, "Middle mouse"},
            {KEY_ACTIVATE, "E — activate"},
            {KEY_RELOAD, "R — reload"},
            {SPACE, "Space — jump"},
            {LCTRL, "Ctrl — crouch"},
            {LSHIFT, "Shift — run"},
            {CAPS, "Caps — walk"},
            {TAB, "Tab — Pip-Boy"},
            {KEY_VATS, "V — V.A.T.S."},
            {KEY_VIEW, "F — first/third person"},
            {KEY_GRAB, "Z — grab item"},
            {KEY_WAIT, "T — wait"},
            {ESC, "Esc — menu"},
            {F5, "F5 — quicksave"},
            {F9, "F9 — quickload"},
            {KEY_SLOT_1, "1 — slot 1"},
            {KEY_SLOT_2, "2 — slot 2"},
            {KEY_SLOT_3, "3 — slot 3"},
            {5, "4 — slot 4"}, {6, "5 — slot 5"}, {7, "6 — slot 6"},
            {8, "7 — slot 7"}, {9, "8 — slot 8"},
            {KEY_FORWARD, "W — forward"},
            {KEY_BACK, "S — back"},
            {KEY_LEFT, "A — left"},
            {KEY_RIGHT, "D — right"},
            {28, "Enter — confirm"},
            {41, "~ — console"},
    };
}
