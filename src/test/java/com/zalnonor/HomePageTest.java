package com.zalnonor;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;

import com.zalnonor.controls.ControlsEditorActivity;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.GraphicsActivity;
import com.zalnonor.input.ScreenKeyStore;
import com.zalnonor.mods.ModManagerActivity;
import com.zalnonor.saves.SavesActivity;
import com.zalnonor.util.Prefs;
import com.zalnonor.util.Ui;

import org.junit.Before;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home page (assets/ui/index.html) and the bridge's page actions, driven as the page drives them. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    /**
     * Evaluated before each navigation; if the last evaluated JavaScript still equals it
     * afterwards, the bridge answered nothing.
     */
    private static final String MARK = "/*before*/";
    private MainActivity main;
    private WebView wv;
    private PipBoyBridge bridge;

    @Before
    public void startApp() {
        main = (MainActivity) AppStart.start();
        wv = main.findViewById(2131457911);
        // The WebView's client is the bridge, so calling its shouldOverrideUrlLoading here takes
        // the same path as a tap on the page.
        bridge = (PipBoyBridge) shadowOf(wv).getWebViewClient();
        // Drop what the start itself left behind.
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    /** Navigates as the page does; returns the JavaScript the bridge sent back last. */
    private String go(String action) {
        wv.evaluateJavascript(MARK, null);
        bridge.shouldOverrideUrlLoading(wv, action.startsWith("http") ? action : "falloutpicker://" + action);
        // Idling the main looper runs what the bridge posted, so its answer is there to read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    private Intent started() {
        // Each call consumes the next started activity, so a later call returns a newer one or
        // null.
        return shadowOf(main).getNextStartedActivity();
    }

    private String pref(String file, String key) {
        // String.valueOf turns a missing key into "null" and numbers or booleans into their text,
        // which the assertions compare as strings.
        return String.valueOf(main.getSharedPreferences(file, 0).getAll().get(key));
    }

    /** Every action name the page navigates to: data-a attributes, and 'prefix_'+payload in its script. */
    private static Set<String> pageActions(String html) {
        Set<String> names = new LinkedHashSet<>();
        // The first group takes data-a="name"; the second takes a quoted lowercase prefix that
        // ends in an underscore and is followed by +, such as 'setpath_' + game, and keeps the
        // trailing underscore.
        Matcher m = Pattern.compile("data-a=\"([a-z0-9_]+)\"|'([a-z][a-z0-9_]*_)'\\s*\\+").matcher(html);
        while (m.find()) names.add(m.group(1) != null ? m.group(1) : m.group(2));
        return names;
    }

    /** What a navigation changed: preferences, started activities, JavaScript sent, dialogs, toasts. */
    private String effects() {
        StringBuilder s = new StringBuilder();
        // A TreeMap orders each file's entries, so two snapshots compare equal unless a value
        // really changed.
        for (String f : new String[]{"wasteland", "stick", "screen_keys"})
            s.append(new TreeMap<>(main.getSharedPreferences(f, 0).getAll()));
        // The toast count and the latest dialog complete the snapshot, so a new toast or dialog
        // also counts as a change.
        return s.append(ShadowToast.shownToastCount()).append(ShadowDialog.getLatestDialog()).toString();
    }

    private boolean hasEffect(String action) throws InterruptedException {
        String before = effects();
        String js = go(action);
        // An action has an effect if it sent JavaScript, started an activity, or changed the
        // snapshot.
        boolean effect = !MARK.equals(js) || started() != null || !before.equals(effects());
        // Downloads and archive imports answer from a worker thread.
        for (int i = 0; !effect && action.matches("(install_url|import_zip)_.*") && i < 100; i++) {
            // For install_url and import_zip only, up to 100 rounds of 20 ms, about two seconds,
            // wait for the worker's answer.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            effect = !MARK.equals(shadowOf(wv).getLastEvaluatedJavascript());
        }
        // A short pause and idle let late posts land now, so they are not counted for the next
        // action.
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
        return effect;
    }

    @Test
    public void pageAndBridgeAgreeOnEveryActionName() throws Exception {
        String html = TestGames.read(new File("src/main/assets/ui/index.html"));
        Set<String> page = pageActions(html);
        Map<String, String> payload = new TreeMap<>();
        // Each prefix action needs a sample payload; the FNV path holds an apostrophe and is
        // encoded as the page would encode it.
        payload.put("setpath_fnv_", Uri.encode("/sdcard/Games/it's NV"));
        payload.put("setpath_fo3_", Uri.encode("/sdcard/Games/F3"));
        payload.put("savemods_fnv_", "A.esp");
        payload.put("savemods_fo3_", "A.esp");
        payload.put("savelayout_", Uri.encode("272:0.5,0.5,60"));
        payload.put("mouse_", "150");
        payload.put("touch_cfg_", "1_200_150_0_5");
        // install_url_ and nexus_open_ take a game prefix and then an encoded URL; import_zip_
        // takes a game and then an encoded path.
        payload.put("install_url_", "fnv_" + Uri.encode("file:///sdcard/mod.zip"));
        payload.put("nexus_open_", "fo3_" + Uri.encode("about:blank"));
        payload.put("list_dir_", Uri.encode("/"));
        payload.put("import_zip_", "fnv_" + Uri.encode("/sdcard/mod.zip"));
        payload.put("install_core_", "nvse");
        // Onboarded already, so the engine install's worker changes nothing later.
        Prefs.get(main).edit().putBoolean("onboarded_v2", true).commit();
        // An unknown name must show no effect; otherwise the loop below would pass for any name.
        assertFalse("the check sees an unknown name", hasEffect("no_such_action"));
        for (String name : page) {
            // No game folder: play opens the picker and downloads end at once, nothing runs on later.
            Prefs.get(main).edit().remove("game_dir_fnv").remove("game_dir_fo3").commit();
            String action = name;
            // Names ending in an underscore are prefixes and get their sample payload appended.
            if (name.endsWith("_")) {
                assertTrue("no sample payload for page action " + name, payload.containsKey(name));
                action = name + payload.get(name);
            }
            // Every page action must have some visible effect on the bridge side.
            assertTrue("handleUrl ignores page action " + action, hasEffect(action));
        }
        // fx_ takes any name: each effect the page switches on is one fx_state reports.
        for (String name : page) if (name.matches("fx_.*_on")) go(name);
        String fx = go("fx_state");
        // substring(3, length - 3) strips "fx_" and "_on", so fx_terrain_on must appear in the
        // report as "terrain":true.
        for (String name : page)
            if (name.matches("fx_.*_on")) assertTrue(name, fx.contains("\"" + name.substring(3, name.length() - 3) + "\":true"));
        // Each action handleUrl names has a control on the page.
        Matcher m = Pattern.compile("action\\.(equals|startsWith)\\(\"([a-z0-9_]+)\"\\)")
                .matcher(TestGames.read(new File("src/main/java/com/zalnonor/PipBoyBridge.java")));
        while (m.find()) {
            boolean found = false;
            // An equals name needs the same page name; a startsWith name is matched by any page
            // name that begins with it, including a page prefix such as setpath_.
            for (String name : page) found |= m.group(1).equals("equals") ? name.equals(m.group(2)) : name.startsWith(m.group(2));
            assertTrue("no control on the page for " + m.group(2), found);
        }
        // Each window function the Java side calls is defined by the page.
        StringBuilder java = new StringBuilder();
        // The try block closes the Files.walk stream; all Java sources are joined into one text
        // for the search below.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile)::iterator)
                java.append(TestGames.read(f.toFile()));
        }
        // Each guarded call "if(window.f)" in the Java sources needs a "function f(" in the page.
        Matcher w = Pattern.compile("if\\(window\\.(\\w+)\\)").matcher(java);
        while (w.find()) assertTrue("page lacks " + w.group(1), html.contains("function " + w.group(1) + "("));
    }

    @Test
    public void settingActionsStorePreferences() throws Exception {
        File dir = TestGames.folder(GameDef.FNV);
        // Every setting action runs first, and the stored results are checked together afterwards.
        go("setpath_fnv_" + Uri.encode(dir.getPath()));
        go("mouse_150");
        go("mouse_trackpad");
        go("smart_hide_off");
        // The five numbers land as dynamic, width, height, zoom and step: 1 → true, 220, 140, 1 →
        // true, 6.
        go("touch_cfg_1_220_140_1_6");
        go("savelayout_" + Uri.encode("29+46:0.5,0.25,64::SNEAK"));
        // quality_ultra is stored as "high", and res_900 as 1600x900 with a scale of 85, as
        // asserted below.
        go("quality_ultra");
        go("res_900");
        // fose_off followed by toggle_fose leaves use_fose true.
        go("fose_off");
        go("toggle_fose");
        go("auto_reports_off");
        go("fx_terrain_on");
        // Opening the store for fo3 records fo3 as store_game and shows a dialog.
        go("nexus_open_fo3_" + Uri.encode("about:blank"));
        assertEquals(dir.getPath(), GameDef.FNV.gameDir(main));
        assertEquals("150", pref("wasteland", "look_sensitivity"));
        assertEquals("trackpad", pref("wasteland", "touch_mode"));
        assertEquals("false", pref("wasteland", "smart_hide"));
        assertEquals("{dynamic=true, height=140, step=6, width=220, zoom=true}",
                new TreeMap<>(main.getSharedPreferences("stick", 0).getAll()).toString());
        // The saved layout loads back, and encoding it again appends default fields to the key.
        assertEquals("29+46:0.5,0.25,64::SNEAK::1.0:0:0:1", ScreenKeyStore.encode(ScreenKeyStore.load(main)));
        assertEquals("high", pref("wasteland", "quality"));
        assertEquals("1600x900", pref("wasteland", "resolution"));
        assertEquals("85", pref("wasteland", "res_scale"));
        assertEquals("true", pref("wasteland", "use_fose"));
        assertEquals("false", pref("wasteland", "auto_reports"));
        assertEquals("true", pref("wasteland", "fx_terrain"));
        assertEquals("fo3", pref("wasteland", "store_game"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // gfx_auto answers with a toast and an fx state whose terrain is false, although
        // fx_terrain was switched on above.
        String js = go("gfx_auto");
        assertEquals("true", pref("wasteland", "gfx_auto"));
        assertTrue(js, js.contains("showToast(") && js.contains("__fdFxState({terrain:false"));
    }

    @Test
    public void screenActionsStartTheirActivities() {
        go("folder_fnv");
        // folder_fnv opens the system folder-tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started().getAction());
        // The picked tree is stored as the game's folder.
        shadowOf(main).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGames%2FFalloutNV")));
        // The stored folder is a file path ending in /Games/FalloutNV, derived from the picked
        // tree URI.
        assertTrue(GameDef.FNV.gameDir(main), GameDef.FNV.gameDir(main).endsWith("/Games/FalloutNV"));
        go("play_fo3"); // no folder yet: the picker
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started().getAction());
        // The game that is waiting for a folder is kept in pendingGame.
        assertEquals(GameDef.FO3, main.pendingGame);
        // Each pair is an action and the activity class it must start; container and
        // native_settings both open SettingsActivity.
        String[][] screens = {{"mods_fo3", ModManagerActivity.class.getName()}, {"saves_fnv", SavesActivity.class.getName()},
                {"container", SettingsActivity.class.getName()}, {"native_settings", SettingsActivity.class.getName()},
                {"native_graphics", GraphicsActivity.class.getName()}, {"native_controls", ControlsEditorActivity.class.getName()}};
        for (String[] s : screens) {
            go(s[0]);
            assertEquals(s[0], s[1], started().getComponent().getClassName());
        }
        go("mods_fo3");
        assertEquals("fo3", started().getStringExtra("game"));
        go("telegram");
        // telegram opens a fixed link as the started intent's data.
        assertEquals("https://t.me/sample_channel", started().getDataString());
        // A full web link is opened with ACTION_VIEW on the same URL.
        go("https://www.nexusmods.com/newvegas");
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.nexusmods.com/newvegas", web.getDataString());
        go("gamepad_editor");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void permissionActionsOpenTheSystemScreens() {
        shadowOf((AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With the all-files op set to MODE_ERRORED above, storage counts as not granted, so the
        // answer reports permStorage:0 and the all-files access screen opens.
        assertTrue(go("perm_storage").contains("permStorage:0"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started().getAction());
        // perm_audio requests a runtime permission with request code 1004 and reports permAudio:0.
        assertTrue(go("perm_audio").contains("permAudio:0"));
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);
        started(); // the permission request's own screen
        go("perm_notif");
        // perm_notif opens the battery-optimization exemption screen.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().getAction());
        go("perm_app_settings");
        Intent i = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        // The app's details screen is addressed by a package: URI.
        assertEquals("package:com.zalnonor", i.getDataString());
    }

    @Test
    public void queryActionsAnswerThroughThePagesFunctions() throws Exception {
        // chosen gives FNV a game folder; the extra plugin is meant to show up in the lists below.
        File dir = TestGames.chosen(main, GameDef.FNV);
        TestGames.write(new File(dir, "Data/My Mod.esp"), "x");
        // The whole sync answer is matched at once: paths, validity and DLC flags, permissions,
        // install progress and saved settings, as one object passed to __fdSyncNative.
        assertTrue(go("verify_fnv").matches("if\\(window\\.__fdSyncNative\\)window\\.__fdSyncNative\\(\\{fnvPath:'.*/FalloutNV',"
                + "fnvValid:1,fnvDlc:0,fo3Path:'',fo3Valid:0,fo3Dlc:0,engineReady:1,permStorage:1,permAudio:0,permNotif:0,"
                + "installState:\\d,installPct:\\d+,theme:'green',preset:'\\w+',res:'1280x720',fose:1,mouseSpeed:115,smartHide:1,"
                + "fnvAllMods:'.*',fnvActiveMods:'',fo3AllMods:'',fo3ActiveMods:'',fnvCover:'',fo3Cover:''\\}\\);"));
        String plugins = go("list_plugins_fnv");
        assertTrue(plugins, plugins.startsWith("if(window.__fdPluginsData)window.__fdPluginsData({\"files\":[")
                && plugins.contains("\"My Mod.esp\"") && plugins.endsWith("\"plugins\":\"\"});"));
        // The payload is written to Data/plugins.txt as is, with CRLF line ends; the sync answer
        // echoes it with \r\n escaped, and list_plugins returns it with plain \n.
        String sync = go("savemods_fnv_" + Uri.encode("FalloutNV.esm\r\nMy Mod.esp\r\n"));
        assertEquals("FalloutNV.esm\r\nMy Mod.esp\r\n", TestGames.read(new File(dir + "/Data/plugins.txt")));
        assertTrue(sync, sync.contains("fnvActiveMods:'FalloutNV.esm\\r\\nMy Mod.esp\\r\\n'"));
        assertTrue(go("list_plugins_fnv").endsWith("\"plugins\":\"FalloutNV.esm\\nMy Mod.esp\\n\"});"));
        // list_dir reports whether the folder is a New Vegas folder and lists its subfolders.
        String list = go("list_dir_" + Uri.encode(dir.getPath()));
        assertTrue(list, list.startsWith("if(window.__fdDirList)window.__fdDirList({\"path\":\"") && list.contains("\"hasFnv\":true")
                && list.contains("\"dirs\":[\"Data\"]"));
        assertTrue(go("device_info").startsWith("if(window.__fdDevice)window.__fdDevice({chip:'"));
        // With nothing switched on, fx_state reports all six effects as false.
        assertEquals("if(window.__fdFxState)window.__fdFxState({\"terrain\":false,\"shafts\":false,\"ao\":false,"
                + "\"clouds\":false,\"haze\":false,\"water\":false});", go("fx_state"));
        assertTrue(go("mod_report").startsWith("if(window.__fdModReport)window.__fdModReport({\"fnv\":{"));
        assertTrue(go("check_core_mods").startsWith("if(window.__fdModStoreStatus)window.__fdModStoreStatus({\"4gb_patch\":"));
    }

    @Test
    public void installEngineUnpacksTheEngineDataAndReportsDone() throws Exception {
        // installState is static, so it is reset to 0 here and an earlier install does not count.
        MainActivityHelper.installState = 0;
        assertTrue(go("install_engine").contains("__fdSyncNative("));
        // Up to 200 rounds of 20 ms, about four seconds, wait for the worker to reach state 3.
        for (int i = 0; i < 200 && MainActivityHelper.installState != 3; i++) Thread.sleep(20);
        assertTrue(new File(main.getFilesDir(), "engine/schemas/fnv/records.json").isFile());
        // onboarding then reports state 3 at 100%.
        assertTrue(go("onboarding").contains(",installState:3,installPct:100,"));
    }

    /** The page's own script, run in Nashorn over stand-in elements that keep what it sets. */
    private static ScriptEngine pageScript() throws Exception {
        ScriptEngine js = new NashornScriptEngineFactory().getScriptEngine();
        js.eval("var window = this, timers = [], location = {href: ''}, els = {}, listeners = {};"
                + "function setTimeout(f) { return timers.push(f); }"
                + "function clearTimeout(t) { if (t) timers[t - 1] = null; }"
                + "function El() { this.style = {}; this.dataset = {}; this.classList = {toggle: function () {}}; }"
                + "El.prototype.querySelectorAll = function () { return []; };"
                + "El.prototype.addEventListener = function () {};"
                + "El.prototype.appendChild = function (c) { return c; };"
                + "var document = {body: new El(), getElementById: function (id) { return els[id] || (els[id] = new El()); },"
                + " createElement: function () { return new El(); }, querySelectorAll: function () { return []; },"
                + " addEventListener: function (type, f) { listeners[type] = f; }};");
        String html = TestGames.read(new File("src/main/assets/ui/index.html"));
        // Takes the script between the first <script> and </script> tags; 8 is the length of
        // "<script>".
        js.eval(html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>")));
        return js;
    }

    /** Runs the page's pending timers and hands what they navigate to to the bridge, the answer to the page. */
    private void poll(ScriptEngine page) throws Exception {
        // href is cleared first, so a non-empty value afterwards comes from these timers;
        // splice(0) empties the queue so each timer runs once, and cleared slots are skipped.
        page.eval("location.href = ''; timers.splice(0).forEach(function (f) { if (f) f(); })");
        String href = page.eval("location.href").toString();
        // The scheme is stripped because go adds it back, and the bridge's answer is run in the
        // page.
        if (!href.isEmpty()) page.eval(go(href.substring("falloutpicker://".length())));
    }

    @Test
    public void thePageFollowsAnInstallToDoneAndShowsCustomCovers() throws Exception {
        MainActivityHelper.installState = 0;
        ScriptEngine page = pageScript();
        // This is the state before the install starts; it is handed to the page after the tap
        // below.
        String notStarted = go("onboarding");
        // A click whose target carries data-a install_engine; closest returns the target itself,
        // as with a click on the control.
        page.eval("listeners.click({target: {dataset: {a: 'install_engine'}, closest: function () { return this; }}})");
        assertEquals("falloutpicker://install_engine", page.eval("location.href"));
        go("install_engine");
        page.eval(notStarted); // the tap's answer, sent before the worker sets its state
        // Polls every 20 ms, up to 100 times, until the page shows done.
        for (int i = 0; i < 100 && !"done (100%)".equals(page.eval("els.install.textContent")); i++) {
            Thread.sleep(20);
            poll(page);
        }
        assertEquals("done (100%)", page.eval("els.install.textContent"));
        // No live timers remain, so the page stops polling once the install is done.
        assertEquals(true, page.eval("timers.filter(Boolean).length === 0"));

        File cover = SettingsActivity.coverFile(main, GameDef.FNV);
        TestGames.write(cover, "png");
        page.eval(go("onboarding"));
        assertEquals(false, page.eval("els.fnvCover.hidden"));
        // The cover URL ends with ?lastModified, so a changed file gives a new URL.
        assertEquals(Uri.fromFile(cover) + "?" + cover.lastModified(), page.eval("els.fnvCover.src"));
        // FO3 has no cover file, so its image stays hidden.
        assertEquals(true, page.eval("els.fo3Cover.hidden"));
    }

    @Test
    public void aFolderWhosePathHoldsQuoteAndBackslashIsValidated() throws Exception {
        // The folder is renamed to a name that holds an apostrophe and a backslash.
        File made = TestGames.folder(GameDef.FO3), dir = new File(made.getParentFile(), "it's \\ F3");
        assertTrue(made.renameTo(dir));
        TestGames.write(new File(dir, "Data/Zeta.esm"), "x");
        String js = go("setpath_fo3_" + Uri.encode(dir.getPath()));
        // In the answer the apostrophe is escaped as \' and the backslash is doubled, so the
        // JavaScript string literal stays intact.
        assertTrue(js, js.contains("it\\'s \\\\ F3',fo3Valid:1,fo3Dlc:1,"));
    }

    @Test
    public void blueThemeTintsTheAppBlue() throws Exception {
        // theme_blue changes the stored accent, the theme in the sync answer and the static Ui.FG,
        // and screen key tint 0 follows FG.
        String js = go("theme_blue");
        assertEquals("blue", Ui.accent(main));
        assertTrue(js.contains("theme:'blue'"));
        assertEquals(0xFF4CB4F4, Ui.FG);
        assertEquals(Ui.FG, ScreenKeyStore.tint(main, 0));
        // theme_green puts FG back to the first accent color.
        go("theme_green");
        assertEquals(Ui.ACCENT_COLORS[0], Ui.FG);
    }
}
