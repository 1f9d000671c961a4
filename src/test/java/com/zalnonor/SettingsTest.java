/*
 * Tests the onboarding wizard and each Settings section by tapping the labels they show, then
 * check preferences, started intents, dialogs and files. Settings is always opened from the home
 * page's "native_settings" action. Grants and picks are simulated as the system would deliver
 * them: all-files access is switched through the app-ops service, and picker results go back to
 * the activity that asked. First-run tests use AppStart.launch, and the others use AppStart.start,
 * which leaves the app already set up.
 */
package com.zalnonor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.zalnonor.controls.ControlsEditorActivity;
import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.DeviceProfile;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.GraphicsActivity;
import com.zalnonor.input.ScreenKeyStore;
import com.zalnonor.mods.ModManagerActivity;
import com.zalnonor.saves.SavesActivity;
import com.zalnonor.util.CrashLog;
import com.zalnonor.util.Prefs;
import com.zalnonor.util.Ui;
import com.zalnonor.util.WastelandBackdrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding (J19) and Settings (J22, J23, J25, J27). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Prefix of the document-tree URI a folder picker returns for a folder on primary storage.
     * Appending a game folder name gives the URI the tests pick, and the app is expected to
     * resolve it to the matching folder TestGames makes under external storage.
     */
    static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3AGames%2F";

    static Activity settings(Activity main) {
        Screen.page(main, "native_settings");
        return AppStart.next(main);
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns, so successive calls see
     * successive starts and each start is checked once.
     */
    static String opened(Activity a) {
        return Screen.started(a).getComponent().getClassName();
    }

    /** The person grants or takes back "All files access" in the system screen. */
    static void filesAccess(Activity a, boolean granted) {
        // MODE_ERRORED is what the wizard and Settings see as refused access. The op is set per
        // uid and package, as the system screen does.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                a.getApplicationInfo().uid, a.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Delivers RESULT_OK with the URI as data to the activity, as the picker started by that
     * intent would. Then it idles so the handling posted to the main looper runs.
     */
    static void pick(Activity a, Intent picker, Uri uri) {
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Screen.idle();
    }

    /**
     * launch starts a fresh install that is not yet onboarded, so the wizard is the next activity.
     */
    @Test
    public void aFirstStartOpensTheSetupWizardWhichTakesFourStepsAndBack() throws Exception {
        Activity main = AppStart.launch();
        File fnv = TestGames.folder(GameDef.FNV);
        // Access is refused before the wizard shows, so its files step cannot move on.
        filesAccess(main, false);
        Activity wizard = AppStart.next(main);
        assertNotNull(Screen.find(wizard, "The Wasteland awaits"));
        Screen.tap(wizard, "Start");
        // Until access is granted, the forward button reads "Grant access first" and is disabled.
        assertFalse(Screen.find(wizard, "Grant access first").isEnabled());
        Screen.tap(wizard, "Grant file access");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Screen.started(wizard).getAction());
        // Granting alone changes nothing on screen. The wizard sees the new state only after it is
        // paused and resumed, as when returning from the system screen.
        filesAccess(main, true);
        Screen.away(wizard, false);
        Screen.away(wizard, true);
        Screen.tap(wizard, "Next");
        assertNotNull(Screen.find(wizard, "Remove battery restriction"));
        Screen.tap(wizard, "Skip");
        // The games step's row sits two levels above the title text. Its child 1 is the folder
        // button that starts the tree picker.
        View fnvRow = (View) Screen.find(wizard, GameDef.FNV.title).getParent().getParent();
        ((ViewGroup) fnvRow).getChildAt(1).performClick();
        pick(wizard, Screen.started(wizard), Uri.parse(TREE + "FalloutNV"));
        assertEquals(fnv.getPath(), GameDef.FNV.gameDir(main));
        // Back moves one step back, and Skip moves forward again. Until the final button is
        // pressed, ONBOARDED stays false.
        wizard.onBackPressed();
        Screen.idle();
        Screen.tap(wizard, "Skip");
        assertFalse(Prefs.get(main).getBoolean(MainActivity.ONBOARDED, false));
        Screen.tap(wizard, "To the Wasteland!");
        assertTrue(Prefs.get(main).getBoolean(MainActivity.ONBOARDED, false));
        // The final button both records ONBOARDED and finishes the wizard.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void wizardOpensOnTheFirstUnfinishedStepAndBackFromTheFirstLeaves() throws Exception {
        Activity main = AppStart.start();
        Activity s = settings(main);
        Screen.tap(s, "Engine");
        Screen.tap(s, "Setup wizard");
        Activity wizard = AppStart.next(s);
        // files access is granted, the battery is restricted: the battery step comes first
        assertNotNull(Screen.find(wizard, "Remove battery restriction"));
        wizard.onBackPressed();
        Screen.idle();
        wizard.onBackPressed();
        Screen.idle();
        assertNotNull(Screen.find(wizard, "The Wasteland awaits"));
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void sectionsStoreTheirValuesAndOpenWhatTheyName() throws Exception {
        Activity main = AppStart.start();
        SharedPreferences p = Prefs.get(main);
        Activity s = settings(main);
        Screen.tap(s, "Graphics");
        // The Quality row sits two levels above its label, and its child 1 is the spinner. Index 3
        // maps to HIGH.
        Spinner quality = (Spinner) ((ViewGroup) Screen.find(s, "Quality").getParent().getParent()).getChildAt(1);
        quality.setSelection(3);
        Screen.idle();
        assertEquals(DeviceProfile.Quality.HIGH, FalloutEngine.quality(main));
        // The stored value is the slider progress plus 50, so progress 20 stores 70. The render
        // height then becomes 810 * 70 / 100 = 567.
        Screen.slider(s.getWindow().getDecorView(), "Resolution scale, %").setProgress(20);
        assertEquals(70, p.getInt("res_scale", 0));
        assertEquals(810 * 70 / 100, FalloutEngine.renderHeight(main));
        // The toggle flips a default of true to false.
        Screen.tap(s, "Fill screen");
        assertFalse(p.getBoolean("stretch_screen", true));
        Screen.tap(s, "Advanced graphics");
        assertEquals(GraphicsActivity.class.getName(), opened(s));
        Screen.tap(s, "Controls");
        Screen.tap(s, "On-screen button editor");
        assertEquals(ControlsEditorActivity.class.getName(), opened(s));
        Screen.tap(s, "Launch");
        // One tap flips each switch. Autostart and controller mode end true and the other three
        // end false, which shows their defaults were the opposite.
        for (String t : new String[]{"Autostart last game", "Skip intro videos", "Controller mode in game",
                "Autosaves", "Performance CPU cores only"}) Screen.tap(s, t);
        assertTrue(p.getBoolean("autostart", false) && p.getBoolean("gamepad_in_game", false));
        assertFalse(p.getBoolean("skip_intro", true) || p.getBoolean("autosave", true)
                || p.getBoolean("pin_big_cores", true));
        Screen.tap(s, "Engine");
        Screen.tap(s, "Setup wizard");
        assertEquals(OnboardingActivity.class.getName(), opened(s));
        Screen.tap(s, "Logs");
        Screen.tap(s, "Detailed game logs");
        Screen.tap(s, "Input debugging");
        assertFalse(p.getBoolean("game_logs", true));
        assertTrue(p.getBoolean("input_debug", false));
        // A crash record written beforehand gives the reports entry something to send.
        CrashLog.write(main, "test", new IllegalStateException("earlier crash"));
        Screen.tap(s, "App crash reports");
        // The started intent wraps the send intent in EXTRA_INTENT, and the crash text is in the
        // wrapped intent's EXTRA_TEXT.
        Intent send = Screen.started(s).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("earlier crash"));
        // Once sent, a crash is not offered again, so a second tap only shows a toast.
        Screen.tap(s, "App crash reports");
        assertEquals("No new crashes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gamesSectionPicksFolderOpensContentSetsCoverAndRecreatesHome() throws Exception {
        Activity main = AppStart.start();
        File fo3 = TestGames.folder(GameDef.FO3);
        Activity s = settings(main);
        Screen.tap(s, "Mod manager");
        // Before a game folder is chosen, the mod manager refuses to open and explains why in a
        // toast.
        assertEquals("Select the game folder first", ShadowToast.getTextOfLatestToast());
        Screen.tap(s, "Select game folder");
        Intent picker = Screen.started(s);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        pick(s, picker, Uri.parse(TREE + "Fallout3"));
        assertEquals(fo3.getPath(), GameDef.FO3.gameDir(main));
        assertNotNull(Screen.find(s, "Game files are ready"));
        Screen.tap(s, "Mod manager");
        Intent mods = Screen.started(s);
        assertEquals(ModManagerActivity.class.getName(), mods.getComponent().getClassName());
        // The mod manager is told which game through the "game" extra.
        assertEquals("fo3", mods.getStringExtra("game"));
        Screen.tap(s, "Saves");
        assertEquals(SavesActivity.class.getName(), opened(s));

        Screen.tap(s, "Choose a custom cover");
        Intent image = Screen.started(s);
        assertEquals("image/*", image.getType());
        // The content is copied byte for byte, so a four-byte PNG header is enough to compare.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        shadowOf(s.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(png));
        pick(s, image, chosen);
        File cover = SettingsActivity.coverFile(main, GameDef.FO3);
        assertArrayEquals(png, Files.readAllBytes(cover.toPath()));
        // The home page's card shows it.
        assertTrue(Screen.page(main, "onboarding").endsWith(",fo3Cover:'" + Uri.fromFile(cover) + "?" + cover.lastModified() + "'});"));
        Screen.tap(s, "Restore default cover");
        assertFalse(cover.exists());
        assertTrue(Screen.page(main, "onboarding").endsWith(",fo3Cover:''});"));

        File home = FalloutEngine.homeDir(main, "fo3");
        // The engine home is seeded with saves, backups, an ini and a shader cache. Recreating the
        // prefix after confirmation removes everything except the saves and save_backups folders,
        // and the save file survives intact.
        for (String f : new String[]{"saves/a.fos", "save_backups/fo3/1/a.fos", "NVForever.ini", "shaders/c.bin"})
            TestGames.write(new File(home, f), f);
        Screen.tap(s, "Recreate Wine prefix");
        Screen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        String[] left = home.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"save_backups", "saves"}, left);
        assertTrue(new File(home, "saves/a.fos").isFile());
    }

    @Test
    public void accentRecoloursInterfaceAndKeysAndSplashTakesAnImage() throws Exception {
        Activity main = AppStart.start();
        Activity s = settings(main);
        Screen.tap(s, "Appearance");
        Screen.tap(s, "Custom splash and menu background");
        Intent image = Screen.started(s);
        Uri chosen = Uri.parse("content://media/external/images/media/8");
        shadowOf(s.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        pick(s, image, chosen);
        // The chosen splash image is copied into the app's own file.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(WastelandBackdrop.customFile(main).toPath()));
        Screen.tap(s, "Default background");
        assertFalse(WastelandBackdrop.customFile(main).exists());
        // Picking Orange sets the accent to ACCENT_COLORS[1]. That colour becomes the interface
        // foreground and the tint of on-screen key 0.
        Screen.tap(s, "Orange");
        assertEquals("orange", Ui.accent(main));
        assertEquals(Ui.ACCENT_COLORS[1], Ui.FG);
        assertEquals(Ui.ACCENT_COLORS[1], ScreenKeyStore.tint(main, 0));
        // After the home page's "theme_white" action, key 0's tint is ACCENT_COLORS[2].
        Screen.page(main, "theme_white");
        assertEquals(Ui.ACCENT_COLORS[2], ScreenKeyStore.tint(main, 0));
    }

    @Test
    public void aboutShowsVersionAndOpensTelegramAndLicences() {
        Activity main = AppStart.start();
        Activity s = settings(main);
        Screen.tap(s, "About");
        // The About section shows the app's name and version line.
        assertNotNull(Screen.find(s, "Fallout Droid 1.0 | by Jordan Vale"));
        Screen.tap(s, "Telegram channel @jvale_news");
        Intent tg = Screen.started(s);
        assertEquals(Intent.ACTION_VIEW, tg.getAction());
        // The channel entry opens an ACTION_VIEW intent with a tg: resolve URI.
        assertEquals("tg://resolve?domain=example_channel", tg.getDataString());
        Screen.tap(s, "Open-source licenses");
        assertEquals("Licenses", shadowOf(Screen.dialog()).getTitle());
        // The home page's "telegram" action also starts an ACTION_VIEW intent.
        Screen.page(main, "telegram");
        assertEquals(Intent.ACTION_VIEW, Screen.started(main).getAction());
    }
}
