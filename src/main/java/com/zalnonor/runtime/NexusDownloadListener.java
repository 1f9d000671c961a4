/*
 * Turns a download started inside the in-app browser into a background install: it reads the
 * browser's cookie for the link, closes the dialog, tells the page an install has started and runs
 * a NexusDownloadTask on a new thread.
 */
package com.zalnonor.runtime;

import android.app.Dialog;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.zalnonor.MainActivity;

public class NexusDownloadListener implements DownloadListener {
    public MainActivity main; public WebView wv; public Dialog dlg; public String gameDir;
    public NexusDownloadListener(MainActivity a, WebView v, Dialog d, String gameDir) { main=a; wv=v; dlg=d; this.gameDir=gameDir; }
    @Override public void onDownloadStart(String url, String ua, String contentDisposition, String mimetype, long contentLength) {
        try {
            // The cookie and the browser's own User-Agent go to the task, so the request carries
            // the same session as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            dlg.dismiss();
            wv.evaluateJavascript("if(window.__fdExternalModStart)window.__fdExternalModStart();", null);
            NexusDownloadTask task = new NexusDownloadTask(main, wv, gameDir, url);
            task.cookie = cookie;
            task.ua = ua;
            new Thread(task).start();
        } catch (Throwable ignored) {}
    }
}
