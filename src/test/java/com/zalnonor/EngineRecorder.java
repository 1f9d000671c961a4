package com.zalnonor;

import com.zalnonor.engine.EngineStandIn;
import com.zalnonor.engine.NativeInput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The engine stand-in that also records what the game screen sends the engine; the engine's UI state and restart request are set by the test. */
@Implements(NativeInput.class)
public class EngineRecorder extends EngineStandIn {
    static final List<String> sent = new ArrayList<>();
    static int uiState;
    static boolean restart;

    static void reset() {
        sent.clear();
        uiState = 0;
        restart = false;
    }

    @Implementation protected static void key(int code, boolean down) { sent.add("key " + code + (down ? " down" : " up")); }
    @Implementation protected static void typeChar(int cp) { sent.add("char " + (char) cp); }
    @Implementation protected static void mouseMove(float dx, float dy) { sent.add("move " + dx + " " + dy); }
    @Implementation protected static void cursorTo(float x, float y) { sent.add("cursor"); }
    @Implementation protected static void setFrameCap(int fps) { sent.add("cap " + fps); }
    @Implementation protected static int uiState() { return uiState; }
    @Implementation protected static boolean restartRequested() { return restart; }
}
