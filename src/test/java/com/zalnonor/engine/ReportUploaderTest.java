/*
 * Checks crash-report upload limits against a local ReportsServer. A run config points the
 * uploader at the server's address, and a session log is written. Six crash files are then added
 * one at a time, with ReportUploader.check after each.
 */
package com.zalnonor.engine;

import android.content.Context;

import com.github.api.ReportsServer;
import com.zalnonor.ReportsTest;
import com.zalnonor.util.Prefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportUploaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstCheckOnlyPrimesThenFourReportsADay() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        Context app = RuntimeEnvironment.getApplication();
        File stored = tmp.newFolder("server");
        try (ReportsServer server = new ReportsServer(stored)) {
            ReportsTest.runConfig(tmp, "{\"token\":\"run-only\",\"repo\":\"fd/reports\",\"api\":\"" + server.baseAddress() + "\"}");
            Files.write(new File(app.getExternalFilesDir(null), FalloutEngine.LOG_FILE).toPath(), "session".getBytes());
            File logs = new File(FalloutEngine.homeDir(app, "fnv"), "logs");
            logs.mkdirs();
            for (int i = 1; i <= 6; i++) {
                File crash = new File(logs, "crash-" + i + ".txt");
                Files.write(crash.toPath(), ("crash " + i).getBytes());
                // Each file is 1,000,000 ms newer than the one before, so the newest crash is
                // always the one just added.
                crash.setLastModified(1_000_000L * i);
                ReportUploader.check(app);
                // the first check only primes; then four a day
                assertEquals(Math.min(4, i - 1), ReportsTest.uploads(stored).size());
            }
            // Priming is stored in preferences, so the first-check skip happens once.
            assertTrue(Prefs.get(app).getBoolean("upload_primed", false));
        }
    }
}
