/*
 * Builds the launcher screen: a header plus one card per GameDef over an animated backdrop. A tap
 * on a card image or its PLAY button goes through onPlay, which either opens the system folder
 * picker or calls startGame; startGame checks the folder and engine, arms the persisted
 * launch_pending flag, and runs prepareNative on a worker thread. prepareNative hands its result
 * back to finishLaunch on the UI thread, which launches the game or shows the error. onResume
 * clears the flag and checks how the last run ended, while onPause stops the looping animations.
 * Intent extras can start a game directly, autostart one, or restart one once its old process has
 * exited.
 */
package com.zalnonor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnonor.controls.PcLayout;
import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.engine.NativeGameActivityFo3;
import com.zalnonor.engine.ReportUploader;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.GameFiles;
import com.zalnonor.game.SaveBackup;
import com.zalnonor.mods.ModManager;
import com.zalnonor.util.Anim;
import com.zalnonor.util.CoverView;
import com.zalnonor.util.CrashLog;
import com.zalnonor.util.Links;
import com.zalnonor.util.Prefs;
import com.zalnonor.util.ScanlineView;
import com.zalnonor.util.Ui;
import com.zalnonor.util.WastelandBackdrop;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.lorvolin.falloutdroid.Entry;

/**
 * Game library: one card per game over the wasteland backdrop. Tapping a card or its PLAY
 * button launches the game; the card's gear button opens that game's settings.
 */
