/*
 * Robolectric tests that drive three settings screens the way a user would, then check what the
 * game-launch side reads back. The graphics test picks a preset, moves sliders and saves. It then
 * calls FalloutEngine.prepare to check the launch arguments and the newly seeded ini. The controls
 * test edits the on-screen key overlay with gestures built by drag, and compares the stored layout
 * with a fresh overlay built from the main activity. The gamepad test edits the mapping dialog,
 * reloads GamepadMapping from storage, and then resets it through the dialog's neutral button.
 */
package com.zalnonor;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalnonor.controls.GamepadMapping;
import com.zalnonor.controls.KeyNames;
import com.zalnonor.controls.PcLayout;
import com.zalnonor.engine.FalloutEngine;
import com.zalnonor.game.GameDef;
import com.zalnonor.input.ScreenKey;
import com.zalnonor.input.ScreenKeyStore;
import com.zalnonor.input.ScreenKeysOverlay;
import com.zalnonor.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Graphics screen (J24), Controls editor (J28), gamepad editor (J29). */
@RunWith(RobolectricTestRunner.class)
public class GraphicsControlsTest {

    @Test
    public void graphicsPresetAndSaveReachTheNextLaunch() throws Exception {
        Activity main = AppStart.start();
        File dir = TestGames.chosen(main, GameDef.FNV);
        FalloutEngine.prepare(main, GameDef.FNV, dir); // an earlier launch: its one-time graphics reset is done
        Screen.page(main, "native_graphics");
        Activity g = AppStart.next(main);
        Screen.tap(g, "High");
        View root = g.getWindow().getDecorView();
        // Each slider's progress is its value minus its minimum, so 90 - 60 sets a field of view
        // of 90 on a slider that starts at 60.
        Screen.slider(root, "Field of view (FOV)").setProgress(90 - 60);
        // Draw distance 10 on a slider starting at 1; the launch arguments below carry this as
        // --radius 2.
        Screen.slider(root, "Terrain and object draw distance").setProgress(10 - 1);
        // The shadow slider starts at 0, so progress 3 is the high setting, which reaches the
        // engine as --sun-shadows=quality.
        Screen.slider(root, "Shadows (0 = off, 3 = high)").setProgress(3);
        Screen.find(root, "Bloom").performClick();
        Screen.tap(g, "Save");
        // Save closes the screen, and the chosen field of view is already in the shared
        // preferences at that point.
        assertTrue(g.isFinishing());
        assertEquals(90, Prefs.get(main).getInt("gfx_fov", 0));
        File ini = new File(FalloutEngine.homeDir(main, "fnv"), "NVForever.ini");
        ini.delete(); // the home folder recreated (Settings > Games): the ini is seeded anew

        // A second prepare builds the arguments from the saved choices and writes the ini again,
        // because it was deleted above.
        List<String> args = ((FalloutEngine.Prepared.Ok) FalloutEngine.prepare(main, GameDef.FNV, dir)).getArgs();
        assertEquals("90", args.get(args.indexOf("--fov") + 1));
        assertEquals("2", args.get(args.indexOf("--radius") + 1));
        assertTrue(args.contains("--sun-shadows=quality"));
        // --graphics-only carries the enabled effects as one comma-joined value.
        assertEquals("bloom,anisotropic", args.get(args.indexOf("--graphics-only") + 1));
        List<String> lines = Files.readAllLines(ini.toPath());
        // The reseeded ini holds the same choices in its own key=value form.
        assertTrue(lines.containsAll(List.of("bloom=1", "anisotropic=1", "sun-shadows=Quality", "grass=1")));
    }

