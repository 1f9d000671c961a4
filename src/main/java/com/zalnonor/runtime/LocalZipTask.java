/*
 * Installs a local archive on a worker thread and posts the result code back to the WebView's
 * thread through NexusDoneRunnable.
 */
package com.zalnonor.runtime;

import android.webkit.WebView;

import com.zalnonor.MainActivity;

public class LocalZipTask implements Runnable {
    public MainActivity main; public WebView wv; public String gameDir, zipPath;
    public LocalZipTask(MainActivity a, WebView v, String gameDir, String zipPath) { main=a; wv=v; this.gameDir=gameDir; this.zipPath=zipPath; }
    /**
     * If installLocalZip or post throws, the page gets no completion call.
     */
    @Override public void run() { try {
        String res = CoreModInstaller.installLocalZip(gameDir, zipPath);
        wv.post(new NexusDoneRunnable(main, wv, res));
    } catch (Throwable ignored) {} }
}
