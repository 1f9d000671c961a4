/*
 * Runs on the WebView thread after an install, passing the result code to the page and then
 * syncing app state to it.
 */
package com.zalnonor.runtime;

import android.webkit.WebView;

import com.zalnonor.MainActivity;
import com.zalnonor.MainActivityHelper;

public class NexusDoneRunnable implements Runnable {
    public MainActivity main; public WebView wv; public String res;
    public NexusDoneRunnable(MainActivity a, WebView v, String r) { main=a; wv=v; res=r; }
    @Override public void run() { try {
        // The page hook is optional; if it is undefined, only the state sync below takes effect.
        wv.evaluateJavascript("if(window.__fdExternalModDone)window.__fdExternalModDone('"+res+"');", null);
        MainActivityHelper.syncToJs(main, wv);
    } catch (Throwable ignored) {} }
}