    /** A finger on the key, moved to (toX, toY) as screen fractions, then lifted. */
    static void drag(ScreenKeysOverlay keys, ScreenKey k, float toX, float toY) {
        // All three events share t as their down time, so they form one gesture; the key's x and y
        // are fractions of the overlay, multiplied by its width and height to get pixels.
        long t = SystemClock.uptimeMillis();
        int w = keys.getWidth(), h = keys.getHeight();
        keys.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, k.x * w, k.y * h, 0));
        // The move at 50 ms and the lift at 90 ms both end on the target point, so the overlay
        // sees one drag from the key's place to (toX, toY).
        keys.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX * w, toY * h, 0));
        keys.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, toX * w, toY * h, 0));
        // Idling runs whatever the overlay posted to the main looper before the test reads its
        // state.
        Screen.idle();
    }

    @Test
    public void controlsEditorEditsAreTheLayoutTheGameLoads() {
        Activity main = AppStart.start();
        Screen.page(main, "native_controls");
        Activity ed = AppStart.next(main);
        ScreenKeysOverlay keys = Screen.find(ed.getWindow().getDecorView(), ScreenKeysOverlay.class);
        // "Add button" creates a key for the action named on the next line, and the drag moves
        // that key to 30% across and 40% down.
        Screen.tap(ed, "Add button");
        List<Integer> added = Collections.singletonList(PcLayout.BTN_MIDDLE); // the first action with no key
        drag(keys, keys.keyFor(added), 0.3f, 0.4f);
        // The Size slider starts at 24, so this sets a size of 90.
        Screen.slider(ed.getWindow().getDecorView(), "Size").setProgress(90 - 24);
        // Picking "Shift — run" rebinds the new key: no key is left for the added action, and the
        // key for code 42 keeps the position and size set above and shows "Shift".
        Screen.tap(ed, "Shift — run");
        assertNull(keys.keyFor(added));
        ScreenKey shift = keys.keyFor(Collections.singletonList(42));
        assertEquals(0.3f, shift.x, 0.01f);
        assertEquals(0.4f, shift.y, 0.01f);
        assertEquals(90, shift.size);
        assertEquals("Shift", shift.text);
        List<Integer> console = Collections.singletonList(41);
        // Dragging the key onto its own place is a tap that selects it without moving it, so
        // "Remove button" then acts on it.
        drag(keys, keys.keyFor(console), keys.keyFor(console).x, keys.keyFor(console).y);
        Screen.tap(ed, "Remove button");
        assertNull(keys.keyFor(console));
        // The look sensitivity slider starts at 30; 200% is read back as 2.0.
        Screen.slider(ed.getWindow().getDecorView(), "Look sensitivity, %").setProgress(200 - 30);
        Screen.tap(ed, "Done");
        assertTrue(ed.isFinishing());
        Screen.away(ed, false);
        // A new overlay built from the main activity loads the stored layout, so equal exports
        // mean Done saved what the editor shows.
        assertEquals(keys.export(), new ScreenKeysOverlay(main).export());
        assertEquals(2.0f, com.zalnonor.engine.FalloutInput.lookSensitivity(main), 0.001f);

        Screen.page(main, "native_controls");
        Activity again = AppStart.next(main);
        // Reopening the editor shows the Shift key saved above.
        assertNotNull(Screen.find(again.getWindow().getDecorView(), ScreenKeysOverlay.class).keyFor(Collections.singletonList(42)));
        View panel = again.getWindow().getDecorView();
        // Scale is set to 120% before Reset; after Reset, 130% must give the default size times
        // 1.3 and not 1.2 × 1.3, which the assertion checks on the first default key.
        Screen.slider(panel, "Size of all buttons, %").setProgress(120 - 60);
        Screen.tap(again, "Reset");
        // after Reset the size slider scales the default keys from 100%
        Screen.slider(panel, "Size of all buttons, %").setProgress(130 - 60);
        ScreenKeysOverlay resetKeys = Screen.find(panel, ScreenKeysOverlay.class);
        assertEquals(Math.round(PcLayout.defaults(main).get(0).size * 1.3f), resetKeys.keyFor(PcLayout.defaults(main).get(0).codes).size);
        // A final Reset before Done, so the stored layout equals the encoded defaults.
        Screen.tap(again, "Reset");
        Screen.tap(again, "Done");
        Screen.away(again, false);
        assertEquals(ScreenKeyStore.encode(PcLayout.defaults(main)), new ScreenKeysOverlay(main).export());
    }

    @Test
    public void gamepadEditorWritesTheMappingTheGameReads() throws Exception {
        Activity main = AppStart.start();
        Screen.page(main, "gamepad_editor");
        // The gamepad editor opens as a dialog over the main activity, not as a new activity.
        AlertDialog editor = Screen.dialog();
        View root = editor.getWindow().getDecorView();
        // Look speed starts at 20, so 150% loads as 1.5; dead zone starts at 5, so 25% loads as
        // 0.25.
        Screen.slider(root, "Look speed, %").setProgress(150 - 20);
        Screen.slider(root, "Stick dead zone, %").setProgress(25 - 5);
        Screen.find(root, "Invert Y axis").performClick();
        // In button A's row, the label found here sits in the row; child 1 opens a key list and
        // child 2 switches toggle mode for the button.
        ViewGroup rowA = (ViewGroup) Screen.find(root, "A").getParent();
        rowA.getChildAt(1).performClick();
        Screen.idle();
        // The key list's items follow KeyNames order, so KeyNames.indexOf('Q') picks Q.
        shadowOf(Screen.dialog()).clickOnItem(KeyNames.indexOf('Q'));
        rowA.getChildAt(2).performClick();
        // The positive button stores the mapping; B's entry was not touched and stays at its
        // default.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        GamepadMapping m = GamepadMapping.load(main);
        assertEquals(1.5f, m.lookSpeed, 0.001f);
        assertEquals(0.25f, m.deadzone, 0.001f);
        assertTrue(m.invertY);
        assertEquals(Integer.valueOf('Q'), m.keys.get(KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(m.toggles.contains(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(GamepadMapping.defaults().keys.get(KeyEvent.KEYCODE_BUTTON_B), m.keys.get(KeyEvent.KEYCODE_BUTTON_B));

        Screen.page(main, "gamepad_editor");
        // The neutral button resets the mapping, so the keys and look speed come back to their
        // defaults.
        Screen.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        assertEquals(GamepadMapping.defaults().keys, GamepadMapping.load(main).keys);
        assertEquals(1.0f, GamepadMapping.load(main).lookSpeed, 0.001f);
    }
}
