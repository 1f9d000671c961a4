package com.zalnonor.input;

import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Maps Android key codes and Windows virtual-key (VK_*) codes onto Linux evdev KEY_* / BTN_* codes.
 *
 * Returns 0 for unmapped codes; callers should ignore 0s.
 */
public final class KeyMap {

    /**
     * Both tables are filled once in the static block below and only read afterwards.
     */
    private static final SparseIntArray ANDROID = new SparseIntArray();
    private static final SparseIntArray VK = new SparseIntArray(); // Windows virtual-key (VK_*) code -> evdev

    static {
        // Letters A-Z: Android KEYCODE_A (29..54) -> evdev KEY_A..KEY_Z
        final int[] LETTER_EVDEV = {
                /* a */ 0x1E, /* b */ 0x30, /* c */ 0x2E, /* d */ 0x20, /* e */ 0x12, /* f */ 0x21,
                /* g */ 0x22, /* h */ 0x23, /* i */ 0x17, /* j */ 0x24, /* k */ 0x25, /* l */ 0x26,
                /* m */ 0x32, /* n */ 0x31, /* o */ 0x18, /* p */ 0x19, /* q */ 0x10, /* r */ 0x13,
                /* s */ 0x1F, /* t */ 0x14, /* u */ 0x16, /* v */ 0x2F, /* w */ 0x11, /* x */ 0x2D,
                /* y */ 0x15, /* z */ 0x2C
        };
        // KEYCODE_A..Z and VK_A..Z are both consecutive, so one index walks both, while evdev
        // letters follow keyboard rows, hence the lookup table. For example, i = 2 maps VK 0x43 to
        // 0x2E.
        for (int i = 0; i < 26; i++) {
            addAndroidMapping(KeyEvent.KEYCODE_A + i, LETTER_EVDEV[i]);
            addVkMapping(0x41 + i, LETTER_EVDEV[i]); // VK_A..VK_Z (65..90)
        }

        // Digits 0-9: Android KEYCODE_0 (7) .. KEYCODE_9 (16) -> evdev KEY_0 (11), KEY_1..KEY_9 (2..10)
        for (int i = 0; i <= 9; i++) {
            // evdev numbers the top row 1..9 and then 0, so '0' is out of sequence. For example, i
            // = 5 gives 0x06 and i = 0 gives 0x0B.
            int evdev = (i == 0) ? 0x0B : (0x02 + i - 1);
            addAndroidMapping(KeyEvent.KEYCODE_0 + i, evdev);
            addVkMapping(0x30 + i, evdev); // VK_0..VK_9 (48..57)
        }

        // Function keys F1-F10 (Android 131..140), F11 (141), F12 (142)
        for (int i = 0; i < 12; i++) {
            // F1..F10 are consecutive in evdev (0x3B..0x44), but F11 and F12 jump to 0x57 and
            // 0x58. For example, i = 9 gives 0x44 and i = 10 gives 0x57.
            int evdev = (i < 10) ? (0x3B + i) : (i == 10 ? 0x57 : 0x58);
            addAndroidMapping(KeyEvent.KEYCODE_F1 + i, evdev);
            addVkMapping(0x70 + i, evdev); // VK_F1..VK_F12 (112..123)
        }

        // Special keys. VK_* codes map the same as their KEYCODE_* siblings; the generic and left-side VK codes of
        // shift/ctrl/alt both map to the left-side evdev key.
        addAndroidMapping(KeyEvent.KEYCODE_ESCAPE, 0x01);          addVkMapping(0x1B, 0x01);  // VK_ESCAPE (27)
        addAndroidMapping(KeyEvent.KEYCODE_TAB, 0x0F);             addVkMapping(0x09, 0x0F);  // VK_TAB (9)
        addAndroidMapping(KeyEvent.KEYCODE_ENTER, 0x1C);           addVkMapping(0x0D, 0x1C);  // VK_RETURN (13)
        addAndroidMapping(KeyEvent.KEYCODE_SPACE, 0x39);           addVkMapping(0x20, 0x39);  // VK_SPACE (32)
        addAndroidMapping(KeyEvent.KEYCODE_DEL, 0x0E);             addVkMapping(0x08, 0x0E);  // VK_BACK (8)
        addAndroidMapping(KeyEvent.KEYCODE_FORWARD_DEL, 0x6F);     addVkMapping(0x2E, 0x6F);  // VK_DELETE (46)
        addAndroidMapping(KeyEvent.KEYCODE_SHIFT_LEFT, 0x2A);      addVkMapping(0x10, 0x2A);  addVkMapping(0xA0, 0x2A);  // VK_SHIFT (16), VK_LSHIFT -> LShift
        addAndroidMapping(KeyEvent.KEYCODE_SHIFT_RIGHT, 0x36);     addVkMapping(0xA1, 0x36);  // VK_RSHIFT -> RShift
        addAndroidMapping(KeyEvent.KEYCODE_CTRL_LEFT, 0x1D);       addVkMapping(0x11, 0x1D);  addVkMapping(0xA2, 0x1D);  // VK_CONTROL (17), VK_LCONTROL -> LCtrl
        addAndroidMapping(KeyEvent.KEYCODE_CTRL_RIGHT, 0x61);      addVkMapping(0xA3, 0x61);  // VK_RCONTROL -> RCtrl
        addAndroidMapping(KeyEvent.KEYCODE_ALT_LEFT, 0x38);        addVkMapping(0x12, 0x38);  addVkMapping(0xA4, 0x38);  // VK_MENU (18), VK_LMENU -> LAlt
        addAndroidMapping(KeyEvent.KEYCODE_ALT_RIGHT, 0x64);       addVkMapping(0xA5, 0x64);  // VK_RMENU -> RAlt
        addAndroidMapping(KeyEvent.KEYCODE_CAPS_LOCK, 0x3A);       addVkMapping(0x14, 0x3A);  // VK_CAPITAL (20)
        addAndroidMapping(KeyEvent.KEYCODE_GRAVE, 0x29);           addVkMapping(0xC0, 0x29);  // VK_OEM_3 ` (0xC0)
        addAndroidMapping(KeyEvent.KEYCODE_MINUS, 0x0C);           addVkMapping(0xBD, 0x0C);  // VK_OEM_MINUS (0xBD)
        addAndroidMapping(KeyEvent.KEYCODE_EQUALS, 0x0D);          addVkMapping(0xBB, 0x0D);  // VK_OEM_PLUS (0xBB)
        addAndroidMapping(KeyEvent.KEYCODE_LEFT_BRACKET, 0x1A);    addVkMapping(0xDB, 0x1A);  // VK_OEM_4 [ (0xDB)
        addAndroidMapping(KeyEvent.KEYCODE_RIGHT_BRACKET, 0x1B);   addVkMapping(0xDD, 0x1B);  // VK_OEM_6 ] (0xDD)
        addAndroidMapping(KeyEvent.KEYCODE_BACKSLASH, 0x2B);       addVkMapping(0xDC, 0x2B);  // VK_OEM_5 \ (0xDC)
        addAndroidMapping(KeyEvent.KEYCODE_SEMICOLON, 0x27);       addVkMapping(0xBA, 0x27);  // VK_OEM_1 ; (0xBA)
        addAndroidMapping(KeyEvent.KEYCODE_APOSTROPHE, 0x28);      addVkMapping(0xDE, 0x28);  // VK_OEM_7 ' (0xDE)
        addAndroidMapping(KeyEvent.KEYCODE_COMMA, 0x33);           addVkMapping(0xBC, 0x33);  // VK_OEM_COMMA (0xBC)
        addAndroidMapping(KeyEvent.KEYCODE_PERIOD, 0x34);          addVkMapping(0xBE, 0x34);  // VK_OEM_PERIOD (0xBE)
        addAndroidMapping(KeyEvent.KEYCODE_SLASH, 0x35);           addVkMapping(0xBF, 0x35);  // VK_OEM_2 / (0xBF)

        // Arrow keys + nav
        addAndroidMapping(KeyEvent.KEYCODE_DPAD_UP, 0x67);         addVkMapping(0x26, 0x67);  // VK_UP (38)
        addAndroidMapping(KeyEvent.KEYCODE_DPAD_DOWN, 0x6C);       addVkMapping(0x28, 0x6C);  // VK_DOWN (40)
        addAndroidMapping(KeyEvent.KEYCODE_DPAD_LEFT, 0x69);       addVkMapping(0x25, 0x69);  // VK_LEFT (37)
        addAndroidMapping(KeyEvent.KEYCODE_DPAD_RIGHT, 0x6A);      addVkMapping(0x27, 0x6A);  // VK_RIGHT (39)
        addAndroidMapping(KeyEvent.KEYCODE_MOVE_HOME, 0x66);       addVkMapping(0x24, 0x66);  // VK_HOME (36)
        addAndroidMapping(KeyEvent.KEYCODE_MOVE_END, 0x6B);        addVkMapping(0x23, 0x6B);  // VK_END (35)
        addAndroidMapping(KeyEvent.KEYCODE_PAGE_UP, 0x68);         addVkMapping(0x21, 0x68);  // VK_PRIOR (33)
        addAndroidMapping(KeyEvent.KEYCODE_PAGE_DOWN, 0x6D);       addVkMapping(0x22, 0x6D);  // VK_NEXT (34)
        addAndroidMapping(KeyEvent.KEYCODE_INSERT, 0x6E);          addVkMapping(0x2D, 0x6E);  // VK_INSERT (45)

        // Mouse buttons: VK_LBUTTON / VK_RBUTTON / VK_MBUTTON -> evdev BTN_LEFT / BTN_RIGHT / BTN_MIDDLE
        addVkMapping(0x01, 272);
        // 272..274 are 0x110..0x112 in hex, the codes KeyNames labels LMB, RMB and MMB. Only the
        // VK table has mouse buttons.
        addVkMapping(0x02, 273);
        addVkMapping(0x04, 274);
    }

    private KeyMap() {}

    private static void addAndroidMapping(int androidCode, int evdev) {
        // Putting a code twice replaces the earlier target, so the last mapping wins.
        ANDROID.put(androidCode, evdev);
    }

    private static void addVkMapping(int vkCode, int evdev) {
        VK.put(vkCode, evdev);
    }

    /** Translate an Android key code to an evdev KEY_* code, or 0 if unmapped. */
    public static int toEvdev(int androidKeyCode) {
        // 0 is never stored as a target, so a 0 result always means unmapped.
        return ANDROID.get(androidKeyCode, 0);
    }

    /** Translate a Windows VK_* virtual-key code to an evdev code, or 0 if unmapped. */
    public static int vkToEvdev(int vkCode) {
        return VK.get(vkCode, 0);
    }
}
