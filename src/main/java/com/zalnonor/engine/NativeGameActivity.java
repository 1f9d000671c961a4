package com.zalnonor.engine;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import com.google.androidgamesdk.GameActivity;
import com.zalnonor.game.GameDef;
import com.zalnonor.input.ConsoleBar;
import com.zalnonor.input.KeyMap;
import com.zalnonor.input.ScreenKeysOverlay;
import com.zalnonor.util.Prefs;

import java.io.File;

/**
 * Hosts the native engine in a GameActivity and adds the Android side:
 * on-screen keys, gamepad and mouse input, the console bar, the quick
 * panel, the loading screen, dynamic resolution and recovery from a
 * lost graphics device.
 */
public class NativeGameActivity extends GameActivity implements QuickPanel.Host {

    private ScreenKeysOverlay overlay;
    private CrtOverlay crt;
    private boolean fo3;
    private ConsoleBar consoleBar;
    private QuickPanel panel;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private int lastButtons;
    private boolean restarting;
    private com.zalnonor.controls.GamepadInput gamepad;
    private LoadingOverlay loading;
    private long engineUpAt; // when the engine first reported a UI state
    private int safeLevel;   // GPU-safe level set by the last device-loss recovery (0 none, up to 2)

    private static final String RECOVERIES = "gpu_recoveries";
    /**
     * This is indexed by thermalMode(), which returns 0 to 3.
     */
    private static final float[] THERMAL_TOP = {1f, .85f, .75f, .65f}; // top render scale per thermal level
    private static final String[] THERMAL_NAMES = {"Normal", "Warm", "Hot", "Critical"};

