/*
 * Routes navigations from the Pip-Boy WebView either to the system or to native actions, and
 * answers the page by calling global JS functions through evaluateJavascript. Both
 * shouldOverrideUrlLoading overloads pass the URL to safeHandle, which wraps handleUrl so any
 * exception is logged and the navigation is still consumed. handleUrl strips the scheme, then
 * checks the action against fixed names and prefixes in order, and the first match wins. Most
 * branches write Prefs, open a screen or installer, and then call MainActivityHelper.syncToJs so
 * the page sees the new state. onPageFinished pushes that same state after every page load.
 */
package com.zalnonor;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalnonor.controls.ControlsEditorActivity;
import com.zalnonor.controls.GamepadEditor;
import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.DeviceProfile;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.GraphicsActivity;
import com.zalnonor.game.GraphicsSettings;
import com.zalnonor.mods.ModManagerActivity;
import com.zalnonor.runtime.CoreModInstaller;
import com.zalnonor.runtime.ModManager;
import com.zalnonor.runtime.NexusInAppBrowser;
import com.zalnonor.saves.SavesActivity;
import com.zalnonor.util.CrashLog;
import com.zalnonor.util.Prefs;
import com.zalnonor.util.Ui;

import java.io.IOException;

import org.json.JSONException;

/**
 * Bridge между WebView (Pip-Boy) и нативным кодом. Каждый внутрен­ний URL
 * intercepted в {@link #shouldOverrideUrlLoading} и превращается в action.
 *
 * Префикс {@code falloutpicker://} — наши команды, прочее — http(s) наружу.
 */
public class PipBoyBridge extends WebViewClient {

    /**
     * Host activity: the source of every Intent, permission request and Prefs lookup, and the
     * object whose fields and methods the play/folder actions drive.
     */
    private final MainActivity activity;
    /**
     * WebView that receives all JS replies; handleUrl writes to this field, not to the view passed
     * into the callbacks.
     */
    private final WebView webView;

