/*
 * Records uncaught exceptions to one file in app storage and hands each report back once on a
 * later start. install wraps the existing default handler: it writes the trace through write, sets
 * the autostart-blocked preference, then passes the crash on. takeUnseen reads the file and
 * renames it aside, so a report is returned at most once.
 */
package com.zalnonor.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * On-device crash diagnosis: a full stack trace is persisted before the
 * process dies, so the next start can report the crash.
 */
public final class CrashLog {

    private static final String FILE = "fd-last-crash.txt";

    private CrashLog() {}

    public static void install(Context context) {
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // The catch-all lets the previous handler run even if recording fails; commit rather
            // than apply puts the flag on disk before the process ends.
            try {
                write(app, "thread=" + thread.getName(), error);
                // block autostart after a crash
                Prefs.get(app).edit().putBoolean(Prefs.AUTOSTART_BLOCKED, true).commit();
            } catch (Throwable ignored) {
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    public static void write(Context context, String label, Throwable error) {
        try {
            StringWriter sw = new StringWriter();
            error.printStackTrace(new PrintWriter(sw));
            String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // Files.write truncates, so only the latest crash is kept; the report holds the time,
            // label, OS release and API level, device, then the trace.
            Files.write(new File(context.getFilesDir(), FILE).toPath(),
                    (when + "  " + label + "\n"
                            + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), "
                            + Build.MANUFACTURER + " " + Build.MODEL + "\n\n" + sw)
                            .getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    /** Returns a crash report from an earlier run not yet shown, and marks it seen. */
    public static String takeUnseen(Context context) {
        File file = new File(context.getFilesDir(), FILE);
        if (!file.isFile()) return null;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            File seen = new File(context.getFilesDir(), FILE + ".seen");
            // Deleting an older seen copy frees the rename target; after the rename the original
            // is gone, so the next call returns null.
            seen.delete();
            file.renameTo(seen);
            return text;
        } catch (Exception e) {
            return null;
        }
    }
}
