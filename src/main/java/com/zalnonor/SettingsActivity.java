/*
 * Builds a settings screen entirely in code: a fixed-width left rail lists the sections, and a
 * weighted scroll area on the right is cleared and rebuilt whenever the chosen section or game
 * changes. The activity keeps two pieces of state, the section index and the selected game, which
 * come from the launching intent or the saved instance bundle and are written back in
 * onSaveInstanceState. Each section method appends rounded cards to the shared content column
 * through small row builders that write their values straight into shared preferences. Folder and
 * image pickers answer through onActivityResult, which stores the path or copies the image and
 * then re-renders the current section.
 */
package com.zalnonor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnonor.controls.ControlsEditorActivity;
import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.DeviceProfile;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.GameFiles;
import com.zalnonor.game.GraphicsActivity;
import com.zalnonor.input.ScreenKeyStore;
import com.zalnonor.mods.ModManagerActivity;
import com.zalnonor.saves.SavesActivity;
import com.zalnonor.util.Anim;
import com.zalnonor.util.CrashLog;
import com.zalnonor.util.Files2;
import com.zalnonor.util.Links;
import com.zalnonor.util.Prefs;
import com.zalnonor.util.ScanlineView;
import com.zalnonor.util.Ui;
import com.zalnonor.util.WastelandBackdrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Settings screen: a left rail of sections and a scrolling list of rounded groups.
 */
public final class SettingsActivity extends Activity {

    /**
     * Intent and saved-state key holding a game id that is resolved with GameDef.byId; the same
     * key is forwarded to the mod manager and saves screens.
     */
    public static final String EXTRA_GAME = "game";
    /**
     * Intent key for the starting section index, read only when there is no saved bundle; its
     * value indexes SECTIONS.
     */
    public static final String EXTRA_SECTION = "section";

    /**
     * Rail labels; a label's position is the section index that renderSection's switch dispatches
     * on, so this order must match that switch and ICONS.
     */
    private static final String[] SECTIONS =
            {"Games", "Graphics", "Controls", "Launch", "Engine", "Appearance", "Logs", "About"};
    /**
     * Rail icons read by the same index as SECTIONS, so both arrays must keep the same length and
     * order.
     */
    private static final int[] ICONS = {R.drawable.ic_play, R.drawable.ic_display,
            R.drawable.ic_touch, R.drawable.ic_lock, R.drawable.ic_settings,
            R.drawable.ic_image, R.drawable.ic_upload, R.drawable.ic_info};

    /**
     * Preferences store read and written by every row builder, by setAccent and by the picker
     * result handler.
     */
    private SharedPreferences prefs;
    /**
     * Game whose folder, cover and engine home directory the screen works on; stays FO3 unless the
     * intent or the saved bundle names another id.
     */
    private GameDef game = GameDef.FO3;
    /**
     * Index into SECTIONS of the visible section; renderRail highlights it and renderSection
     * dispatches on it.
     */
    private int section;
    /**
     * Column inside contentScroll that every render clears and refills; it is null until build
     * runs, which onResume checks before re-rendering.
     */
    private LinearLayout content;
    private ScrollView contentScroll;
    /**
     * Column of rail items inside its own scroll view, rebuilt by renderRail on each section
     * change.
     */
    private LinearLayout rail;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Hides the system bars before any view exists; onWindowFocusChanged repeats this whenever
        // focus returns.
        Ui.immersive(this);
        prefs = Prefs.get(this);
        // The intent's game is applied first so that a saved game id read below can override it.
        String gid = getIntent().getStringExtra(EXTRA_GAME);
        if (gid != null) game = GameDef.byId(gid);
        // A saved bundle takes precedence over the intent, so after a rotation or process restore
        // the user's last section survives instead of the launch value.
        section = saved != null ? saved.getInt("section", 0)
                : getIntent().getIntExtra(EXTRA_SECTION, 0);
        // Read after the intent extra on purpose: a game picked through the chips is kept only in
        // saved state, so this restores it over the launch value.
        if (saved != null && saved.getString(EXTRA_GAME) != null)
            game = GameDef.byId(saved.getString(EXTRA_GAME));
        // build declares IOException, which onCreate cannot throw, so it is rethrown unchecked.
        try {
            build();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // These keys must match the ones onCreate reads back from the saved bundle.
        out.putInt("section", section);
        out.putString(EXTRA_GAME, game.id);
    }

