/*
 * Shows one game's saves beside its automatic backup folders and offers import, export, load,
 * delete and restore. onCreate resolves the game from the intent, builds a SaveStore over the
 * game's home folder, lays out a header and two scrolling columns, and then calls render, which
 * rebuilds both columns from disk. Delete, restore and import each call render again once their
 * file work is done. Import goes through the system document picker: onActivityResult gathers the
 * chosen URIs and copies them on a background thread, returning to the UI thread only for the
 * toast and redraw. Load stores the save's path in preferences and hands control to MainActivity.
 */
package com.zalnonor.saves;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnonor.MainActivity;
import com.zalnonor.R;
import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.GameDef;
import com.zalnonor.util.Anim;
import com.zalnonor.util.Prefs;
import com.zalnonor.util.ScanlineView;
import com.zalnonor.util.Ui;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Менеджер сейвов: импорт своих файлов, экспорт, список сейвов игры
 * и автобэкапы, создаваемые перед запуском.
 */
public final class SavesActivity extends Activity {

    /**
     * Intent extra key carrying the game id that onCreate passes to GameDef.byId.
     */
    public static final String EXTRA_GAME = "game";
    /**
     * Request code that onActivityResult checks to recognise the picker's answer.
     */
    private static final int REQ_IMPORT = 1;

    /**
     * Built in onCreate; list and backups are the two containers that render empties and refills
     * on every pass.
     */
    private SaveStore     store;
    private LinearLayout  list;
    private LinearLayout  backups;
    private GameDef       game;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.immersive(this);
        game = GameDef.byId(getIntent().getStringExtra(EXTRA_GAME));
        Prefs.get(this).getString("scope_" + this.game.id, null);
        // SaveStore keeps its files in the saves subfolder of this home directory and creates that
        // folder if it is missing.
        store = new SaveStore(game, FalloutEngine.homeDir(this, game.id));

        FrameLayout root = new FrameLayout(this);
        root.setBackground(Ui.screenBackground());
        LinearLayout page = Ui.column(this);
        int p = Ui.dp(this, 20);
        page.setPadding(p, Ui.dp(this, 12), p, Ui.dp(this, 12));

        /* Шапка */
        LinearLayout head = Ui.row(this);
        TextView title = Ui.label(this, "SAVES | " + game.title.toUpperCase());
        title.setTextSize(20);
        title.setTypeface(Ui.mono(true));
        head.addView(title, Ui.weight());
        head.addView(Ui.button(this, R.drawable.ic_download, "Add saves", v -> pickImport()));
        head.addView(Ui.ghostButton(this, R.drawable.ic_upload, "Export all", v -> exportAll()));
        page.addView(head);
        Anim.enterFromTop(head, 0L);

        /* Два столбца: сейвы / автобэкапы */
        LinearLayout cols = Ui.row(this);
        cols.setGravity(Gravity.TOP);

