/*
 * Static bridge that forwards relative motion, absolute positioning, button presses and wheel
 * steps to NativeInput, mapping X11 button numbers to Linux button codes and back. The Context
 * parameters go unused, and ready always returns true.
 */
package com.zalnonor.engine;

import android.content.Context;

public final class XMouse {
    private XMouse() {}
    /**
     * Zero deltas are dropped without making a native call; wheel does the same.
     */
    public static void move(Context c, int dx, int dy) { if (dx != 0 || dy != 0) NativeInput.mouseMove(dx, dy); }
    public static void moveTo(Context c, int x, int y) { NativeInput.pointTo(x, y); }
    /** X11 button 3/2/other to Linux BTN_RIGHT/BTN_MIDDLE/BTN_LEFT. */
    public static void button(Context c, int b, boolean down) {
        NativeInput.key(b == 3 ? 0x111 : b == 2 ? 0x112 : 0x110, down); }
    public static void wheel(Context c, int dy) { if (dy != 0) NativeInput.scroll(dy); }
    public static boolean ready(Context c) { return true; }
    /** Linux BTN_RIGHT/BTN_MIDDLE/other to X11 button 3/2/1. */
    public static int x11Button(int key) {
        switch (key) {
            case 0x111: return 3;
            case 0x112: return 2;
            default: return 1;
        }
    }
}