    /**
     * Assembles the view tree once: a root frame holding the horizontal shell and, above it, a
     * scanline overlay; the shell holds the rail column, a thin vertical line and the weighted
     * content scroll, after which the rail and the current section are filled.
     */
    private void build() throws IOException {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(Ui.screenBackground());
        LinearLayout shell = Ui.row(this);
        shell.setGravity(Gravity.TOP);
        int p = Ui.dp(this, 20);
        shell.setPadding(p, Ui.dp(this, 14), p, Ui.dp(this, 14));

        // Left rail: back + navigation sections.
        LinearLayout side = Ui.column(this);
        LinearLayout sideTop = Ui.row(this);
        ImageView back = new ImageView(this);
        back.setImageDrawable(Ui.icon(this, R.drawable.ic_arrow_up, Ui.FG, 20));
        // The up-arrow icon is turned by -90 degrees so it points left as a back arrow.
        back.setRotation(-90);
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setBackground(Ui.rounded(Ui.tint(0x16), Ui.FG_DIM, 19, this));
        // Tapping back only finishes the activity, which fades out through the overridden finish.
        back.setOnClickListener(x -> finish());
        back.setContentDescription("Back");
        Anim.pressable(back);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                Ui.dp(this, 38), Ui.dp(this, 38));
        sideTop.addView(back, bl);
        TextView title = new TextView(this);
        title.setText("SETTINGS");
        title.setTextColor(Ui.FG);
        title.setTypeface(Ui.mono(true));
        title.setTextSize(19);
        title.setLetterSpacing(0.12f);
        title.setPadding(Ui.dp(this, 12), 0, 0, 0);
        sideTop.addView(title);
        side.addView(sideTop);

        rail = Ui.column(this);
        ScrollView railScroll = new ScrollView(this);
        railScroll.setVerticalScrollBarEnabled(false);
        railScroll.addView(rail);
        // Zero height with weight 1 lets the rail scroll take whatever height is left under the
        // back and title row.
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        rp.weight = 1;
        rp.topMargin = Ui.dp(this, 12);
        side.addView(railScroll, rp);
        // The rail column gets a fixed 210dp width, while the content scroll added later takes the
        // remaining width by weight.
        shell.addView(side, new LinearLayout.LayoutParams(Ui.dp(this, 210), ViewGroup.LayoutParams.MATCH_PARENT));

        // One-dp vertical line between the rail and the content, with uneven side margins.
        View v = new View(this);
        v.setBackgroundColor(Ui.LINE);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(Ui.dp(this, 1), ViewGroup.LayoutParams.MATCH_PARENT);
        vp.setMargins(Ui.dp(this, 14), 0, Ui.dp(this, 18), 0);
        shell.addView(v, vp);

