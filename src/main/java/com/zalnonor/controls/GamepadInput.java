package com.zalnonor.controls;

import android.view.Choreographer;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zalnonor.runtime.InputBridge;

import java.util.HashSet;
import java.util.Set;

/**
 * Turns HID gamepad events into keyboard and mouse events through the
 * {@link InputBridge}, using the buttons-to-keys table of {@link GamepadMapping}:
 * <ul>
 *   <li>each axis is zeroed inside the larger of the device's reported flat range
 *       and the configured dead zone;</li>
 *   <li>D-pad and triggers are treated the same as buttons;</li>
 *   <li>a key bound as "fixed" <b>toggles</b> on button press and is released again
 *       only on the next press of the same button;</li>
 *   <li>the left stick holds W/A/S/D; the right stick moves the mouse, re-evaluated
 *       every frame via Choreographer rather than on event delivery.</li>
 * </ul>
 */
public final class GamepadInput implements Choreographer.FrameCallback {

    // Keyboard keys held by the left stick (WASD).
    private static final int VK_W = 87, VK_A = 65, VK_S = 83, VK_D = 68;

    private final InputBridge input;
    private final GamepadMapping map;
    private final Set<Integer> held = new HashSet<>();     // button-codes (PAD_* / KeyEvent) that are down
    private final Set<Integer> toggledOn = new HashSet<>();// fixed-bound keys that are currently down
    /**
     * The last WASD state sent, so setMove sends only changes.
     */
    private boolean movingUp, movingDown, movingLeft, movingRight;
    /**
     * The latest stick values after the dead zone, each in -1..1.
     */
    private float lx, ly, rx, ry;
    /**
     * running is true between start() and stop(); looping is true while a frame callback is
     * posted.
     */
    private boolean looping, running;

    public GamepadInput(InputBridge input, GamepadMapping map) {
        this.input = input;
        this.map = map;
    }

    public static boolean isGamepad(InputDevice d) {
        // Virtual devices are never treated as gamepads. The full-mask comparison checks the whole
        // source constant rather than any single bit it shares.
        if (d == null || d.isVirtual()) return false;
        int s = d.getSources();
        return (s & android.view.InputDevice.SOURCE_GAMEPAD) == android.view.InputDevice.SOURCE_GAMEPAD
                || (s & android.view.InputDevice.SOURCE_JOYSTICK) == android.view.InputDevice.SOURCE_JOYSTICK;
    }

