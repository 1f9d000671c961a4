/*
 * Checks starting a game from the home page and from launcher intents, the guard against
 * autostarting after a launch that did not come back, and save backups. launched() polls the main
 * looper until the prepare thread either starts a native game activity or shows a dialog. args()
 * then reads the argument file the engine is started with. Most tests assert on those arguments,
 * on the started intent's extras, and on the preference flags last_game, launch_pending, autostart
 * and autostart_blocked. The last test calls SaveBackup directly on a temporary folder.
 */
package com.zalnonor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.engine.NativeGameActivity;
import com.zalnonor.engine.NativeGameActivityFo3;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.SaveBackup;
import com.zalnonor.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {


    /** Waits for the prepare thread: the started game activity, or null once a dialog shows. */
    static Intent launched(Activity main) throws InterruptedException {
        // 600 rounds with a 25 ms sleep bound the wait to about 15 seconds plus idle time.
        for (int i = 0; i < 600; i++) {
            shadowOf(getMainLooper()).idle();
            // peek leaves the intent queued, so AppStart.next can still take the started activity
            // later.
            Intent next = shadowOf(main).peekNextStartedActivity();
            // Other started activities are ignored; only a class name containing "NativeGame"
            // counts.
            if (next != null && next.getComponent().getClassName().contains("NativeGame")) return next;
            // A shown dialog means preparation stopped, as it does for a folder without the master
            // file.
            if (ShadowAlertDialog.getLatestAlertDialog() != null) return null;
            Thread.sleep(25);
        }
        throw new AssertionError("no launch");
    }

    static List<String> args(Context c) throws Exception {
        // One argument per line, so each flag's value sits at the index after the flag.
        return Files.readAllLines(new File(c.getFilesDir(), FalloutEngine.ARGS_FILE).toPath());
    }

    @Test
    public void playFromThePageStartsTheGameWithItsArgsAndABackup() throws Exception {
        Activity main = AppStart.start();
        File dir = TestGames.chosen(main, GameDef.FNV);
        File home = FalloutEngine.homeDir(main, "fnv");
        TestGames.write(new File(home, "saves/Save 1.nvfsave"), "save");
        // With show_hud false, the ini is expected to get fps-counter=0.
        Prefs.get(main).edit().putBoolean("show_hud", false).commit();

        Screen.page(main, "play_fnv");
        Intent game = launched(main);

        assertEquals(NativeGameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("fnv", game.getStringExtra("game"));
        assertEquals("fnv", Prefs.get(main).getString("last_game", null));
        List<String> args = args(main);
        assertEquals(new File(dir, "Data").getAbsolutePath(), args.get(args.indexOf("--data") + 1));
        assertEquals("FalloutNV.esm", args.get(args.indexOf("--plugins") + 1));
        // With no save asked for, --menu is the last argument.
        assertEquals("--menu", args.get(args.size() - 1));
        // Settings' FPS counter reaches the engine's ini.
        String ini = new String(Files.readAllBytes(new File(home, "NVForever.ini").toPath()), StandardCharsets.UTF_8);
        assertTrue(ini.contains("fps-counter=0"));
        // One backup folder is made, holding the one save found in home/saves.
        File[] backups = new File(home, "save_backups/fnv").listFiles();
        assertEquals(1, backups.length);
        assertTrue(new File(backups[0], "Save 1.nvfsave").isFile());
        assertTrue(AppStart.next(main) instanceof NativeGameActivity);
        // The engine's polls ask for no render height, so later launches keep the resolution scale.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        assertFalse(Prefs.get(main).contains(FalloutEngine.RENDER_HEIGHT_PICK));
    }

    @Test
    public void aFolderWithoutTheMasterCannotStart() throws Exception {
        Activity main = AppStart.start();
        File empty = new File(main.getExternalFilesDir(null), "Empty");
        empty.mkdirs();
        // Points the chosen game at an empty folder.
        Prefs.get(main).edit().putString(GameDef.FNV.dirKey(), empty.getPath()).commit();

        Screen.page(main, "play_fnv");

        assertNull(launched(main));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to start", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("has no Data/FalloutNV.esm"));
        // The default passed here is true, so reading false proves the flag was written back to
        // false after the failed start.
        assertFalse(Prefs.get(main).getBoolean("launch_pending", true));
    }

    @Test
    public void mainExtrasLoadASaveOrRelaunch() throws Exception {
        Activity main = AppStart.start();
        TestGames.chosen(main, GameDef.FNV);
        File save = new File(FalloutEngine.homeDir(main, "fnv"), "saves/Quick.nvfsave");
        TestGames.write(save, "save");
        // As Saves → Load leaves it.
        Prefs.get(main).edit().putString("pending_load_fnv", save.getAbsolutePath()).commit();

        ((MainActivity) main).onNewIntent(new Intent(main, MainActivity.class).putExtra("play_game", "fnv"));

        // The pending save path becomes the --load value, and no --menu is added.
        assertEquals("fnv", launched(main).getStringExtra("game"));
        List<String> args = args(main);
        assertEquals(save.getAbsolutePath(), args.get(args.indexOf("--load") + 1));
        assertFalse(args.contains("--menu"));
        // The pending load is consumed by the launch.
        assertNull(Prefs.get(main).getString("pending_load_fnv", null));

        // Takes the first launch off the queue so the next read sees only the relaunch.
        shadowOf(main).getNextStartedActivity();
        ((MainActivity) main).onNewIntent(new Intent(main, MainActivity.class).putExtra("relaunch_game", "fo3"));
        // A relaunch needs only one idle; its intent is read directly, without launched().
        shadowOf(getMainLooper()).idle();
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(NativeGameActivityFo3.class.getName(), game.getComponent().getClassName());
        assertEquals("fo3", game.getStringExtra("game"));
        // launch_pending is set true while the game runs, and stays so until a return clears it.
        assertTrue(Prefs.get(main).getBoolean("launch_pending", false));
    }

    @Test
    public void autostartLaunchesTheLastGameUnlessBlocked() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Adds shadowed external storage before a game folder is chosen and before any activity
        // exists.
        ShadowEnvironment.addExternalDir("sdcard");
        TestGames.chosen(app, GameDef.FNV);
        Prefs.get(app).edit().putBoolean("autostart", true).putString("last_game", "fnv")
                .putBoolean("onboarded_v2", true).commit();

        Activity main = AppStart.start();
        // With autostart on and a last game saved, the start carries that game's id in its
        // "autostart" extra.
        assertEquals("fnv", main.getIntent().getStringExtra("autostart"));
        assertEquals("fnv", launched(main).getStringExtra("game"));

        // The launch did not come back (launch_pending): no autostart, and the guard is cleared.
        assertNull(splashHandOver(app).getStringExtra("autostart"));
        assertFalse(Prefs.get(app).getBoolean("launch_pending", true));
        // The second handover finds no pending launch, so autostart comes back.
        assertEquals("fnv", splashHandOver(app).getStringExtra("autostart"));
        Prefs.get(app).edit().putBoolean("autostart_blocked", true).commit();
        // The block flag alone is enough to suppress autostart.
        assertNull(splashHandOver(app).getStringExtra("autostart"));
    }

    private static Intent splashHandOver(Context app) {
        // setup() runs the splash activity through resume; next() then decides where it goes, and
        // the intent it started is returned.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class)).setup().get();
        splash.next();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void saveBackupsKeepTheNewestFive() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        TestGames.write(new File(home, "saves/a.nvfsave"), "save");
        File root = new File(home, "save_backups");
        // Six existing backup folders whose names end in the digits 0 to 5.
        for (int i = 0; i < 6; i++) new File(root, "fnv/20000101-00000" + i).mkdirs();

        SaveBackup.backup(GameDef.FNV, home, root);

        String[] kept = new File(root, "fnv").list();
        Arrays.sort(kept);
        // Five remain: the four newest old ones, 2 to 5, and the new backup; 0 and 1 are removed.
        assertEquals(5, kept.length);
        assertArrayEquals(new String[]{"20000101-000002", "20000101-000003", "20000101-000004", "20000101-000005"},
                Arrays.copyOf(kept, 4));
        // The new backup sorts last and holds the save copied from home/saves.
        assertTrue(new File(root, "fnv/" + kept[4] + "/a.nvfsave").isFile());
    }
}
