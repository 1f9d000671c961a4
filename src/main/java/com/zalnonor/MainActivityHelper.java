/*
 * Runs the first-run engine download on a background thread and drives the WebView front end: it
 * creates or resumes the bridge WebView, pushes a snapshot of game paths, permissions, settings,
 * mods and covers to the page as one JavaScript call, and installs a default on-screen key layout
 * once. accept is the entry point: it sends an activity to attachOrSync and a layout to
 * setupSplashLogo. run only works after startInstall has stored the activity in sActivity. The
 * install thread writes the static install fields, and syncToJs reads them into each snapshot.
 */
package com.zalnonor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.GameFiles;
import com.zalnonor.input.ScreenKey;
import com.zalnonor.input.ScreenKeyStore;
import com.zalnonor.runtime.ModManager;
import com.zalnonor.util.Prefs;
import com.zalnonor.util.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/** Background engine-download runner for first-run setup, and WebView/JS bridge. */
public class MainActivityHelper implements FalloutEngine.Progress, Runnable, Consumer {

    // ───────────────────── Background engine-download runner ─────────────────────
    public static int installPct;
    public static int installState;          // 1 while installing, 3 when finished, 0 after a failure
    /**
     * Handed from startInstall to the install thread, because run takes no arguments.
     */
    public static MainActivity sActivity;

    /**
     * Each call starts a fresh thread on a new instance; the activity reaches it only through the
     * static sActivity.
     */
    public static void startInstall(MainActivity a) {
        sActivity = a;
        new Thread(new MainActivityHelper()).start();
    }

    /**
     * Progress goes 10 at start, then 100 with state 3 on success, or back to 0 with state 0 when
     * ensureEngineData throws.
     */
    @Override public void run() {
        MainActivity a = sActivity;
        if (a == null) return;
        installState = 1; installPct = 10;
        try {
            FalloutEngine.ensureEngineData(a);
        } catch (IOException e) {
            installState = 0; installPct = 0; return;
        }
        // The onboarding flag is written before state becomes 3, so a snapshot that reports
        // "finished" comes after the flag has been recorded.
        Prefs.get(a).edit().putBoolean("onboarded_v2", true).apply();
        installPct = 100; installState = 3;
    }

    /**
     * Halves the stage percentage and shifts it into one part of the bar. For example, pct 60
     * gives 5+30=35 in any state but 2, and 55+30=85 in state 2; pct 100 in state 2 gives 105,
     * capped to 99.
     */
    @Override public void on(String stage, int pct) {
        // progress fills half of the bar; state 2 uses the upper half, capped at 99
        if (installState != 2) installPct = 5 + (pct >> 1);
        else installPct = Math.min(99, 55 + (pct >> 1));
    }

    // ───────────────────── WebView bridge ─────────────────────

    static String jsEsc(String s) {
        // Null becomes an empty string, so callers can append the result straight into a
        // single-quoted JS literal.
        if (s == null) return "";
        // Backslashes are doubled first; otherwise the backslashes added for quotes and newlines
        // would be doubled again. For example, a'b becomes a\'b.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    public static String getSafeGamePath(MainActivity a, GameDef g) {
        String p = g.gameDir(a);
        // Only backslashes and single quotes are escaped, which is enough for the path to sit
        // inside the page's quoted literal.
        return (p == null ? "" : p).replace("\\", "\\\\").replace("'", "\\'");
    }
    public static int isGameValid(GameDef g, String p) {
        // An empty path reports 0 without touching the file system; otherwise the path is
        // validated and 1 means the check passed.
        return 0 >= p.length() ? 0 : GameFiles.validate(g, new File(p)).ok() ? 1 : 0;
    }
    public static int getGameDlcs(GameDef g, String p) {
        // Counts the DLCs that validation found, or 0 for an empty path.
        return 0 >= p.length() ? 0 : GameFiles.validate(g, new File(p)).dlcs.size();
    }
    public static int isStorageGranted() { return Environment.isExternalStorageManager() ? 1 : 0; }
    public static int isPermGranted(MainActivity a, String perm) {
        return PackageManager.PERMISSION_GRANTED == a.checkSelfPermission(perm) ? 1 : 0;
    }

