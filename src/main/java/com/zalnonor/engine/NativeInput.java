/*
 * A static bridge from Java to native input, cursor and engine calls. Positions given in view
 * pixels are multiplied by the scales set through setViewToSurface before they reach the native
 * side. Several wrappers swallow UnsatisfiedLinkError, so they do nothing, or return false, when
 * the native code isn't linked.
 */
package com.zalnonor.engine;

public final class NativeInput {

    /**
     * Volatile so that scales written on one thread are seen by any thread that reads them; 1
     * means view and surface coordinates match.
     */
    private static volatile float scaleX = 1f;
    private static volatile float scaleY = 1f;

    private NativeInput() {
    }

    public static void typeLine(String line) {
        try {
            // Steps by code point so that a surrogate pair is sent as one character.
            for (int i = 0; i < line.length(); ) {
                int cp = line.codePointAt(i);
                typeChar(cp);
                i += Character.charCount(cp);
            }
            // Ends the line with a press and release of code 28, the Enter key in the control
            // layout's choices.
            key(28, true);
            key(28, false);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public static void setViewToSurface(float xScale, float yScale) {
        scaleX = xScale;
        scaleY = yScale;
    }

    public static void pointTo(float view_x, float view_y) {
        // Example: scales of 0.5 map the view point (800, 400) to the surface point (400, 200).
        // Unlike the quickLoot wrappers, this call doesn't catch UnsatisfiedLinkError.
        cursorTo(view_x * scaleX, view_y * scaleY);
    }

    public static boolean quickLootAt(float view_x, float view_y) {
        try {
            return quickLootHit(view_x * scaleX, view_y * scaleY);
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    public static void quickLootTapAt(float view_x, float view_y) {
        try {
            quickLootTap(view_x * scaleX, view_y * scaleY);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    private static native void cursorTo(float x, float y);

    private static native boolean quickLootHit(float x, float y);

    private static native void quickLootTap(float x, float y);

    public static native void key(int keyCode, boolean down);

    public static native void typeChar(int codePoint);

    public static native void mouseMove(float dx, float dy);

    public static native void scroll(float notches);

    public static native void setFrameCap(int fps);

    public static native int playFlags();

    public static native float frameMs();

    public static native void thermal(int hot, int frozen, float ramp);

    public static native void trimMemory(int level);

    public static native boolean dynamicResolution();

    public static native int renderHeightAsk();

    public static native int uiState();

    public static native boolean restartRequested();

    public static native boolean engineExited();
}
