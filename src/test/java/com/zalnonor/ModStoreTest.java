/*
 * Drives the home page's mod store actions under Robolectric and checks what the Java side sends
 * back to the page and writes to disk. The Sent shadow records every script passed to
 * WebView.evaluateJavascript, in order. sent() then picks the newest script that calls a given
 * window callback. Each test starts the app, picks a game folder and fires a page action by name
 * through Screen.page. When the work runs on worker threads it waits with settle(), then asserts
 * on the recorded scripts and on the files left under the game's Data folder.
 */
package com.zalnonor;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.GameDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zalnonor.ModsTest.file;
import static com.zalnonor.TestGames.read;
import static com.zalnonor.ModsTest.settle;
import static com.zalnonor.ModsTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33-J37: the home page's mod store actions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ModStoreTest.Sent.class)
public class ModStoreTest {

    /** Records every script the Java side sends to a WebView. */
    @Implements(WebView.class)
    public static class Sent extends ShadowWebView {
        /**
         * Entries are only ever added here. sent() therefore searches from the end, so a later
         * call to the same callback wins; the browser test clears the list to see only its
         * download's scripts.
         */
        static final List<String> js = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            // The script is recorded before the real evaluation runs, so it is kept even if that
            // call throws.
            js.add(script);
            super.evaluateJavascript(script, cb);
        }
    }

    static String sent(String callback) {
        // Walks backwards so the latest matching call is found; the "(" after the name keeps one
        // callback from matching a longer name that starts with it.
        for (int i = Sent.js.size() - 1; i >= 0; i--)
            if (Sent.js.get(i).contains("window." + callback + "(")) return Sent.js.get(i);
        // Returning an empty string rather than null lets callers chain contains() or endsWith(),
        // which then fail the assertion instead of throwing.
        return "";
    }

    @Test
    public void pluginsAreListedAndSaved() throws Exception {
        Activity main = AppStart.start();
        File data = new File(TestGames.chosen(main, GameDef.FNV), "Data");
        file(data, "A.esp", new byte[0]);
        // The file uses CR LF line ends, but the asserted JSON shows the page receives it with
        // plain "\n" line ends.
        file(data, "plugins.txt", "FalloutNV.esm\r\n".getBytes());
        Screen.page(main, "list_plugins_fnv");
        assertTrue(sent("__fdPluginsData").contains("\"plugins\":\"FalloutNV.esm\\n\"}"));
        assertTrue(sent("__fdPluginsData").contains("\"A.esp\""));
        // The Java literal holds a backslash followed by r or n as plain text, so the page sends
        // escaped line ends; the assertion shows the saved file gets real CR LF pairs.
        Screen.page(main, "savemods_fnv_" + Uri.encode("FalloutNV.esm\\r\\nA.esp\\r\\n"));
        assertEquals("FalloutNV.esm\r\nA.esp\r\n", read(new File(data, "plugins.txt")));
    }

    @Test
    public void coreModsAreCheckedAndInstalled() throws Exception {
        Activity main = AppStart.start();
        File game = TestGames.chosen(main, GameDef.FNV);
        byte[] exe = new byte[0x60];  // MZ header pointing at a PE header whose flags lack 0x20
        exe[0] = 'M'; exe[1] = 'Z'; exe[0x3C] = 0x40; exe[0x40] = 'P'; exe[0x41] = 'E'; exe[0x56] = 0x02;
        file(game, "FalloutNV.exe", exe);
        Screen.page(main, "check_core_mods");
        // With no patch or plugin in place, each status starts false; only the first three keys
        // are checked here.
        assertTrue(sent("__fdModStoreStatus").contains("{\"4gb_patch\":false,\"nvse\":false,\"jip_ln\":false,"));
        Screen.page(main, "install_core_jip_ln");
        assertTrue(new File(game, "Data/NVSE/Plugins/jip_nvse.dll").isFile());
        // Installing one plugin flips only its own key, and it lands under Data/NVSE/Plugins.
        // These substring checks depend on the key order the app writes.
        assertTrue(sent("__fdModStoreStatus").contains("\"nvse\":false,\"jip_ln\":true,\"johnny_guitar\":false,"));
        Screen.page(main, "install_core_4gb_patch");
        // The patch sets bit 0x20 in the flags byte at 0x56: 0x02 | 0x20 gives the asserted 0x22.
        assertEquals(0x22, java.nio.file.Files.readAllBytes(new File(game, "FalloutNV.exe").toPath())[0x56]);
        Screen.page(main, "install_core_all");
        // After install_core_all each of the six keys is true, and the call's trailing argument is
        // true as well.
        assertTrue(sent("__fdModStoreStatus").endsWith("({\"4gb_patch\":true,\"nvse\":true,\"jip_ln\":true,"
                + "\"johnny_guitar\":true,\"knvse\":true,\"fps_overlay\":true},true);"));
    }

    @Test
    public void urlDownloadsAndTheBrowserInstall() throws Exception {
        Activity main = AppStart.start();
        File data = new File(TestGames.chosen(main, GameDef.FNV), "Data");
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<String> cookies = new ArrayList<>();  // the Cookie header of each request, as it reached the server
        // substring(4) removes "/go/", so a request for /go/Web is redirected to /mod/Web on the
        // host name localhost rather than 127.0.0.1.
        server.createContext("/go/", x -> {
            cookies.add(x.getRequestHeaders().getFirst("Cookie"));
            // the file itself lies on another host name, as on a download mirror
            x.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort()
                    + "/mod/" + x.getRequestURI().getPath().substring(4));
            // A length of -1 sends the 302 with no body.
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        server.createContext("/mod/", x -> {
            cookies.add(x.getRequestHeaders().getFirst("Cookie"));
            // substring(5) removes "/mod/". For "Web" the zip holds Web/Data/Web.esp with the text
            // "Web", which the read of Data/Web.esp then checks.
            String name = x.getRequestURI().getPath().substring(5);
            byte[] mod = zip(name + "/Data/" + name + ".esp", name);
            x.sendResponseHeaders(200, mod.length);
            try (OutputStream o = x.getResponseBody()) { o.write(mod); }
        });
        server.start();
        try {
            Screen.page(main, "install_url_fnv_" + Uri.encode(base + "/go/Web"));
            // The download and install run on worker threads, so settle() waits before the scripts
            // and files are checked.
            settle();
            assertTrue(sent("__fdExternalModDone").contains("('OK')"));
            assertEquals("Web", read(new File(data, "Web.esp")));
            assertTrue(sent("__fdSyncNative").contains("fnvActiveMods:'Web.esp"));

            // Opens the in-app browser dialog on a page of the same test server.
            Screen.page(main, "nexus_open_fnv_" + Uri.encode(base + "/page"));
            Dialog browser = ShadowDialog.getLatestDialog();
            assertTrue(browser.isShowing());
            WebView nx = Screen.find(browser.getWindow().getDecorView(), WebView.class);
            assertEquals(base + "/page", shadowOf(nx).getLastLoadedUrl());
            // Dropping the scripts from the first install means sent() below can only find ones
            // caused by this download.
            Sent.js.clear();
            CookieManager.getInstance().setCookie(base, "session=1");
            cookies.clear();
            // The download URL goes through the same /go/ redirect as before, so the cookie set
            // for base is seen on the first hop only.
            shadowOf(nx).getDownloadListener().onDownloadStart(base + "/go/Nexus", "UA", "", "application/zip", 0);
            settle();
            // The browser dialog is closed by the time the download has started.
            assertTrue(!browser.isShowing() && sent("__fdExternalModStart").length() > 0);
            assertTrue(sent("__fdExternalModDone").contains("('OK')"));
            // plugins.txt lists both installs in the order they happened.
            assertEquals("Web.esp\r\nNexus.esp\r\n", read(new File(data, "plugins.txt")));
            // the browser's session cookie goes to its own site only
            assertEquals(Arrays.asList("session=1", null), cookies);
        } finally {
            // stop(0) in finally shuts the server without delay even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void localArchivesAreListedAndImported() throws Exception {
        Activity main = AppStart.start();
        File data = new File(TestGames.chosen(main, GameDef.FNV), "Data");
        // The Download folder under the shadowed external storage, filled with one zip, one text
        // file and one subfolder.
        File dl = new File(Environment.getExternalStorageDirectory(), "Download");
        file(dl, "local.zip", zip("Local/Data/Local.esp", "l"));
        file(dl, "notes.txt", new byte[0]);
        new File(dl, "sub").mkdirs();
        Screen.page(main, "list_dir_" + Uri.encode(dl.getPath()));
        // The listing reports subfolders and .zip files only; notes.txt is left out.
        assertTrue(sent("__fdDirList").endsWith("\"dirs\":[\"sub\"],\"zips\":[\"local.zip\"]});"));
        Screen.page(main, "import_zip_fnv_" + Uri.encode(new File(dl, "local.zip").getPath()));
        settle();
        assertTrue(sent("__fdExternalModDone").contains("('OK')"));
        assertEquals("Local.esp\r\n", read(new File(data, "plugins.txt")));
    }

    @Test
    public void modReportComesFromTheEngineFiles() throws Exception {
        Activity main = AppStart.start();
        File home = FalloutEngine.homeDir(main, "fnv");
        // Each row holds a name, a script count, a byte size and comma-separated missing ids. "bad
        // row" has no tabs and does not appear in the asserted plugins list.
        file(home, "mod_report.tsv", "Local.esp\t3\t120\t0001F2,0001F3\nbad row\n".getBytes());
        file(home, "mod_dropped.txt", "Broken.esp\n".getBytes());
        Screen.page(main, "mod_report");
        // The fo3 section shows "when":0 because no report files were written for that game.
        assertTrue(sent("__fdModReport").contains("\"plugins\":[{\"name\":\"Local.esp\",\"scripts\":3,"
                + "\"bytes\":120,\"missing\":[\"0001F2\",\"0001F3\"]}],\"dropped\":[\"Broken.esp\"]},\"fo3\":{\"when\":0,"));
    }
}
