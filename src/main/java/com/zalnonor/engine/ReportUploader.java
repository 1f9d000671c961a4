/*
 * A background check gathers detection tags from process-exit records and game log files. It then
 * moves two timestamp markers forward in preferences. Past the first-run and daily-limit gates, it
 * gzips the latest session log and PUTs it as base64 JSON to the repository contents endpoint.
 * check drives the flow: config supplies endpoint settings, lowFps grades session logs, safe
 * cleans name parts, and upload sends the request. All persistent state lives in the preference
 * keys upload_exit_seen, upload_log_seen, upload_primed, upload_day and upload_count.
 */
package com.zalnonor.engine;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zalnonor.game.DeviceProfile;
import com.zalnonor.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Automatic report upload.
 *
 * Each check looks for what happened since the last look: game-process deaths
 * (ApplicationExitInfo historical exit reasons: crash / OOM / ANR), crash-*.txt
 * files in the game's logs dir, and nvforever-*.log sessions with a low frame
 * rate. When something is found, the last session log is gzipped and uploaded
 * to the configured GitHub repository under reports/<yyyy-MM-dd>/.
 *
 * Throttles: at most 4 uploads per day, and nothing uploads on the first check
 * after install (that only primes the "already seen" markers).
 *
 * Config comes from assets/report_upload.json {token, repo, and optionally api,
 * the API's base address}; without it this whole feature is a no-op.
 */
public final class ReportUploader {
    private ReportUploader() {}

    private static final int MAX_PER_DAY = 4;

    /** Kick a background upload check. */
    public static void checkInBackground(Context context) {
        // The application context lets the thread avoid holding on to the caller, such as an
        // activity.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            // Catching Throwable means any failure, including an Error, is only logged and never
            // ends the process.
            try { check(app); } catch (Throwable th) {
                Log.w("FalloutDroid", "report upload", th);
            }
        }, "report upload").start();
    }

    /** Secrets + repo config; absent file or missing token/repo = feature off. */
    private static JSONObject config(Context context) {
        try (InputStream in = context.getAssets().open("report_upload.json")) {
            // An anonymous ByteArrayOutputStream's initializer copies the whole asset in 4 KB
            // chunks, stopping when read returns -1.
            byte[] buf = new ByteArrayOutputStream() {{
                byte[] b = new byte[4096]; int n;
                while ((n = in.read(b)) > 0) write(b, 0, n);
            }}.toByteArray();
            JSONObject c = new JSONObject(new String(buf, "UTF-8"));
            // optString returns an empty string for a missing key, so an absent or empty token or
            // repo returns null and turns the feature off.
            return c.optString("token").isEmpty() || c.optString("repo").isEmpty()
                    ? null : c;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Being synchronized makes overlapping background checks run one after another. That way two
     * calls never read the same markers and upload the same finding twice.
     */
    static synchronized void check(Context context) throws Exception {
        SharedPreferences prefs = Prefs.get(context);
        if (!prefs.getBoolean("auto_reports", true)) return;
        JSONObject cfg = config(context);
        if (cfg == null) return;

        List<String> detections = new ArrayList<>();
        // The marker holds the newest exit timestamp already handled. Records at or before it are
        // skipped.
        long seenExit = prefs.getLong("upload_exit_seen", 0);
        long maxExit = seenExit;

        // 1. game-process deaths since the last look
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            String gameProc = context.getPackageName() + ":game";
            // A pid of 0 asks for records from all of the package's processes, up to the 10 most
            // recent. Only the ":game" process is kept.
            for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 10)) {
                if (!gameProc.equals(e.getProcessName())) continue;
                if (e.getTimestamp() <= seenExit) continue;
                maxExit = Math.max(maxExit, e.getTimestamp());
                // Any other reason still moves the marker forward but adds no tag.
                switch (e.getReason()) {
                    case ApplicationExitInfo.REASON_CRASH_NATIVE:
                        detections.add("crash-native"); break;
                    case ApplicationExitInfo.REASON_CRASH:
                        detections.add("crash-java"); break;
                    case ApplicationExitInfo.REASON_ANR:
                        detections.add("anr"); break;
                    case ApplicationExitInfo.REASON_LOW_MEMORY:
                        detections.add("oom"); break;
                    default:
                }
            }
        }

        // 2. crash reports + low-fps sessions written since the last look
        long seenLog = prefs.getLong("upload_log_seen", 0);
        long maxLog = seenLog;
        String[] games = {"fnv", "fo3"};
        for (String game : games) {
            File logsDir = new File(FalloutEngine.homeDir(context, game), "logs");
            File[] files = logsDir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                // Files not modified since the last look are skipped, whatever their type.
                if (f.lastModified() <= seenLog) continue;
                String name = f.getName();
                if (name.startsWith("crash-") && name.endsWith(".txt")) {
                    detections.add("crash-" + game);
                    maxLog = Math.max(maxLog, f.lastModified());
                } else if (name.startsWith("nvforever-") && name.endsWith(".log")) {
                    maxLog = Math.max(maxLog, f.lastModified());
                    String fps = lowFps(f);
                    if (fps != null) detections.add("lowfps-" + game + "-" + fps);
                }
            }
        }

        // The markers are saved before any gate. Findings are therefore treated as seen even when
        // this call uploads nothing because of first run, the daily limit or a missing log.
        prefs.edit().putLong("upload_exit_seen", maxExit)
                .putLong("upload_log_seen", maxLog).commit();

        // first ever run: prime the markers, report nothing
        if (seenExit == 0 && seenLog == 0 && !prefs.getBoolean("upload_primed", false)) {
            prefs.edit().putBoolean("upload_primed", true).commit();
            return;
        }
        if (detections.isEmpty()) return;

        // throttle: 4/day
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        // If upload_day is some earlier day, the count restarts at 0. With 3 already today, the
        // upload proceeds and 4 is stored afterwards, which blocks the rest of the day.
        int count = day.equals(prefs.getString("upload_day", "")) ? prefs.getInt("upload_count", 0) : 0;
        if (count >= MAX_PER_DAY) return;

        // The uploaded file is the latest session log from FalloutEngine, not necessarily the file
        // that raised the detection.
        File log = FalloutEngine.lastSessionLogs(context);
        if (log == null || !log.isFile()) return;

        // Duplicates are removed in first-seen order. For example, crash-native, crash-fnv,
        // crash-native becomes "crash-native+crash-fnv", cut to 60 characters.
        String what = String.join("+", new LinkedHashSet<>(detections));
        if (what.length() > 60) what = what.substring(0, 60);
        upload(context, cfg, log, what, day);
        // The upload counts toward the limit whenever upload returns without throwing, whatever
        // the HTTP status.
        prefs.edit().putString("upload_day", day).putInt("upload_count", count + 1).apply();
    }

    /**
     * Group 1 is the frame rate, group 2 the count of frames over 50 ms, and group 3 the screen
     * number. Only groups 1 and 3 are read.
     */
    private static final Pattern FRAME =
            Pattern.compile(
                    "frame log: ([0-9.]+) fps over .*?>50 ms (\\d+) \\(screen (\\d+)\\)");
    private static final float LOW_FPS = 25f;

    /** Median render rate of the session's screen-1 frame-log lines if it is
     * below LOW_FPS, else null (also null with fewer than 3 readings). */
    static String lowFps(File log) {
        try {
            String s = new String(Files.readAllBytes(log.toPath()),
                    StandardCharsets.UTF_8);
            Matcher m = FRAME.matcher(s);
            List<Float> fps = new ArrayList<>();
            while (m.find())
                if ("1".equals(m.group(3))) fps.add(Float.parseFloat(m.group(1)));
            if (fps.size() < 3) return null;
            Collections.sort(fps);
            // With an even count this takes the upper middle value. For example, four sorted
            // readings give index 2.
            float median = fps.get(fps.size() / 2);
            return median < LOW_FPS ? Math.round(median) + "fps" : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String safe(String s) {
        // Every character outside letters, digits, dot, underscore, plus and minus becomes an
        // underscore. For example, "a b/c" becomes "a_b_c".
        return s.replaceAll("[^A-Za-z0-9._+-]", "_");
    }

    static void upload(Context context, JSONObject cfg, File log, String what, String day)
            throws Exception {
        // The whole log is held in memory, then gzipped into a byte buffer before encoding.
        byte[] raw = Files.readAllBytes(log.toPath());
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(raw);
        }
        String ts = new SimpleDateFormat("HHmmss", Locale.ROOT).format(new Date());
        String device = safe(DeviceProfile.chipName()) + "-" + safe(FalloutEngine.versionName(context));
        // Names follow the pattern time-tags-chip-version-six hex characters.txt.gz, with the hex
        // taken from a random double's bit pattern.
        String name = ts + "-" + safe(what) + "-" + device + "-"
                + Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 6)
                + ".txt.gz";
        String path = "reports/" + day + "/" + name;

        JSONObject body = new JSONObject();
        body.put("message", "report " + what + " (" + android.os.Build.MODEL
                + ", " + DeviceProfile.chipName() + ")");
        body.put("content", Base64.encodeToString(gz.toByteArray(), Base64.NO_WRAP));

        // The base address defaults to the public GitHub API when the config has no api field.
        URL url = new URL(cfg.optString("api", "https://api.github.com") + "/repos/" + cfg.getString("repo")
                + "/contents/" + path);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("PUT");
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + cfg.getString("token"));
        c.setRequestProperty("Accept", "application/vnd.github+json");
        c.setRequestProperty("User-Agent", "FalloutDroid-reports");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // getResponseCode sends the request and waits for the reply. The status is only logged,
        // and an error status does not throw here.
        int code = c.getResponseCode();
        Log.i("FalloutDroid", "report upload " + path + ": HTTP " + code);
        c.disconnect();
    }
}
