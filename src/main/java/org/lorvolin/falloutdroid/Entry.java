/*
 * On each activity resume, shows a long toast and calls s.g with the activity, each at most once,
 * logging any failure instead of throwing it.
 */
package org.lorvolin.falloutdroid;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    /**
     * These static flags outlive single activities, and each is set before its attempt, so a
     * failed toast or call is never retried.
     */
    private static boolean updateCheckStarted = false;
    private static boolean toastShown = false;

    public static void onResumed(Activity activity) {
        if (!toastShown) {
            toastShown = true;
            try {
                Toast.makeText(activity, "MODDER.EXAMPLE", Toast.LENGTH_LONG).show();
            } catch (Throwable error) {
                Log.w("AV-FALLOUT", "Toast unavailable", error);
            }
        }
        if (!updateCheckStarted) {
            updateCheckStarted = true;
            try {
                // Starts the update check once per process
                s.g(activity);
            } catch (Throwable error) {
                Log.w("AV-FALLOUT", "Update check unavailable", error);
            }
        }
    }
}
