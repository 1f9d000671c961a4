/*
 * Exercises the mod manager screen opened from the home page, and provides helpers the mod store
 * tests import as well. zip, sevenZ, rar and fomod build archives from alternating entry names and
 * texts. file() writes them where the app can read them, and pick() hands one back through the
 * screen's document picker result. settle() runs main-looper work, waits for the app's worker
 * threads and then runs what they posted, so assertions see finished installs. One test checks the
 * load order saved on the screen and carried into the play arguments; the other covers archive
 * installs, their listing, bad archives and deleting a mod.
 */
package com.zalnonor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalnonor.game.GameDef;
import com.zalnonor.mods.ModManagerActivity;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31, J32: the Mod manager screen, opened from the home page. */
@RunWith(RobolectricTestRunner.class)
public class ModsTest {

    // ---- archives made for the run: pairs of entry name and text ----

    static byte[] zip(String... nameText) throws IOException {
        // Arguments are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException
        // at the last name.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (int i = 0; i < nameText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameText[i]));
                // ISO-8859-1 turns each char below 256 into exactly one byte, so the entry bytes
                // match the text.
                z.write(nameText[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // The bytes are read only after the try block, once closing the stream has written the
        // zip's central directory.
        return bo.toByteArray();
    }

    /** A 7z archive, LZMA-compressed. */
    static byte[] sevenZ(File scratch, String... nameText) throws IOException {
        // SevenZOutputFile writes to a file, so the archive is built as made.7z in the scratch
        // folder, read back and deleted; any file of that name there is overwritten.
        File f = new File(scratch, "made.7z");
        try (SevenZOutputFile z = new SevenZOutputFile(f)) {
            z.setContentCompression(SevenZMethod.LZMA);
            for (int i = 0; i < nameText.length; i += 2) {
                SevenZArchiveEntry e = new SevenZArchiveEntry();
                e.setName(nameText[i]);
                z.putArchiveEntry(e);
                z.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
                // Each entry is closed before the next one starts, so its data is complete before
                // the next entry begins.
                z.closeArchiveEntry();
            }
        }
        byte[] b = Files.readAllBytes(f.toPath());
        f.delete();
        return b;
    }

    /** A RAR 4 archive, every file stored (method 0x30), with header and file CRCs. */
    static byte[] rar(String... nameText) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // A seven-byte signature comes first, then one main header block with a six-byte zero
        // body.
        o.write(new byte[]{'R', 'a', 'r', '!', 0x1A, 0x07, 0x00}, 0, 7);
        rarBlock(o, 0x73, 0, new byte[6]);
        for (int i = 0; i < nameText.length; i += 2) {
            // Slashes become backslashes and names are encoded as US-ASCII, so a character outside
            // ASCII is written as '?'.
            byte[] name = nameText[i].replace('/', '\\').getBytes(StandardCharsets.US_ASCII);
            byte[] data = nameText[i + 1].getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            crc.update(data);
            // The fixed fields take 4+4+1+4+4+1+1+2+4 = 25 bytes, and the name follows them.
            ByteBuffer h = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
            // Packed and unpacked sizes are both data.length because the data follows
            // uncompressed; the data's CRC32 is stored as an int.
            h.putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue())
                    .putInt((40 << 25) | (1 << 21) | (1 << 16)).put((byte) 29).put((byte) 0x30)
                    .putShort((short) name.length).putInt(0x20).put(name);
            rarBlock(o, 0x74, 0x8000, h.array());
            // The file's data follows its header block directly.
            o.write(data, 0, data.length);
        }
        // The closing block has an empty body, so its size field is 7.
        rarBlock(o, 0x7B, 0x4000, new byte[0]);
        return o.toByteArray();
    }

