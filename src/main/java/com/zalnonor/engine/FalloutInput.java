/*
 * Names the preference keys for touch and input options and reads them from one private
 * SharedPreferences file. Each getter looks its value up afresh and supplies its own default, so
 * changes written elsewhere under these keys take effect at the next call.
 */
package com.zalnonor.engine;

import android.content.Context;
import android.content.SharedPreferences;

public final class FalloutInput {

    public static final String GRAB_CURSOR = "grab_cursor";

    public static final String DEBUG = "input_debug";

    public static final String INVERT_Y = "invert_y";

    public static final String SHOW_CURSOR = "show_cursor";

    public static final String HAPTICS = "key_haptics";

    public static final String BTN_SCALE = "btn_scale";

    public static final String BTN_OPACITY = "btn_opacity";

    public static final String BTN_LABELS = "btn_labels";

    public static final String TAP_FIRES = "tap_fires";

    public static final String FIRE_LOOK = "fire_look";

    public static final String LOOK_RIGHT = "look_right_half";

    public static final String LOOK_SENS = "look_sensitivity";

    /**
     * The file name must match whatever writes these keys; changing it would leave saved settings
     * unread.
     */
    private static final String PREFS = "wasteland";

    private FalloutInput() {
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means any Context, a short-lived Activity
        // included, reaches the same file.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean lookOnRightOnly(Context context) {
        return prefs(context).getBoolean(LOOK_RIGHT, false);
    }

    public static float lookSensitivity(Context context) {
        // Stored as an integer percent; the default 115 reads as 1.15, and 100 would mean
        // unscaled.
        return prefs(context).getInt(LOOK_SENS, 115) / 100f;
    }

    public static boolean tapFires(Context context) {
        return prefs(context).getBoolean(TAP_FIRES, true);
    }

    public static boolean fireLook(Context context) {
        return prefs(context).getBoolean(FIRE_LOOK, true);
    }

    public static boolean invertY(Context context) {
        return prefs(context).getBoolean(INVERT_Y, false);
    }

    public static boolean showCursor(Context context) {
        return prefs(context).getBoolean(SHOW_CURSOR, true);
    }

    public static boolean haptics(Context context) {
        return prefs(context).getBoolean(HAPTICS, true);
    }

    public static boolean debug(Context context) {
        return prefs(context).getBoolean(DEBUG, false);
    }

    public static boolean grabCursor(Context context) {
        return prefs(context).getBoolean(GRAB_CURSOR, true);
    }
}