        content = Ui.column(this);
        contentScroll = new ScrollView(this);
        contentScroll.setVerticalScrollBarEnabled(false);
        contentScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        contentScroll.addView(content);
        // Zero width with weight 1 gives the content all space left after the rail and divider.
        shell.addView(contentScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        root.addView(shell, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the shell so the scanline overlay draws on top of every row.
        root.addView(new ScanlineView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The rail and section are filled only now, because both rely on rail, content and
        // contentScroll assigned above.
        renderRail();
        // No animation on first display; only switching sections or games slides the content in.
        renderSection(false);
        Anim.enterFromTop(sideTop, 0);
    }

    /**
     * Rebuilds every rail item from scratch so that only the item at section gets the filled
     * accent background and bold type; the others get a ripple whose white rounded drawable acts
     * only as the mask clipping the ripple to the 10dp corners.
     */
    private void renderRail() {
        rail.removeAllViews();
        for (int i = 0; i < SECTIONS.length; i++) {
            boolean active = i == section;
            // Final copy of the loop index for the click lambda.
            final int idx = i;
            TextView item = new TextView(this);
            item.setText(SECTIONS[i]);
            item.setTypeface(Ui.mono(active));
            item.setTextSize(14);
            item.setTextColor(active ? Ui.ON_ACCENT : Ui.TEXT);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 10), 0);
            item.setBackground(active ? Ui.rounded(Ui.FG, 0, 10, this)
                    : new RippleDrawable(
                            ColorStateList.valueOf(Ui.tint(0x3C)),
                            null, Ui.rounded(Color.WHITE, 0, 10, this)));
            item.setCompoundDrawablesRelative(
                    Ui.icon(this, ICONS[i], active ? Ui.ON_ACCENT : Ui.FG_DIM, 18),
                    null, null, null);
            item.setCompoundDrawablePadding(Ui.dp(this, 10));
            item.setOnClickListener(v -> {
                // Tapping the item already active does nothing, avoiding a redundant rebuild and
                // slide-in.
                if (section != idx) {
                    section = idx;
                    // The rail is redrawn before the section so the highlight moves together with
                    // the new content.
                    renderRail();
                    try {
                        renderSection(true);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 42));
            lp.bottomMargin = Ui.dp(this, 4);
            rail.addView(item, lp);
        }
    }

    /**
     * Clears the content column, adds the upper-cased section name as a heading, then lets the
     * matching section method append its cards below it; About, at index 7, is reached through the
     * default branch.
     */
    private void renderSection(boolean animate) throws IOException {
        content.removeAllViews();
        TextView head = new TextView(this);
        head.setText(SECTIONS[section].toUpperCase());
        head.setTextColor(Ui.FG_LIGHT);
        head.setTypeface(Ui.mono(true));
        head.setTextSize(13);
        head.setLetterSpacing(0.22f);
        head.setPadding(Ui.dp(this, 2), Ui.dp(this, 8), 0, Ui.dp(this, 10));
        content.addView(head);

        switch (section) {
            case 0 -> games();
            case 1 -> graphics();
            case 2 -> controls();
            case 3 -> launch();
            case 4 -> engine();
            case 5 -> look();
            case 6 -> logs();
            default -> about();
        }
        // Resets the scroll so a new section never opens at the previous section's scroll offset.
        contentScroll.scrollTo(0, 0);
        if (animate) {
            // The content starts transparent and 16dp to the right, then fades and slides back to
            // its place over 220 ms.
            content.setAlpha(0f);
            content.setTranslationX(Ui.dp(this, 16));
            content.animate().alpha(1f).translationX(0).setDuration(220)
                    .setInterpolator(Anim.EMPHASIZED).start();
        }
    }

    /**
     * Appends an optional upper-cased caption and then a rounded card column to content, and
     * returns the card so rows can be added into it; a null title gives a card with no caption.
     */
    private LinearLayout group(String title) {
        if (title != null) {
            TextView h = Ui.hint(this, title.toUpperCase());
            h.setLetterSpacing(0.15f);
            h.setPadding(Ui.dp(this, 4), Ui.dp(this, 10), 0, Ui.dp(this, 6));
            content.addView(h);
        }
        LinearLayout g = Ui.column(this);
        g.setBackground(Ui.rounded(Ui.CARD, Ui.LINE, 14, this));
        g.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        content.addView(g, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return g;
    }

    /**
     * Adds a 1dp line only when the card already has a child, so a card's first row has no line
     * above it and each later row is separated from the one before.
     */
    private void divider(LinearLayout g) {
        if (g.getChildCount() == 0) return;
        View v = new View(this);
        v.setBackgroundColor(Ui.LINE);
        g.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 1)));
    }

    // --- rows -----------------------------------------------------------

    private LinearLayout textBlock(String title, String subtitle) {
        // Title over an optional hint-styled subtitle; a null subtitle leaves the title alone in
        // the column.
        LinearLayout t = Ui.column(this);
        TextView tv = Ui.label(this, title);
        tv.setTextSize(14);
        tv.setPadding(0, 0, 0, 0);
        t.addView(tv);
        if (subtitle != null) {
            TextView st = Ui.hint(this, subtitle);
            st.setPadding(0, Ui.dp(this, 2), 0, 0);
            t.addView(st);
        }
        return t;
    }

    /**
     * Adds a labelled switch row bound to a boolean preference: the switch starts from the stored
     * value or def, and each change is written at once and then reported to onChange as 1 for on
     * or 0 for off, when a callback is given.
     */
    private Switch toggle(LinearLayout g, String title, String sub, String key,
                          boolean def, Ui.IntCallback onChange) {
        divider(g);
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        row.addView(textBlock(title, sub), Ui.weight());
        Switch sw = new Switch(this);
        // The checked state is set before the listener is attached, so showing the stored value
        // neither writes it back nor fires onChange.
        sw.setChecked(prefs.getBoolean(key, def));
        // The empty state set matches any state, so it must come after the checked entry to act as
        // the unchecked fallback.
        int[][] states = {{android.R.attr.state_checked}, new int[0]};
        sw.setThumbTintList(new ColorStateList(states, new int[]{Ui.FG, Ui.TEXT_DIM}));
        sw.setTrackTintList(new ColorStateList(states, new int[]{Ui.tint(0x78), Ui.LINE}));
        sw.setOnCheckedChangeListener((b, checked) -> {
            prefs.edit().putBoolean(key, checked).apply();
            if (onChange != null) onChange.on(checked ? 1 : 0);
        });
        row.addView(sw);
        // Tapping anywhere on the row flips the switch, which goes through the same listener and
        // so also saves.
        row.setOnClickListener(v -> sw.toggle());
        g.addView(row);
        return sw;
    }

