package com.zalnonor;

import android.app.Application;

import com.zalnonor.util.CrashLog;

/**
 * Created before any component in every process of the app (a launcher start, a screen restored
 * after the process was killed, the game process), so the crash log covers them all.
 */
public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashLog.install(this);
    }
}
