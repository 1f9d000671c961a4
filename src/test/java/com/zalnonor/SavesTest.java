/*
 * Tests drive the New Vegas Saves screen through the running app, then call the save store and
 * backup rotation directly. The first test is one ordered flow: add a loose save and a zip,
 * export, delete, load, then restore after the save file is gone. Each step relies on the files
 * and screen left by the one before it. The second test, with no screen, checks which imports are
 * refused, how companion files group with their save, and how backups are trimmed to five.
 */
package com.zalnonor;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.ViewGroup;

import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.GameDef;
import com.zalnonor.game.SaveBackup;
import com.zalnonor.saves.SaveStore;
import com.zalnonor.saves.SavesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.zalnonor.ModsTest.file;
import static com.zalnonor.ModsTest.find;
import static com.zalnonor.ModsTest.pick;
import static com.zalnonor.TestGames.read;
import static com.zalnonor.ModsTest.settle;
import static com.zalnonor.ModsTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** J38: the Saves screen, opened from the home page; then the rules of save import and backups. */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {

    /**
     * Presses the positive button of the most recent alert dialog, so a dialog must already be
     * showing. It then settles so that the work the button posts is finished before the next
     * assertion.
     */
    static void confirm() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The button on the row whose label starts with the given text. */
    static void rowButton(Activity screen, String label, int index) {
        ((ViewGroup) find(screen, label).getParent()).getChildAt(index).performClick();
    }

    @Test
    public void addExportDeleteLoadAndRestore() throws Exception {
        Activity main = AppStart.start();
        TestGames.chosen(main, GameDef.FNV);
        // The game's save folder under the engine home for "fnv". Later asserts list and read it
        // directly to see what the screen did on disk.
        File saves = new File(FalloutEngine.homeDir(main, "fnv"), "saves");
        // Files to import are written into the external cache, so the picker helper has a real
        // file to hand to the screen.
        File dl = main.getExternalCacheDir();
        Screen.page(main, "saves_fnv");
        Activity screen = AppStart.next(main);
        assertTrue(screen instanceof SavesActivity);

        // A single loose save file counts as one save added.
        pick(screen, "Add saves", file(dl, "Slot1.nvfsave", "one".getBytes()));
        assertEquals("Saves added: 1", ShadowToast.getTextOfLatestToast());
        // The zip holds one save, its .bak companion and an unrelated text file, and still reports
        // one save. Only saves are counted, the companion comes along with its save, and the
        // readme is left out, as the export listing below shows.
        pick(screen, "Add saves", file(dl, "pack.zip", zip("PC/Slot2.nvfsave", "two", "PC/Slot2.nvfsave.bak", "b", "readme.txt", "x")));
        assertEquals("Saves added: 1", ShadowToast.getTextOfLatestToast());
        // Row labels start with the save's name and a line break. Slot2's label ends in "| +1",
        // which shows one companion attached to it.
        assertTrue(find(screen, "Slot2\n").toString(), ((android.widget.TextView) find(screen, "Slot2\n")).getText().toString().endsWith("| +1"));
        assertTrue(find(screen, "Slot1\n") != null);

        find(screen, "Export all").performClick();
        File out = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FalloutDroid/FalloutNV");
        assertEquals("Copied to " + out.getPath(), ShadowToast.getTextOfLatestToast());
        String[] exported = out.list();
        Arrays.sort(exported);
        // Export copies companions as well as saves, so the sorted listing has three names.
        assertEquals("[Slot1.nvfsave, Slot2.nvfsave, Slot2.nvfsave.bak]", Arrays.toString(exported));

        // Child 2 of Slot2's row is its delete button. The deletion waits for the confirmation and
        // also takes the companion, so only Slot1.nvfsave remains.
        rowButton(screen, "Slot2\n", 2);
        confirm();
        assertEquals("[Slot1.nvfsave]", Arrays.toString(saves.list()));
        assertEquals(null, find(screen, "Slot2"));

        // Child 1 is Load. It hands control back to the home screen, which becomes the next
        // activity.
        rowButton(screen, "Slot1\n", 1);  // Load
        Activity home = AppStart.next(screen);
        settle();
        String args = read(new File(main.getFilesDir(), "nvport_args.txt"));
        // Loading writes the launch arguments file in the app's files folder: "--load" and the
        // save's absolute path, each on its own line.
        assertTrue(args, args.contains("\n--load\n" + new File(saves, "Slot1.nvfsave").getPath() + "\n"));

        // Removing the file outside the screen leaves the list empty when the screen is reopened,
        // which gives Restore something to bring back.
        new File(saves, "Slot1.nvfsave").delete();
        Screen.page(home, "saves_fnv");
        screen = AppStart.next(home);
        assertTrue(find(screen, "No saves yet.") != null);
        find(screen, "Restore").performClick();
        confirm();
        assertEquals("Restored", ShadowToast.getTextOfLatestToast());
        // Restore puts back the earlier copy, whose content "one" is the original bytes added
        // above.
        assertEquals("one", read(new File(saves, "Slot1.nvfsave")));
        assertTrue(find(screen, "Slot1\n") != null);
    }

    @Test
    public void importTakesSavesAndCompanionsAndBackupsKeepFive() throws Exception {
        File home = RuntimeEnvironment.getApplication().getFilesDir();
        SaveStore store = new SaveStore(GameDef.FNV, home);
        try {
            // A name without a save extension is refused with an IOException before its content is
            // read, so an empty stream is enough.
            store.importStream("notes.txt", new ByteArrayInputStream(new byte[0]));
            fail();
        } catch (IOException e) {
            assertEquals("'notes.txt' \u2014 not a save file (.fos)", e.getMessage());
        }
        try {
            // An archive whose only candidates are a companion and a readme holds no save and is
            // refused.
            store.importStream("a.zip", new ByteArrayInputStream(zip("readme.txt", "r", "x/SLOT.nvfsave.bak", "b")));
            fail();
        } catch (IOException e) {
            assertEquals("No .fos files in the archive", e.getMessage());
        }
        assertEquals(1, store.importStream("Slot.nvfsave", new ByteArrayInputStream("s".getBytes())));
        // A lone companion adds 0 saves. The "../" part is dropped, since the file then sits in
        // the store folder as Slot.nvfsave.bak.
        assertEquals(0, store.importStream("../Slot.nvfsave.bak", new ByteArrayInputStream("c".getBytes())));
        assertEquals(1, store.importStream("Slot10.nvfsave", new ByteArrayInputStream("t".getBytes())));
        // Setting Slot.nvfsave's modification time far in the past puts Slot10 first, because list
        // orders newest first.
        new File(store.dir, "Slot.nvfsave").setLastModified(1_000_000_000_000L);
        List<SaveStore.Save> saves = store.list();
        assertEquals("Slot10.nvfsave", saves.get(0).file.getName());
        // A .bak joins only the save whose whole name it extends, so Slot.nvfsave.bak is not
        // Slot10's. Matching ignores case: SLOT.nvfsave.bak, left by the refused archive, groups
        // with Slot.nvfsave.
        assertTrue(saves.get(0).companions.isEmpty());
        assertEquals("[SLOT.nvfsave.bak, Slot.nvfsave.bak]", sortedNames(saves.get(1).companions));
        // Deleting a save removes its companions with it.
        store.delete(saves.get(1));
        assertEquals("[Slot10.nvfsave]", sortedNames(Arrays.asList(store.dir.listFiles())));

        File root = new File(home, "save_backups");
        // Six timestamp-named backup folders, 20200100-000000 through 20200105-000000, exist
        // before backup adds a seventh. Trimming to five keeps the new one, which holds
        // Slot10.nvfsave, and 20200105 down to 20200102. The two oldest go, which is why index 4
        // is 20200102.
        for (int i = 0; i < 6; i++) new File(root, "fnv/2020010" + i + "-000000").mkdirs();
        SaveBackup.backup(GameDef.FNV, home, root);
        List<File> kept = SaveStore.backups(root, GameDef.FNV);
        assertEquals(5, kept.size());
        assertEquals("20200102-000000", kept.get(4).getName());
        assertEquals("[Slot10.nvfsave]", Arrays.toString(kept.get(0).list()));
    }

    /**
     * Names are sorted so assertions do not depend on the order in which the file system lists
     * them.
     */
    private static String sortedNames(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File f : files) names.add(f.getName());
        Collections.sort(names);
        return names.toString();
    }
}