    /** The game's custom cover for the page, changing when the file is replaced; empty when there is none. */
    static String coverUrl(Context a, GameDef g) {
        File f = SettingsActivity.coverFile(a, g);
        // The modification time goes into the query string. jsEsc makes the URL fit a quoted JS
        // literal.
        return f.isFile() ? jsEsc(Uri.fromFile(f) + "?" + f.lastModified()) : "";
    }

    public static void syncToJs(MainActivity a, WebView wv) {
        // The call only runs if the page has already defined its sync hook, so an evaluation
        // before the page script loads does nothing.
        StringBuilder b = new StringBuilder("if(window.__fdSyncNative)window.__fdSyncNative({fnvPath:'");
        SharedPreferences p = Prefs.get(a);
        GameDef fnvDef = GameDef.FNV;
        // Two forms of each directory are needed: the escaped one goes into the JS text, and the
        // raw one, with null turned into an empty string, is used for file checks.
        String fnvPath = getSafeGamePath(a, fnvDef), fnvDir = Objects.toString(fnvDef.gameDir(a), "");
        b.append(fnvPath).append("',fnvValid:").append(isGameValid(fnvDef, fnvDir))
         .append(",fnvDlc:").append(getGameDlcs(fnvDef, fnvDir));
        GameDef fo3Def = GameDef.FO3;
        String fo3Path = getSafeGamePath(a, fo3Def), fo3Dir = Objects.toString(fo3Def.gameDir(a), "");
        b.append(",fo3Path:'").append(fo3Path).append("',fo3Valid:").append(isGameValid(fo3Def, fo3Dir))
         .append(",fo3Dlc:").append(getGameDlcs(fo3Def, fo3Dir));
        b.append(",engineReady:").append(FalloutEngine.ready(a) ? 1 : 0);
        b.append(",permStorage:").append(isStorageGranted());
        b.append(",permAudio:").append(isPermGranted(a, android.Manifest.permission.RECORD_AUDIO));
        // The permNotif key carries whether the app is exempt from battery optimizations.
        b.append(",permNotif:").append(((PowerManager)a.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(a.getPackageName()) ? 1 : 0);
        b.append(",installState:").append(installState).append(",installPct:").append(installPct);
        b.append(",theme:'").append(Ui.accent(a));
        String preset = p.getString("quality", "auto");
        // A stored "auto" is replaced by the engine's chosen quality level in lower case, so the
        // page always gets a concrete preset name.
        if ("auto".equals(preset)) preset = FalloutEngine.quality(a).name().toLowerCase(Locale.ROOT);
        b.append("',preset:'").append(preset);
        b.append("',res:'").append(p.getString("resolution", "1280x720"));
        b.append("',fose:").append(p.getBoolean("use_fose", true) ? 1 : 0);
        b.append(",mouseSpeed:").append(p.getInt("look_sensitivity", 115));
        b.append(",smartHide:").append(p.getBoolean("smart_hide", true) ? 1 : 0);

        // Mod lists may hold any characters, so they go through jsEsc, unlike the pref values
        // around them.
        b.append(",fnvAllMods:'").append(jsEsc(ModManager.listMods(fnvDef.gameDir(a))));
        b.append("',fnvActiveMods:'").append(jsEsc(ModManager.readPlugins(fnvDef.gameDir(a))));
        b.append("',fo3AllMods:'").append(jsEsc(ModManager.listMods(fo3Def.gameDir(a))));
        b.append("',fo3ActiveMods:'").append(jsEsc(ModManager.readPlugins(fo3Def.gameDir(a))));
        b.append("',fnvCover:'").append(coverUrl(a, fnvDef)).append("',fo3Cover:'").append(coverUrl(a, fo3Def)).append("'});");
        wv.evaluateJavascript(b.toString(), null);
    }

    // ────────────── native-asset extraction + default layout ──────────────

    public static String iconForCode(int code) {
        switch (code) {
            case 272: return "ctrl_shoot_lmb.png";
            case 273: return "ctrl_scope_rmb.png";
            case 18:  return "ctrl_use_e.png";
            case 57:  return "ctrl_jump_space.png";
            case 19:  return "ctrl_reload_r.png";
            case 41:  return "ctrl_console_tilde.png";
            case 44:  return "ctrl_grab_z.png";
            case 47:  return "ctrl_vats_v.png";
            case 29:  return "pip_sneak_ctrl.png";
            case 58:  return "ctrl_run_capslock.png";
            case 15:  return "ctrl_pipboy_tab.png";
            case 33:  return "ctrl_camera_f.png";
            case 1:   return "fc_terminal.png";
            case 63:  return "pip_platinum_chip.png";
            case 67:  return "pip_geck.png";
            case 28:  return "ctrl_enter.png";
            default:  return "";
        }
    }

    public static void applyLayoutString(Context ctx, String layout) {
        // An empty decode result leaves the saved layout untouched.
        List<ScreenKey> keys = ScreenKeyStore.decode(layout);
        if (!keys.isEmpty()) ScreenKeyStore.save(ctx, keys);
    }

    public static void extractIcon(MainActivity a, String name) throws IOException {
        // Icons are copied from assets into files/screenkeys; mkdirs does nothing when the folder
        // already exists.
        File dir = new File(a.getFilesDir(), "screenkeys");
        dir.mkdirs();
        File f = new File(dir, name);
        InputStream is = a.getAssets().open("screenkeys/" + name);
        FileOutputStream fos = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
        is.close(); fos.close();
    }

    public static void setupScreenKeys(MainActivity a) throws IOException {
        // The tint is applied on every call; only the icon copy and layout below are guarded by
        // the flag.
        ScreenKeyStore.setTint(a, Ui.FG);
        SharedPreferences p = Prefs.get(a);
        // The flag is set only after the layout is applied. If any extraction throws, it stays
        // unset and the whole setup runs again on the next call.
        if (p.getBoolean("fd_layout_v1131", false)) return;

        extractIcon(a, "ctrl_shoot_lmb.png"); extractIcon(a, "ctrl_scope_rmb.png");
        extractIcon(a, "ctrl_use_e.png"); extractIcon(a, "ctrl_jump_space.png");
        extractIcon(a, "ctrl_reload_r.png"); extractIcon(a, "ctrl_vats_v.png");
        extractIcon(a, "pip_sneak_ctrl.png"); extractIcon(a, "ctrl_run_capslock.png");
        extractIcon(a, "ctrl_pipboy_tab.png"); extractIcon(a, "ctrl_camera_f.png");
        extractIcon(a, "fc_terminal.png"); extractIcon(a, "pip_platinum_chip.png");
        extractIcon(a, "pip_geck.png"); extractIcon(a, "ctrl_console_tilde.png");
        extractIcon(a, "ctrl_enter.png"); extractIcon(a, "ctrl_grab_z.png");

        // Entries are separated by semicolons. Each starts with a key code, or several joined by
        // '+', followed by colon-separated fields. The icon names match the files extracted above
        // and the names iconForCode returns.
        String layout = "17+0+32+0+31+0+30+0:0.13,0.70,104::WASD::0.88:6:0:1;" +
            "272:0.90,0.62,76:::ctrl_shoot_lmb.png:0.90:2:0:0;" +
            "273:0.92,0.34,54:::ctrl_scope_rmb.png:0.85:2:0:0;" +
            "18:0.75,0.84,54:::ctrl_use_e.png:0.85:2:0:0;" +
            "28:0.87,0.85,52:::ctrl_enter.png:0.88:2:0:0;" +
            "57:0.77,0.54,52:::ctrl_jump_space.png:0.85:2:0:0;" +
            "19:0.64,0.85,48:::ctrl_reload_r.png:0.85:2:0:0;" +
            "44:0.53,0.85,48:::ctrl_grab_z.png:0.85:2:0:0;" +
            "47:0.65,0.63,52:::ctrl_vats_v.png:0.88:2:0:0;" +
            "29:0.06,0.40,48::SNEAK:pip_sneak_ctrl.png:0.82:2:1:1;" +
            "58:0.06,0.24,44:::ctrl_run_capslock.png:0.78:2:1:0;" +
            "15:0.94,0.11,52:::ctrl_pipboy_tab.png:0.88:2:0:0;" +
            "33:0.84,0.11,44:::ctrl_camera_f.png:0.82:2:0:0;" +
            "1:0.125,0.11,44:::fc_terminal.png:0.85:2:0:0;" +
            "63:0.20,0.11,42::SAVE:pip_platinum_chip.png:0.80:2:0:1;" +
            "67:0.275,0.11,42::LOAD:pip_geck.png:0.80:2:0:1;" +
            "41:0.745,0.11,42::CONSOLE:ctrl_console_tilde.png:0.80:2:0:1";
        applyLayoutString(a, layout);
        p.edit().putBoolean("fd_layout_v1131", true).apply();
    }

    public static void attachOrSync(MainActivity a) throws IOException {
        // view id of the bridge WebView
        View existing = a.findViewById(2131457911);
        if (existing != null) {
            WebView wv = (WebView) existing;
            // The launching flag is consumed here, so one launch pauses the page once. The next
            // call takes the resume path.
            if (a.launching) {
                a.launching = false;
                wv.evaluateJavascript("if(window.onNativeActivityPause)window.onNativeActivityPause();", null);
                wv.onPause();
            } else {
                // On resume, accent and key layout are reapplied before the page gets a fresh
                // snapshot, so syncToJs reports the current state.
                Ui.applyAccent(a);
                setupScreenKeys(a);
                wv.onResume();
                syncToJs(a, wv);
            }
            return;
        }

        WebView wv = new WebView(a);
        wv.setId(2131457911);
        wv.setBackgroundColor(Color.BLACK);
        WebSettings st = wv.getSettings();
        // The page loads from android_asset with file access enabled, so it can show local files
        // such as the cover URLs sent by syncToJs.
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setAllowFileAccess(true);
        st.setAllowContentAccess(true);
        st.setAllowFileAccessFromFileURLs(true);
        st.setAllowUniversalAccessFromFileURLs(true);
        st.setMediaPlaybackRequiresUserGesture(false);
        // The bridge client receives both the activity and this WebView.
        wv.setWebViewClient(new PipBoyBridge(a, wv));
        Ui.applyAccent(a);
        setupScreenKeys(a);
        a.setContentView(wv);
        // setContentView comes before loadUrl, so the WebView is attached and findable by id
        // before its page starts loading.
        wv.loadUrl("file:///android_asset/ui/index.html");
    }

    public static void setupSplashLogo(LinearLayout col) throws IOException {
        Context ctx = col.getContext();
        InputStream ls = ctx.getAssets().open("art/logo_fallout_droid.png");
        // The stream is closed only after decoding, since decodeStream reads from it.
        Bitmap logo = BitmapFactory.decodeStream(ls);
        ls.close();
        ImageView iv = new ImageView(ctx);
        iv.setImageBitmap(logo);
        iv.setAdjustViewBounds(true);
        // Adjusting view bounds keeps the logo's aspect ratio within the 420dp width.
        col.addView(iv, new LinearLayout.LayoutParams(Ui.dp(ctx, 420.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // Attaches or syncs the WebView for an activity, otherwise adds the splash logo to the layout.
    @Override
    public void accept(Object o) {
        // Consumer.accept cannot throw checked exceptions, so IOException from either branch is
        // wrapped in a RuntimeException. Runtime exceptions, including the ClassCastException from
        // an argument that is neither type, pass through unchanged.
        try {
            if (o instanceof MainActivity) attachOrSync((MainActivity) o);
            else setupSplashLogo((LinearLayout) o);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