    public static boolean anyConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            if (isGamepad(InputDevice.getDevice(id))) return true;
        }
        return false;
    }

    public void start() {
        // No frame callback is posted here. The look loop begins on the first motion packet with
        // the right stick off-center.
        running = true;
    }

    public void stop() {
        running = false;
        // The callback is removed before releaseAll so no further mouse move runs after keys are
        // released.
        if (looping) Choreographer.getInstance().removeFrameCallback(this);
        looping = false;
        releaseAll();
    }

    private void ensureLooping() {
        // The looping flag keeps at most one callback pending. Posting twice would move the mouse
        // twice per frame.
        if (running && !looping && (rx != 0 || ry != 0)) {
            looping = true;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    // --- buttons (including D-pad arriving as KEYCODE_DPAD_*) ---

    public boolean onKey(KeyEvent e) {
        if (!isGamepad(e.getDevice()) && !KeyEvent.isGamepadButton(e.getKeyCode())) return false;
        int code = e.getKeyCode();
        // Collapse trigger and D-pad key events into the PAD_* codes so mapping is centralized:
        if (code == KeyEvent.KEYCODE_BUTTON_L2) code = GamepadMapping.PAD_LT;
        else if (code == KeyEvent.KEYCODE_BUTTON_R2) code = GamepadMapping.PAD_RT;
        else if (code == KeyEvent.KEYCODE_DPAD_UP) code = GamepadMapping.PAD_UP;
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN) code = GamepadMapping.PAD_DOWN;
        else if (code == KeyEvent.KEYCODE_DPAD_LEFT) code = GamepadMapping.PAD_LEFT;
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) code = GamepadMapping.PAD_RIGHT;

        // Repeats are consumed (true) but produce no second press.
        if (e.getRepeatCount() > 0) return true; // auto-repeat — ignore
        if (e.getAction() == KeyEvent.ACTION_DOWN) button(code, true);
        else if (e.getAction() == KeyEvent.ACTION_UP) button(code, false);
        return true;
    }

    /** A single gamepad/joystick generic-motion packet carries the sticks, triggers and hat. */
    public boolean onMotion(MotionEvent e) {
        // Returning false leaves non-gamepad and non-move events to other handlers.
        if (!isGamepad(e.getDevice()) || e.getAction() != MotionEvent.ACTION_MOVE) return false;
        InputDevice dev = e.getDevice();

        lx = axis(e, dev, MotionEvent.AXIS_X);
        ly = axis(e, dev, MotionEvent.AXIS_Y);
        // The right stick is read from AXIS_Z/AXIS_RZ.
        rx = axis(e, dev, MotionEvent.AXIS_Z);
        ry = axis(e, dev, MotionEvent.AXIS_RZ);

        // Triggers: analog axes (LTRIGGER/BRAKE for LT, RTRIGGER/GAS for RT) are
        // unified into a PAD_LT/PAD_RT "virtual button" by a threshold.
        float lt = Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE));
        float rt = Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS));
        // These run on every packet; only changes of pressed state reach button().
        trigger(GamepadMapping.PAD_LT, lt);
        trigger(GamepadMapping.PAD_RT, rt);

        // D-pad axes (HAT_X/HAT_Y) as the "pressed" of the corresponding PAD_* button.
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // HAT axes sit at -1, 0 or 1, and the 0.5 threshold splits them. Negative HAT_Y is up.
        hat(GamepadMapping.PAD_LEFT, hx < -0.5f);
        hat(GamepadMapping.PAD_RIGHT, hx > 0.5f);
        hat(GamepadMapping.PAD_UP, hy < -0.5f);
        hat(GamepadMapping.PAD_DOWN, hy > 0.5f);

        updateMove();
        ensureLooping();
        return true;
    }

    /** Reads an axis, zeroes it inside the larger of the device's flat range and the
     *  configured dead zone, and rescales the rest to 0..1 keeping the axis's sign. */
    private float axis(MotionEvent e, InputDevice dev, int axis) {
        float v = e.getAxisValue(axis);
        InputDevice.MotionRange range = dev.getMotionRange(axis, e.getSource());
        float userDead = map.deadzone;
        // Example with dead zone 0.18: v=0.59 gives (0.59-0.18)/0.82 = 0.5, and v=1.0 gives 1.0.
        // The output starts from 0 at the edge with no jump.
        float deadzone = range == null ? userDead : Math.max(range.getFlat(), userDead);
        if (Math.abs(v) < deadzone) return 0f;
        float sign = Math.signum(v);
        return sign * (Math.abs(v) - deadzone) / (1f - deadzone);
    }

    private void trigger(int vbtn, float pressure) {
        // Analog trigger pressure runs 0..1, so beyond 0.45 counts as pressed.
        boolean down = pressure > 0.45f;
        if (down != held.contains(vbtn)) button(vbtn, down);
    }

    private void hat(int vbtn, boolean down) {
        if (down != held.contains(vbtn)) button(vbtn, down);
    }

    private void button(int code, boolean down) {
        Integer engineKey = map.keys.get(code);
        // held tracks physical state even for unbound buttons, so trigger(), hat() and releaseAll
        // stay consistent.
        if (down) held.add(code); else held.remove(code);
        if (engineKey == null || input == null) return;

        // Releasing a fixed button sends nothing; the key stays in its toggled state.
        if (map.toggles.contains(code)) {
            // Toggle: on press, invert the state and send a single key press or release.
            if (down) {
                boolean on = !toggledOn.contains(code);
                if (on) toggledOn.add(code); else toggledOn.remove(code);
                input.key(engineKey, on);
            }
        } else {
            input.key(engineKey, down);
        }
    }

    // --- Movement: four motion keys from the left stick + the right-stick loop. ---

    private void updateMove() {
        // ly: up = -1 (stick convention). lx: right = +1.
        boolean up = ly < -0.35f, dn = ly > 0.35f, lf = lx < -0.35f, rt = lx > 0.35f;
        // Each axis past 0.35 presses its key, so diagonals hold two keys, e.g. W+D.
        setMove(up, lf, dn, rt);
    }

    private void setMove(boolean up, boolean lf, boolean dn, boolean rt) {
        if (input != null) {
            if (up != movingUp) input.key(VK_W, up);
            if (lf != movingLeft) input.key(VK_A, lf);
            if (dn != movingDown) input.key(VK_S, dn);
            if (rt != movingRight) input.key(VK_D, rt);
        }
        // The state is stored even without an input bridge, so a later call compares against it.
        movingUp = up; movingLeft = lf; movingDown = dn; movingRight = rt;
    }

    // Mouse movement per frame at full stick deflection and lookSpeed 1.0.
    private static final float LOOK_PX_PER_FRAME = 22f;

    @Override
    public void doFrame(long frameTimeNanos) {
        // The loop ends when the stick is centered or input stopped; ensureLooping restarts it.
        if (!running || (rx == 0 && ry == 0)) { looping = false; return; }
        if (input != null) {
            // Cubic response curve: precision near center and full speed at max
            // deflection. lookSpeed is a multiplier on top of LOOK_PX_PER_FRAME.
            float scale = map.lookSpeed * LOOK_PX_PER_FRAME;
            // Example: rx=1 gives 0.6+0.4 = 1.0; rx=0.5 gives 0.075+0.2 = 0.275. At lookSpeed 1
            // that is 22 px and about 6 px per frame.
            float dx = rx * rx * rx * 0.6f + rx * 0.4f;
            float dy = ry * ry * ry * 0.6f + ry * 0.4f;
            if (map.invertY) dy = -dy;
            input.mouseMove(dx * scale, dy * scale);
        }
        // Choreographer callbacks fire once, so the loop reposts itself every frame.
        Choreographer.getInstance().postFrameCallback(this);
    }

    /** Releases everything held, including toggled keys, and stops movement. */
    public void releaseAll() {
        // This iterates a copy because button(code, false) removes from held.
        for (Integer code : new HashSet<>(held)) button(code, false);
        // Toggle-flagged keys that were left "on" — release them too.
        for (Integer code : new HashSet<>(toggledOn)) {
            Integer engineKey = map.keys.get(code);
            if (engineKey != null && input != null) input.key(engineKey, false);
        }
        toggledOn.clear();
        rx = ry = lx = ly = 0;
        // Runs after zeroing the sticks, so any WASD key still held gets a release.
        setMove(false, false, false, false);
    }
}