    /**
     * Writes one block: a 2-byte header CRC, then type, flags, total size and body, all
     * little-endian.
     */
    private static void rarBlock(ByteArrayOutputStream o, int type, int flags, byte[] body) {
        ByteBuffer h = ByteBuffer.allocate(5 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The size counts the 2 CRC bytes plus the 5 bytes written here, so an empty body gives 7
        // and the main header's six-byte body gives 13.
        h.put((byte) type).putShort((short) flags).putShort((short) (7 + body.length)).put(body);
        CRC32 crc = new CRC32();
        crc.update(h.array());
        // Only the low 16 bits of the CRC32 over type through body are written, low byte first.
        o.write((int) crc.getValue() & 0xFF);
        o.write((int) (crc.getValue() >> 8) & 0xFF);
        o.write(h.array(), 0, h.capacity());
    }

    /** A FOMOD zip: a required core folder and one group where option B is recommended. */
    static byte[] fomod() throws IOException {
        // Group G must take exactly one of A or B. The install test expects b.dds under
        // Data/textures and no a.dds, and 00 Core's Fomod.esp placed at Data's root.
        String xml = "<config><requiredInstallFiles><folder source=\"00 Core\" destination=\"\"/>"
                + "</requiredInstallFiles><installSteps><installStep name=\"S\"><optionalFileGroups>"
                + "<group name=\"G\" type=\"SelectExactlyOne\"><plugins>"
                + "<plugin name=\"A\"><files><folder source=\"A\" destination=\"textures\"/></files>"
                + "<typeDescriptor><type name=\"Optional\"/></typeDescriptor></plugin>"
                + "<plugin name=\"B\"><files><folder source=\"B\" destination=\"textures\"/></files>"
                + "<typeDescriptor><type name=\"Recommended\"/></typeDescriptor></plugin>"
                + "</plugins></group></optionalFileGroups></installStep></installSteps></config>";
        return zip("fomod/ModuleConfig.xml", xml, "00 Core/Fomod.esp", "core",
                "A/a.dds", "a", "B/b.dds", "b");
    }

    // ---- driving the app ----


    /** Lets the worker threads the app started finish, then runs what they posted. */
    static void settle() throws InterruptedException {
        // The first idle runs queued main-thread work, which may be what starts the workers.
        shadowOf(Looper.getMainLooper()).idle();
        // Only threads with the default "Thread-" names or an "fd-" prefix are joined, each for up
        // to 20 seconds; one still running after that is left, and the test goes on.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t != Thread.currentThread() && (t.getName().startsWith("Thread-") || t.getName().startsWith("fd-")))
                t.join(20000);
        // The second idle runs the callbacks the finished workers posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        // Matching by prefix finds labels that carry more lines after the name. The delete test
        // expects null when nothing matches.
        return Screen.first(v, x -> x instanceof TextView && ((TextView) x).getText().toString().startsWith(text));
    }

    static View find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    /** Picks the file in the screen's document picker, as the system hands it back. */
    static void pick(Activity screen, String button, File file) throws InterruptedException {
        // The click must start an activity for result. getNextStartedActivityForResult consumes
        // it, and that same intent is answered with RESULT_OK and a file Uri.
        find(screen, button).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    static File file(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        // mkdirs runs first so a nested folder exists; an existing file of that name is
        // overwritten.
        dir.mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void loadOrderChosenOnTheScreenReachesTheNextPlay() throws Exception {
        Activity main = AppStart.start();
        File data = new File(TestGames.chosen(main, GameDef.FNV), "Data");
        String[] mods = {"A.esp", "B.esp", "C.esp"};
        // Modified times one second apart from a fixed base give the three plugins distinct,
        // ascending times: A oldest, C newest.
        for (int i = 0; i < mods.length; i++) file(data, mods[i], new byte[0]).setLastModified(1_000_000_000_000L + i * 1000L);
        Screen.page(main, "mods_fnv");
        Activity screen = AppStart.next(main);
        ((CheckBox) find(screen, "B.esp")).setChecked(false);
        ((ViewGroup) find(screen, "A.esp").getParent()).getChildAt(2).performClick();  // up: refused above a master
        ((ViewGroup) find(screen, "C.esp").getParent()).getChildAt(2).performClick();  // up
        // B was unchecked and so is left out. A stays below the master because its move up was
        // refused, and C moves up.
        find(screen, "Save").performClick();
        assertEquals("FalloutNV.esm\r\nA.esp\r\nC.esp\r\n", TestGames.read(new File(data, "plugins.txt")));

        Screen.page(main, "play_fnv");
        settle();
        String args = TestGames.read(new File(main.getFilesDir(), "nvport_args.txt"));
        // The play arguments carry the same order, between --plugins and --play.
        assertTrue(args, args.contains("\n--plugins\nFalloutNV.esm\nA.esp\nC.esp\n--play\n"));
    }

    static int count(View v, String suffix) {
        // Counts this view if it is a TextView ending with suffix, then adds the counts of every
        // descendant.
        int n = v instanceof TextView && ((TextView) v).getText().toString().endsWith(suffix) ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), suffix);
        return n;
    }

    @Test
    public void installsArchivesListsThemAndDeleteRestores() throws Exception {
        Activity main = AppStart.start();
        File data = new File(TestGames.chosen(main, GameDef.FNV), "Data");
        Screen.page(main, "mods_fnv");
        Activity screen = AppStart.next(main);
        File dl = main.getExternalCacheDir();
        String install = "Install .zip / .7z";

        // The .bsa in this archive replaces the file of that name already in Data; the delete
        // below gives the old text back.
        pick(screen, install, file(dl, "a.zip", zip("Zipped/Data/Zip.esp", "z", "Zipped/Data/Fallout - Misc.bsa", "new")));
        pick(screen, install, file(dl, "b.7z", sevenZ(dl, "meshes/seven.nif", "7", "Seven.esp", "s")));
        pick(screen, install, file(dl, "c.rar", rar("Rar Mod/textures/r.dds", "r", "Rar Mod/Rar.esp", "r")));
        pick(screen, install, file(dl, "d.zip", fomod()));
        assertEquals("new", TestGames.read(new File(data, "Fallout - Misc.bsa")));
        for (String f : new String[]{"Zip.esp", "meshes/seven.nif", "Seven.esp", "textures/r.dds", "Rar.esp", "Fomod.esp", "textures/b.dds"})
            assertTrue(f, new File(data, f).isFile());
        assertFalse(new File(data, "textures/a.dds").exists());
        View root = screen.getWindow().getDecorView();
        // Each of the four installed mods lists two files. For the FOMOD these are Fomod.esp and
        // b.dds, the only two files it copied.
        assertEquals(4, count(root, "\n2 files"));
        for (String p : new String[]{"Zip.esp", "Seven.esp", "Rar.esp", "Fomod.esp"}) assertTrue(p, find(root, p) != null);

        pick(screen, install, file(dl, "e.zip", "just text".getBytes()));
        // Plain text gives ERR_FORMAT and an HTML page gives ERR_HTML; the toast text ends with a
        // space.
        assertEquals("Installation error: Could not unpack archive (ERR_FORMAT) ", ShadowToast.getTextOfLatestToast());
        pick(screen, install, file(dl, "f.zip", "<!DOCTYPE html><html></html>".getBytes()));
        assertEquals("Installation error: Could not unpack archive (ERR_HTML) ", ShadowToast.getTextOfLatestToast());

        find(screen, "Delete").performClick();
        // The positive button confirms the delete. The assertions show the zip mod removed and the
        // .bsa holding its earlier text again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("placeholder Data/Fallout - Misc.bsa", TestGames.read(new File(data, "Fallout - Misc.bsa")));
        assertFalse(new File(data, "Zip.esp").exists());
        // One mod fewer is listed after the delete.
        assertEquals(3, count(root, "\n2 files"));
        assertEquals(null, find(root, "Zip.esp"));
    }
}
