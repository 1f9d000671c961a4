/*
 * Background job that downloads and installs one archive, then posts the result code to the
 * WebView thread.
 */
package com.zalnonor.runtime;

import android.webkit.WebView;

import com.zalnonor.MainActivity;

public class NexusDownloadTask implements Runnable {
    /**
     * Set after construction and before the thread starts; a null cookie sends none, a null ua
     * uses the built-in one.
     */
    public String cookie, ua;
    public MainActivity main; public WebView wv; public String gameDir, url;
    public NexusDownloadTask(MainActivity a, WebView v, String gameDir, String url) { main=a; wv=v; this.gameDir=gameDir; this.url=url; }
    @Override public void run() { try {
        String res = CoreModInstaller.downloadAndInstallWithCookie(gameDir, url, cookie, ua);
        wv.post(new NexusDoneRunnable(main, wv, res));
    } catch (Throwable ignored) {} }
}