    /**
     * Built once per WebView; holds no state besides these two references.
     */
    public PipBoyBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    // Открывает экран (моды / сохранения) для указанной игры.
    private void openGameScreen(Class<?> cls, String gameId) {
        // The game is passed as a plain string id, "fnv" or "fo3", under the extra "game".
        Intent i = new Intent(activity, cls);
        i.putExtra("game", gameId);
        activity.startActivity(i);
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it. It returns
     * false only for a null URL or a scheme that is neither http(s) nor falloutpicker, and then
     * the WebView loads the page itself.
     */
    public boolean handleUrl(String url) throws JSONException, IOException {
        final MainActivity a = activity;
        final WebView wv = webView;
        if (url == null) return false;
        // The prefix "http" covers https too; the link opens in an external ACTION_VIEW app, and
        // the page stays put.
        if (url.startsWith("http")) {
            // Внешние ссылки отдаём системе.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); return true;
        }
        if (!url.startsWith("falloutpicker://")) return false;
        String action = url.substring(16);

        if (action.equals("play_fnv")) { a.onPlay(GameDef.FNV); return true; }
        if (action.equals("play_fo3")) { a.onPlay(GameDef.FO3); return true; }
        // pendingGame is assigned before pickGameDir runs, so the chosen game is already recorded
        // when the picker starts.
        if (action.equals("folder_fnv")) { a.pendingGame = GameDef.FNV; a.pickGameDir(); return true; }
        if (action.equals("folder_fo3")) { a.pendingGame = GameDef.FO3; a.pickGameDir(); return true; }
        // Verification here only pushes the current state back to the page; no check runs in this
        // class.
        if (action.equals("verify_fnv")) { MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("verify_fo3")) { MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("mods_fnv")) { openGameScreen(ModManagerActivity.class, "fnv"); return true; }
        if (action.equals("mods_fo3")) { openGameScreen(ModManagerActivity.class, "fo3"); return true; }
        if (action.equals("saves_fnv")) { openGameScreen(SavesActivity.class, "fnv"); return true; }
        if (action.equals("saves_fo3")) { openGameScreen(SavesActivity.class, "fo3"); return true; }
        // The all-files settings screen opens only while access is not yet granted; state is
        // synced either way, so the page may get the old value until it asks again.
        if (action.equals("perm_storage")) {
            if (!Environment.isExternalStorageManager()) {
                a.startActivity(new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + a.getPackageName())));
            }
            MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("perm_audio")) {
            // RECORD_AUDIO is requested only when isPermGranted returns 0; the outcome arrives in
            // the activity's permission callback with request code 1004.
            if (MainActivityHelper.isPermGranted(a, Manifest.permission.RECORD_AUDIO) == 0)
                a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1004);
            MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("perm_notif")) {
            // Opens the system prompt to exempt this package from battery optimizations.
            a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + a.getPackageName())));
            MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("install_engine")) { MainActivityHelper.startInstall(a); MainActivityHelper.syncToJs(a, wv); return true; }

        if (action.equals("telegram")) { a.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://t.me/sample_channel"))); return true; }
        if (action.equals("onboarding")) { MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("perm_app_settings")) {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName()))); return true; }
        // savelayout_<encoded>: JS присылает раскладку для сохранения.
        if (action.startsWith("savelayout_")) {
            // 11 is the length of "savelayout_"; the rest is URL-decoded, so "savelayout_a%20b"
            // gives the spec "a b".
            String spec = Uri.decode(action.substring(11));
            MainActivityHelper.applyLayoutString(a, spec);
            return true;
        }
        // ── Моды: сохранить очерёдность плагинов ──────────
        if (action.startsWith("savemods_fnv_")) {
            // 13 is the length of "savemods_fnv_"; the decoded plugin order is written into that
            // game's directory.
            ModManager.savePlugins(GameDef.FNV.gameDir(a), Uri.decode(action.substring(13)));
            MainActivityHelper.syncToJs(a, wv); return true;
        }
        if (action.startsWith("savemods_fo3_")) {
            ModManager.savePlugins(GameDef.FO3.gameDir(a), Uri.decode(action.substring(13)));
            MainActivityHelper.syncToJs(a, wv); return true;
        }
        // Автонастройка графики при следующем запуске игры; эффекты в UI гасим.
        if (action.equals("gfx_auto")) {
            // apply() saves asynchronously; the page is then told that all six effects are off,
            // matching the keys read by fx_state.
            Prefs.get(a).edit().putBoolean("gfx_auto", true).apply();
            wv.evaluateJavascript("if(window.showToast)showToast('Graphics will be configured for this phone the next time the game starts');"
                    + "if(window.__fdFxState)window.__fdFxState({terrain:false,shafts:false,ao:false,clouds:false,haze:false,water:false});", null);
            return true;
        }
        // fx_<имя>_on/off — свитч эффекта. Запоминаем явный выбор и
        // сбрасываем gpu_safe_level.
        if (action.startsWith("fx_") && !action.equals("fx_state")) {
            // fx_state is excluded above so it reaches its own branch below. "fx_shafts_on" splits
            // into [fx, shafts, on] and stores fx_shafts=true. A name containing an underscore
            // gives more than three parts, and nothing is saved.
            String[] f = action.split("_"); // fx, <name>, on/off
            if (f.length == 3)
                Prefs.get(a).edit().putBoolean("fx_" + f[1], f[2].equals("on"))
                        .remove("gpu_safe_level").apply();
            return true;
        }
        // The flag is true only for the _on variant; this key defaults to true when device_info
        // reads it.
        if (action.equals("auto_reports_on") || action.equals("auto_reports_off")) {
            Prefs.get(a).edit().putBoolean("auto_reports",
                    action.endsWith("_on")).apply();
            return true;
        }
        if (action.equals("device_info")) {
            // Отдаём данные телефона в Pip-Boy.
            String chip = DeviceProfile.chipName().replace("'", "");
            String gpu = DeviceProfile.gpuName();
            String cls = DeviceProfile.autoQuality(a).name();
            // Reports count as enabled until the user has turned them off.
            boolean reports = Prefs.get(a).getBoolean("auto_reports", true);
            wv.evaluateJavascript("if(window.__fdDevice)window.__fdDevice("
                    + "{chip:'" + chip + "',gpu:'" + gpu + "',cls:'" + cls + "',reports:" + reports + "});",
                    null);
            return true;
        }
        if (action.equals("fx_state")) {
            // Builds a JSON object such as {"terrain":false,...,"water":true} from the six fx_
            // prefs, with each one defaulting to false.
            StringBuilder sb = new StringBuilder("{");
            String[] keys = {"terrain", "shafts", "ao", "clouds", "haze", "water"};
            for (String f : keys) {
                sb.append('"').append(f).append("\":").append(Prefs.get(a).getBoolean("fx_" + f, false)).append(',');
            }
            // Drops the trailing comma left after the last key; the key list is never empty, so
            // there is always one to drop.
            sb.setLength(sb.length() - 1);
            wv.evaluateJavascript("if(window.__fdFxState)window.__fdFxState(" + sb.append('}') + ");", null);
            return true;
        }
        if (action.equals("mod_report")) {
            // The report text is placed straight into the call as a JS expression, so it must be a
            // valid literal.
            wv.evaluateJavascript("if(window.__fdModReport)window.__fdModReport("
                    + FalloutEngine.modReportJson(a) + ");", null);
            return true;
        }
        if (action.equals("check_core_mods")) {
            wv.evaluateJavascript("if(window.__fdModStoreStatus)window.__fdModStoreStatus("
                    + CoreModInstaller.check(GameDef.FNV.gameDir(a)) + ");", null);
            return true;
        }
        if (action.startsWith("install_core_")) {
            // 13 is the length of "install_core_"; the id is passed undecoded to the installer.
            String id = action.substring(13);
            String result = CoreModInstaller.install(a, GameDef.FNV.gameDir(a), id);
            // The second argument true goes along with an install result, while check_core_mods
            // sends the status alone.
            wv.evaluateJavascript("if(window.__fdModStoreStatus)window.__fdModStoreStatus(" + result + ",true);", null);
            MainActivityHelper.syncToJs(a, wv);
            return true;
        }
        // install_url_<game>_<encoded-url> — прямое скачивание мода по URL.
        if (action.startsWith("install_url_")) {
            // For "install_url_fo3_<enc>", the payload "fo3_<enc>" selects FO3, and the part after
            // the prefix is decoded to get the download URL.
            String payload = action.substring("install_url_".length());
            GameDef g = storeGame(payload);
            String dlUrl = Uri.decode(stripGame(payload));
            NexusInAppBrowser.startDirectDownload(a, wv, g.gameDir(a), dlUrl);
            return true;
        }
        if (action.startsWith("nexus_open_")) {
            String payload = action.substring("nexus_open_".length());
            GameDef g = storeGame(payload);
            // Save the chosen storefront, then open Nexus.
            Prefs.get(a).edit().putString("store_game", g.id).apply();
            NexusInAppBrowser.open(a, wv, g.gameDir(a), Uri.decode(stripGame(payload)));
            return true;
        }
        if (action.startsWith("list_dir_")) {
            // The whole remainder is a URL-encoded directory path with no game prefix.
            String dir = Uri.decode(action.substring("list_dir_".length()));
            wv.evaluateJavascript("if(window.__fdDirList)window.__fdDirList("
                    + CoreModInstaller.listDirJson(dir) + ");", null);
            return true;
        }
        if (action.startsWith("import_zip_")) {
            String payload = action.substring("import_zip_".length());
            GameDef g = storeGame(payload);
            // The game prefix is removed before decoding, so the local zip path is passed on as
            // the remaining decoded text.
            NexusInAppBrowser.startLocalZipInstall(a, wv, g.gameDir(a), Uri.decode(stripGame(payload)));
            return true;
        }
        if (action.equals("list_plugins_fnv")) {
            wv.evaluateJavascript("if(window.__fdPluginsData)window.__fdPluginsData("
                    + CoreModInstaller.listPluginsJson(GameDef.FNV.gameDir(a)) + ");", null);
            return true;
        }
        if (action.equals("list_plugins_fo3")) {
            wv.evaluateJavascript("if(window.__fdPluginsData)window.__fdPluginsData("
                    + CoreModInstaller.listPluginsJson(GameDef.FO3.gameDir(a)) + ");", null);
            return true;
        }
        if (action.startsWith("touch_cfg_")) {
            // The configuration text is passed on raw, without Uri.decode.
            CoreModInstaller.saveTouchCfg(a, action.substring("touch_cfg_".length()));
            return true;
        }
        // ── Нативные экраны настроек ──
        if (action.equals("container")) {
            // Both "container" and "native_settings" open the same SettingsActivity.
            a.startActivity(new Intent(a, SettingsActivity.class));
            return true;
        }
        if (action.equals("native_graphics")) {
            a.startActivity(new Intent(a, GraphicsActivity.class));
            return true;
        }
        if (action.equals("native_controls")) {
            a.startActivity(new Intent(a, ControlsEditorActivity.class));
            return true;
        }
        if (action.equals("native_settings")) {
            a.startActivity(new Intent(a, SettingsActivity.class));
            return true;
        }
        if (action.equals("gamepad_editor")) {
            GamepadEditor.show(a);
            return true;
        }
        if (action.equals("share_logs")) {
            SettingsActivity.shareLastLogs(a);
            return true;
        }
        if (action.equals("toggle_fose")) {
            // With no stored value the flag counts as true, so the first toggle turns it off;
            // commit() writes synchronously before the sync.
            Prefs.get(a).edit().putBoolean("use_fose", !Prefs.get(a).getBoolean("use_fose", true)).commit();
            MainActivityHelper.syncToJs(a, wv); return true;
        }
        if (action.equals("fose_on")) {
            Prefs.get(a).edit().putBoolean("use_fose", true).commit();
            MainActivityHelper.syncToJs(a, wv); return true;
        }
        if (action.equals("fose_off")) {
            Prefs.get(a).edit().putBoolean("use_fose", false).commit();
            MainActivityHelper.syncToJs(a, wv); return true;
        }
        // Пресеты графики/разрешения/облика.
        if (action.equals("quality_low"))    { Prefs.get(a).edit().putString("quality", "low").commit();  GraphicsSettings.resetToPreset(a); MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("quality_medium")) { Prefs.get(a).edit().putString("quality", "medium").commit(); GraphicsSettings.resetToPreset(a); MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("quality_high"))   { Prefs.get(a).edit().putString("quality", "high").commit(); GraphicsSettings.resetToPreset(a); MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("quality_ultra"))  { Prefs.get(a).edit().putString("quality", "high").commit(); GraphicsSettings.resetToPreset(a); MainActivityHelper.syncToJs(a, wv); return true; }
        // Each resolution is stored with its render scale: 1280x720 with 75, 1600x900 with 85 and
        // 1920x1080 with 100.
        if (action.equals("res_720")) {
            Prefs.get(a).edit().putString("resolution", "1280x720").putInt("res_scale", 75).commit();
            MainActivityHelper.syncToJs(a, wv);
            return true;
        }
        if (action.equals("res_900")) {
            Prefs.get(a).edit().putString("resolution", "1600x900").putInt("res_scale", 85).commit();
            MainActivityHelper.syncToJs(a, wv);
            return true;
        }
        if (action.equals("res_1080")) {
            Prefs.get(a).edit().putString("resolution", "1920x1080").putInt("res_scale", 100).commit();
            MainActivityHelper.syncToJs(a, wv);
            return true;
        }
        if (action.equals("res_native")) {
            Prefs.get(a).edit().putString("resolution", "1920x1080").putInt("res_scale", 100).commit();
            MainActivityHelper.syncToJs(a, wv);
            return true;
        }
        // These spelled-out names store the same pairs as res_720, res_900 and res_1080 above.
        if (action.equals("res_1280x720"))  { Prefs.get(a).edit().putString("resolution", "1280x720").putInt("res_scale", 75).commit(); MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("res_1600x900"))  { Prefs.get(a).edit().putString("resolution", "1600x900").putInt("res_scale", 85).commit(); MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("res_1920x1080")) { Prefs.get(a).edit().putString("resolution", "1920x1080").putInt("res_scale", 100).commit(); MainActivityHelper.syncToJs(a, wv); return true; }
        // After the accent is saved, the activity's accent and screen keys are applied again so
        // native views match the page.
        if (action.equals("theme_green"))  { Prefs.get(a).edit().putString("accent", "green").commit();  Ui.applyAccent(a); MainActivityHelper.setupScreenKeys(a); MainActivityHelper.syncToJs(a, wv); return true; }
        // The amber theme is stored under the accent value "orange".
        if (action.equals("theme_amber"))  { Prefs.get(a).edit().putString("accent", "orange").commit(); Ui.applyAccent(a); MainActivityHelper.setupScreenKeys(a); MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("theme_blue"))   { Prefs.get(a).edit().putString("accent", "blue").commit();   Ui.applyAccent(a); MainActivityHelper.setupScreenKeys(a); MainActivityHelper.syncToJs(a, wv); return true; }
        if (action.equals("theme_white"))  { Prefs.get(a).edit().putString("accent", "white").commit();  Ui.applyAccent(a); MainActivityHelper.setupScreenKeys(a); MainActivityHelper.syncToJs(a, wv); return true; }

        // Touch mode changes are saved without a sync back to the page.
        if (action.equals("mouse_direct"))   { Prefs.get(a).edit().putString("touch_mode", "direct").commit(); return true; }
        if (action.equals("mouse_trackpad")) { Prefs.get(a).edit().putString("touch_mode", "trackpad").commit(); return true; }
        if (action.equals("smart_hide_on") || action.equals("smart_hide_off")) {
            Prefs.get(a).edit().putBoolean("smart_hide", action.endsWith("_on")).commit();
            return true;
        }
        if (action.equals("mouse_auto"))     { Prefs.get(a).edit().putString("touch_mode", "auto").commit();   return true; }

        if (action.startsWith("setpath_fnv_")) {
            // 12 is the length of "setpath_fnv_"; the decoded path is stored under the game's own
            // directory key.
            Prefs.get(a).edit().putString(GameDef.FNV.dirKey(), Uri.decode(action.substring(12))).commit();
            MainActivityHelper.syncToJs(a, wv); return true;
        }
        if (action.startsWith("setpath_fo3_")) {
            Prefs.get(a).edit().putString(GameDef.FO3.dirKey(), Uri.decode(action.substring(12))).commit();
            MainActivityHelper.syncToJs(a, wv); return true;
        }
        // Catch-all for mouse_ actions, so mouse_direct, mouse_trackpad and mouse_auto must stay
        // above it. "mouse_40" stores a sensitivity of 40, and non-numeric text throws
        // NumberFormatException, which safeHandle catches.
        if (action.startsWith("mouse_")) {
            int s = Integer.parseInt(action.substring(6));
            Prefs.get(a).edit().putInt("look_sensitivity", s).commit();
            MainActivityHelper.syncToJs(a, wv); return true;
        }
        // An unknown falloutpicker action is still consumed, so the WebView never tries to load
        // the custom scheme.
        return true;
    }

    /**
     * Runs after every page load, including reloads, so a fresh page always gets the current
     * state.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // Сразу отправляем текущее состояние в JS
        MainActivityHelper.syncToJs(activity, view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Form that receives a WebResourceRequest; its Uri is turned back into a string so both
        // overloads share one path.
        return safeHandle(req.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older form that receives the raw URL string, routed through the same guard.
        return safeHandle(url);
    }

    /**
     * Защита: ошибка в обработчике действия не должна уронить приложение.
     * Любое исключение пишем через {@link CrashLog} и показываем краткий
     * toast — экран Pip-Boy остаётся живым.
     */
    private boolean safeHandle(String url) {
        try {
            // All exceptions are caught here, both the declared JSONException and IOException and
            // runtime ones such as parse failures.
            return handleUrl(url);
        } catch (Exception e) {
            CrashLog.write(activity, "bridge", e);
            Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // Returns true after a failure so the WebView does not try to load the URL that caused
            // it.
            return true;
        }
    }

    /** Разбирает «fo3_<url>» / «fnv_<url>» в GameDef (по умолчанию FNV). */
    private static GameDef storeGame(String payload) {
        // Any payload not starting with "fo3_" counts as FNV, including one with no prefix at all.
        if (payload.startsWith("fo3_")) return GameDef.FO3;
        return GameDef.FNV;
    }

    /** Снимает префикс игры, оставляя самодостаточный URL/имя файла. */
    private static String stripGame(String payload) {
        // "fnv_mod.zip" becomes "mod.zip"; a payload without a prefix is returned unchanged, and
        // decoding happens afterwards in the caller.
        if (payload.startsWith("fo3_") || payload.startsWith("fnv_"))
            return payload.substring(4);
        return payload;
    }
}