    /**
     * Adds a tappable row of icon, title block and right-pointing chevron that runs cb on click;
     * returns the row so a caller could adjust it.
     */
    private View action(LinearLayout g, int iconRes, String title, String sub,
                        View.OnClickListener cb) {
        divider(g);
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(Ui.icon(this, iconRes, Ui.FG, 20));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22));
        ip.rightMargin = Ui.dp(this, 14);
        row.addView(icon, ip);
        row.addView(textBlock(title, sub), Ui.weight());
        ImageView chev = new ImageView(this);
        chev.setImageDrawable(Ui.icon(this, R.drawable.ic_arrow_up, Ui.FG_DIM, 16));
        // The same up-arrow icon turned by 90 degrees serves as the chevron.
        chev.setRotation(90);
        row.addView(chev);
        // The white rounded drawable is only the ripple's mask, so the row has no visible fill
        // until pressed.
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Ui.tint(0x32)),
                null, Ui.rounded(Color.WHITE, 0, 8, this)));
        row.setOnClickListener(cb);
        g.addView(row);
        return row;
    }

    /**
     * Adds a non-interactive coloured line of text with a leading icon in the same colour,
     * separated from earlier rows.
     */
    private void info(LinearLayout g, int iconRes, String text, int color) {
        divider(g);
        TextView t = Ui.label(this, text);
        t.setTextColor(color);
        t.setTextSize(13);
        t.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        Ui.withIcon(t, iconRes, color);
        g.addView(t);
    }

    /**
     * Lower-case tier name for the Auto label; any value other than HIGH or MEDIUM reads as low.
     */
    private static String qualityName(DeviceProfile.Quality q) {
        return switch (q) {
            case HIGH -> "high";
            case MEDIUM -> "medium";
            default -> "low";
        };
    }

    /**
     * Adds a dropdown bound to a string preference: labels are what the user sees and values are
     * what gets stored, matched by position, so both arrays need the same length.
     */
    private void choice(LinearLayout g, String title, String[] labels,
                        String[] values, String key, String def) {
        divider(g);
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        row.addView(textBlock(title, null), Ui.weight());
        Spinner sp = new Spinner(this, Spinner.MODE_DROPDOWN);
        sp.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, labels) {
            @Override
            public View getView(int p, View c, ViewGroup par) {
                // The collapsed view and each dropdown entry go through the same styling, the
                // dropdown entries also getting the darker background.
                return style(super.getView(p, c, par));
            }

            @Override
            public View getDropDownView(int p, View c, ViewGroup par) {
                View v = style(super.getDropDownView(p, c, par));
                v.setBackgroundColor(Ui.BG2);
                return v;
            }

            private View style(View v) {
                // The cast relies on the platform's simple_spinner_dropdown_item layout having a
                // TextView as its root.
                TextView tv = (TextView) v;
                tv.setTextColor(Ui.FG);
                tv.setTypeface(Ui.mono(true));
                tv.setTextSize(13);
                return tv;
            }
        });
        sp.setPopupBackgroundDrawable(Ui.rounded(Ui.BG2, Ui.LINE, 10, this));
        sp.setBackground(Ui.rounded(Ui.tint(0x16), Ui.FG_DIM, 10, this));
        // Selects the position of the stored value; a missing or unknown value gives indexOf -1,
        // clamped to 0, so the first entry shows. For example a stored "medium" in the quality
        // list selects position 2.
        sp.setSelection(Math.max(0, java.util.Arrays.asList(values).indexOf(prefs.getString(key, def))));
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Stores the value at the chosen position, never the label text.
                prefs.edit().putString(key, values[pos]).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });
        row.addView(sp, new LinearLayout.LayoutParams(Ui.dp(this, 280), Ui.dp(this, 42)));
        g.addView(row);
    }

    // --- sections -------------------------------------------------------

    private void open(Intent it) {
        // Starts the screen with a fade in place of the default window transition, matching
        // finish.
        startActivity(it);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Shows a chip per game, then the selected game's folder status, content tools, cover choice
     * and reset action; every card below the chips depends on game.
     */
    private void games() throws IOException {
        LinearLayout chips = Ui.row(this);
        for (GameDef gd : GameDef.values()) {
            boolean sel = gd == game;
            TextView chip = new TextView(this);
            chip.setText(gd.title);
            chip.setTypeface(Ui.mono(true));
            chip.setTextSize(13);
            chip.setGravity(Gravity.CENTER);
            chip.setTextColor(sel ? Ui.ON_ACCENT : Ui.FG);
            chip.setBackground(sel ? Ui.rounded(Ui.FG, 0, 20, this)
                    : Ui.rounded(Ui.tint(0x12), Ui.FG_DIM, 20, this));
            chip.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
            // Picking a chip swaps game and re-renders this section so every card reflects the new
            // game; the choice lives only in the field and saved state, not in preferences.
            chip.setOnClickListener(v -> {
                game = gd;
                try {
                    renderSection(true);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 38));
            cp.rightMargin = Ui.dp(this, 8);
            chips.addView(chip, cp);
        }
        content.addView(chips);

        // Null means no folder has been chosen for this game, which picks the prompt instead of
        // validation.
        String dir = game.gameDir(this);
        LinearLayout files = group("Game files");
        if (dir == null) {
            info(files, R.drawable.ic_info,
                    "No folder selected. Select the folder containing " + game.exe + " and Data.",
                    Ui.TEXT_DIM);
        } else {
            // Validates the chosen folder for this game; the report carries errors, warnings and
            // any DLC names found.
            GameFiles.Report r = GameFiles.validate(game, new File(dir));
            info(files, R.drawable.ic_folder, dir, Ui.TEXT);
            // The ready line appears only when the report is ok, adding the DLC names joined by
            // commas when there are any; errors and then warnings are listed after it either way.
            if (r.ok())
                info(files, R.drawable.ic_check, "Game files are ready"
                        + (r.dlcs.isEmpty() ? "" : " | DLC: " + String.join(", ", r.dlcs)),
                        Ui.FG);
            for (String e : r.errors) info(files, R.drawable.ic_cross, e, Ui.RED);
            for (String w : r.warnings) info(files, R.drawable.ic_warning, w, Ui.FG_LIGHT);
        }
        // The tree picker answers with REQ_GAME_DIR, and onActivityResult stores the path for
        // whichever game is current at that moment.
        action(files, R.drawable.ic_folder, dir == null ? "Select game folder" : "Change game folder",
                null, v -> startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_GAME_DIR));

        LinearLayout contentGroup = group("Content");
        action(contentGroup, R.drawable.ic_mods, "Mod manager",
                "Plugin load order, enable, and disable", v -> {
                    // The folder is checked again at tap time instead of reusing dir, so the mod
                    // manager opens only once a folder is set.
                    if (game.gameDir(this) == null) {
                        Toast.makeText(this, "Select the game folder first", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    open(new Intent(this, ModManagerActivity.class)
                            .putExtra(EXTRA_GAME, game.id));
                });
        action(contentGroup, R.drawable.ic_save, "Saves",
                "Import from PC, export, and backups", v -> open(
                        new Intent(this, SavesActivity.class)
                                .putExtra(EXTRA_GAME, game.id)));

        LinearLayout cov = group("Home screen cover");
        action(cov, R.drawable.ic_image, "Choose a custom cover", "Any image from your gallery",
                v -> {
                    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    pick.addCategory(Intent.CATEGORY_OPENABLE);
                    pick.setType("image/*");
                    startActivityForResult(pick, REQ_COVER);
                });
        // Per-game cover path, which exists only after an image has been copied there from the
        // picker.
        File custom = coverFile(this, game);
        // The restore row appears only when a custom cover exists; deleting it and re-rendering
        // without animation makes the row disappear.
        if (custom.exists())
            action(cov, R.drawable.ic_restore, "Restore default cover", null, v -> {
                custom.delete();
                try {
                    renderSection(false);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });

        LinearLayout danger = group("If the game will not start");
        // Opens a confirmation that clears the engine home for this game while keeping its save
        // folders.
        action(danger, R.drawable.ic_restore, "Recreate Wine prefix",
                "Saves are backed up first", v -> resetPrefix());
    }

    /**
     * Graphics card: quality tier, resolution scale, stretch and HUD switches, a note on the frame
     * cap, then a second card linking to advanced settings.
     */
    private void graphics() {
        LinearLayout g = group(null);
        // Auto shows the tier the engine will actually pick.
        String autoLabel = "Auto — " + qualityName(DeviceProfile.autoQuality(this));
        // Stored values are auto, low, medium and high; only the Auto label changes with the
        // device.
        choice(g, "Quality",
                new String[]{autoLabel, "Low | 720p", "Medium | 900p", "High | 1080p"},
                new String[]{"auto", "low", "medium", "high"}, "quality", "auto");
        // The slider is added directly rather than through a row builder, so its separating line
        // is added here by hand.
        divider(g);
        // Scale from 50 to 100 percent, starting at the stored value or 100, with each new value
        // written under res_scale.
        View sl = Ui.slider(this, "Resolution scale, %", 50, 100,
                prefs.getInt("res_scale", 100), v -> prefs.edit().putInt("res_scale", v).apply());
        sl.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        g.addView(sl);
        toggle(g, "Fill screen",
                "Stretch the image to fill the phone screen without black side bars",
                "stretch_screen", true, null);
        toggle(g, "FPS counter", "Show frame rate over the game", "show_hud", false, null);
        info(g, R.drawable.ic_lock,
                "The 60 FPS cap is always enabled: higher frame rates break engine physics.",
                Ui.TEXT_DIM);
        // Untitled second card, so the link to advanced graphics sits apart from the quick
        // settings.
        LinearLayout more = group(null);
        action(more, R.drawable.ic_display, "Advanced graphics",
                "Shadows, draw distance, grass, and water", v ->
                        open(new Intent(this, GraphicsActivity.class)));
    }

    /**
     * Controls card: overlay mode, a link to the button editor, the cursor-capture switch and two
     * notes on controllers and looking around.
     */
    private void controls() {
        LinearLayout g = group(null);
        // Stored values are auto, on and off under overlay_mode, with auto the default.
        choice(g, "On-screen buttons",
                new String[]{"Auto — hide when a controller is connected", "Always show", "Off"},
                new String[]{"auto", "on", "off"}, "overlay_mode", "auto");
        action(g, R.drawable.ic_touch, "On-screen button editor",
                "Size, opacity, shape, position, and actions", v ->
                        open(new Intent(this, ControlsEditorActivity.class)));
        // Defaults to on, unlike most switches on this screen, and has no change callback.
        toggle(g, "Capture mouse in game",
                "Needed by games that hide the cursor and read mouse input directly. "
                        + "Turn it off only if the mouse behaves strangely.",
                "grab_cursor", true, null);
        info(g, R.drawable.ic_gamepad,
                "A Bluetooth or USB controller works immediately as an Xbox 360 controller.", Ui.TEXT_DIM);
        info(g, R.drawable.ic_info,
                "Swipe on the right half of the screen to look around. Adjust sensitivity in the editor.",
                Ui.TEXT_DIM);
    }

    /**
     * Two cards of plain boolean switches; each default passed here is what appears until the user
     * first changes it.
     */
    private void launch() {
        LinearLayout g = group("Launch");
        toggle(g, "Autostart last game", "After the splash screen, when ready", "autostart", false, null);
        toggle(g, "Skip intro videos", null, "skip_intro", true, null);
        toggle(g, "Controller mode in game",
                "Enable only with a physical controller: Fallout hides the cursor and ignores the mouse in this mode",
                "gamepad_in_game", false, null);
        LinearLayout stability = group("Stability");
        toggle(stability, "Autosaves",
                "When traveling, waiting, and sleeping", "autosave", true, null);
        toggle(stability, "Performance CPU cores only", null, "pin_big_cores", true, null);
    }

    /**
     * Fixed notes about the built-in engine plus a link back to the setup wizard.
     */
    private void engine() {
        LinearLayout g = group("Native engine");
        info(g, R.drawable.ic_check,
                "Fallout Droid Engine (Rust, Vulkan/GLES) is built in; no download needed", Ui.FG);
        info(g, R.drawable.ic_info,
                "No Proton, Wine, or x86 emulation: the game reads ESM/BSA files directly", Ui.TEXT_DIM);
        info(g, R.drawable.ic_warning,
                "Engine saves (.nvfsave) are not compatible with the original game's .fos saves",
                Ui.FG_LIGHT);
        action(g, R.drawable.ic_download, "Setup wizard", "Permissions, battery, game folders",
                v -> open(new Intent(this, OnboardingActivity.class)));
    }

    /**
     * Draws one swatch column per accent; ACCENTS, ACCENT_COLORS and ACCENT_NAMES are read with
     * the same index, so the three arrays must stay aligned.
     */
    private void look() {
        LinearLayout g = group("Accent color");
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        String current = Ui.accent(this);
        for (int i = 0; i < Ui.ACCENTS.length; i++) {
            final String value = Ui.ACCENTS[i];
            // The current accent is matched by its stored string, so only an exact value marks a
            // swatch as selected.
            boolean sel = value.equals(current);
            LinearLayout col = Ui.column(this);
            col.setGravity(Gravity.CENTER);
            View dot = new View(this);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(Ui.ACCENT_COLORS[i]);
            // The selected swatch gets a 3dp white ring, the others a 1dp line-coloured ring.
            gd.setStroke(Ui.dp(this, sel ? 3 : 1), sel ? Color.WHITE : Ui.LINE);
            dot.setBackground(gd);
            col.addView(dot, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
            TextView name = Ui.label(this, Ui.ACCENT_NAMES[i]);
            name.setTextColor(sel ? Ui.ACCENT_COLORS[i] : Ui.TEXT_DIM);
            name.setGravity(Gravity.CENTER);
            col.addView(name);
            // Each swatch calls setAccent with its own value, which recreates the whole activity.
            col.setOnClickListener(v -> setAccent(value));
            Anim.pressable(col);
            row.addView(col, Ui.weight());
        }
        g.addView(row);
        info(g, R.drawable.ic_info, "Changes the color of the interface and on-screen buttons.", Ui.TEXT_DIM);
        LinearLayout splash = group("Splash screen");
        // Picker result returns as REQ_SPLASH and is copied to the backdrop's custom file in
        // onActivityResult.
        action(splash, R.drawable.ic_image, "Custom splash and menu background", null, v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("image/*");
            startActivityForResult(pick, REQ_SPLASH);
        });
        action(splash, R.drawable.ic_restore, "Default background", null, v -> {
            // Deletes the custom backdrop file; nothing on this screen depends on it, so no
            // re-render follows.
            WastelandBackdrop.customFile(this).delete();
            Toast.makeText(this, "Default splash background", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Stores the accent, lets Ui recompute its colours, pushes the new Ui.FG to the on-screen key
     * store, then recreates the activity so every view is rebuilt in the new colours; section and
     * game survive through onSaveInstanceState.
     */
    private void setAccent(String value) {
        prefs.edit().putString("accent", value).apply();
        Ui.applyAccent(this);
        // A failure while retinting the on-screen keys is swallowed so the accent change and
        // recreate still go ahead.
        try {
            ScreenKeyStore.setTint(this, Ui.FG);
        } catch (Throwable ignored) {
        }
        recreate();
    }

    private void logs() {
        LinearLayout g = group(null);
        // Besides saving the preference, every change is passed on to the engine as a boolean,
        // since the callback receives 1 for on.
        toggle(g, "Detailed game logs",
                "Proton, Wine, and DXVK write detailed logs for error reports", "game_logs", true,
                on -> FalloutEngine.setGameDebugLogs(this, on == 1));
        toggle(g, "Input debugging",
                "Show an overlay with received touches and input sent to the game", "input_debug", false, null);
        action(g, R.drawable.ic_upload, "Send logs from the last launch",
                "Send the log archive via Telegram or another app", v -> shareLastLogs(this));
        // Shows a toast when there is no unseen crash report; otherwise hands the report text to a
        // share chooser as plain text.
        action(g, R.drawable.ic_warning, "App crash reports", null, v -> {
            String report = CrashLog.takeUnseen(this);
            if (report == null) {
                Toast.makeText(this, "No new crashes", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, "Fallout Droid: crash report")
                            .putExtra(Intent.EXTRA_TEXT, report),
                    "Send report"));
        });
    }

    /**
     * Static and public so other screens can call it with their own activity: logs are gathered on
     * a background thread named fd-logs, then the UI thread shows either a toast or a share
     * chooser.
     */
    public static void shareLastLogs(Activity activity) {
        Toast.makeText(activity, "Collecting logs...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // Collecting the logs runs off the UI thread; a null result means there is nothing to
            // send yet.
            File logs = FalloutEngine.lastSessionLogs(activity);
            // Toasts and starting the chooser must happen on the UI thread, so the result is
            // posted back there.
            activity.runOnUiThread(() -> {
                if (logs == null) {
                    Toast.makeText(activity, "No logs yet — launch the game first",
                            Toast.LENGTH_LONG).show();
                } else {
                    activity.startActivity(Intent.createChooser(
                            FalloutEngine.shareLogsIntent(activity, logs), "Send logs"));
                }
            });
        }, "fd-logs").start();
    }

    /**
     * Version line, an external link and a dialog of license text, all in one untitled card.
     */
    private void about() {
        LinearLayout g = group(null);
        // Stays "?" if the package lookup throws.
        String version = "?";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        info(g, R.drawable.ic_radiation, "Fallout Droid " + version + " | by Jordan Vale", Ui.FG);
        action(g, R.drawable.ic_telegram, "Telegram channel @jvale_news",
                "News, updates, and help", v -> Links.openTelegram(SettingsActivity.this));
        // Builds the dialog fresh on every tap with fixed text and a plain OK button that only
        // dismisses it.
        action(g, R.drawable.ic_info, "Open-source licenses", null, v ->
                new AlertDialog.Builder(this).setTitle("Licenses")
                        .setMessage("Fallout Droid is distributed under the GPL-3.0 license.\n\n"
                                + "The game engine is NVForever (GPL-3.0-or-later), "
                                + "code.example/nvforever-dev/NVForever, with Android changes "
                                + "(source: nvport/ in the Fallout Droid repository). "
                                + "License text: assets/licenses.\n\n"
                                + "Icons: Game Icon Pack (CC0). "
                                + "Font: Fallout Regular, Morgan Reed.\n\n"
                                + "Fallout is a trademark of Bethesda Softworks. "
                                + "This project is not affiliated with Bethesda.")
                        .setPositiveButton("OK", null).show());
    }

    /**
     * Asks for confirmation, then deletes every entry in this game's engine home directory except
     * saves and save_backups; Cancel leaves everything untouched.
     */
    private void resetPrefix() {
        new AlertDialog.Builder(this).setTitle("Reset engine settings?")
                .setMessage("Engine settings for " + game.title
                        + " (graphics, controls, shader cache) will be recreated. "
                        + "Saves will not be deleted.")
                .setPositiveButton("Reset", (d, i) -> {
                    File home = FalloutEngine.homeDir(this, game.id);
                    // listFiles returns null when the directory is missing or unreadable, in which
                    // case nothing is deleted but the toast still appears.
                    File[] kids = home.listFiles();
                    if (kids != null)
                        for (File k : kids) {
                            String n = k.getName();
                            // Names are compared exactly, so only entries called saves or
                            // save_backups are kept.
                            if (!n.equals("saves") && !n.equals("save_backups"))
                                Files2.deleteTree(k);
                        }
                    Toast.makeText(this, "Done — tap Play", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("Cancel", null).show();
    }

    // --- results ---------------------------------------------------------

    private static final int REQ_GAME_DIR = 11;
    /**
     * Request codes let onActivityResult tell the three pickers apart; the two image requests
     * share one copy path and differ only in destination and toast text.
     */
    private static final int REQ_COVER = 12;
    private static final int REQ_SPLASH = 13;

    /**
     * Custom cover location, files/covers/ plus the game id, one file per game with no extension;
     * public so other screens can look for the same file.
     */
    public static File coverFile(Context c, GameDef g) {
        return new File(new File(c.getFilesDir(), "covers"), g.id);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or an empty result returns early, so nothing is stored and the
        // section is not re-rendered.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (req == REQ_GAME_DIR) {
            // The path derived from the tree URI is stored under the current game's dirKey, so it
            // belongs to whichever game was selected when the picker returned.
            prefs.edit().putString(game.dirKey(), GameFiles.treeUriToFile(uri).getPath()).apply();
        } else if (req == REQ_COVER || req == REQ_SPLASH) {
            // The cover goes to this game's cover file, the splash image to the backdrop's single
            // custom file.
            File dest = req == REQ_COVER ? coverFile(this, game)
                    : WastelandBackdrop.customFile(this);
            // Creates the parent directory first, since the covers folder does not exist until the
            // first cover is saved.
            dest.getParentFile().mkdirs();
            // Both streams close when the block ends; any exception thrown while opening or
            // copying becomes a long toast carrying its message.
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(dest)) {
                Files2.copy(in, out);
                Toast.makeText(this, req == REQ_COVER ? "Cover updated" : "Background updated",
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Could not load image: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
        // Re-renders so the folder status, validation results or cover restore row reflect what
        // was just stored.
        try {
            renderSection(false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-renders only once build has filled the content, so returning from a child screen
        // shows changes made there, such as a new folder or mod state.
        if (content != null && content.getChildCount() > 0) {
            try {
                renderSection(false);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void finish() {
        // Every finish, whether from the back arrow or elsewhere, fades out to match the fade used
        // when opening screens.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies immersive mode when focus returns, for example after a dialog, picker or
        // chooser closes.
        if (hasFocus) Ui.immersive(this);
    }
}
