/*
 * Shows a screen for ordering and toggling game plugins and for installing and removing mod
 * archives, backed by a ModManager built on the selected game's folder. onCreate resolves the game
 * from the intent extra, loads the plugin list into the shared plugins field, builds a two-column
 * layout in code and renders both lists. Checkboxes and arrow buttons change that list in memory,
 * and save, onPause and the install callback write it back through saveOrder followed by apply. An
 * archive is installed on a background thread, and the result returns to the UI thread before any
 * view is touched or plugins is reloaded.
 */
package com.zalnonor.mods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnonor.R;
import com.zalnonor.game.GameDef;
import com.zalnonor.util.ScanlineView;
import com.zalnonor.util.Ui;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;

/** Mod manager: load-order editor for plugins (ESP/ESM) + installer for .zip / .7z mod archives. */
public final class ModManagerActivity extends Activity {

    public static final String EXTRA_GAME = "game";
    /**
     * Request code that onActivityResult checks to recognise the archive picker's result.
     */
    private static final int REQ_ZIP = 1;

    private GameDef game;
    private ModManager manager;
    /**
     * The in-memory load order; it is replaced by a fresh loadPlugins() result after an install or
     * uninstall, and the install path saves it before replacing it.
     */
    private List<ModManager.Plugin> plugins;

    private LinearLayout pluginList;
    private TextView counter;
    private LinearLayout modList;

