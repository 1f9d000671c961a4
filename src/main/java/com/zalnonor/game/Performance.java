package com.zalnonor.game;

import android.app.Activity;
import android.os.Build;
import android.os.PerformanceHintManager;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Performance utilities: 60Hz display mode, raised thread priority, sustained performance mode
 * and performance hint sessions.
 */
public final class Performance {

    private Performance() {}

    /** Requests a 60Hz display mode at the current resolution, keeps the screen on and enables
     *  "sustained performance" mode where supported. */
    public static void apply(Activity a) throws SecurityException, IllegalArgumentException {
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();

        Display d;
        // If getDisplay throws, the window manager's default display is used instead.
        try { d = a.getDisplay(); } catch (RuntimeException e) { d = a.getWindowManager().getDefaultDisplay(); }
        if (d != null) {
            // Keep the current resolution and only change the refresh rate to 60Hz.
            Display.Mode cur = d.getMode();
            Display.Mode best = null;
            // Only modes at the current physical resolution are considered. An exact 60Hz mode
            // (within 1Hz, so 59.94 matches) wins and ends the search. Otherwise the first mode at
            // a multiple of 60, such as 120Hz, is used.
            for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                        || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                if (Math.abs(m.getRefreshRate() - 60f) < 1f) { best = m; break; } // 60Hz
                if (best == null && Math.abs(m.getRefreshRate() % 60f) < 1f) best = m; // multiple of 60Hz
            }
            if (best != null) lp.preferredDisplayModeId = best.getModeId();
            // The refresh rate hint is set even when no matching mode was found.
            lp.preferredRefreshRate = 60f;
        }
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        a.getWindow().setAttributes(lp);

        try {
            PowerManager pm = (PowerManager) a.getSystemService(Activity.POWER_SERVICE);
            // The sustained mode request is best effort; a RuntimeException is ignored.
            if (pm != null && pm.isSustainedPerformanceModeSupported())
                a.getWindow().setSustainedPerformanceMode(true);
        } catch (RuntimeException ignored) { }

        // This raises the priority of the calling thread only.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
    }

    /** Requests a fixed 60 fps frame rate for the surface on Android 11+. */
    public static void setSurfaceFrameRate(Surface s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && s != null && s.isValid()) {
            s.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        }
    }

    /** Creates an Android 12+ performance hint session for the given thread ids.
     *  Returns null if not supported or if no thread ids are given. */
    public static PerformanceHintManager.Session hintSession(Activity a, int[] tids) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PerformanceHintManager phm = a.getSystemService(PerformanceHintManager.class);
            // tids must not be null. 16_666_667 ns is 1e9 / 60, one frame at 60 FPS.
            if (phm != null && tids.length != 0)
                return phm.createHintSession(tids, 16_666_667L); // target ~60 FPS
        }
        return null;
    }
}
