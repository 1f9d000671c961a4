/*
 * Builds a four-step first-launch wizard entirely in code, with a left rail listing the steps and
 * their completion marks and a right card holding the current step's content and footer buttons.
 * render rebuilds the rail, body and footer from the current step and from live checks of file
 * access, battery restrictions and game-folder validity. It runs again on resume, after the
 * permission prompt and after the folder picker, so changes made outside the app appear on screen.
 * go clamps the target and moves between steps, and step and pendingGame survive activity
 * recreation through the saved bundle. Finishing writes the onboarded_v2 preference and closes the
 * activity.
 */
package com.zalnonor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.GameFiles;
import com.zalnonor.util.Anim;
import com.zalnonor.util.Prefs;
import com.zalnonor.util.ScanlineView;
import com.zalnonor.util.Ui;
import com.zalnonor.util.WastelandBackdrop;

import java.io.File;

/**
 * First-launch setup wizard: welcome, permissions, background operation and selecting
 * the game folders. Finishing it sets the first-launch flag ({@code onboarded_v2}).
 */
public final class OnboardingActivity extends Activity {

    /**
     * The folder picker result is recognised by this code in onActivityResult; REQ_NOTIFY tags the
     * runtime notification request, whose result only triggers a redraw.
     */
    private static final int REQ_GAME_DIR = 21;
    private static final int REQ_NOTIFY = 22;

    /**
     * Array positions are the step indices: 0 welcome, 1 permissions, 2 background, 3 games.
     * done() and render's switch rely on this order, and TITLES.length - 1 is the highest step
     * go() allows.
     */
    private static final String[] TITLES =
            {"Welcome", "Permissions", "Background operation", "Games"};
    /**
     * Index of the page shown; go() keeps it within 0..TITLES.length - 1, and onCreate restores it
     * from the saved bundle.
     */
    private int step;
    /**
     * Cleared and refilled on every render with the current step's heading, status lines and
     * buttons.
     */
    private LinearLayout body;
    /**
     * Holds one rail row per title, rebuilt on every render.
     */
    private LinearLayout steps;
    /**
     * Holds the Back button, a spacer and the primary button; footer() clears it before refilling.
     */
    private LinearLayout footerBox;

    /** Error shown by {@link #errorBox()}; cleared on navigation. */
    private String error;

    private String workStage;
    private boolean working;
    private int workPercent = -1;

