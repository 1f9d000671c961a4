/*
 * A separate activity class for game "fo3"; forGame returns it for that id and the base class for
 * any other value, null included.
 */
package com.zalnonor.engine;

public final class NativeGameActivityFo3 extends NativeGameActivity {

    public static Class<? extends NativeGameActivity> forGame(String game) {
        return "fo3".equals(game) ? NativeGameActivityFo3.class : NativeGameActivity.class;
    }
}