    private final Runnable pollUi = new Runnable() {
        @Override public void run() {
            int state = 0;
            boolean quit = false, exited = false;
            try {
                state = NativeInput.uiState();
                quit = NativeInput.restartRequested();
                exited = NativeInput.engineExited();
            } catch (UnsatisfiedLinkError ignored) {}
            // Each branch that relaunches or ends the process returns before the repost at the
            // bottom, so polling stops there. The restarting flag keeps an engine exit during a
            // planned exit or restart from being handled as a failure.
            if (exited && !quit && !restarting) {
                // The engine ended on its own: try a device-loss recovery,
                // else go back to the launcher and end this process.
                if (recoverFromDeviceLoss()) return;   // relaunching
                restarting = true;
                try {
                    startActivity(new Intent(NativeGameActivity.this, com.zalnonor.MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } catch (Exception ignored) {}
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
            if (quit && !restarting) {
                // The engine asked for a fresh run: relaunch the process.
                restartGame();
                return;
            }
            // The 700 ms delay is counted from the first poll with a nonzero state, not from
            // activity start.
            if (loading != null && !loading.finishing()) {
                if (state != 0) {
                    if (engineUpAt == 0) engineUpAt = SystemClock.uptimeMillis();
                    // Dismiss 700 ms after the engine first reports a UI state.
                    if (SystemClock.uptimeMillis() - engineUpAt > 700) loading.finish();
                }
            }
            if (consoleBar != null) consoleBar.setShown(state == ScreenKeysOverlay.UI_CONSOLE);
            if (mSurfaceView != null) dynamicResolution(state);
            try {
                // A negative value means the engine has no pending request.
                int h = NativeInput.renderHeightAsk();
                if (h >= 0 && mSurfaceView != null) {
                    // The engine asks for a new render height: store it and refit.
                    Prefs.get(NativeGameActivity.this).edit().putInt("render_height_pick", h).apply();
                    fitSurface(mSurfaceView.getWidth(), mSurfaceView.getHeight());
                }
            } catch (UnsatisfiedLinkError ignored) {}
            if (overlay != null) {
                overlay.setUiState(state);
                try { overlay.setPlayFlags(NativeInput.playFlags()); } catch (UnsatisfiedLinkError ignored) {}
            }
            if (crt != null) crt.setOn(fo3 && state == ScreenKeysOverlay.UI_MAIN_MENU); // CRT only in UI state 6 and only for Fallout 3
            ui.postDelayed(this, 120);
        }
    };

    // Dynamic resolution: scales the render surface between a thermal
    // ceiling and a floor below it, unless the engine has it turned off.
    private float drsScale = 1f;
    private int drsTicks, drsLate, drsEarly;
    private int thermalWas = -1;

    // Refresh rate asked of the display, also voted on the surface
    // whenever it is (re)created.
    private float wantedHz;
    private boolean rateCallback;

    /** Pick the fastest display mode at the current mode's resolution,
     *  at most 121 Hz when the frame cap is between 1 and 120. */
    private void applyRefreshRate() {
        try {
            final int cap = com.zalnonor.engine.FalloutEngine.frameCap(this);
            android.view.Display d = getDisplay();
            if (d == null) return;
            // The 121 limit still admits a 120 Hz mode whose reported rate is slightly above 120.
            // With no cap, or a cap over 120, any rate is allowed.
            float maxHz = cap > 0 && cap <= 120 ? 121f : Float.MAX_VALUE;
            android.view.Display.Mode cur = d.getMode();
            android.view.Display.Mode best = null;
            for (android.view.Display.Mode mode : d.getSupportedModes()) {
                // Only modes at the current physical resolution are considered, so picking a rate
                // never changes the display resolution.
                if (mode.getPhysicalWidth() != cur.getPhysicalWidth()
                        || mode.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                float hz = mode.getRefreshRate();
                if (hz <= maxHz && (best == null || hz > best.getRefreshRate())) best = mode;
            }
            // If no mode at this resolution is within maxHz, the current mode is kept.
            if (best == null) best = cur;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = best.getModeId();
            lp.preferredRefreshRate = best.getRefreshRate();
            getWindow().setAttributes(lp);
            Log.i("NVForever", "display mode " + best.getRefreshRate()
                + " Hz (cap " + cap + ")");
            wantedHz = best.getRefreshRate();
            // Also vote the frame rate on the surface, again whenever it
            // is (re)created.
            if (mSurfaceView != null && android.os.Build.VERSION.SDK_INT >= 30) {
                // This method runs again on every frame-cap change, and the flag keeps the surface
                // callback from being added twice.
                if (!rateCallback) {
                    rateCallback = true;
                    mSurfaceView.getHolder().addCallback(new android.view.SurfaceHolder.Callback() {
                        @Override public void surfaceCreated(android.view.SurfaceHolder h) { setSurfaceRate(h); }
                        @Override public void surfaceChanged(android.view.SurfaceHolder h, int format, int width, int height) { setSurfaceRate(h); }
                        @Override public void surfaceDestroyed(android.view.SurfaceHolder h) {}
                    });
                }
                setSurfaceRate(mSurfaceView.getHolder());
            }
        } catch (RuntimeException e) {
            Log.w("NVForever", "display mode: " + e);
        }
    }

    private void setSurfaceRate(android.view.SurfaceHolder holder) {
        try {
            android.view.Surface s = holder.getSurface();
            // wantedHz stays 0 until applyRefreshRate has picked a mode. Before that, and while
            // the surface is invalid, nothing is voted.
            if (s != null && s.isValid() && wantedHz > 0)
                if (android.os.Build.VERSION.SDK_INT >= 31)
                    s.setFrameRate(wantedHz, android.view.Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                        android.view.Surface.CHANGE_FRAME_RATE_ALWAYS);
                else s.setFrameRate(wantedHz, android.view.Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
        } catch (RuntimeException ignored) {}
    }

    /** Thermal level the adaptive resolution uses: 0 normal to 3 critical,
     *  from the thermal status and the 10 s headroom forecast. Changes
     *  are reported to the engine. */
    private int thermalMode() {
        int level = 0, status = -1;
        float headroom = Float.NaN;
        try {
            android.os.PowerManager pm =
                (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                status = pm.getCurrentThermalStatus();
                if (status >= android.os.PowerManager.THERMAL_STATUS_CRITICAL) level = 3;
                else if (status >= android.os.PowerManager.THERMAL_STATUS_SEVERE) level = 2;
                else if (status >= android.os.PowerManager.THERMAL_STATUS_MODERATE) level = 1;
            }
            if (pm != null && android.os.Build.VERSION.SDK_INT >= 30) {
                headroom = pm.getThermalHeadroom(10); // 1.0 = the throttle point
                if (!Float.isNaN(headroom)) {
                    // Headroom can only raise the level that the thermal status already set, never
                    // lower it. NaN means no forecast is available.
                    if (headroom >= 0.95f) level = Math.max(level, 2);
                    else if (headroom >= 0.85f) level = Math.max(level, 1);
                }
            }
        } catch (Throwable ignored) {}
        // thermalWas starts at -1, so the first call always reports the level to the engine.
        if (level != thermalWas) {
            thermalWas = level;
            try { NativeInput.thermal(level, status,
                    Float.isNaN(headroom) ? -1f : headroom);
            } catch (UnsatisfiedLinkError ignored) {}
        }
        return level;
    }

    /** Every 25th poll: applies the thermal ceiling, then, in UI state 1,
     *  steps the scale down on late frames and up on early ones against
     *  the frame-rate cap (at most 60 fps). */
    private void dynamicResolution(int state) {
        // At the 120 ms poll period, 25 polls come to about every 3 s.
        if (++drsTicks < 25) return;
        drsTicks = 0;
        int mode = thermalMode();
        boolean adaptive; float frameMs;
        try {
            adaptive = NativeInput.dynamicResolution();
            frameMs = NativeInput.frameMs();
        } catch (UnsatisfiedLinkError e) { return; }
        // This only runs when pollUi has checked that mSurfaceView is not null.
        if (!adaptive) {      // turned off: back to full scale
            if (drsScale != 1f) { drsScale = 1f; fitSurface(mSurfaceView.getWidth(), mSurfaceView.getHeight()); }
            return;
        }
        final float top = THERMAL_TOP[mode];
        // The floor sits 0.3 below the ceiling but never under 0.5. Examples: Normal gives 1.0 to
        // 0.7, Hot gives 0.75 to 0.5, and Critical gives 0.65 to 0.5.
        final float floor = Math.max(0.5f, top - 0.3f);
        if (drsScale > top) {        // thermal ceiling applies at once
            drsScale = top;
            Log.i("NVForever", "dynamic resolution " + Math.round(drsScale * 100)
                + "% (thermal " + THERMAL_NAMES[mode] + ")");
            fitSurface(mSurfaceView.getWidth(), mSurfaceView.getHeight());
        }
        // Frame-time steering only in UI state 1 and with a frame time.
        if (state != ScreenKeysOverlay.UI_PLAY || frameMs <= 0) return;
        int cap = com.zalnonor.engine.FalloutEngine.frameCap(this);
        // A cap of 0 or above 60 budgets for 60 fps, which is 16.7 ms. A cap of 30 gives 33.3 ms.
        // At 16.7 ms a frame counts as late above 18.7 ms and as early below 13.3 ms.
        float budgetMs = 1000f / Math.min(60, cap > 0 ? cap : 60);
        // Each counter resets as soon as one check falls inside the band, so only consecutive
        // checks add up.
        drsLate = frameMs > budgetMs * 1.12f ? drsLate + 1 : 0;
        drsEarly = frameMs < budgetMs * 0.8f ? drsEarly + 1 : 0;
        float was = drsScale;
        // Two checks in a row outside the band before each step.
        if (drsLate >= 2 && drsScale > floor) { drsScale = Math.max(floor, drsScale - 0.08f); drsLate = 0; }
        else if (drsEarly >= 2 && drsScale < top) { drsScale = Math.min(top, drsScale + 0.08f); drsEarly = 0; }
        if (drsScale != was && mSurfaceView != null) {
            Log.i("NVForever", "dynamic resolution " + Math.round(drsScale * 100)
                + "% (frame " + frameMs + " ms, goal " + budgetMs + " ms)");
            fitSurface(mSurfaceView.getWidth(), mSurfaceView.getHeight());
        }
    }

    /** Last committed render surface size. */
    private int fixedW, fixedH;

    /**
     * The b == 0 case returns at least 1, so the divisions by g below never divide by zero.
     */
    private static int gcd(int a, int b) { return b == 0 ? Math.max(1, a) : gcd(b, a % b); }

    /** Size the render surface for the picked render height times the
     *  dynamic scale: an even integer multiple of the view's reduced
     *  aspect ratio when at least 4 units tall and a multiple of 2 or
     *  more fits, else the height rounded down to even with the width
     *  scaled to match. A size as tall as the view uses the layout size. */
    private void fitSurface(int vw, int vh) {
        if (vw <= 0 || vh <= 0) return;
        int target = FalloutEngine.renderHeight(this); // <=0 = native view
        if (target <= 0) target = vh;
        // The target is clamped to the range [240, vh] after scaling. Example: a 720 pick at scale
        // 0.85 gives 612. When the view is under 240 tall, the view height wins.
        target = Math.min(vh, Math.max(240, Math.round(target * drsScale)));
        int g = gcd(vw, vh);
        int aw = vw / g, ah = vh / g; // reduced view aspect, e.g. 16:9
        int k = target / ah;
        int w2, h2;
        // The multiple branch needs the reduced aspect height to fit four times into the target.
        // Example: a 2400x1080 view reduces to 20:9, and target 720 gives k 80 and 1600x720. Views
        // whose sides share no useful factor have a large ah and take the plain branch.
        if (ah * 4 <= target && k >= 2) { // integer multiple of the aspect
            // If aw*k or ah*k is odd, that side and k are both odd, so one step down to an even k
            // makes both sides even. Since k is at least 2, k stays at least 2. Example: a
            // 1920x1080 view reduces to 16:9, and target 500 gives k 55 and 880x495, so k becomes
            // 54 and the surface is 864x486.
            if ((aw * k & 1) != 0 || (ah * k & 1) != 0) k--; // keep even
            w2 = aw * k; h2 = ah * k;
        } else {                          // plain scale, even dimensions
            // Clearing the low bit rounds each side down to even. Example: target 721 on a
            // 2400x1080 view gives round(1602.2) = 1602 wide and 720 high.
            w2 = Math.round((float) target * vw / vh) & ~1;
            h2 = target & ~1;
        }
        if (w2 != fixedW || h2 != fixedH) {
            fixedW = w2; fixedH = h2;
            // h2 never exceeds vh because target is capped at vh. Only a full-height result goes
            // back to layout sizing.
            if (h2 < vh) mSurfaceView.getHolder().setFixedSize(w2, h2);
            else mSurfaceView.getHolder().setSizeFromLayout(); // native = view
            Log.i("NVForever", "render surface " + w2 + "x" + h2 + " on a " + vw + "x" + vh + " view");
        }
        // Tell the engine how view coordinates map to surface pixels.
        NativeInput.setViewToSurface((float) fixedW / vw, (float) fixedH / vh);
    }

    @Override protected void onCreate(Bundle state) {
        // Write Java crashes to java_crash.txt, then hand them on to the
        // previous handler.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Each crash overwrites java_crash.txt instead of appending to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                File dir = getExternalFilesDir(null);
                if (dir != null) try (java.io.FileOutputStream o =
                        new java.io.FileOutputStream(new File(dir, "java_crash.txt"))) {
                    o.write((new java.util.Date() + " thread " + t.getName() + "\n"
                        + Log.getStackTraceString(e)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {}
            if (prev != null) prev.uncaughtException(t, e);
        });
        // Keep the screen on while playing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // If this fails, the overlays are never created and pollUi is never posted.
            super.onCreate(state);
        } catch (Throwable t) {
            // Record the failure in the exit marker and give up.
            writeExit("java " + Log.getStackTraceString(t));
            Log.e("NVForever", "GameActivity.onCreate failed", t);
            finish();
            return;
        }
        hideSystemBars();
        // On-screen controls as a Java overlay.
        overlay = new ScreenKeysOverlay(this);
        addContentView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // "Show cursor" off: no system mouse pointer over the game.
        if (!FalloutInput.showCursor(this))
            overlay.setPointerIcon(android.view.PointerIcon.getSystemIcon(this, android.view.PointerIcon.TYPE_NULL));

        // Gamepads reach the engine through the saved (or default) mapping.
        com.zalnonor.controls.GamepadMapping gm;
        try { gm = com.zalnonor.controls.GamepadMapping.load(this); }
        catch (Exception e) { gm = com.zalnonor.controls.GamepadMapping.defaults(); }
        gamepad = new com.zalnonor.controls.GamepadInput(
                new com.zalnonor.runtime.InputBridge(), gm);
        gamepad.start();

        // Which game runs -- the CRT overlay is only for Fallout 3.
        fo3 = (this instanceof NativeGameActivityFo3)
                || "fo3".equals(getIntent().getStringExtra("game"));
        // CRT effect over the game surface, switched on from pollUi.
        crt = new CrtOverlay(this);
        addContentView(crt, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Views stack in the order they are added. Raising the keys puts them above the CRT layer,
        // while the console bar, panel and loading screen added later still cover them.
        overlay.bringToFront();

        consoleBar = new ConsoleBar(this);
        addContentView(consoleBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Quick panel, toggled by Back.
        panel = new QuickPanel(this, this);
        addContentView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Loading screen, topmost.
        loading = new LoadingOverlay(this, fo3);
        addContentView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // API 33+: Back comes through the back-invoked dispatcher and
        // toggles the panel.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                this::togglePanel);
        }
        applyRenderScale();
        applyRefreshRate();
        ui.postDelayed(pollUi, 500);
    }

    /** Fit the render surface now and on every layout change of the
     *  surface view. */
    private void applyRenderScale() {
        if (mSurfaceView == null) return;
        // Layout changes can report a zero size, and fitSurface ignores those.
        mSurfaceView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
            fitSurface(r - l, b - t));
        Rect b = getWindowManager().getCurrentWindowMetrics().getBounds();
        // Fit at once, from the window bounds (landscape) while the view
        // has no size yet.
        fitSurface(mSurfaceView.getWidth() > 0 ? mSurfaceView.getWidth() : Math.max(b.width(), b.height()),
                   mSurfaceView.getHeight() > 0 ? mSurfaceView.getHeight() : Math.min(b.width(), b.height()));
        // ...and once more after the next layout pass.
        mSurfaceView.post(() -> fitSurface(
            mSurfaceView.getWidth(), mSurfaceView.getHeight()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        if (overlay != null) overlay.reload(); // settings changed while away apply now
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try { NativeInput.trimMemory(level); } catch (UnsatisfiedLinkError ignored) {}
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // No level given here: pass TRIM_MEMORY_COMPLETE.
        try { NativeInput.trimMemory(TRIM_MEMORY_COMPLETE); } catch (UnsatisfiedLinkError ignored) {}
    }

    @Override
    protected void onPause() {
        if (overlay != null) overlay.releaseAll(); // don't leave buttons held
        if (gamepad != null) gamepad.releaseAll();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ui.removeCallbacks(pollUi);
        if (gamepad != null) gamepad.stop();
        // isFinishing is read before super.onDestroy runs.
        boolean finishing = isFinishing();
        super.onDestroy();
        // Once the activity is finishing, end the process with it.
        if (finishing) {
            Log.i("NVForever", "game activity finished: ending the game process");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /** Relaunch the game through GameRelayActivity and mark a launch as
     *  pending. */
    private void restartGame() {
        restarting = true;
        Log.i("NVForever", "engine asked for a fresh run: relaunching");
        String game = getIntent().getStringExtra("game");
        // With no "game" extra, the game is inferred from the activity class.
        if (game == null) game = this instanceof NativeGameActivityFo3 ? "fo3" : "fnv";
        startActivity(new Intent(this, com.zalnonor.engine.GameRelayActivity.class)
                .putExtra("game", game)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        overridePendingTransition(0, 0);
        com.zalnonor.util.Prefs.get(this).edit()
                .putBoolean("launch_pending", true)
                .commit();
    }

    /**
     * Handles the engine ending after a lost graphics device: when a
     * crash log from the last 30 s reports a lost device and fewer than
     * three recoveries happened in the last 10 minutes, the launch
     * arguments are rebuilt (stepping the GPU-safe level where allowed)
     * and the game relaunches from this session's newest save, the save
     * on the command line, or the main menu.
     *
     * @return true when the relaunch is underway
     */
    private boolean recoverFromDeviceLoss() {
        String game = getIntent().getStringExtra("game");
        if (game == null) game = this instanceof NativeGameActivityFo3 ? "fo3" : "fnv";
        File home = com.zalnonor.engine.FalloutEngine.homeDir(this, game);
        // Only a crash log written within the last 30 s counts.
        File crash = newestFile(new File(home, "logs"), "crash-", ".txt");
        long now = System.currentTimeMillis();
        if (crash == null || now - crash.lastModified() > 30_000)
            return false;
        try {
            String log = new String(java.nio.file.Files.readAllBytes(crash.toPath()),
                java.nio.charset.StandardCharsets.UTF_8).toLowerCase(java.util.Locale.ROOT);
            if (!log.contains("device lost") && !log.contains("devicelost")) return false;
        } catch (Exception e) { return false; }

        android.content.SharedPreferences p =
            com.zalnonor.util.Prefs.get(this);
        // An empty string splits to a single empty entry, which fails to parse and is skipped.
        // Entries older than 10 minutes are left out of the rewritten list.
        String[] past = p.getString(RECOVERIES, "").split(",");
        StringBuilder kept = new StringBuilder();
        int inWindow = 0;
        for (String s : past) {
            try {
                long t = Long.parseLong(s.trim());
                if (now - t < 10 * 60_000L) { inWindow++; kept.append(t).append(','); }
            } catch (NumberFormatException ignored) {}
        }
        // A third recovery inside 10 minutes is refused, and the caller then goes back to the
        // launcher.
        if (inWindow >= 3) return false;
        // A loss within 90 s of the previous recovery counts as wedged.
        long lastRecovery = 0;
        // This also scans entries outside the window. With no entries lastRecovery stays 0, so
        // wedged is false.
        for (String s : past) {
            try { lastRecovery = Math.max(lastRecovery, Long.parseLong(s.trim())); }
            catch (NumberFormatException ignored) {}
        }
        // Because lastRecovery is the newest entry, wedged can only be true when at least one
        // entry is in the window. So inWindow 1 gives the lite launch, and inWindow 2 gives a
        // start from the main menu.
        boolean wedged = now - lastRecovery < 90_000;
        kept.append(now);
        // commit() writes synchronously, so the timestamp is on disk before the relaunch ends this
        // process.
        p.edit().putString(RECOVERIES, kept.toString()).commit();

        // Newest save of this session; one older than this activity
        // belongs to a previous run and is not used.
        File saves = new File(home, "saves");
        File recent = newestFile(saves, "", ".nvfsave");
        // startedAt is set when this activity is constructed, so only saves written during this
        // run count.
        if (recent != null && recent.lastModified() < startedAt) recent = null;
        // Wedged with one recovery in the window: one launch with
        // simplified graphics. Wedged otherwise: start from the main menu.
        boolean lite = wedged && inWindow == 1;
        boolean fresh = wedged && !lite;
        if (lite) p.edit().putBoolean("recovery_lite_once", true).commit();

        File load = null;
        try {
            // Without a session save, fall back to the save this launch
            // was given with --load.
            File argsFile = new File(getFilesDir(), "nvport_args.txt");
            java.util.List<String> args = new java.util.ArrayList<>(
                java.nio.file.Files.readAllLines(argsFile.toPath(),
                    java.nio.charset.StandardCharsets.UTF_8));
            if (!fresh) {
                if (recent == null) {
                    // The save path is the argument right after --load. It is only used if that
                    // file still exists.
                    int i = args.indexOf("--load");
                    if (i >= 0 && i + 1 < args.size()
                            && new File(args.get(i + 1)).isFile()) recent = new File(args.get(i + 1));
                }
                load = recent;
            }
            // GPU-safe ladder: where the quality setting allows it, each
            // loss steps up one level (at most 2) and keeps it.
            boolean degrade = com.zalnonor.engine.FalloutEngine
                .mayDegrade(this, com.zalnonor.engine.FalloutEngine.quality(this));
            // Each allowed recovery raises the stored level by one, from 0 to 1 to 2, and then it
            // stays at 2. When degrading is not allowed the stored level is left alone and this
            // launch reports 0.
            int lvl = degrade ? Math.min(2, p.getInt("gpu_safe_level", 0) + 1) : 0;
            if (degrade)
                p.edit().putInt("gpu_safe_level", lvl).commit();
            safeLevel = lvl;

            // The save chosen for the relaunch is stored per game under pending_load_<game>.
            if (load != null)
                p.edit().putString("pending_load_" + game, load.getAbsolutePath()).commit();
            // Rebuild the command line for the relaunch.
            GameDef def = GameDef.byId(game);
            FalloutEngine.Prepared prepared = com.zalnonor.engine.FalloutEngine.prepare(
                this, def, new File(def.gameDir(this)));
            // If the game can no longer be prepared, no recovery happens.
            if (!(prepared instanceof FalloutEngine.Prepared.Ok)) return false;
            StringBuilder rewritten = new StringBuilder();
            for (String a : ((FalloutEngine.Prepared.Ok) prepared).getArgs())
                rewritten.append(a).append('\n');
            com.zalnonor.engine.FalloutEngine.writeArgs(this, rewritten.toString());
        } catch (Exception e) {
            Log.w("NVForever", "device loss: could not write the command line", e);
            return false;
        }
        Log.i("NVForever", "graphics device lost: starting again from "
            + (load == null ? "the main menu" : load));
        android.widget.Toast.makeText(this,
            (load == null ? "Graphics driver failure — restarting game"
                : "Graphics driver failure — restarting from the last save")
                + (lite ? "; this launch uses simplified graphics, the next will use your settings"
                       : safeLevel == 0 ? "" : safeLevel >= 2
                       ? "; graphics reduced (resolution, textures, shadows)"
                       : "; shadows, MSAA, and grass disabled"),
            android.widget.Toast.LENGTH_LONG).show();
        restartGame();
        return true;
    }

    /**
     * Names are lowercased before matching, so prefix and suffix must be given in lowercase. A
     * missing or unreadable directory yields null. On equal times the first file listed wins.
     */
    private static File newestFile(File dir, String prefix, String suffix) {
        File best = null;
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            String n = f.getName().toLowerCase(java.util.Locale.ROOT);
            if (!f.isFile() || !n.startsWith(prefix) || !n.endsWith(suffix)) continue;
            if (best == null || f.lastModified() > best.lastModified()) best = f;
        }
        return best;
    }

    /** This activity's start time: a save older than this is from a
     *  previous run. */
    private final long startedAt = System.currentTimeMillis();

    /** Toggle the quick panel, dropping pressed game buttons first so
     *  nothing sticks. */
    private void togglePanel() {
        if (panel == null) return;
        // Buttons are released only when the panel is about to open, not when it closes.
        if (!panel.shown()) { // about to cover the pad: drop game buttons
            if (overlay != null) overlay.releaseAll();
        }
        panel.toggle();
    }

    // Back toggles the quick panel.
    @Override
    public void onBackPressed() { togglePanel(); }

    @Override public void keysChanged() {
        if (overlay != null) overlay.reload(); // pick up an edited layout
    }

    @Override public void frameCapChanged(int fps) {
        try { NativeInput.setFrameCap(fps); } catch (UnsatisfiedLinkError ignored) {}
        applyRefreshRate(); // the cap also picks the display mode
    }

    @Override public void exitGame() {
        if (panel != null) panel.hide();
        // Tap evdev key 63 (F5) so the engine saves before the exit.
        try {
            NativeInput.key(63, true);
            NativeInput.key(63, false);
        } catch (UnsatisfiedLinkError ignored) {}
        android.widget.Toast.makeText(this, "Saving and exiting...", android.widget.Toast.LENGTH_SHORT).show();
        // This keeps pollUi from treating the engine's exit during the save delay as a failure.
        restarting = true;
        // Give the save 2500 ms before the process dies.
        ui.postDelayed(() -> {
            // The flag is committed synchronously because the process is killed a few lines below.
            com.zalnonor.util.Prefs.get(this).edit()
                .putBoolean("launch_pending", false).commit();
            writeExit("ok");
            try { startActivity(new Intent(this, com.zalnonor.MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)); } catch (Exception ignored) {}
            android.os.Process.killProcess(android.os.Process.myPid());
        }, 2500);
    }

    private void writeExit(String s) {
        try {
            File out = getExternalFilesDir(null);
            if (out != null) try (java.io.FileOutputStream f =
                    new java.io.FileOutputStream(new File(out, "nvforever.exit"))) {
                f.write(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    private void hideSystemBars() {
        WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) {
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Back toggles the quick panel on release and is always consumed.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Key-down is consumed too, so each press toggles the panel only once.
            if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) togglePanel();
            return true;
        }
        // Gamepad and joystick keys go to the gamepad mapping first.
        int src = e.getSource();
        if (gamepad != null
                && ((src & android.view.InputDevice.SOURCE_GAMEPAD)
                        == android.view.InputDevice.SOURCE_GAMEPAD
                    || (src & android.view.InputDevice.SOURCE_JOYSTICK)
                        == android.view.InputDevice.SOURCE_JOYSTICK)
                && gamepad.onKey(e)) return true;
        // Other mapped keys reach the engine as evdev codes, without repeats.
        int code = KeyMap.toEvdev(e.getKeyCode());
        // Repeats are consumed but not forwarded. Other actions and unmapped keys go on to the
        // default handling.
        if (code > 0 && (e.getAction() == KeyEvent.ACTION_DOWN
                || e.getAction() == KeyEvent.ACTION_UP)) {
            if (e.getRepeatCount() == 0)
                NativeInput.key(code, e.getAction() == KeyEvent.ACTION_DOWN);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Joystick motion goes to the gamepad mapping first.
        if (gamepad != null
                && (event.getSource() & android.view.InputDevice.SOURCE_JOYSTICK)
                    == android.view.InputDevice.SOURCE_JOYSTICK
                && gamepad.onMotion(event)) return true;
        // Mouse motion points the engine's cursor at the event position.
        if (event.isFromSource(android.view.InputDevice.SOURCE_MOUSE)) {
            handleMouse(event, false);
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Mouse events that arrive as touches.
        if (event.isFromSource(android.view.InputDevice.SOURCE_MOUSE)) {
            handleMouse(event, false);
            // On a press, capture the pointer for relative mouse moves.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && overlay != null
                    && FalloutInput.grabCursor(this)) {
                // Captured events go to the focused view only.
                overlay.setFocusableInTouchMode(true);
                overlay.requestFocus();
                overlay.requestPointerCapture();
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    private void handleMouse(MotionEvent event, boolean captured) {
        // Captured relative mode reports a delta; else an absolute point.
        if (captured) NativeInput.mouseMove(event.getX(), event.getY());
        else NativeInput.pointTo(event.getX(), event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL)
            NativeInput.scroll(event.getAxisValue(MotionEvent.AXIS_VSCROLL));
        int s = event.getButtonState();
        // XOR keeps only the buttons that changed. Example: PRIMARY held, then PRIMARY|SECONDARY,
        // gives ch = SECONDARY, so only a right-button press is sent.
        int ch = lastButtons ^ s;
        // Button changes go out as evdev BTN_LEFT / BTN_RIGHT / BTN_MIDDLE.
        if ((ch & MotionEvent.BUTTON_PRIMARY) != 0)
            NativeInput.key(272, (s & MotionEvent.BUTTON_PRIMARY) != 0);
        if ((ch & MotionEvent.BUTTON_SECONDARY) != 0)
            NativeInput.key(273, (s & MotionEvent.BUTTON_SECONDARY) != 0);
        if ((ch & MotionEvent.BUTTON_TERTIARY) != 0)
            NativeInput.key(274, (s & MotionEvent.BUTTON_TERTIARY) != 0);
        lastButtons = s;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
        if (hasCapture && overlay != null) {
            // Captured events carry relative motion, so they go to handleMouse as deltas.
            overlay.setOnCapturedPointerListener((v, e) -> { handleMouse(e, true); return true; });
        }
    }
}