    private final Handler poll = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.immersive(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(Ui.screenBackground());
        root.addView(new WastelandBackdrop(this),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Left-to-right shade so the panels stay readable over the backdrop.
        View vignette = new View(this);
        // Alpha falls from 240 on the left to 170 on the right, so the side behind the rail is the
        // darkest.
        vignette.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                Color.argb(240, 8, 10, 9), Color.argb(215, 8, 10, 9),
                Color.argb(170, 8, 10, 9)}));
        root.addView(vignette, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout wrap = Ui.row(this);
        wrap.setGravity(Gravity.TOP);
        int pad = Ui.dp(this, 16);
        wrap.setPadding(pad, Ui.dp(this, 12), pad, Ui.dp(this, 12));

        // Left rail: brand and the chapter list.
        LinearLayout rail = Ui.column(this);
        TextView brand = new TextView(this);
        brand.setText("FALLOUT DROID");
        brand.setTextColor(Ui.FG);
        brand.setTypeface(Ui.mono(true));
        brand.setTextSize(20);
        brand.setLetterSpacing(0.08f);
        rail.addView(brand);
        TextView sub = Ui.hint(this, "FIRST-LAUNCH SETUP");
        sub.setTextColor(Ui.FG_LIGHT);
        sub.setLetterSpacing(0.15f);
        sub.setPadding(0, 0, 0, Ui.dp(this, 10));
        rail.addView(sub);
        steps = Ui.column(this);
        rail.addView(steps);
        // The rail has a fixed 200dp width, and the card takes the remaining width through its
        // weight.
        wrap.addView(rail, new LinearLayout.LayoutParams(Ui.dp(this, 200), ViewGroup.LayoutParams.MATCH_PARENT));

        // Content card: body scrolls in place, footer sticks to the bottom.
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.rounded(Ui.CARD, Ui.LINE, 12, this));
        int cp = Ui.dp(this, 16);
        card.setPadding(cp, cp, cp, Ui.dp(this, 10));
        body = Ui.column(this);
        ScrollView sc = new ScrollView(this);
        sc.setVerticalScrollBarEnabled(false);
        sc.addView(body);
        // Zero height with weight 1 lets the scroll view fill the card's free height, which keeps
        // the footer below it rather than scrolling away.
        card.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        footerBox = Ui.row(this);
        footerBox.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(footerBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        wlp.leftMargin = Ui.dp(this, 14);
        wrap.addView(card, wlp);

        root.addView(wrap, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(new ScanlineView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // Restoring the step and the pending game keeps the same page after recreation and lets a
        // folder result arriving afterwards be saved for the game that was chosen.
        step = state != null ? state.getInt("step", 0) : 0;
        if (state != null && state.getString("pending_game") != null)
            pendingGame = GameDef.byId(state.getString("pending_game"));
        // Starting fresh (not OS-recreating): if the files permission is already granted, we skip
        // ahead to the first unfinished step.
        if (state == null && filesGranted()) {
            // Example: file access granted but battery restricted, so i=1 is done and i=2 is not,
            // giving step 2. If steps 1 to 3 are all done, step stays at 3, the last page.
            step = TITLES.length - 1;
            for (int i = 1; i < TITLES.length; i++) {
                if (!done(i)) {
                    step = i;
                    break;
                }
            }
        }
        Anim.enterFromTop(rail, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("step", step);
        // Stored by id so onCreate can look it up again with GameDef.byId.
        out.putString("pending_game", pendingGame.id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No animation here; this redraw picks up grants made in system settings while the wizard
        // was in the background.
        render(false);
        autoAdvance();
    }

    private boolean filesGranted() {
        // Any RuntimeException from the check counts as not granted.
        try { return Environment.isExternalStorageManager(); }
        catch (RuntimeException e) { return false; }
    }

    private boolean notifyGranted() {
        // Below API 33 notifications need no runtime permission, so they count as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean batteryFree() {
        PowerManager pm = getSystemService(PowerManager.class);
        // A missing PowerManager counts as unrestricted, so the step is not shown as blocked.
        return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Per-step completion, used for the rail check marks and for the skip-ahead in onCreate. Case
     * 0 depends on the current step, while the others query the system or stored folders.
     */
    private boolean done(int i) {
        switch (i) {
            case 0: return step > 0;            // welcome: gone once we have moved on
            case 1: return filesGranted();      // the only hard requirement
            case 2: return batteryFree();
            default: return anyGameReady();
        }
    }

    /**
     * True as soon as one game's stored folder passes validation; games with no folder are
     * skipped.
     */
    private boolean anyGameReady() {
        for (GameDef g : GameDef.values()) {
            String d = g.gameDir(this);
            if (d != null && GameFiles.validate(g, new File(d)).ok()) return true;
        }
        return false;
    }

    // ---------------- chrome ----------------

    public void render(boolean animate) {
        steps.removeAllViews();
        for (int i = 0; i < TITLES.length; i++) {
            // The current step never shows a check mark, even when done, so it always appears as a
            // highlighted number.
            boolean ok = done(i) && i != step;
            boolean cur = i == step;
            LinearLayout r = Ui.row(this);
            r.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));
            TextView n = new TextView(this);
            n.setGravity(Gravity.CENTER);
            n.setTypeface(Ui.mono(true));
            n.setTextSize(12);
            if (ok) {
                // Filled disc with a check icon for finished steps; the text stays empty.
                n.setBackground(oval(Ui.FG, 0));
                n.setCompoundDrawablesRelative(
                        Ui.icon(this, R.drawable.ic_check, Ui.ON_ACCENT, 14), null, null, null);
                n.setPadding(Ui.dp(this, 6), 0, 0, 0);
            } else {
                n.setText(String.valueOf(i + 1));
                n.setTextColor(cur ? Ui.ON_ACCENT : Ui.TEXT_DIM);
                // A fill or stroke of 0 means none: the current step gets a filled disc, and other
                // steps get an outlined ring.
                n.setBackground(oval(cur ? Ui.FG : 0, cur ? 0 : Ui.LINE));
            }
            int s = Ui.dp(this, 22);
            r.addView(n, new LinearLayout.LayoutParams(s, s));
            TextView t = Ui.label(this, TITLES[i]);
            t.setTextColor(cur ? Ui.FG : (ok ? Ui.TEXT : Ui.TEXT_DIM));
            t.setTypeface(Ui.mono(cur));
            t.setPadding(Ui.dp(this, 12), 0, 0, 0);
            r.addView(t);
            steps.addView(r);
        }

        body.removeAllViews();
        footerBox.removeAllViews();
        // Index 3 falls to default, so the games page is also the fallback for any higher value.
        switch (step) {
            case 0: welcome(); break;
            case 1: permissions(); break;
            case 2: background(); break;
            default: games(); break;
        }

        // New content fades in and slides 20dp from the right over 260ms; go() asks for this,
        // while resume and result redraws do not.
        if (animate) {
            body.setAlpha(0f);
            body.setTranslationX(Ui.dp(this, 20));
            body.animate().alpha(1f).translationX(0)
                    .setDuration(260).setInterpolator(Anim.EMPHASIZED).start();
        }
    }

    /**
     * A fill of 0 gives a transparent oval, and a stroke of 0 skips the 1dp outline.
     */
    private GradientDrawable oval(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        if (stroke != 0) d.setStroke(Ui.dp(this, 1), stroke);
        return d;
    }

    private void heading(String title, String desc) {
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(Ui.FG);
        t.setTypeface(Ui.mono(true));
        t.setTextSize(24);
        body.addView(t);
        TextView d = Ui.label(this, desc);
        d.setTextColor(Ui.TEXT_DIM);
        d.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 14));
        body.addView(d);
    }

    private void status(boolean ok, String text) {
        int c = ok ? Ui.FG : Ui.FG_LIGHT;
        TextView t = Ui.label(this, text);
        t.setTextColor(c);
        t.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        Ui.withIcon(t, ok ? R.drawable.ic_check : R.drawable.ic_warning, c);
        body.addView(t);
    }

    /**
     * Back appears only from step 1 onward. The weighted empty column pushes the primary button to
     * the right edge, and primaryOn false disables it.
     */
    private void footer(String primary, int iconRes, boolean primaryOn, View.OnClickListener on) {
        footerBox.removeAllViews();
        footerBox.setPadding(0, Ui.dp(this, 8), 0, 0);
        if (step > 0) {
            Button back = Ui.ghostButton(this, "Back", v -> go(step - 1));
            back.setMinHeight(Ui.dp(this, 48));
            footerBox.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 52)));
        }
        footerBox.addView(Ui.column(this), Ui.weight()); // spacer pushes primary right
        Button p = Ui.button(this, iconRes, primary, on);
        p.setEnabled(primaryOn);
        p.setMinHeight(Ui.dp(this, 48));
        p.setMinWidth(Ui.dp(this, 160));
        footerBox.addView(p, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 52)));
    }

    /**
     * Clamps the target, so go(-1) gives 0 and go(7) gives 3. The error text is cleared before the
     * animated redraw.
     */
    public void go(int target) {
        error = null;
        step = Math.max(0, Math.min(TITLES.length - 1, target));
        render(true);
        autoAdvance();
    }

    // ---------------- steps ----------------

    private void welcome() {
        heading("The Wasteland awaits",
                "Fallout 3 and New Vegas from your PC, right on your phone. Setup takes a few minutes and is only needed once: grant permissions, install the Linux environment with Proton, and find your games.");
        status(true, "Requires about 4 GB of free space and Wi-Fi");
        status(true, "Game files: your own PC copy (the folder with the EXE and Data)");
        footer("Start", R.drawable.ic_play, true, v -> go(1));
    }

    private void permissions() {
        heading("Permissions",
                "The game reads files directly from the folder on your phone. A notification keeps it running while you use the Android menu.");
        boolean files = filesGranted();
        status(files, files ? "All files access granted" : "All files access required");
        if (!files) {
            // Tries the app-specific settings page first; if starting it throws, the general
            // all-files access list opens instead.
            body.addView(Ui.button(this, R.drawable.ic_folder, "Grant file access", v -> {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
            }));
        }
        boolean notif = notifyGranted();
        status(notif, notif ? "Notifications allowed" : "Allow notifications");
        if (!notif) body.addView(Ui.ghostButton(this, R.drawable.ic_info,
                "Allow notifications", v -> requestNotify()));
        // Next stays disabled until file access is granted; no other step blocks progress.
        footer(files ? "Next" : "Grant access first", R.drawable.ic_play, files, v -> go(2));
    }

    private void requestNotify() {
        // On API 33 and later the system dialog is requested. If that throws, or on older
        // versions, the app's notification settings open instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
                return;
            } catch (Exception ignored) {
                // Fall back to the system notification settings.
            }
        }
        requestNotifyViaSettings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Redraws so the notification status line reflects the user's answer.
        render(false);
    }

    private void requestNotifyViaSettings() {
        try {
            // If no activity can open the settings page, the exception is swallowed and nothing
            // happens.
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } catch (Exception ignored) {
        }
    }

    private void background() {
        heading("Background operation",
                "Android may close the game when it is in the background. Remove battery restrictions to keep it running.");
        boolean ignoring = batteryFree();
        status(ignoring, ignoring ? "Battery optimization is not restricting the app"
                : "Recommended: allow unrestricted battery use");
        if (!ignoring) {
            body.addView(Ui.ghostButton(this, R.drawable.ic_lock,
                    "Remove battery restriction", v -> {
                        try {
                            // Failure to open the battery dialog is ignored; the step can still be
                            // skipped.
                            startActivity(new Intent(
                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception ignored) {
                        }
                    }));
        }
        // The primary button is always enabled; only its label changes to Skip while restrictions
        // remain.
        footer(ignoring ? "Next" : "Skip", R.drawable.ic_play, true, v -> go(3));
    }

    private ProgressBar progress(int pct) {
        ProgressBar pb = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        pb.setIndeterminate(pct < 0);
        pb.setMax(100);
        if (pct >= 0) pb.setProgress(pct);
        pb.setProgressTintList(ColorStateList.valueOf(Ui.FG));
        pb.setIndeterminateTintList(ColorStateList.valueOf(Ui.FG));
        pb.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
        pb.setLayoutParams(Ui.matchWrap(this, 10));
        return pb;
    }

    private void autoAdvance() {
        // Steps only change through the footer buttons.
    }

    private void errorBox() {
        if (error == null) return;
        TextView e = Ui.label(this, error);
        e.setTextColor(Ui.RED);
        e.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        Ui.withIcon(e, R.drawable.ic_cross, Ui.RED);
        body.addView(e);
    }

    /**
     * Game the next folder-picker result belongs to. It must be set before the picker starts,
     * because the result carries only the tree URI and no game.
     */
    private GameDef pendingGame = GameDef.FO3;

    private void games() {
        heading("Your games",
                "Select each game's folder \u2014 the one containing its EXE file and Data folder. You can add one game now and the other later.");
        for (GameDef g : GameDef.values()) {
            String dir = g.gameDir(this);
            // rep is null exactly when dir is null; the summary and colour expressions test dir
            // first, so rep is never dereferenced in that case.
            GameFiles.Report rep = dir == null ? null : GameFiles.validate(g, new File(dir));
            LinearLayout row = Ui.row(this);
            row.setBackground(Ui.rounded(Ui.tint(14), Ui.LINE, 12, this));
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
            LinearLayout col = Ui.column(this);
            TextView name = Ui.label(this, g.title);
            name.setTypeface(Ui.mono(true));
            col.addView(name);
            // Example: a valid folder with two DLCs reads "Done | DLC: 2"; an invalid one shows
            // only its first error.
            TextView summary = Ui.hint(this, dir == null ? "No folder selected" :
                    (rep.ok() ? "Done" + (rep.dlcs.isEmpty() ? "" : " | DLC: " + rep.dlcs.size()) : rep.errors.get(0)));
            summary.setTextColor(dir == null ? Ui.TEXT_DIM : (rep.ok() ? Ui.FG : Ui.RED));
            col.addView(summary);
            row.addView(col, Ui.weight());
            row.addView(Ui.ghostButton(this, R.drawable.ic_folder,
                    dir == null ? "Select" : "Change", v -> {
                        pendingGame = g;
                        startActivityForResult(
                                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_GAME_DIR);
                    }));
            body.addView(row, Ui.matchWrap(this, 8));
        }
        // The label depends on a ready game and FalloutEngine.ready, but the button is always
        // enabled, so setup can finish with no game configured.
        footer(anyGameReady() && FalloutEngine.ready(this) ? "To the Wasteland!" : "Done",
                R.drawable.ic_play, true, v -> finishOnboarding());
    }

    /** Marks onboarding as complete and closes the wizard. */
    private void finishOnboarding() {
        // apply() writes asynchronously; onBackPressed reads the same flag to decide between
        // finishing and minimizing.
        Prefs.get(this).edit().putBoolean("onboarded_v2", true).apply();
        finish();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or a result without a URI leaves preferences unchanged, but the page is
        // still redrawn.
        if (req == REQ_GAME_DIR && res == RESULT_OK && data != null
                && data.getData() != null) {
            File dir = GameFiles.treeUriToFile(data.getData());
            // The converted path is saved under the pending game's own key, which gameDir then
            // reads when the games page redraws.
            Prefs.get(this).edit().putString(pendingGame.dirKey(), dir.getPath()).apply();
        }
        render(false);
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page. On page 0, or while working is set, it closes the
        // wizard once setup counts as done; otherwise it sends the task to the background.
        if (step > 0 && !working) {
            go(step - 1);
        } else if (Prefs.get(this).getBoolean("onboarded_v2", false) || FalloutEngine.ready(this)) {
            // Already set up: leaving closes the wizard.
            finishOnboarding();
        } else {
            // Not set up yet: minimize rather than finish.
            moveTaskToBack(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The fade replaces the default exit animation for every finish, including
        // finishOnboarding.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied whenever focus returns, for example after a settings screen
        // or a dialog.
        if (hasFocus) Ui.immersive(this);
    }
}
