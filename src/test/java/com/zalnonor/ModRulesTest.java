package com.zalnonor;

import android.content.Context;

import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.GameDef;
import com.zalnonor.mods.ArchiveInstaller;
import com.zalnonor.mods.ModManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.zalnonor.ModsTest.file;
import static com.zalnonor.TestGames.read;
import static com.zalnonor.ModsTest.sevenZ;
import static com.zalnonor.ModsTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the mod jobs rest on: archive kinds and errors, layouts, FOMOD choices, backups, load order. */
@RunWith(RobolectricTestRunner.class)
public class ModRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File scratch = ctx.getCacheDir();

    private ArchiveInstaller.Result install(byte[] archive, File data) throws IOException {
        return ArchiveInstaller.install(file(scratch, "mod.bin", archive), data, null);
    }

    private static List<String> sorted(List<String> l) {
        List<String> out = new ArrayList<>(l);
        Collections.sort(out);
        return out;
    }

    @Test
    public void badArchivesGiveTheirCodesAndMessages() throws Exception {
        File data = new File(scratch, "Data");
        assertEquals("ERR_LAYOUT", install(zip("readme.txt", "r", "docs/howto.txt", "h"), data).code);
        assertEquals("ERR_EMPTY", install(zip(), data).code);
        assertEquals("ERR_RAR", install("Rar!\u001a\u0007\u0000 broken".getBytes(), data).code);
        // a path that leaves Data is never written
        assertEquals("ERR_EMPTY", install(zip("Data/../../evil.esp", "e"), data).code);
        assertTrue(!new File(scratch, "evil.esp").exists() && !new File(data, "evil.esp").exists());

        ModManager mm = new ModManager(ctx, GameDef.FNV, TestGames.folder(GameDef.FNV));
        try {
            mm.install("Variants", new ByteArrayInputStream(zip("Variant A/readme.txt", "a")), scratch);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The archive has no Data folders"));
        }
    }

    @Test
    public void dataRootIsTheShallowestDataLikeFolder() throws Exception {
        File data = new File(scratch, "Data");
        ArchiveInstaller.Result r = install(zip("Pack/Top.esp", "t", "Pack/Extra/meshes/a.nif", "a",
                "__MACOSX/Pack/._Top.esp", "m", "helper.dll", "d", "Other/b.txt", "b"), data);
        assertEquals("OK", r.code);
        assertEquals("[Extra/meshes/a.nif, NVSE/Plugins/helper.dll, Top.esp]", sorted(r.files).toString());
        // an archive that only wraps another archive installs the inner one
        r = install(zip("inner.7z", new String(sevenZ(scratch, "Inner.esp", "i"), "ISO-8859-1")), data);
        assertEquals("OK", r.code);
        assertEquals("[Inner.esp]", r.files.toString());
    }

    @Test
    public void fomodTakesRequiredFirstUsableFlaggedAndPriorityFiles() throws Exception {
        String xml = "<config><requiredInstallFiles>"
                + "<file source=\"a\\x.dds\" destination=\"textures\\x.dds\" priority=\"5\"/></requiredInstallFiles>"
                + "<installSteps><installStep><optionalFileGroups>"
                + "<group name=\"One\" type=\"SelectExactlyOne\"><plugins>"
                + "<plugin name=\"X\"><typeDescriptor><type name=\"NotUsable\"/></typeDescriptor></plugin>"
                + "<plugin name=\"Y\"><files><file source=\"b\\x.dds\" destination=\"textures\\x.dds\"/>"
                + "<folder source=\"y\" destination=\"\"/></files>"
                + "<conditionFlags><flag name=\"tex\">hi</flag></conditionFlags>"
                + "<typeDescriptor><type name=\"Optional\"/></typeDescriptor></plugin>"
                + "<plugin name=\"Z\"><files><folder source=\"z\"/></files></plugin></plugins></group>"
                + "<group name=\"Any\" type=\"SelectAny\"><plugins><plugin name=\"W\"><files><folder source=\"w\"/>"
                + "</files></plugin></plugins></group></optionalFileGroups></installStep></installSteps>"
                + "<conditionalFileInstalls><patterns>"
                + "<pattern><dependencies><flagDependency flag=\"tex\" value=\"HI\"/></dependencies>"
                + "<files><folder source=\"hi\" destination=\"textures\"/></files></pattern>"
                + "<pattern><dependencies><flagDependency flag=\"tex\" value=\"lo\"/></dependencies>"
                + "<files><folder source=\"lo\" destination=\"textures\"/></files></pattern>"
                + "</patterns></conditionalFileInstalls></config>";
        File data = new File(scratch, "Data");
        ArchiveInstaller.Result r = install(zip("Mod/fomod/ModuleConfig.xml", xml, "Mod/a/x.dds", "a",
                "Mod/b/x.dds", "b", "Mod/y/Y.esp", "y", "Mod/z/Z.esp", "z", "Mod/w/W.esp", "w",
                "Mod/hi/hi.dds", "h", "Mod/lo/lo.dds", "l"), data);
        assertEquals("FOMOD: [Y]", r.detail);
        assertEquals("[Y.esp, textures/hi.dds, textures/x.dds]", sorted(r.files).toString());
        assertEquals("a", read(new File(data, "textures/x.dds")));
    }

    @Test
    public void reinstallKeepsTheFirstBackupAndDeleteRestoresIt() throws Exception {
        File game = TestGames.folder(GameDef.FNV);
        ModManager mm = new ModManager(ctx, GameDef.FNV, game);
        mm.install("Mod", new ByteArrayInputStream(zip("Fallout - Misc.bsa", "v1")), scratch);
        ModManager.InstalledMod mod = mm.install("Mod", new ByteArrayInputStream(zip("Fallout - Misc.bsa", "v2", "New.esp", "n")), scratch);
        assertEquals("v2", read(new File(game, "Data/Fallout - Misc.bsa")));
        mm.uninstall(mod);
        assertEquals("placeholder Data/Fallout - Misc.bsa", read(new File(game, "Data/Fallout - Misc.bsa")));
        assertTrue(!new File(game, "Data/New.esp").exists() && mm.installedMods().isEmpty());
    }

    private static String names(List<ModManager.Plugin> l) {
        StringBuilder sb = new StringBuilder();
        for (ModManager.Plugin p : l) sb.append(p.enabled ? "" : "-").append(p.name).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void loadOrderIsNormalisedAndItsEnabledPluginsWritten() throws Exception {
        File game = TestGames.folder(GameDef.FNV);
        File data = new File(game, "Data");
        for (String n : new String[]{"Zeta.esp", "Alpha.esm", "HonestHearts.esm", "DeadMoney.esm", "Off.esp"})
            file(data, n, new byte[0]);
        file(new File(ctx.getFilesDir(), "mods/fnv"), "loadorder.json", ("[{\"name\":\"zeta.esp\"},{\"name\":\"HonestHearts.esm\"},"
                + "{\"name\":\"Off.esp\",\"enabled\":false},{\"name\":\"Alpha.esm\"},{\"name\":\"FalloutNV.esm\",\"enabled\":false},"
                + "{\"name\":\"Gone.esp\"},{\"name\":\"DeadMoney.esm\"}]").getBytes());
        file(data, "New.esp", new byte[0]);
        ModManager mm = new ModManager(ctx, GameDef.FNV, game);
        List<ModManager.Plugin> list = mm.loadPlugins();
        assertEquals("FalloutNV.esm DeadMoney.esm HonestHearts.esm Alpha.esm Zeta.esp -Off.esp New.esp", names(list));

        for (int i = 0; i < 300; i++) file(data, "P" + i + ".esp", new byte[0]);
        mm.saveOrder(mm.loadPlugins());
        mm.apply(game);
        String txt = read(new File(data, "plugins.txt"));
        assertTrue(txt.startsWith("FalloutNV.esm\r\nDeadMoney.esm\r\nHonestHearts.esm\r\nAlpha.esm\r\nZeta.esp\r\nNew.esp\r\n"));
        assertEquals(255, txt.split("\r\n").length);

        // the engine takes its masters first, then plugins.txt's entries that lie in Data
        file(data, "plugins.txt", "# comment\r\n*Zeta.esp\r\nMissing.esp\r\nfalloutnv.esm\r\nAlpha.esm\r\nZeta.esp\r\n".getBytes());
        List<String> args = ((FalloutEngine.Prepared.Ok) FalloutEngine.prepare(ctx, GameDef.FNV, game)).getArgs();
        String joined = String.join(" ", args);
        assertTrue(joined, joined.contains("--plugins FalloutNV.esm DeadMoney.esm HonestHearts.esm Zeta.esp Alpha.esm --play"));
    }
}
