/*
 * Turns an evdev code into a short label: named special keys and mouse buttons first, then the
 * number row, the function keys and three letter rows, and otherwise "#" plus the decimal code.
 */
package com.zalnonor.input;

/** Short label for an evdev code, for the on-screen keys and bindings UI. */
public final class KeyNames {
    private KeyNames() {}

    public static String name(int code) {
        switch (code) {
            case 0x1C: return "Enter";
            case 0x39: return "Space";
            case 0x0F: return "Tab";
            case 0x01: return "Esc";
            case 0x0E: return "Bksp";
            case 0x2A: return "Shift";
            case 0x29: return "~";
            case 0x1D: return "Ctrl";
            case 0x38: return "Alt";
            case 0x3A: return "Caps";
            // 0x110..0x112 are 272..274, the same codes KeyMap gives the mouse buttons.
            case 0x110: return "LMB"; case 0x111: return "RMB"; case 0x112: return "MMB";
        }
        // Number row: evdev 2..10 = '1'..'9', 11 = '0'.
        if (code >= 0x02 && code <= 0x0A) return String.valueOf(code - 1);
        if (code == 0x0B) return "0";
        // F1..F10 are contiguous, so 0x3B gives "F1" and 0x44 gives "F10".
        if (code >= 0x3B && code <= 0x44) return "F" + (code - 0x3A);
        if (code == 0x57) return "F11"; if (code == 0x58) return "F12";
        // Each letter row is a contiguous run indexed from its first code, e.g. 0x10 gives 'Q' and
        // 0x2C gives 'Z'.
        if (code >= 0x10 && code <= 0x19) return String.valueOf("QWERTYUIOP".charAt(code - 0x10));
        if (code >= 0x1E && code <= 0x26) return String.valueOf("ASDFGHJKL".charAt(code - 0x1E));
        if (code >= 0x2C && code <= 0x32) return String.valueOf("ZXCVBNM".charAt(code - 0x2C));
        // Unlisted codes such as right shift 0x36 come out as "#54"; code 0 gives "#0".
        return "#" + code;
    }
}
