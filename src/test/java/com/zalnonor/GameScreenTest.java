/*
 * Exercises the game screen, NativeGameActivity, under Robolectric on an 800x400 dp configuration.
 * EngineRecorder shadows NativeInput, so every input the screen sends to the engine appears as a
 * string in EngineRecorder.sent. The tests also set the engine's UI state and restart flag through
 * it. start() installs the PC layout, builds the activity for "fnv", finds the ScreenKeysOverlay
 * and caches its size, so touches can be given as fractions of it. Each test then injects touches,
 * keys, mouse events or preference changes and compares the recorded sequence or the stored
 * preferences.
 */
package com.zalnonor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.widget.EditText;

import com.zalnonor.controls.PcLayout;
import com.zalnonor.engine.GameRelayActivity;
import com.zalnonor.engine.NativeGameActivity;
import com.zalnonor.engine.QuickPanel;
import com.zalnonor.input.ConsoleBar;
import com.zalnonor.input.ScreenKeysOverlay;
import com.zalnonor.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class, qualifiers = "w800dp-h400dp")
public class GameScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private NativeGameActivity game;
    private ScreenKeysOverlay keys;
    /**
     * These hold the overlay size in pixels, read once in start(). The fractional touches assume
     * the overlay is not resized afterwards.
     */
    private float w, h;

    @Before
    public void reset() {
        // The recorder's list and flags are static, so they are cleared before each test to keep
        // one test's state out of the next.
        EngineRecorder.reset();
    }

    /** The game screen as the launch leaves it: the default layout installed, the activity started for fnv. */
    private void start() {
        // The FIRE and stick coordinates used below assume the layout installed here.
        PcLayout.installIfEmpty(app);
        game = Robolectric.buildActivity(NativeGameActivity.class,
                new Intent(app, NativeGameActivity.class).putExtra("game", "fnv")).setup().get();
        // Idling lets posted startup and layout work run, so the overlay has its measured size
        // when it is read.
        idle(600);
        keys = Screen.find(game.getWindow().getDecorView(), ScreenKeysOverlay.class);
        w = keys.getWidth();
        h = keys.getHeight();
        // Whatever startup sent is dropped, so the assertions see only test-driven input.
        EngineRecorder.sent.clear();
    }

    private static void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Converts fractions to pixels, with the down time fixed at 0 and the event time set to at. On
     * an 800-pixel-wide overlay, fx 0.90 gives x 720.
     */
    private void touch(int action, float fx, float fy, long at) {
        keys.dispatchTouchEvent(MotionEvent.obtain(0, at, action, fx * w, fy * h, 0));
    }

    /**
     * dx and dy are pixel offsets, not fractions. The move comes 30 ms after the down, and the up
     * comes 400 ms after it at the moved spot.
     */
    private void drag(float fx, float fy, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, fx, fy, 0);
        keys.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, fx * w + dx, fy * h + dy, 0));
        keys.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, fx * w + dx, fy * h + dy, 0));
    }

    /**
     * Parses the first "move dx dy" entry and returns null when no move was sent, which one test
     * asserts.
     */
    private float[] firstMove() {
        for (String s : EngineRecorder.sent)
            if (s.startsWith("move ")) {
                String[] p = s.split(" ");
                return new float[]{Float.parseFloat(p[1]), Float.parseFloat(p[2])};
            }
        return null;
    }

    @Test
    public void keysStickAndLookSendTheirCodes() {
        start();
        // FIRE (left mouse) at 0.90, 0.68.
        touch(MotionEvent.ACTION_DOWN, .90f, .68f, 0);
        touch(MotionEvent.ACTION_UP, .90f, .68f, 50);
        // The stick at 0.14, 0.70: up is W, dragged right it lets W go and presses D.
        keys.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, .14f * w, .70f * h - 40, 0));
        keys.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, .14f * w + 40, .70f * h, 0));
        keys.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, .14f * w + 40, .70f * h, 0));
        // FIRE sends 272 on the down and again on the up. The stick, touched 40 px above its
        // centre, presses 17. Moving it to 40 px right of centre releases 17 and presses 32, and
        // the lift releases 32.
        assertEquals(asList("key 272 down", "key 272 up", "key 17 down", "key 17 up", "key 32 down", "key 32 up"),
                EngineRecorder.sent);

        // A swipe off the keys looks, scaled by the look sensitivity (1.15).
        EngineRecorder.sent.clear();
        drag(.5f, .4f, 20, 10);
        // The 20 by 10 px swipe times 1.15 gives 23 and 11.5.
        assertEquals(23f, firstMove()[0], .01f);
        assertEquals(11.5f, firstMove()[1], .01f);
        // A swipe that starts off the keys must not also fire.
        assertFalse(EngineRecorder.sent.contains("key 272 down"));

        // A tap clicks there.
        EngineRecorder.sent.clear();
        touch(MotionEvent.ACTION_DOWN, .5f, .4f, 1000);
        touch(MotionEvent.ACTION_UP, .5f, .4f, 1100);
        // The down and up come 100 ms apart at one spot, and the idle lets any delayed click be
        // sent before the check.
        idle(300);
        assertEquals("cursor", EngineRecorder.sent.get(0));
        assertTrue(EngineRecorder.sent.containsAll(asList("key 272 down", "key 272 up")));

        // Lockpicking: the left part of the screen holds the turn key until the finger lifts.
        EngineRecorder.uiState = ScreenKeysOverlay.UI_LOCKPICK;
        // Idling lets the screen act on the changed UI state, and whatever it sends then is
        // cleared.
        idle(300);
        EngineRecorder.sent.clear();
        touch(MotionEvent.ACTION_DOWN, .25f, .45f, 2000);
        touch(MotionEvent.ACTION_UP, .25f, .45f, 2100);
        assertEquals(asList("key 17 down", "key 17 up"), EngineRecorder.sent);
    }

    @Test
    public void consoleBarTypesALine() {
        // This is set before start(), so the screen sees this UI state from the start, and under
        // it the console bar is expected to be visible.
        EngineRecorder.uiState = 12;
        start();
        ConsoleBar bar = Screen.find(game.getWindow().getDecorView(), ConsoleBar.class);
        assertEquals(View.VISIBLE, bar.getVisibility());

        Screen.find(bar, EditText.class).setText("tgm");
        Screen.find(bar, "ENTER").performClick();
        Screen.find(bar, "\u25b2").performClick();
        Screen.find(bar, "\u2715").performClick();

        // Each character of "tgm" is typed. ENTER then sends 28, the ▲ button sends 103 and the ✕
        // button sends 41, each as a down and an up.
        assertEquals(asList("char t", "char g", "char m", "key 28 down", "key 28 up",
                "key 103 down", "key 103 up", "key 41 down", "key 41 up"), EngineRecorder.sent);
    }

    @Test
    public void gamepadKeyboardAndMouseReachTheEngine() throws Exception {
        // Gamepad editor's mapping: A -> R (VK 0x52), which is evdev 19.
        Files.write(new File(app.getFilesDir(), "gamepad.json").toPath(),
                "{\"keys\":{\"96\":82}}".getBytes(StandardCharsets.UTF_8));
        // The gamepad mapping file is written before start(), so the screen can load it when it
        // starts.
        start();

        // KEYCODE_BUTTON_A is 96 and comes from a gamepad source. The mapping turns it into key
        // 19.
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, -1, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        // The framework puts the window into touch mode on a mouse press, before the activity sees it.
        View window = game.getWindow().getDecorView();
        // A hidden framework method is called by reflection to copy what the system does on a
        // mouse press.
        ReflectionHelpers.callInstanceMethod(window.getViewRootImpl(), "ensureTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        game.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_PRIMARY));

        // The mouse press places the cursor before it sends the left button, 272.
        assertEquals(asList("key 19 down", "key 17 down", "cursor", "key 272 down"), EngineRecorder.sent);
        // A press asks for pointer capture (this host has no input channel and logs so).
        assertTrue(captureAsked());
        // The system grants it; the window hands captured moves to its focused view.
        ReflectionHelpers.callInstanceMethod(window.getViewRootImpl(), "handlePointerCaptureChanged",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 3, 0);
        move.setSource(InputDevice.SOURCE_MOUSE_RELATIVE);
        // Captured relative moves reach the engine unscaled, as 5.0 and 3.0, unlike touch swipes,
        // which are multiplied by 1.15.
        window.dispatchCapturedPointerEvent(move);
        assertTrue(EngineRecorder.sent.contains("move 5.0 3.0"));
    }

    /**
     * Builds a single-pointer mouse event at (100, 100) with the given button state. Buttons 0
     * means a press with no button held.
     */
    private static MotionEvent mouse(int action, int buttons) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = 100;
        pc.y = 100;
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{pp},
                new MotionEvent.PointerCoords[]{pc}, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    /**
     * The logged message is the only sign here that capture was requested.
     */
    private static boolean captureAsked() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains("Pointer Capture")) return true;
        return false;
    }

    @Test
    public void backOpensTheQuickPanelWhoseControlsSaveAndExit() throws Exception {
        // The flag is set before start(), and the test expects leaving through the panel to clear
        // it.
        Prefs.get(app).edit().putBoolean("launch_pending", true).commit();
        start();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        QuickPanel panel = Screen.find(game.getWindow().getDecorView(), QuickPanel.class);
        assertTrue(panel.shown());

        // The "30" button both stores fps_lock and sends the frame cap to the engine.
        Screen.find(panel, "30").performClick();
        assertEquals("30", Prefs.get(app).getString("fps_lock", null));
        assertTrue(EngineRecorder.sent.contains("cap 30"));
        Screen.find(panel, "ON").performClick();  // smart hide, the first switch
        assertFalse(Prefs.get(app).getBoolean("smart_hide", true));

        EngineRecorder.sent.clear();
        // Leaving sends code 63, the same code that the layout string in MainActivityHelper labels
        // SAVE.
        Screen.find(panel, "TO LAUNCHER").performClick();
        assertEquals(asList("key 63 down", "key 63 up"), EngineRecorder.sent);
        // Idling 2.6 s lets the delayed exit steps run. After that the exit file holds "ok",
        // MainActivity has been started and launch_pending is false.
        idle(2600);
        File exit = new File(app.getExternalFilesDir(null), "nvforever.exit");
        assertEquals("ok", new String(Files.readAllBytes(exit.toPath()), StandardCharsets.UTF_8));
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Prefs.get(app).getBoolean("launch_pending", true));
    }

    @Test
    public void aRestartRequestRelaunchesThroughTheRelay() {
        start();
        EngineRecorder.restart = true;
        // Idling 200 ms gives the screen time to see the restart flag. It then starts the relay
        // and sets launch_pending.
        idle(200);
        Intent relay = shadowOf(game).peekNextStartedActivity();
        assertEquals(GameRelayActivity.class.getName(), relay.getComponent().getClassName());
        assertTrue(Prefs.get(app).getBoolean("launch_pending", false));

        // The relay is built from the peeked intent, and it must start the game again for the same
        // "fnv".
        Activity r = AppStart.next(game);
        idle(300);
        Intent again = shadowOf(r).getNextStartedActivity();
        assertEquals(NativeGameActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("fnv", again.getStringExtra("game"));
    }

    @Test
    public void controlSwitchesReachTheGameScreen() {
        Prefs.get(app).edit().putBoolean("look_right_half", true).putBoolean("show_cursor", false)
                .putBoolean("grab_cursor", false).commit();
        start();
        // With show_cursor off, the overlay hides the mouse pointer.
        assertEquals(PointerIcon.TYPE_NULL, keys.getPointerIcon().getType());
        game.dispatchTouchEvent(mouse(MotionEvent.ACTION_DOWN, 0));
        // With grab_cursor off, a mouse press must not request pointer capture.
        assertFalse(captureAsked());

        // With look_right_half on, a drag at x 0.3 sends no move, while one at 0.6 looks as usual.
        drag(.3f, .4f, 20, 10);
        assertEquals(null, firstMove());
        drag(.6f, .4f, 20, 10);
        assertEquals(23f, firstMove()[0], .01f);
        // Fire look: dragging FIRE also looks.
        EngineRecorder.sent.clear();
        drag(.90f, .68f, 20, 0);
        // Dragging FIRE presses 272 first, then looks with the same 1.15 scaling.
        assertEquals("key 272 down", EngineRecorder.sent.get(0));
        assertEquals(23f, firstMove()[0], .01f);

        // On-screen buttons off, or auto while a controller is connected: FIRE is not there.
        Prefs.get(app).edit().putString("overlay_mode", "off").commit();
        assertTrue(fireGone());
        // This adds a connected gamepad, so "auto" mode sees a controller.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        ((ShadowInputManager) Shadow.extract(app.getSystemService(InputManager.class))).addInputDevice(pad);
        Prefs.get(app).edit().putString("overlay_mode", "auto").commit();
        assertTrue(fireGone());
        Prefs.get(app).edit().putString("overlay_mode", "on").commit();
        assertFalse(fireGone());
    }

    private boolean fireGone() {
        // The overlay is reloaded first, because the preference changed after it was built. A 400
        // ms press on FIRE's spot then counts as gone when no 272 down is recorded.
        keys.reload();
        EngineRecorder.sent.clear();
        touch(MotionEvent.ACTION_DOWN, .90f, .68f, 0);
        touch(MotionEvent.ACTION_UP, .90f, .68f, 400);
        return !EngineRecorder.sent.contains("key 272 down");
    }
}
