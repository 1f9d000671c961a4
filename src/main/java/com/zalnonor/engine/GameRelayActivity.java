/*
 * Hands off to the game activity after clearing out any earlier game process. On its first resume
 * it kills each running process named <package>:game. It then polls on the main thread until
 * FalloutEngine.gameProcessAlive reports false or 8 seconds pass. Finally it starts the activity
 * class chosen by NativeGameActivityFo3.forGame with the same game extra, with no transition
 * animations, and finishes itself.
 */
package com.zalnonor.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalnonor.R;

import java.util.List;

public final class GameRelayActivity extends Activity {

    public static final String EXTRA_GAME = "game";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String game;
    private boolean started;
    private long since;
    /**
     * Rechecks every 80 ms after a first check 150 ms past onResume, so a process that stays alive
     * is passed over at about 8.07 s (150 + 99 × 80).
     */
    private final Runnable wait = new Runnable() {
        @Override
        public void run() {
            if (!FalloutEngine.gameProcessAlive(GameRelayActivity.this)
                    || SystemClock.uptimeMillis() - since >= 8000) {
                Intent next = new Intent(GameRelayActivity.this, NativeGameActivityFo3.forGame(game))
                        .putExtra(EXTRA_GAME, game)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(next);
                // Called after startActivity and again after finish so that neither the opening
                // nor the closing transition animates.
                overridePendingTransition(0, 0);
                finish();
                overridePendingTransition(0, 0);
                return;
            }
            handler.postDelayed(this, 80);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        game = getIntent().getStringExtra(EXTRA_GAME);
        if ("fo3".equals(game)) {
            // setTheme has to come before super.onCreate for the theme to apply to the window.
            setTheme(R.style.FdGameThemeFo3);
        }
        super.onCreate(savedInstanceState);
        since = SystemClock.uptimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // started keeps the kill-and-wait from running again when this activity resumes a second
        // time.
        if (started) {
            return;
        }
        started = true;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            String process = getPackageName() + ":game";
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (process.equals(info.processName)) {
                    android.os.Process.killProcess(info.pid);
                }
            }
        }
        // The 8 s limit counts from the kill, not from onCreate.
        since = SystemClock.uptimeMillis();
        handler.postDelayed(wait, 150);
    }

    @Override
    protected void onDestroy() {
        // A destroyed relay stops polling, so it never starts the game; a recreated one polls anew.
        handler.removeCallbacks(wait);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }
}
