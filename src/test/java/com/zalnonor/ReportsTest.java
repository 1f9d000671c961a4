/*
 * Covers the crash notice on the next start, the report shown when the game comes back after a
 * failed run, sharing logs, and the automatic report upload. Tests leave files where the engine
 * writes its exit record and log, move the app away and back with Screen.away, and wait for named
 * worker threads. They then check dialogs, shared intents and the report file. Share intents are
 * choosers, so the real send intent is read from their EXTRA_INTENT. runConfig adds a
 * report_upload.json asset for the run, and uploads() lists what the local reports server stored.
 */
package com.zalnonor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.github.api.ReportsServer;
import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.GameDef;
import com.zalnonor.util.CrashLog;
import com.zalnonor.util.Prefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Crash notice (J4), back from a game (J5), sending logs (J26) and auto reports (J39). */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * The content Uri the share intents are expected to carry for the report file.
     */
    static final Uri REPORT_URI = Uri.parse("content://com.zalnonor.files/external_files/fd_report.txt");

    /**
     * A fresh folder for each test, used for the server's store and the config package.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void crashIsNoticedOnTheNextStartWithAutostartHeld() throws Exception {
        Activity main = AppStart.start();
        TestGames.chosen(main, GameDef.FNV);
        Prefs.get(main).edit().putBoolean("autostart", true).putString("last_game", "fnv")
                .putBoolean("onboarded_v2", true).commit();
        // An uncaught exception on a plain thread; the test expects it to set autostart_blocked.
        Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); });
        worker.start();
        worker.join();
        assertTrue(Prefs.get(main).getBoolean("autostart_blocked", false));

        Activity next = AppStart.start();
        // The blocked autostart leaves no autostart extra on the next start.
        assertNull(next.getIntent().getStringExtra(MainActivity.EXTRA_AUTOSTART));
        AlertDialog notice = Screen.dialog();
        assertEquals("The previous launch ended with an error", shadowOf(notice).getTitle());
        // The positive button opens a share whose text carries the exception's class and message.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        Intent send = Screen.started(next).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("IllegalStateException: worker failed"));
    }

    @Test
    public void crashNoticeComesOnceAndWinsOverAnAskedAutostart() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        TestGames.chosen(RuntimeEnvironment.getApplication(), GameDef.FNV);
        CrashLog.write(RuntimeEnvironment.getApplication(), "earlier", new RuntimeException("earlier"));
        Intent auto = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_AUTOSTART, "fnv");
        MainActivity first = Robolectric.buildActivity(MainActivity.class, auto).setup().get();
        // Only one dialog is shown, the crash notice: the asked autostart does not go ahead, and
        // launch_pending stays false.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(first.prefs.getBoolean("launch_pending", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        // A second start adds no dialog, so the notice comes once for a crash.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backFromAFailedGameShowsWhyAndSharesTheLog() throws Exception {
        Activity main = AppStart.start();
        // Marks a launch as pending, as a game start does.
        Prefs.get(main).edit().putBoolean("launch_pending", true).commit();
        Screen.away(main, false);
        // what the game process leaves: its exit record and log
        File ext = main.getExternalFilesDir(null);
        // The exit record and log are written between the two away calls.
        TestGames.write(new File(ext, FalloutEngine.EXIT_FILE), "panic device lost");
        TestGames.write(new File(ext, FalloutEngine.LOG_FILE), "loading cell\nvulkan: device lost\n");
        Screen.away(main, true);
        Screen.join("fd-lastrun");
        AlertDialog closed = Screen.dialog();
        assertEquals("Game closed", shadowOf(closed).getTitle());
        // The message starts with the engine error taken from the text after "panic" in the exit
        // record.
        assertTrue(shadowOf(closed).getMessage().toString().startsWith("Engine error: device lost"));
        closed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The share is prepared on the fd-logs thread, so the test waits for it before reading the
        // intent.
        Screen.join("fd-logs");
        Intent send = Screen.started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(REPORT_URI, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendLogsSharesTheReportFile() throws Exception {
        Activity main = AppStart.start();
        Screen.page(main, "share_logs");
        Screen.join("fd-logs");
        // With no log file yet, sharing shows this toast instead of an intent.
        assertEquals("No logs yet — launch the game first", ShadowToast.getTextOfLatestToast());
        File ext = main.getExternalFilesDir(null);
        TestGames.write(new File(ext, FalloutEngine.LOG_FILE), "session start\n");
        Screen.page(main, "native_settings");
        Activity settings = AppStart.next(main);
        Screen.tap(settings, "Logs");
        Screen.tap(settings, "Send logs from the last launch");
        Screen.join("fd-logs");
        Intent send = Screen.started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(REPORT_URI, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The report file that was shared contains the log's text.
        assertTrue(TestGames.read(new File(ext, FalloutEngine.REPORT_FILE)).contains("session start"));
    }

    @Test
    public void autoReportReachesTheReportsServer() throws Exception {
        File stored = tmp.newFolder("server");
        try (ReportsServer server = new ReportsServer(stored)) {
            // The config's api field points the app at the local server.
            runConfig(tmp, "{\"token\":\"run-only\",\"repo\":\"fd/reports\",\"api\":\"" + server.baseAddress() + "\"}");
            Activity main = AppStart.start();
            // Waits for the upload pass run at start, before any crash log exists.
            Screen.join("report upload");
            File ext = main.getExternalFilesDir(null);
            TestGames.write(new File(FalloutEngine.homeDir(main, "fnv"), "logs/crash-1.txt"), "engine crash");
            TestGames.write(new File(ext, FalloutEngine.LOG_FILE), "session\n");
            Screen.away(main, false);
            // Going away and back once a crash log exists leads to one upload.
            Screen.away(main, true);
            Screen.join("report upload");
            List<Path> reports = uploads(stored);
            assertEquals(1, reports.size());
            // The stored path contains the repo name followed by a reports folder.
            assertTrue(reports.get(0).toString().contains("fd/reports/reports/"));
            assertTrue(reports.get(0).getFileName().toString().contains("crash-fnv"));
            try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(reports.get(0)))) {
                // The upload is the gzip of the report file, byte for byte.
                assertArrayEquals(Files.readAllBytes(new File(ext, FalloutEngine.REPORT_FILE).toPath()),
                        in.readAllBytes());
            }
        }
    }

    /** The run's own copy of the config: an asset package added to the app's assets. */
    public static void runConfig(TemporaryFolder tmp, String json) throws Exception {
        // A zip named .apk holding only assets/report_upload.json; addAssetPath adds its assets to
        // the app's.
        File apk = tmp.newFile("report-config.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/report_upload.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
    }

    public static List<Path> uploads(File root) throws Exception {
        // try-with-resources closes the walk's stream once the list has been collected.
        try (var walk = Files.walk(root.toPath())) {
            return walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }
}