public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the folder picker's answer.
     */
    private static final int REQ_GAME_DIR = 1;
    /**
     * Preference key; while it is false, onCreate opens the onboarding screen on top of this one.
     */
    public static final String ONBOARDED = "onboarded_v2";
    /** Extra: launch this game directly (value = GameDef id). */
    public static final String EXTRA_PLAY_GAME = "play_game";
    /** Extra: restart this game once its previous process is gone (value = GameDef id). */
    public static final String EXTRA_RELAUNCH_GAME = "relaunch_game";
    /**
     * Its value is a GameDef id passed straight to startGame, so unlike onPlay it does not record
     * last_game; onCreate honours it only when no unseen crash was taken.
     */
    public static final String EXTRA_AUTOSTART = "autostart";

    /**
     * setIntent makes later getIntent calls see the new extras before relaunchIfAsked consumes
     * them.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        relaunchIfAsked(intent);
    }

    /**
     * "play_game": launch that game directly. "relaunch_game": wait until the previous game
     * process is gone (at most 8 s, polling every 100 ms), then start the game activity.
     */
    private void relaunchIfAsked(Intent intent) {
        // play_game wins: when it is present, any relaunch_game extra in the same intent is left
        // untouched by the return below. An id that byId does not resolve launches nothing.
        String id = intent == null ? null : intent.getStringExtra(EXTRA_PLAY_GAME);
        if (id != null) {
            intent.removeExtra(EXTRA_PLAY_GAME); // Process restarts must not replay it.
            GameDef game = GameDef.byId(id);
            if (game != null) onPlay(game);
            return;
        }
        // Removing the extra before acting keeps a later call with the same intent from starting
        // the game a second time.
        final String relaunch = intent == null ? null : intent.getStringExtra(EXTRA_RELAUNCH_GAME);
        if (relaunch == null) return;
        intent.removeExtra(EXTRA_RELAUNCH_GAME);
        // Arm the crash guard before the game activity is started again.
        prefs.edit().putBoolean("launch_pending", true).commit();
        final Handler h = new Handler(Looper.getMainLooper());
        // Start time for the 8000 ms cap; the loop runs on the main looper, so polling never
        // blocks another thread.
        final long since = SystemClock.uptimeMillis();
        h.post(new Runnable() {
            @Override public void run() {
                // Repost every 100 ms while the old process is alive and less than 8 s have
                // passed, which is at most about 80 polls. After the cap the game is started even
                // if the process is still alive.
                if (FalloutEngine.gameProcessAlive(MainActivity.this)
                        && SystemClock.uptimeMillis() - since < 8000) {
                    h.postDelayed(this, 100);
                    return;
                }
                // forGame picks the activity class for this id, and the id also travels as the
                // "game" extra.
                Intent launch = new Intent(MainActivity.this,
                        NativeGameActivityFo3.forGame(relaunch))
                        .putExtra("game", relaunch);
                startActivity(launch);
                // Zero animations, so the game appears without a transition.
                overridePendingTransition(0, 0);
            }
        });
    }
    /**
     * Public so code outside this class, such as the refresh helper, can read the same
     * preferences.
     */
    public SharedPreferences prefs;
    /** Cards by game. */
    private final Map<GameDef, GameCard> cards = new EnumMap<>(GameDef.class);
    /**
     * The game the next folder-picker result is stored for; it is saved in onSaveInstanceState and
     * restored in onCreate.
     */
    public GameDef pendingGame = GameDef.FO3;
    /**
     * Endless animators started in each onResume; onPause cancels and clears them so they do not
     * pile up across resume cycles.
     */
    private final List<Animator> loops = new ArrayList<>();
    /**
     * Accent read at creation and compared with the current accent in onResume.
     */
    private String appliedAccent;
    private WastelandBackdrop backdrop;
    private TextView headerTitle, engineChip;
    /**
     * Blocks startGame while true; startGame sets it, finishLaunch clears it, and onPause also
     * sets it.
     */
    public boolean launching;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.immersive(this);
        prefs = Prefs.get(this);
        appliedAccent = Ui.accent(this);
        // A folder picker still open when the activity was recreated answers for the same game.
        if (saved != null && saved.getString("pending_game") != null)
            pendingGame = GameDef.byId(saved.getString("pending_game"));

        FrameLayout root = new FrameLayout(this);
        root.setBackground(Ui.screenBackground());
        backdrop = new WastelandBackdrop(this);
        root.addView(backdrop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(this);
        // Vertical gradient laid over the backdrop and under the content, dimming it by different
        // amounts from top to bottom.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xc8080a09, 0x78080a09, 0xe1080a09}));
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = Ui.column(this);
        int sp = Ui.dp(this, 22);
        col.setPadding(sp, Ui.dp(this, 14), sp, Ui.dp(this, 16));
        View header = buildHeader();
        col.addView(header);

        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        boolean first = true;
        // One card per enum value, each with weight 1 so all share the width equally; a 20 dp
        // spacer goes between cards but not before the first.
        for (GameDef g : GameDef.values()) {
            GameCard card = new GameCard(g);
            cards.put(g, card);
            if (!first) row.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(this, 20), 1));
            first = false;
            row.addView(card.build(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        // Zero height with weight 1 lets the card row take all height left under the header.
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        rp.topMargin = Ui.dp(this, 14);
        col.addView(row, rp);

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added last, so the scanline overlay draws above the backdrop and all content.
        root.addView(new ScanlineView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Filled once before the entry animations run so they animate populated views.
        refresh();
        Anim.enterFromTop(header, 0);
        Anim.stagger(row, 140, 140);

        // A device whose engine is ready and which already has a game folder counts as onboarded.
        if (!prefs.getBoolean(ONBOARDED, false)
                && FalloutEngine.ready(this) && anyGameChosen())
            prefs.edit().putBoolean(ONBOARDED, true).apply();

        // Onboarding opens on top; onCreate keeps going, so crash and autostart handling still run
        // underneath.
        if (!prefs.getBoolean(ONBOARDED, false)) openOnboarding();

        // A crash from the previous run is shown first and suppresses autostart.
        String crash = CrashLog.takeUnseen(this);
        // Cleared on every creation, whether or not a crash was found.
        prefs.edit().putBoolean("crash_notice", false).apply();
        // Called on the UI thread, runOnUiThread runs the action at once, so the dialog opens
        // during onCreate.
        if (crash != null) runOnUiThread(() -> showCrashNotice(crash));
        // Autostart is dropped whenever a crash trail was taken, so a crashing game is not
        // restarted in a loop.
        String auto = crash == null ? getIntent().getStringExtra(EXTRA_AUTOSTART) : null;
        if (auto != null) runOnUiThread(() -> startGame(GameDef.byId(auto)));
        // The same extras are honoured on first creation as well as in onNewIntent.
        relaunchIfAsked(getIntent());
    }

    private void openOnboarding() { open(new Intent(this, OnboardingActivity.class)); }

    /**
     * True as soon as one game has a stored folder.
     */
    private boolean anyGameChosen() {
        for (GameDef g : GameDef.values()) if (g.gameDir(this) != null) return true;
        return false;
    }

    private void open(Intent i) {
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * With a null game no "game" extra is sent, which the header gear uses for the general
     * settings.
     */
    public void openSettings(GameDef game) {
        Intent i = new Intent(this, SettingsActivity.class);
        if (game != null) i.putExtra("game", game.id);
        open(i);
    }

    private View buildHeader() {
        LinearLayout h = Ui.row(this);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.fd_logo);
        logo.setClipToOutline(true);
        logo.setBackground(Ui.rounded(0, 0, 12, this));
        int ls = Ui.dp(this, 44);
        h.addView(logo, new LinearLayout.LayoutParams(ls, ls));

        LinearLayout titles = Ui.column(this);
        titles.setPadding(Ui.dp(this, 12), 0, 0, 0);
        headerTitle = new TextView(this);
        headerTitle.setText("FALLOUT DROID");
        headerTitle.setTextColor(Ui.FG);
        headerTitle.setTextSize(22);
        headerTitle.setTypeface(Ui.mono(true));
        headerTitle.setLetterSpacing(0.08f);
        headerTitle.setShadowLayer(Ui.dp(this, 12), 0, 0, Ui.tint(110));
        titles.addView(headerTitle);
        TextView byline = Ui.hint(this, "BY KESTREL  |  v" + versionName());
        byline.setTextColor(Ui.FG_LIGHT);
        byline.setLetterSpacing(0.2f);
        byline.setPadding(0, 0, 0, 0);
        titles.addView(byline);
        h.addView(titles, Ui.weight());

        engineChip = new TextView(this);
        engineChip.setTypeface(Ui.mono(true));
        engineChip.setTextSize(12);
        engineChip.setTextColor(Ui.FG_LIGHT);
        engineChip.setGravity(Gravity.CENTER_VERTICAL);
        engineChip.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        // Fill is FG_LIGHT at alpha 40 with an FG_LIGHT border, so the chip matches its text
        // colour.
        engineChip.setBackground(Ui.rounded(Color.argb(40, Color.red(Ui.FG_LIGHT), Color.green(Ui.FG_LIGHT), Color.blue(Ui.FG_LIGHT)),
                Ui.FG_LIGHT, 20, this));
        // The chip reopens onboarding whether or not setup is finished.
        engineChip.setOnClickListener(v -> open(new Intent(this, OnboardingActivity.class)));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(0, 0, Ui.dp(this, 10), 0);
        h.addView(engineChip, cp);

        // Telegram capsule: chat icon + "Telegram"
        LinearLayout tg = Ui.row(this);
        tg.setBackground(Ui.rounded(Color.argb(45, 42, 171, 238),
                Color.argb(160, 42, 171, 238), 22, this));
        int tp = Ui.dp(this, 6);
        tg.setPadding(tp, tp, Ui.dp(this, 14), tp);
        ImageView tgIc = new ImageView(this);
        tgIc.setImageDrawable(Ui.icon(this, R.drawable.ic_telegram, Color.WHITE, 16));
        tgIc.setScaleType(ImageView.ScaleType.CENTER);
        tgIc.setBackground(Ui.rounded(Ui.TG, 0, 15, this));
        tg.addView(tgIc, new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 30)));
        TextView tgLbl = Ui.label(this, "Telegram");
        tgLbl.setTextColor(Color.WHITE);
        tgLbl.setTypeface(Ui.mono(true));
        tgLbl.setPadding(Ui.dp(this, 8), 0, 0, 0);
        tg.addView(tgLbl);
        tg.setOnClickListener(vv -> Links.openTelegram(this));
        Anim.pressable(tg);
        h.addView(tg);

        ImageView gear = new ImageView(this);
        gear.setImageDrawable(Ui.icon(this, R.drawable.ic_settings, Ui.FG, 22));
        gear.setScaleType(ImageView.ScaleType.CENTER);
        gear.setBackground(Ui.rounded(Ui.tint(22), Ui.FG_DIM, 21, this));
        gear.setContentDescription("Settings");
        // The header gear passes null, unlike the per-card gear, which passes its game.
        gear.setOnClickListener(v -> openSettings(null));
        Anim.pressable(gear);
        int gs = Ui.dp(this, 42);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(gs, gs);
        gp.setMargins(Ui.dp(this, 10), 0, 0, 0);
        h.addView(gear, gp);
        return h;
    }

    // ---- launching ----
    /** PLAY tap: asks for the game folder if none is set yet, otherwise remembers the game
     *  as the last one played and launches it. */
    public void onPlay(GameDef game) {
        // Without a folder the game is only remembered in pendingGame for onActivityResult;
        // nothing launches after the pick, so the user taps PLAY again.
        if (game.gameDir(this) == null) { pendingGame = game; pickGameDir(); return; }
        // last_game is written only on this path and only once a folder exists.
        prefs.edit().putString("last_game", game.id).apply();
        startGame(game);
    }

    private void startGame(GameDef game) {
        // Returns silently while a launch is in progress or the activity is paused.
        if (launching) return; // double-tap guard
        String gameDir = game.gameDir(this);
        if (gameDir == null) {
            Toast.makeText(this, "Select the game folder first", Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing engine sends the user back to onboarding instead of starting a doomed launch.
        if (!FalloutEngine.ready(this)) {
            Toast.makeText(this, "Finish setup first — this is only needed once", Toast.LENGTH_LONG).show();
            open(new Intent(this, com.zalnonor.OnboardingActivity.class));
            return;
        }
        launching = true;
        // Crash guard, armed before anything risky: a fatal error anywhere in the launch
        // chain leaves it set, so the next start knows the last launch did not come back.
        prefs.edit().putBoolean("launch_pending", true).commit();
        // The prepare work may be slow, so it runs on a named worker thread; the launching flag
        // already blocks a second start.
        new Thread(() -> prepareNative(gameDir, game), "fd-prepare").start();
    }

    /** Runs off the UI thread: plugin order, engine prepare and control setup. Any failure
     *  is caught, logged and reported back to finishLaunch(). */
    void prepareNative(String gameDir, GameDef game) {
        FalloutEngine.Prepared prepared;
        try {
            // The plugin list is loaded and written back as the load order before the engine is
            // prepared, so prepare sees the stored order.
            ModManager mm = new ModManager(this, game, new File(gameDir));
            mm.saveOrder(mm.loadPlugins());
            prepared = FalloutEngine.prepare(this, game, new File(gameDir));
            // Controls, debug logs and the save backup are set up only when prepare returned Ok.
            if (prepared instanceof FalloutEngine.Prepared.Ok) prepareControls(game);
        } catch (Throwable t) {
            CrashLog.write(this, "prepare", t);
            FalloutEngine.Prepared r = new FalloutEngine.Prepared.Error(
                    t.getClass().getSimpleName() + ": " + t.getMessage());
            runOnUiThread(() -> finishLaunch(r));
            return;
        }
        // Reached only without an exception; prepared is assigned on every non-throwing path, so
        // the lambda can capture it.
        runOnUiThread(() -> finishLaunch(prepared));
    }

    /** Back on the UI thread once the (possibly slow) prepare step is done. */
    public void finishLaunch(FalloutEngine.Prepared prepared) {
        // Cleared first so the user can tap PLAY again after either outcome.
        launching = false;
        if (prepared instanceof FalloutEngine.Prepared.Ok) {
            try {
                // If launch throws, nothing was started, so the guard is cleared here and the
                // stack trace goes to the crash dialog.
                FalloutEngine.launch(this, (FalloutEngine.Prepared.Ok) prepared);
            } catch (Throwable t) {
                // A launch failure is logged and its stack trace shown in the crash dialog.
                CrashLog.write(this, "launch", t);
                prefs.edit().putBoolean("launch_pending", false).apply();
                showCrashNotice(Log.getStackTraceString(t));
            }
            // Do NOT clear launch_pending here: onResume clears it.
        } else {
            // Every result that is not Ok is cast to Prepared.Error for its message.
            prefs.edit().putBoolean("launch_pending", false).apply();
            new AlertDialog.Builder(this).setTitle("Unable to start")
                    .setMessage(((FalloutEngine.Prepared.Error) prepared).getMessage())
                    .setPositiveButton("OK", null).show();
        }
    }

    /** Per-launch control setup: PC controls for the overlay mode, game debug logs and a
     *  backup of the save folder. */
    private void prepareControls(GameDef game) {
        // Profile defaults to "auto" when the user has never chosen an overlay mode.
        String profile = prefs.getString("overlay_mode", "auto");
        // A default PC layout is installed only when none exists, so user edits survive.
        PcLayout.installIfEmpty(this);
        FalloutEngine.applyPcControls(this, profile);
        // Game debug logs are on unless the game_logs preference is set to false.
        FalloutEngine.setGameDebugLogs(this,
                prefs.getBoolean("game_logs", true));
        // Snapshot the save folder before this session's game writes anything.
        try {
            File saves = FalloutEngine.homeDir(this, game.id);
            // Backups go into the save_backups folder inside the game's home directory; a failure
            // is only logged and does not stop the launch.
            SaveBackup.backup(game, saves, new File(saves, "save_backups"));
        } catch (Exception e) { CrashLog.write(this, "save-backup", e); }
    }

    /** Offers to share the logs of the last launch. */
    public void offerSessionLogs() {
        // Logs are shared through SettingsActivity.shareLastLogs from the positive button.
        new AlertDialog.Builder(this)
                .setTitle("The game exited early")
                .setMessage("Autostart is disabled. Send the logs from the last launch to help "
                        + "identify the cause. Logs are always available under Settings > Logs.")
                .setPositiveButton("Send logs", (d, w) -> SettingsActivity.shareLastLogs(MainActivity.this))
                .setNegativeButton("Close", null).show();
    }

    /** Shows the previous run's crash (shortened to 1500 chars) and offers to share it in full. */
    public void showCrashNotice(String trail) {
        // Only the dialog text is cut to 1500 characters plus "..."; the shared report carries the
        // full trail.
        String summary = trail.length() > 1500 ? trail.substring(0, 1500) + "..." : trail;
        new AlertDialog.Builder(this)
                .setTitle("The previous launch ended with an error")
                .setMessage("Autostart is disabled until the next successful launch.\n\n"
                        + summary)
                .setPositiveButton("Send report", (d, w) ->
                        startActivity(android.content.Intent.createChooser(
                                new android.content.Intent(android.content.Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(android.content.Intent.EXTRA_SUBJECT,
                                                "Fallout Droid: crash report")
                                        .putExtra(android.content.Intent.EXTRA_TEXT, trail),
                                "Send report")))
                .setNegativeButton("Close", null).show();
    }

    /** After a short delay, asks the engine why the last game run ended and, if it has a
     *  reason, shows it with an option to share the log. */
    private void checkLastRun() {
        // A worker thread, so the sleep and the engine query never block the UI.
        new Thread(() -> {
            // Waits 600 ms first; an interrupt just ends the wait early.
            try { Thread.sleep(600); } catch (InterruptedException ignored) { }
            String why = FalloutEngine.failureSummary(this);
            // No reason means the run ended normally, so no dialog appears.
            if (why == null) return;
            runOnUiThread(() -> {
                // The activity may have closed during the delay, and a dialog on a finished
                // activity cannot be shown.
                if (isFinishing() || isDestroyed()) return;
                // Message text is capped at 3000 characters plus "...".
                String shown = why.length() > 3000 ? why.substring(0, 3000) + "..." : why;
                new AlertDialog.Builder(this).setTitle("Game closed").setMessage(shown)
                        .setPositiveButton("Share log", (d, w) -> SettingsActivity.shareLastLogs(this))
                        .setNegativeButton("Close", null).show();
            });
        }, "fd-lastrun").start();
    }

    private String versionName() {
        // Falls back to "?" if the package info cannot be read.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    @Override protected void onResume() {
        super.onResume();
        Entry.onResumed(this);
        ReportUploader.checkInBackground(this);
        String a = Ui.accent(this);
        if (!appliedAccent.equals(a)) { appliedAccent = a; }
        // Back from a launch: clear the crash guard and look at how the last run ended.
        if (!launching && prefs.getBoolean("launch_pending", false)) {
            prefs.edit().putBoolean("launch_pending", false).putBoolean("autostart_blocked", false).apply();
            checkLastRun();
        }
        refresh();
        // The flicker animator joins loops so onPause can cancel it.
        if (headerTitle != null) loops.add(Anim.flicker(headerTitle));
        if (backdrop != null) {
            // Animates the backdrop's zoom property from 1 to 1.08 over 20 s and back, one full
            // cycle every 40 s, for as long as the screen is resumed.
            ObjectAnimator drift = ObjectAnimator.ofFloat(backdrop, "zoom", 1f, 1.08f);
            drift.setDuration(20000);
            drift.setRepeatMode(ObjectAnimator.REVERSE);
            drift.setRepeatCount(ObjectAnimator.INFINITE);
            drift.setInterpolator(new AccelerateDecelerateInterpolator());
            drift.start();
            loops.add(drift);
        }
    }

    @Override protected void onPause() {
        // Stops every endless animator from onResume; clearing the list keeps the next resume from
        // cancelling stale ones.
        for (Animator a : loops) a.cancel();
        loops.clear();
        // Drops each card's pulse and resets the PLAY scale to 1, so a paused mid-pulse button
        // does not stay enlarged.
        for (GameCard card : cards.values()) { card.pulse = null; card.play.setScaleX(1); card.play.setScaleY(1); }
        // While paused, startGame refuses to run.
        launching = true;
        refresh();
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Lets a folder-picker result that arrives after recreation be stored for the same game.
        out.putString("pending_game", pendingGame.id);
    }

    public void pickGameDir() {
        Toast.makeText(this,
                "Choose the folder " + pendingGame.title + " — the one containing "
                        + pendingGame.exe + " and Data",
                Toast.LENGTH_LONG).show();
        // Opens the system tree picker; its answer arrives in onActivityResult with REQ_GAME_DIR.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_GAME_DIR);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or one with no URI changes nothing.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        if (req == REQ_GAME_DIR) {
            // The tree URI is turned into a file path and stored under the pending game's own key,
            // so each game keeps its own folder.
            prefs.edit().putString(pendingGame.dirKey(),
                    GameFiles.treeUriToFile(tree).getPath()).apply();
            refresh();
        }
    }

    /**
     * Each refresh uses a new helper instance, given this activity.
     */
    private void refresh() { new MainActivityHelper().accept(this); }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied whenever the window regains focus, for example after a
        // dialog or picker closes.
        if (hasFocus) Ui.immersive(this);
    }

    /** One game card: cover, status line, PLAY button and settings gear. */
    final class GameCard {
        final GameDef def;
        final CoverView cover = new CoverView(MainActivity.this);
        final TextView status = new TextView(MainActivity.this);
        final Button play;
        final ImageView gear = new ImageView(MainActivity.this);
        /**
         * Set to null in onPause alongside resetting the PLAY button's scale.
         */
        Animator pulse;
        boolean ready;

        GameCard(GameDef d) {
            def = d;
            // PLAY and the cover image both route through onPlay with this card's game.
            play = Ui.button(MainActivity.this, R.drawable.ic_play, "PLAY", v -> onPlay(def));
            play.setTextSize(19);
            play.setLetterSpacing(0.18f);
        }

        View build() {
            LinearLayout col = Ui.column(MainActivity.this);
            col.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            // Any game other than FO3 gets the second tagline.
            cover.setTagline(def == GameDef.FO3 ? "Capital Wasteland | 2277" : "Mojave | 2281");
            cover.setOnClickListener(v -> onPlay(def));  // tapping the image launches, too

            status.setTypeface(Ui.mono(false));
            status.setTextSize(12);
            status.setSingleLine(true);
            status.setEllipsize(TextUtils.TruncateAt.END);
            status.setPadding(Ui.dp(MainActivity.this, 4), Ui.dp(MainActivity.this, 8),
                    0, Ui.dp(MainActivity.this, 6));
            col.addView(status);

            LinearLayout bar = Ui.row(MainActivity.this);
            // PLAY takes the remaining width at a fixed 56 dp height, with 10 dp before the 56 dp
            // square gear.
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, Ui.dp(MainActivity.this, 56), 1f);
            pp.setMargins(0, 0, Ui.dp(MainActivity.this, 10), 0);
            // Without a zero minimum height, the button's default minimum could override the 56 dp
            // set above.
            play.setMinHeight(0);
            bar.addView(play, pp);

            gear.setImageDrawable(Ui.icon(MainActivity.this, R.drawable.ic_settings, Ui.FG, 26));
            gear.setScaleType(ImageView.ScaleType.CENTER);
            // Ripple colour over the rounded background; with a null mask the ripple stays within
            // the background drawable's bounds.
            gear.setBackground(new RippleDrawable(ColorStateList.valueOf(Ui.tint(70)),
                    Ui.rounded(Ui.tint(22), Ui.FG_DIM, 12, MainActivity.this), null));
            gear.setContentDescription("Settings " + def.title);
            gear.setOnClickListener(v -> openSettings(def));
            Anim.pressable(gear);
            int gs = Ui.dp(MainActivity.this, 56);
            bar.addView(gear, new LinearLayout.LayoutParams(gs, gs));
            col.addView(bar);
            return col;
        }
    }
}
