/*
 * Opens a full-screen dialog with a title bar and an embedded browser whose downloads go through
 * NexusDownloadListener into a background install. Two other entry points skip the dialog and
 * start a download or a local-archive install straight away on a new thread. Each path reports
 * back through NexusDoneRunnable to the main page's WebView, which is separate from the dialog's
 * own browser. Only that main view receives the start and completion calls, so the page can show
 * progress after the dialog closes.
 */
package com.zalnonor.runtime;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnonor.MainActivity;

/** In-app Nexus Mods browser: WebView в диалоге + DownloadListener → NexusDownloadTask */
public class NexusInAppBrowser {

    public static void open(MainActivity m, WebView wv, String gameDir, String url) {
        try {
            // The full-screen no-title theme lets the bar and browser cover the whole screen.
            final Dialog d = new Dialog(m, android.R.style.Theme_NoTitleBar_Fullscreen);
            // The bar goes above and the browser below.
            LinearLayout root = new LinearLayout(m); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0A110C);

            // Weight 1 lets the title fill the width left of the Close button.
            LinearLayout bar = new LinearLayout(m); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setBackgroundColor(0xFF0E1B12);
            bar.setPadding(24, 14, 24, 14);
            TextView ti = new TextView(m); ti.setText("NEXUS MODS — FALLOUT: NEW VEGAS");
            ti.setTextColor(0xFF39FF14); ti.setTextSize(14);
            bar.addView(ti, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button cl = new Button(m); cl.setText("\u2715 Close"); cl.setTextColor(0xFF39FF14);
            cl.setBackgroundColor(0xFF1A3320);
            // Close only dismisses the dialog; a download already handed to its thread keeps
            // running.
            cl.setOnClickListener(new NexusCloseClick(d));
            bar.addView(cl); root.addView(bar);

            WebView nx = new WebView(m);
            WebSettings ns = nx.getSettings(); ns.setJavaScriptEnabled(true); ns.setDomStorageEnabled(true);
            ns.setUseWideViewPort(true); ns.setLoadWithOverviewMode(true);
            // Cookies, third-party ones too for this view, are accepted, so the shared cookie
            // store holds the session that NexusDownloadListener later reads for the download
            // link.
            CookieManager cm = CookieManager.getInstance(); cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(nx, true);
            // A plain WebViewClient keeps link navigation inside this view instead of opening an
            // outside app.
            nx.setWebViewClient(new WebViewClient());
            // The listener gets the main page's view, not nx, so results go to the page that
            // opened the dialog.
            nx.setDownloadListener(new NexusDownloadListener(m, wv, d, gameDir));
            // Height 0 with weight 1 gives the browser all the space below the bar.
            root.addView(nx, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            d.setContentView(root);
            // Loading starts before show, so the page may already be fetching when the dialog
            // appears.
            nx.loadUrl(url);
            d.show();
        } catch (Throwable ignored) {}
    }

    /** Прямое скачивание без диалога */
    public static void startDirectDownload(MainActivity m, WebView wv, String gameDir, String url) {
        try {
            // This path sets no cookie and uses the built-in User-Agent.
            new Thread(new NexusDownloadTask(m, wv, gameDir, url)).start();
        } catch (Throwable ignored) {}
    }

    /** Установка локального ZIP без диалога */
    public static void startLocalZipInstall(MainActivity m, WebView wv, String gameDir, String zipPath) {
        try {
            // The archive at zipPath is installed from where it lies and is not removed
            // afterwards.
            new Thread(new LocalZipTask(m, wv, gameDir, zipPath)).start();
        } catch (Throwable ignored) {}
    }
}
