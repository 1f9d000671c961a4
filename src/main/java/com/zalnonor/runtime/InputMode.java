/*
 * Decides whether an input device is a real gamepad or joystick, and writes input-mode log lines
 * under one fixed tag.
 */
package com.zalnonor.runtime;

import android.util.Log;
import android.view.InputDevice;

public class InputMode {
    public static boolean isPhysicalGamepad(InputDevice device) {
        // Null devices, non-positive ids and virtual devices are rejected before any source bits
        // are checked.
        if (device == null || device.getId() <= 0 || device.isVirtual()) return false;
        int sources = device.getSources();
        boolean gamepad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean joystick = (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        return gamepad || joystick;
    }

    public static void log(String line) {
        Log.i("FalloutInputMode", line);
    }
}