        /* Слева — сейвы игры */
        LinearLayout card = Ui.card(this, "In game (newest first)");
        list = Ui.column(this);
        card.addView(list);
        card.addView(Ui.hint(this, "Add .fos files (with .fose/.nvse if present) or a .zip "
                + "containing them. PC saves work as they are."));
        // With zero width, the two weights split the free row width 1.5 to 1, so the saves column
        // gets 1.5/2.5 = 60% and the backups column 40%.
        cols.addView(scroll(card), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f));
        cols.addView(new View(this), new LinearLayout.LayoutParams(Ui.dp(this, 14), 1));

        /* Справа — автобэкапы */
        LinearLayout bcard = Ui.card(this, "Automatic backups before launch");
        backups = Ui.column(this);
        bcard.addView(backups);
        cols.addView(scroll(bcard), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        // Zero height with weight 1 lets the columns take whatever height the header leaves.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        lp.topMargin = Ui.dp(this, 10);
        page.addView(cols, lp);
        Anim.enter(card, 120);
        Anim.enter(bcard, 220);

        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the page, so the scanline overlay draws on top of it.
        root.addView(new ScanlineView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        render();
    }

    /**
     * Each card gets its own ScrollView, so the two columns scroll independently.
     */
    private ScrollView scroll(View v) {
        ScrollView s = new ScrollView(this);
        s.setVerticalScrollBarEnabled(false);
        s.addView(v);
        return s;
    }

    /* ---------------- Отрисовка ---------------- */

    private void render() {
        /* Сейвы игры */
        list.removeAllViews();
        // Comes back sorted by lastModified, newest first, with companion files already attached
        // to each save.
        List<SaveStore.Save> saves = store.list();
        if (saves.isEmpty()) list.addView(Ui.hint(this, "No saves yet."));
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        int idx = 0;
        for (SaveStore.Save s : saves) {
            LinearLayout r = Ui.row(this);
            // idx++ gives rows 0, 2, 4… the tint and leaves odd rows transparent.
            r.setBackground(Ui.rounded(idx++ % 2 == 0 ? Ui.tint(18) : 0, 0, 8, this));
            // Size is the save plus its companions, divided by 1024 with integer division, so 1536
            // + 600 = 2136 bytes shows as 2 KB. "+N" appears only when there are companions.
            TextView name = Ui.label(this, s.title() + "\n"
                    + fmt.format(new Date(s.file.lastModified()))
                    + " | " + (s.size() / 1024) + " KB"
                    + (s.companions.isEmpty() ? "" : " | +" + s.companions.size()));
            name.setTextSize(13);
            r.addView(name, Ui.weight());
            if (s.file.getName().toLowerCase(Locale.ROOT).endsWith(".nvfsave"))
            r.addView(Ui.button(this, "Load", v -> loadSave(s)));
            // Confirming deletes the save and all its companions, then render rebuilds both
            // columns.
            r.addView(Ui.styledButton(this, "Delete", v ->
                    new AlertDialog.Builder(this)
                            .setTitle("Delete '" + s.title() + "'?")
                            .setPositiveButton("Delete", (d, w) -> { store.delete(s); render(); })
                            .setNegativeButton("Cancel", null).show(),
                    Color.argb(60, 255, 100, 90), Ui.RED, Ui.RED));
            list.addView(r);
            // Only the first 12 rows animate, each delayed by 60 ms more than the last, so row 11
            // starts at 660 ms. Later rows appear at once.
            if (idx - 1 < 12) Anim.enter(r, (idx - 1) * 60);
        }

        /* Автобэкапы */
        backups.removeAllViews();
        // SaveStore.backups adds a game.id subfolder under save_backups and sorts folder names in
        // descending order, so timestamp-named folders come newest first.
        List<File> bks = SaveStore.backups(new File(FalloutEngine.homeDir(this, game.id), "save_backups"), game);
        if (bks.isEmpty()) backups.addView(Ui.hint(this,
                "Backups are created automatically before every game launch (last five)."));
        for (File bk : bks) {
            LinearLayout r = Ui.row(this);
            // The count covers direct entries only. A null from list(), for example on an
            // unreadable folder, shows as 0.
            String[] names = bk.list();
            int count = names == null ? 0 : names.length;
            r.addView(Ui.label(this, prettyStamp(bk.getName()) + "\n" + count + " files"),
                    Ui.weight());
            r.addView(Ui.ghostButton(this, "Restore", v ->
                    new AlertDialog.Builder(this)
                            .setTitle("Restore backup?")
                            .setMessage("Files from the backup will be added to the current ones "
                                    + "(same names will be replaced).")
                            .setPositiveButton("Restore", (d, w) -> {
                                // restoreBackup copies the backup tree onto the saves folder.
                                // render runs after either success or failure, so any files that
                                // were already copied appear in the list.
                                try { store.restoreBackup(bk); toast("Restored"); }
                                catch (Exception e) { toast("Error: " + e.getMessage()); }
                                render();
                            })
                            .setNegativeButton("Cancel", null).show()));
            backups.addView(r);
        }
    }

    private void loadSave(SaveStore.Save s) {
        // commit writes synchronously, so the per-game key is stored before MainActivity starts
        // and reads it.
        Prefs.get(this).edit().putString("pending_load_" + game.id, s.file.getAbsolutePath()).commit();
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and delivers the
        // intent to it, instead of stacking a new instance.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("play_game", game.id)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /** yyyyMMdd_HHmmss → dd.MM.yyyy HH:mm */
    private static String prettyStamp(String s) {
        // Names shorter than 15 characters are returned unchanged. Otherwise chars 0–3, 4–5 and
        // 6–7 become year, month and day, and 9–10 and 11–12 become hours and minutes. Char 8 and
        // the seconds at 13–14 are dropped.
        if (s.length() < 15) return s;
        return s.substring(6, 8) + "." + s.substring(4, 6) + "." + s.substring(0, 4)
                + " " + s.substring(9, 11) + ":" + s.substring(11, 13);
    }

    /* ---------------- Импорт / экспорт ---------------- */

    private void pickImport() {
        // An openable document of any MIME type may be picked, several at once, because the file
        // type is decided later by name.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(i, REQ_IMPORT);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores results from other requests, cancelled pickers and empty results.
        if (req != REQ_IMPORT || res != RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData, while a single pick usually comes only through
        // getData.
        ClipData clip = data.getClipData();
        if (clip != null)
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());

        // Copying and unzipping are file I/O, so they run off the main thread.
        new Thread(() -> {
            int ok = 0; StringBuilder err = new StringBuilder();
            for (Uri u : uris) {
                String name = displayName(u);
                try (InputStream in = getContentResolver().openInputStream(u)) {
                    // importStream returns 1 for a save, 0 for a companion file and the save count
                    // for a zip, so the total counts saves only. Each URI's error is collected
                    // without stopping the others.
                    ok += store.importStream(name, in);
                } catch (Exception e) { err.append('\n').append(e.getMessage()); }
            }
            final int added = ok;
            // Error messages follow the count on new lines, and render rebuilds the list on the UI
            // thread.
            runOnUiThread(() -> { toast("Saves added: " + added + err); render(); });
        }).start();
    }

    private String displayName(Uri u) {
        // The provider's DISPLAY_NAME gives the real file name, which importStream needs for its
        // extension checks.
        try (Cursor c = getContentResolver().query(u,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) { }
        // When the query fails or returns nothing, the last URI path segment is used, then a fixed
        // name.
        String p = u.getLastPathSegment();
        return p == null ? "save.fos" : p;
    }

    private void exportAll() {
        try {
            // Copies every save and companion file into a game-named folder under Downloads and
            // returns that folder.
            File out = store.exportAll();
            toast("Copied to " + out.getPath());
        } catch (Exception e) { toast("Export error: " + e.getMessage()); }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Every exit fades out, including the one after Load.
     */
    @Override public void finish() { super.finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); }
    /**
     * Reapplies immersive mode whenever focus returns, for example after a dialog or the picker
     * closes.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) Ui.immersive(this); }
}