    /**
     * The outer try rethrows checked exceptions, such as the JSONException from renderMods, as
     * RuntimeException.
     */
    @Override protected void onCreate(Bundle b) { try {
        super.onCreate(b);
        Ui.immersive(this);
        game = GameDef.byId(getIntent().getStringExtra(EXTRA_GAME));
        String dir = game.gameDir(this);
        // Without a game directory the activity finishes before manager is created, which is why
        // onPause checks manager for null.
        if (dir == null) {
            Toast.makeText(this, "Select the game folder first", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        manager = new ModManager(this, game, new File(dir));
        plugins = manager.loadPlugins();

        FrameLayout root = new FrameLayout(this);
        root.setBackground(Ui.screenBackground());
        LinearLayout col = Ui.column(this);
        int p = Ui.dp(this, 20);
        col.setPadding(p, Ui.dp(this, 12), p, Ui.dp(this, 12));
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Header
        LinearLayout head = Ui.row(this);
        TextView h = Ui.label(this, "MODS | " + game.title.toUpperCase());
        h.setTextSize(20);
        h.setTypeface(Ui.mono(true));
        head.addView(h, Ui.weight());
        head.addView(Ui.ghostButton(this, R.drawable.ic_download, "Install .zip / .7z", v -> pickZip()));
        head.addView(Ui.button(this, "Save", v -> save(true)));
        col.addView(head);

        LinearLayout body = Ui.row(this);
        body.setGravity(Gravity.TOP);

        // Left: load order of plugins (ESP/ESM)
        LinearLayout orderCard = Ui.card(this, "Load order (top to bottom)");
        counter = Ui.hint(this, "");
        orderCard.addView(counter);
        pluginList = Ui.column(this);
        orderCard.addView(pluginList);
        // Weights 1.5 and 1.0 split the width left after the 14dp spacer, so the load-order column
        // gets 60% and the archive column 40%.
        body.addView(scroll(orderCard), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f));
        body.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(this, 14), 1));

        // Right: installed mods (archives)
        LinearLayout modsCard = Ui.card(this, "Installed archives");
        modList = Ui.column(this);
        modsCard.addView(modList);
        modsCard.addView(Ui.hint(this, ".zip and .7z are supported (repack .rar). FOMOD installers are handled automatically: required files and the author's recommended options. Body and clothing replacers require Snapdragon 7+ Gen 2 or faster."));
        modsCard.addView(Ui.hint(this, "Master files (.esm) always load before plugins (.esp); the base game and official DLC are pinned at the top."));
        body.addView(scroll(modsCard), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        // Zero height with weight 1 lets the body fill the space below the header row.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        bodyParams.topMargin = Ui.dp(this, 10);
        col.addView(body, bodyParams);

        // Added after the column, so the scanline overlay draws on top of all content.
        root.addView(new ScanlineView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        renderPlugins();
        renderMods();
    } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); } }

    private ScrollView scroll(View v) {
        ScrollView s = new ScrollView(this);
        s.setVerticalScrollBarEnabled(false);
        s.addView(v);
        return s;
    }

    /**
     * Rebuilds every row from scratch; each row's listeners capture its index and Plugin, so any
     * change of order must rerender to keep those indices matching the list.
     */
    private void renderPlugins() {
        pluginList.removeAllViews();
        int enabled = manager.enabledCount(plugins);
        // The warning and red colour appear only above 255: 255 enabled shows plain text, while
        // 256 adds the limit warning.
        counter.setText("Enabled: " + enabled + " / 255"
                + (enabled > 255 ? "  — exceeds the engine limit!" : ""));
        counter.setTextColor(enabled > 255 ? Ui.RED : Ui.FG_DIM);

        for (int i = 0; i < plugins.size(); i++) {
            final int idx = i;
            final ModManager.Plugin pl = plugins.get(i);
            LinearLayout row = Ui.row(this);
            row.setBackground(Ui.rounded(i % 2 == 0 ? Ui.tint(0x12) : Color.TRANSPARENT, 0, 8,
                    this));

            // Position is shown in uppercase hex with at least two digits, so index 10 shows "0A"
            // and 255 shows "FF".
            TextView pos = Ui.hint(this, String.format("%02X", i));
            pos.setMinWidth(Ui.dp(this, 30));
            row.addView(pos);

            CheckBox cb = Ui.check(this, pl.name, pl.enabled);
            // Only an official plugin at index 0 is locked; official entries further down can
            // still be unchecked.
            cb.setEnabled(!(pl.official && idx == 0)); // the base game file cannot be disabled
            cb.setTextColor(pl.master ? Ui.FG_LIGHT : Ui.FG);
            // A toggle writes straight to the Plugin object and updates only the counter, so the
            // row views are not rebuilt.
            cb.setOnCheckedChangeListener((w, on) -> {
                pl.enabled = on;
                renderCounterOnly();
            });
            row.addView(cb, Ui.weight());

            // Move up/down arrows (official files are immovable)
            if (!pl.official) {
                row.addView(small(R.drawable.ic_arrow_up, v -> move(idx, -1)));
                row.addView(small(R.drawable.ic_arrow_down, v -> move(idx, +1)));
            }
            pluginList.addView(row);
        }
    }

    /**
     * Same counter text and colour rule as in renderPlugins, without rebuilding the rows.
     */
    private void renderCounterOnly() {
        int enabled = manager.enabledCount(plugins);
        counter.setText("Enabled: " + enabled + " / 255"
                + (enabled > 255 ? "  — exceeds the engine limit!" : ""));
        counter.setTextColor(enabled > 255 ? Ui.RED : Ui.FG_DIM);
    }

    /**
     * Builds an icon-only ghost button: the text is empty and the icon is the start drawable. Both
     * setMinWidth and setMinimumWidth are set because TextView and View each keep their own
     * minimum.
     */
    private Button small(int icon, View.OnClickListener c) {
        Button b = Ui.ghostButton(this, "", c);
        b.setCompoundDrawablesRelative(Ui.icon(this, icon, Ui.FG, 16), null, null, null);
        b.setMinWidth(Ui.dp(this, 40));
        b.setMinimumWidth(Ui.dp(this, 40));
        b.setMinHeight(Ui.dp(this, 36));
        b.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        return b;
    }

    /** Move a plugin up/down by one position, but never into the fixed area (official files). */
    private void move(int idx, int dir) {
        // For example, move(3, -1) targets index 2. It returns without change if index 2 is
        // official, or if one plugin is a master and the other is not.
        int to = idx + dir;
        // Moves past either end of the list are ignored.
        if (to < 0 || to >= plugins.size()) return;
        ModManager.Plugin a = plugins.get(idx), b = plugins.get(to);
        if (b.official || a.master != b.master) return; // masters and plugins don't get mixed
        plugins.set(idx, b);
        plugins.set(to, a);
        // Rerender so the captured indices match the new positions.
        renderPlugins();
    }

    /**
     * Rebuilds the archive list from manager.installedMods() on every call, showing a placeholder
     * when the list is empty.
     */
    private void renderMods() throws JSONException {
        modList.removeAllViews();
        List<ModManager.InstalledMod> installed = manager.installedMods();
        if (installed.isEmpty()) {
            modList.addView(Ui.hint(this, "Nothing installed yet."));
        }
        for (ModManager.InstalledMod m : installed) {
            LinearLayout r = Ui.row(this);
            r.addView(Ui.label(this, m.name + "\n" + m.files.size() + " files"), Ui.weight());
            // Deleting asks for confirmation first; the captured mod m identifies what to
            // uninstall.
            r.addView(Ui.styledButton(this, "Delete", v -> new AlertDialog.Builder(this)
                    .setTitle("Delete '" + m.name + "'?")
                    .setMessage("The mod's files will be deleted; files it replaced will be restored.")
                    .setPositiveButton("Delete", (d, w) -> {
                        try {
                            // An uninstall failure is only shown as a toast; plugins and both
                            // lists are still reloaded, so the screen reflects whatever state
                            // remains.
                            try { manager.uninstall(m); } catch (Exception e) { toast("Error: " + e.getMessage()); }
                            plugins = manager.loadPlugins();
                            renderPlugins();
                            renderMods();
                        } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
                    })
                    .setNegativeButton("Cancel", null).show(), Ui.RED, Color.WHITE, 0));
            modList.addView(r);
        }
    }

    private void pickZip() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/zip", "application/x-zip-compressed",
                "application/x-7z-compressed", "application/octet-stream"});
        startActivityForResult(i, REQ_ZIP);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, a cancelled picker, and results without a URI.
        if (req != REQ_ZIP || res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        final String name = displayName(uri);
        toast("Installing '" + name + "'...");
        // Installation runs off the main thread; try-with-resources closes the stream whether
        // install returns or throws.
        new Thread(() -> {
            String msg;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ModManager.InstalledMod m = manager.install(name, in, getCacheDir());
                msg = "Installed: " + m.name + " (" + m.files.size() + " files)";
            } catch (Exception e) {
                msg = "Installation error: " + e.getMessage();
            }
            // The message is copied to an effectively final variable so the UI lambda can capture
            // it.
            final String fm = msg;
            // View updates happen back on the UI thread. save(false) writes the current order
            // before loadPlugins replaces the list.
            runOnUiThread(() -> {
                try {
                    toast(fm);
                    save(false); // persist the current order before reloading
                    plugins = manager.loadPlugins();
                    renderPlugins();
                    renderMods();
                } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
            });
        }).start();
    }

    /**
     * Reads the document's display name and strips a trailing ".zip" in any case, so "Armor.ZIP"
     * becomes "Armor" while "Armor.7z" is kept as is. If the query fails or returns no row, it
     * falls back to "mod-" plus the current time in milliseconds.
     */
    private String displayName(Uri uri) {
        try {
            Cursor c = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                c.close();
                return n.replaceAll("(?i)\\.zip$", "");
            }
            // Closes the cursor also in the case where it returned no row.
            if (c != null) c.close();
        } catch (Exception ignored) {}
        return "mod-" + System.currentTimeMillis();
    }

    /**
     * Saves the order, then applies it to the game directory. Any failure becomes a toast, and the
     * list is rerendered either way; announce controls only the success toast.
     */
    private void save(boolean announce) {
        try {
            manager.saveOrder(plugins);
            manager.apply(new File(game.gameDir(this)));
            if (announce) toast("Load order saved");
        } catch (Exception e) {
            toast("Save error: " + e.getMessage());
        }
        renderPlugins(); // refresh the list
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Silently persists and applies the order whenever the screen pauses. The null check covers an
     * onCreate that finished early without a game directory.
     */
    @Override protected void onPause() {
        super.onPause();
        if (manager != null) try { manager.saveOrder(plugins); manager.apply(new File(game.gameDir(this))); } catch (Exception ignored) {}
    }

    /**
     * Reapplies immersive mode each time the window regains focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) Ui.immersive(this); }
}
