package com.zalnonor.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.zalnonor.controls.FalloutIcons;
import com.zalnonor.controls.GamepadInput;
import com.zalnonor.engine.FalloutInput;
import com.zalnonor.engine.NativeInput;
import com.zalnonor.util.Prefs;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Draws the player's on-screen keys and turns touches into the key codes the
 * engine already understands.
 *
 * A key is one or more key codes; a stick is a key whose codes are picked by
 * the sector the finger is over (see {@link ScreenKeyStore}).  This class does
 * four things:
 *
 * <ul>
 *   <li>draw each key where the player put it,</li>
 *   <li>own the look/aim pointer (relative motion, or absolute when the engine
 *       shows the cursor),</li>
 *   <li>send key down/up for buttons, and re-aim a stick as it is dragged</li>
 *   <li>switch into a layout editor on demand.</li>
 * </ul>
 *
 * The engine is driven through {@link NativeInput}.
 */
public class ScreenKeysOverlay extends View {

    private static final long TAP_MS = 220;
    private static final float TAP_SLOP_DP = 10f;
    private static final long LONG_PRESS_MS = 550;
    private static final long CLICK_PRESS_DELAY_MS = 140;
    private static final long CLICK_RELEASE_DELAY_MS = 210;
    private static final long CLICK_NUDGE_MS = 45;
    private static final long HOLD_TO_DRAG_MS = 350;
    /**
     * Each 12% change in the gap between two fingers is one wheel step.
     */
    private static final float PINCH_STEP = 0.12f;
    // Drag distance that makes one mouse-wheel step; the remainder accumulates.
    private static final float SCROLL_STEP_DP = 34f;
    // Share of the screen width, from the left, taken by the lockpick turn area.
    private static final float LOCK_TURN_SHARE = 0.38f;
    // Key held while the lockpick turn area is touched.
    private static final int TURN_CODE = 17;
    // Keys that stay visible on an ordinary menu screen when smart hiding is on.
    private static final int[] OTHER_MENU_CODES = {1, 18, 19, 47, 15};

    // UI states reported by the engine.  Any state from UI_MENU up, except
    // UI_FILM, puts the overlay in menu mode; individual keys can also be hidden
    // on screens where they have no use.
    public static final int UI_PLAY = 1;
    public static final int UI_MENU = 2;
    public static final int UI_FILM = 3;
    public static final int UI_PIPBOY = 4;
    public static final int UI_TALK = 5;
    public static final int UI_MAIN_MENU = 6;
    public static final int UI_CHARGEN = 7;
    public static final int UI_PAUSE = 8;
    public static final int UI_MESSAGE = 9;
    public static final int UI_PIPBOY_MAP = 10;
    public static final int UI_LOCKPICK = 11;
    public static final int UI_CONSOLE = 12;

    // Whether a key sends the given code.
    private static boolean has(ScreenKey k, int code) {
        for (int c : k.codes) {
            if (c == code) {
                return true;
            }
        }
        return false;
    }

    // ---- gesture state machine (used while a menu is open / cursor visible) --
    private static final int G_NONE = 0;
    private static final int G_PENDING = 1;   // finger down, still a possible tap
    private static final int G_SCROLL = 2;
    private static final int G_DRAG = 3;
    private static final int G_PINCH = 4;

    private final List<ScreenKey> keys = new ArrayList<>();
    private final Map<String, Bitmap> icons = new HashMap<>();
    private final Paint body = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    // pointer id -> key index (the key the finger is on)
    private final Map<Integer, Integer> pressed = new HashMap<>();
    // pointer id -> the codes it currently has held (digital holds, re-aimable)
    private final Map<Integer, List<Integer>> held = new HashMap<>();
    // key index -> the stick sector currently armed (0..n-1), for the visual
    private final Map<Integer, Integer> armed = new HashMap<>();
    // latched toggles: key indices currently held down by the player
    private final Set<Integer> latched = new HashSet<>();

    // pointer id reserved for camera look (drag = look), -1 when free
    private int lookId = -1;
    private boolean lookMoved;
    // UI state delivered by setUiState().
    private int uiState;
    private float opacityScale = 1f;
    // Lockpick: a finger held on the turn area.  -1 when free.
    private int turnId = -1;
    private final Paint lockText = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Hide keys the current screen has no use for.
    private boolean smartHide = true;

    // Menu gestures:
    //   - tap            -> left click at the finger
    //   - long press     -> right click
    //   - vertical drag  -> mouse wheel
    //   - horizontal drag, a held drag, or any drag on the Pip-Boy map
    //                    -> hold LMB and sweep the pointer there
    //   - two-finger spread/pinch -> mouse wheel up/down
    private int gesture = G_NONE;
    private float pinchBase;            // baseline gap between the two pinch fingers
    private float scrollAcc;            // un-emitted scroll distance, in px
    private int pinchId = -1;           // reserved second pointer, -1 when free
    private float pinchX, pinchY;       // the pinch finger's current position

    // ---- click delivery ------------------------------------------------------
    // A tap points the cursor at the finger, nudges it a pixel, then presses and
    // releases the button after short delays.
    private float downX, downY;
    private long downAt;
    private boolean lmbHeld;            // synthetic LMB held for a menu drag
    private float clickX, clickY;
    private final Handler clicks = new Handler(Looper.getMainLooper());
    private final Runnable lmbDown = () -> NativeInput.key(272, true);
    private final Runnable lmbUp = () -> NativeInput.key(272, false);
    private final Runnable rmbDown = () -> NativeInput.key(273, true);
    private final Runnable rmbUp = () -> NativeInput.key(273, false);
    /**
     * The button press that follows lands at this nudged point, one pixel right of the finger.
     */
    private final Runnable nudge = () -> {
        NativeInput.pointTo(clickX + 1f, clickY);            // a second, distinct move
    };

    // ---- quick loot ------------------------------------------------------
    // A touch that the engine reports as landing on a lootable object: a tap
    // loots it, a long press sends key 20, a vertical drag scrolls.
    private int lootId = -1;
    private float lootX, lootY;          // where this gesture started
    private float lootAcc;               // drag -> scroll wheel, like the inventory
    private long lootAt;                 // time the finger went down
    private boolean lootMoved;           // moved beyond TAP_SLOP_DP
    private float lastLootY;

    // ---- edit mode --------------------------------------------------------
    private int dragKey = -1;
    private int dragId = -1;
    private boolean dragMoved;
    private float dragStartX, dragStartY;
    private float dragDx, dragDy;

    // ---- drawing --------------------------------------------------------
    private int tint;
    private String touchMode;
    private boolean tapFires;          // false = in trackpad mode a tap does not click
    private int playFlags;             // play-state bits from the engine
    private boolean invertY;
    private boolean fireLook, lookRight;   // controls editor: look with the fire button / only on the right half
    private float fireX, fireY;            // last point of the finger on the fire button, for fireLook
    private boolean editing, haptics;
    private Function1<List<Integer>, Unit> onSelect;   // told which key the editor picked

    private float sens;
    // True while a UI state shows the engine's cursor.
    private boolean menuMode;

    public ScreenKeysOverlay(Context context) {
        super(context);
        ring.setStyle(Paint.Style.STROKE);
        label.setTextAlign(Paint.Align.CENTER);
        label.setFakeBoldText(true);
        try {
            label.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/FalloutMonofonto.ttf"));
        } catch (RuntimeException ignored) {
            // fall back to the default face
        }
        reload();
    }

    public ScreenKeysOverlay(Context context, Function2<Float, Float, Unit> look) {
        this(context);
    }

    private boolean keyShown(ScreenKey k) {
        // The editor shows every key so that keys hidden on some screens can still be placed.
        if (editing || !smartHide) {
            return true;
        }
        // In play states (0, UI_PLAY and any unlisted value) the engine's play flags decide.
        switch (uiState) {
            case UI_MENU:
                for (int code : OTHER_MENU_CODES) {
                    if (has(k, code)) {
                        return true;
                    }
                }
                return false;
            case UI_FILM:
                return false;
            case UI_PIPBOY:
            case UI_PIPBOY_MAP:
                return has(k, 15);
            case UI_TALK:
            case UI_MAIN_MENU:
            case UI_CHARGEN:
            case UI_MESSAGE:
                return false;
            case UI_PAUSE:
                return has(k, 1);
            case UI_LOCKPICK:
                return has(k, 1) || has(k, 18);
            case UI_CONSOLE:
                return false;
            default:
                return playKeyShown(k);
        }
    }

    public void setPlayFlags(int flags) {
        if (flags == playFlags) {
            return;
        }
        playFlags = flags;
        invalidate();
    }

    private boolean playKeyShown(ScreenKey k) {
        final int flags = playFlags;
        final boolean hideKeys = (flags & 8) != 0;
        final boolean showUseKey = (flags & 0x40) != 0;
        // A key that sends 28 is never shown in play, even if it also sends 18.
        if (has(k, 28)) {
            return false;
        }
        if (has(k, 18)) {
            return showUseKey;
        }
        // Bit 8 hides every remaining key.
        return !hideKeys;
    }

    private boolean hiddenNow(ScreenKey k) {
        // Shape 10 is never drawn, but keyAt tests only keyShown, so such a key still answers
        // touches where it sits.
        return k.shape == 10 || !keyShown(k);
    }

    /** Re-read the saved layout and every setting.  Cheap; called often. */
    public void reload() {
        Context c = getContext();
        keys.clear();
        // When keys are turned off the list stays empty, so nothing is drawn or hit-tested. Settings'
        // "On-screen buttons" turns them off too: "off", or "auto" while a controller is connected.
        final String overlayMode = Prefs.get(c).getString("overlay_mode", "auto");
        if (ScreenKeyStore.shown(c) && !"off".equals(overlayMode)
                && !("auto".equals(overlayMode) && GamepadInput.anyConnected())) {
            keys.addAll(ScreenKeyStore.load(c));
        }
        tint = ScreenKeyStore.tint(c, 0xFFFFB840);
        sens = FalloutInput.lookSensitivity(c);
        invertY = FalloutInput.invertY(c);
        haptics = FalloutInput.haptics(c);
        tapFires = FalloutInput.tapFires(c);
        fireLook = FalloutInput.fireLook(c);
        lookRight = FalloutInput.lookOnRightOnly(c);
        touchMode = Prefs.get(c).getString("touch_mode", "auto");
        smartHide = Prefs.get(c).getBoolean("smart_hide", true);
        // keys_opacity is a percentage clamped to 10–100%: 100 gives 1.0, and 5 gives 0.1.
        opacityScale = Math.max(0.1f, Math.min(1f, Prefs.get(c).getInt("keys_opacity", 100) / 100f));
        invalidate();
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth(), h = getHeight();
        // During lock work the left part of the screen is the turn area; it is
        // drawn so the player can find it.
        if (uiState == UI_LOCKPICK && !editing) {
            final boolean live = turnId != -1;
            // The turn area brightens while held: fill alpha 70 instead of 28, divider alpha 230
            // instead of 140.
            body.setColor(Color.argb(live ? 70 : 28, Color.red(tint), Color.green(tint), Color.blue(tint)));
            canvas.drawRect(0, 0, w * LOCK_TURN_SHARE, h, body);
            ring.setColor(Color.argb(live ? 230 : 140, Color.red(tint), Color.green(tint), Color.blue(tint)));
            ring.setStrokeWidth(dp(1.5f));
            canvas.drawLine(w * LOCK_TURN_SHARE, 0, w * LOCK_TURN_SHARE, h, ring);
            lockText.setColor(Color.argb(220, Color.red(tint), Color.green(tint), Color.blue(tint)));
            lockText.setTextSize(dp(18));
            lockText.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(live ? "TURN..." : "HOLD \u2014 TURN SCREWDRIVER",
                    (w * LOCK_TURN_SHARE) / 2f, h * 0.5f, lockText);
            lockText.setTextSize(dp(13));
            // The hint is centred over the right-hand part, at (0.38 + 1) / 2 = 0.69 of the width.
            canvas.drawText("Bobby pin on the right", (w * (LOCK_TURN_SHARE + 1f)) / 2f,
                    h * 0.92f, lockText);
        }
        for (int i = 0; i < keys.size(); i++) {
            final ScreenKey k = keys.get(i);
            if (hiddenNow(k)) {
                continue;
            }
            final float cx = k.x * w, cy = k.y * h;
            final float r = dp(k.size) / 2f;
            final float half = half(k);
            // A key looks pressed while a finger is on it, while it is latched, or while its stick
            // has a sector armed.
            final boolean down = pressed.containsValue(i) || latched.contains(i) || armed.containsKey(i);

            // Example: opacity 0.85, idle, opacityScale 1 gives 0.85 * 255 * 0.75 = 162.6, rounded
            // to 163, with fill alpha 163 / 3 = 54. Pressed, it gives 217 with fill 144. The
            // editor ignores the global opacity so faint keys stay findable.
            final int base = Math.round(Math.max(0.1f, Math.min(1f, k.opacity)) * 255f * (down ? 1f : 0.75f) * (editing ? 1f : opacityScale));
            body.setColor(Color.argb(down ? base * 2 / 3 : base / 3,
                    Color.red(tint), Color.green(tint), Color.blue(tint)));
            ring.setColor(Color.argb(base, Color.red(tint), Color.green(tint), Color.blue(tint)));
            ring.setStrokeWidth(dp(down ? 2.5f : 1.5f));

            // drawBody reads the shared rect for ovals and rounded rectangles, so rect must be set
            // first. The icon step then reuses it.
            rect.set(cx - half, cy - r, cx + half, cy + r);
            drawBody(canvas, k, cx, cy, half, r);
            if (k.shape == 6 || k.shape == 5) {
                drawStick(canvas, k, i, cx, cy, r, base);
            }

            // Icon first, glyph second.
            Bitmap bm = icon(k.image);
            if (bm != null) {
                final float iconHalf = r * 1.2f;
                rect.set(cx - iconHalf, cy - iconHalf, cx + iconHalf, cy + iconHalf);
                bmp.setAlpha(base);
                canvas.drawBitmap(bm, null, rect, bmp);
            }
            // A key with no bitmap gets the vector icon of its code, where there is one.
            label.setColor(Color.argb(base, 255, 255, 255));
            final boolean iconed = bm != null || FalloutIcons.INSTANCE.draw(canvas, k.codes.get(0), cx, cy, r * 1.2f, label);
            final String glyph = k.text.isEmpty() ? k.glyph : k.text;
            // With an icon and no custom text, the glyph is skipped. With an icon and custom text,
            // the text goes in small type below the key.
            if (k.labels && !glyph.isEmpty() && !(iconed && k.text.isEmpty())) {
                label.setColor(Color.argb(base, 255, 255, 255));
                label.setTextSize(!iconed ? Math.min(r * 0.8f, dp(16)) : dp(9));
                canvas.drawText(glyph, cx, !iconed ? cy + label.getTextSize() / 3f : cy + r + dp(11), label);
            }
        }
    }

    private void drawBody(Canvas canvas, ScreenKey k, float cx, float cy, float half, float r) {
        switch (k.shape) {
            case 2:
            case 6:
            case 5:
                canvas.drawCircle(cx, cy, r, body);
                canvas.drawCircle(cx, cy, r, ring);
                break;
            case 7:
                canvas.drawOval(rect, body);
                canvas.drawOval(rect, ring);
                break;
            case 8:
                // A -90 rotation puts a vertex at the top, so shape 8 is a diamond. Shape 9's
                // hexagon has a vertex pointing right.
                poly(cx, cy, r, 4, -90);
                canvas.drawPath(path, body);
                canvas.drawPath(path, ring);
                break;
            case 9:
                poly(cx, cy, r, 6, 0);
                canvas.drawPath(path, body);
                canvas.drawPath(path, ring);
                break;
            default:
                // Corner radius by shape: 1 gets 0.3 r, 3 gets 0.12 r, 4 gets 0.45 r. Any other
                // shape gets the full r.
                float rr = r;
                if (k.shape == 1) {
                    rr = r * 0.3f;
                } else if (k.shape == 3) {
                    rr = r * 0.12f;
                } else if (k.shape == 4) {
                    rr = r * 0.45f;
                }
                canvas.drawRoundRect(rect, rr, rr, body);
                canvas.drawRoundRect(rect, rr, rr, ring);
                break;
        }
    }

    /** Regular polygon, built into the shared path. */
    private void poly(float cx, float cy, float r, int n, float rot) {
        path.reset();
        for (int i = 0; i < n; i++) {
            final double a = Math.toRadians(rot + 360.0 * i / n);
            final float px = cx + (float) (r * Math.cos(a));
            final float py = cy + (float) (r * Math.sin(a));
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.close();
    }

    /** The stick knob: it sits in the sector the finger is over. */
    private void drawStick(Canvas canvas, ScreenKey k, int i, float cx, float cy, float r, int base) {
        float kx = cx, ky = cy;
        final Integer sector = armed.get(i);
        if (sector != null && sector >= 0) {
            // The knob shifts 0.45 r toward the armed sector, using the same up-is-zero, clockwise
            // numbering as sector().
            final int n = k.shape == 6 ? 8 : 4;
            final double ang = Math.toRadians(-90 + 360.0 * sector / n);
            kx += (float) (r * 0.45f * Math.cos(ang));
            ky += (float) (r * 0.45f * Math.sin(ang));
        }
        body.setColor(Color.argb(base / 2, Color.red(tint), Color.green(tint), Color.blue(tint)));
        canvas.drawCircle(kx, ky, r * 0.38f, body);
    }

    private Bitmap icon(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Misses are cached as null too, so a missing icon is looked up only once until
        // refreshAppearance clears the cache.
        if (icons.containsKey(name)) {
            return icons.get(name);
        }
        Bitmap b = null;
        // A custom icon wins over the bundled one.
        final File f = new File(new File(getContext().getFilesDir(), "screenkeys"), name);
        if (f.isFile()) {
            b = BitmapFactory.decodeFile(f.getAbsolutePath());
        }
        // A custom file that fails to decode falls back to the bundled asset of the same name.
        if (b == null) {
            try (InputStream in = getContext().getAssets().open("screenkeys/" + name)) {
                b = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
                // a missing icon falls back to the glyph
            }
        }
        icons.put(name, b);
        return b;
    }

    // ---- touch ----------------------------------------------------------

    /** The key under a point, or -1.  Slack makes the targets forgiving. */
    private int keyAt(float x, float y) {
        final int w = getWidth(), h = getHeight();
        // The search runs from the end because later keys are drawn over earlier ones.
        for (int i = keys.size() - 1; i >= 0; i--) {    // top of the list wins
            final ScreenKey k = keys.get(i);
            if (!keyShown(k)) {
                continue;
            }
            final float cx = k.x * w, cy = k.y * h;
            // Every key answers touches up to 6 dp beyond its drawn edge on each side.
            final float r = dp(k.size) / 2f + dp(6);
            final float half = half(k) + dp(6);
            if (Math.abs(x - cx) <= half && Math.abs(y - cy) <= r) {
                return i;
            }
        }
        return -1;
    }

    private float half(ScreenKey k) {
        final float r = dp(k.size) / 2f;
        // Shape 4 is 1.7 times as wide as it is tall.
        return k.shape == 4 ? r * 1.7f : r;
    }

    /**
     * Which sector a point is over, as an index into the stick's codes.
     * 0 is straight up and the rest go clockwise.
     */
    private int sector(ScreenKey k, float x, float y, int n) {
        final float cx = k.x * getWidth(), cy = k.y * getHeight();
        final double dx = x - cx, dy = y - cy;
        // The dead zone is 24% of the radius. A 56 dp key has a 28 dp radius, so within 6.72 dp of
        // its centre no sector is chosen and no code is pressed.
        if (Math.hypot(dx, dy) < dp(k.size) / 2f * 0.24f) {
            return -1;                                   // dead centre: no direction
        }
        final double ang = Math.toDegrees(Math.atan2(dy, dx)) + 90.0;   // up = 0, clockwise
        final double slice = 360.0 / n;
        // The angle runs from -90 to 270, so it can round to a negative slice, and the double
        // modulo folds it back. For n = 8, straight up gives 0, right gives 90/45 = 2, left gives
        // 270/45 = 6, and up-left gives -45/45 = -1, which becomes 7.
        return ((int) Math.round(ang / slice) % n + n) % n;
    }

    /** The codes a sector resolves to.
     *
     *  A four-way stick (shape 5) reads only the sector's own code.  An
     *  eight-way stick uses the sector's own code if it has one; otherwise a
     *  diagonal sector presses its two neighbouring sectors' codes. */
    private List<Integer> stickCodes(ScreenKey k, int sector) {
        final List<Integer> out = new ArrayList<>();
        if (sector < 0) {
            return out;
        }
        if (k.shape == 5) {
            final int c = sector < k.codes.size() ? k.codes.get(sector) : 0;
            if (c != 0) {
                out.add(c);
            }
            return out;
        }
        final int exact = sector < k.codes.size() ? k.codes.get(sector) : 0;
        if (exact != 0) {
            out.add(exact);
            return out;
        }
        if (sector % 2 == 1) {
            // The neighbours wrap around: sector 1 reads codes 0 and 2, and sector 7 reads codes 6
            // and 0. An even sector with no code of its own presses nothing.
            final int left = (sector + 7) % 8, right = (sector + 1) % 8;
            if (left < k.codes.size() && k.codes.get(left) != 0) {
                out.add(k.codes.get(left));
            }
            if (right < k.codes.size() && k.codes.get(right) != 0) {
                out.add(k.codes.get(right));
            }
        }
        return out;
    }

    private void press(List<Integer> codes, boolean down) {
        for (int c : codes) {
            if (c != 0) {
                NativeInput.key(c, down);
            }
        }
    }

    /** Release every key and gesture the player is still holding. */
    public void releaseAll() {
        for (List<Integer> cs : held.values()) {
            press(cs, false);
        }
        for (Integer i : pressed.values()) {
            if (i != null && i < keys.size()) {
                press(keys.get(i).codes, false);
            }
        }
        // Unlike setUiState, this also releases latched toggles.
        for (int i : latched) {
            if (i < keys.size()) {
                press(keys.get(i).codes, false);
            }
        }
        held.clear();
        pressed.clear();
        latched.clear();
        armed.clear();
        endGesture();
        // Look, loot and turn fingers are forgotten. Their later moves and lifts find nothing to
        // act on, so a held turn key is let go here.
        lookId = -1;
        lootId = -1;
        if (turnId != -1) {
            NativeInput.key(TURN_CODE, false);
            turnId = -1;
        }
        invalidate();
    }

    public void setUiState(int state) {
        // Repeated reports of the same state do nothing, so held keys survive them.
        if (state == uiState) {
            return;
        }
        // Menu mode is every state from UI_MENU up except UI_FILM. The initial 0 and UI_PLAY count
        // as play.
        final boolean nextMenu = state >= UI_MENU && state != UI_FILM;
        if (nextMenu != menuMode || state != uiState) {
            // Release every held code before clearing the local maps.
            for (List<Integer> cs : held.values()) {
                press(cs, false);
            }
            // Latched toggles remain the player's intent.
            for (Integer i : pressed.values()) {
                if (i != null && i < keys.size() && !latched.contains(i)) {
                    press(keys.get(i).codes, false);
                }
            }
            held.clear();
            pressed.clear();
            armed.clear();
            endGesture();
            lookId = -1;
            // The turn area exists only in lockpick mode, so a held turn key is let go on any
            // state change.
            if (turnId != -1) {
                NativeInput.key(TURN_CODE, false);    // no touch-up will ever come for it
                turnId = -1;
            }
        }
        uiState = state;
        menuMode = nextMenu;
        invalidate();
    }

    public void setMenuMode(boolean modal) {
        setUiState(modal ? UI_MENU : UI_PLAY);
    }

    private void endGesture() {
        // Never leave the synthetic LMB down after the drag state disappears.
        if (lmbHeld) {
            NativeInput.key(272, false);
        }
        lmbHeld = false;
        gesture = G_NONE;
        pinchId = -1;
        // The scroll remainder is cleared so the next scroll starts from zero.
        scrollAcc = 0f;
    }

    private float pinchDistance() {
        // The gap is measured from the look finger's last position, so lastX/lastY must be current
        // when a pinch starts.
        return (float) Math.hypot(lastX - pinchX, lastY - pinchY);
    }

    private void menuDown(int id, float x, float y, long now) {
        // Lockpicking: touching the turn area holds TURN_CODE until lifted.
        if (uiState == UI_LOCKPICK && turnId == -1 && x < getWidth() * LOCK_TURN_SHARE) {
            // Only one finger owns the turn area. A second touch there falls through to the
            // ordinary menu gestures.
            turnId = id;
            NativeInput.key(TURN_CODE, true);
            if (haptics) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            invalidate();
            return;
        }
        if (lookId == -1) {
            lookId = id;
            downX = x;
            lastX = x;
            downY = y;
            lastY = y;
            downAt = now;
            lookMoved = false;
            gesture = G_PENDING;
            scrollAcc = 0f;
            // The cursor must be at the finger before any click lands.
            NativeInput.pointTo(x, y);
            return;
        }
        // A third or later finger is ignored here.
        if (pinchId == -1) {
            // Second finger turns the gesture into a pinch.
            if (lmbHeld) {
                NativeInput.key(272, false);
                lmbHeld = false;
            }
            pinchId = id;
            pinchX = x;
            pinchY = y;
            // The base is floored at 1 px so the ratio never divides by zero when both fingers
            // land on one spot.
            pinchBase = Math.max(1f, pinchDistance());
            gesture = G_PINCH;
            // Marking the look finger as moved keeps its lift after the pinch from clicking.
            lookMoved = true;
        }
    }

    private void menuMove(int id, float x, float y, long now) {
        if (id == turnId) {
            return;                                  // the turn touch area owns this pointer
        }
        if (id == pinchId) {
            pinchX = x;
            pinchY = y;
        } else {
            if (id != lookId) {
                return;
            }
            float dy = y - lastY;
            lastX = x;
            lastY = y;
            // The gesture is decided once, on the first move past TAP_SLOP_DP. After that it stays
            // a scroll or a drag until endGesture.
            if (gesture == G_PENDING && Math.hypot(x - downX, y - downY) > dp(TAP_SLOP_DP)) {
                lookMoved = true;
                // A finger held still for 350 ms before leaving the slop drags instead of
                // scrolling, whatever direction it then moves.
                final boolean longHold = now - downAt >= HOLD_TO_DRAG_MS;
                // Sideways travel must beat 1.3 times the vertical travel. 20 px across and 15 px
                // down counts as horizontal (20 > 19.5); 20 across and 16 down does not.
                final boolean horizontal = Math.abs(x - downX) > Math.abs(y - downY) * 1.3f;
                if (uiState != UI_PIPBOY_MAP && !longHold && !horizontal) {
                    // A quick vertical drag scrolls, counting from where the finger went down.
                    gesture = G_SCROLL;
                    dy = y - downY;
                } else {
                    // Anything else drags with the left button held.
                    gesture = G_DRAG;
                    NativeInput.key(272, true);
                    lmbHeld = true;
                }
            }
            if (gesture == G_DRAG) {
                NativeInput.pointTo(x, y);
            } else if (gesture == G_SCROLL) {
                // One wheel step per SCROLL_STEP_DP, remainder carried.
                scrollAcc += dy;
                final float step = dp(SCROLL_STEP_DP);
                // At density 2 a step is 68 px. A 150 px drag sends two steps and carries 14 px,
                // and a negative remainder scrolls the other way.
                while (Math.abs(scrollAcc) >= step) {
                    final float dir = Math.signum(scrollAcc);
                    NativeInput.scroll(dir);
                    scrollAcc -= dir * step;
                }
            }
        }
        // Zoom follows the gap between the two fingers, whichever one moves.
        if (gesture == G_PINCH && lookId != -1 && pinchId != -1) {
            final float gap = pinchDistance();
            final float ratio = gap / pinchBase;
            // With a 200 px base, a 225 px gap (ratio 1.125) scrolls up once and becomes the new
            // base, so each further 12% of spread is one more step. A 170 px gap (0.85) scrolls
            // down.
            if (ratio > 1f + PINCH_STEP) {
                NativeInput.scroll(1f);
                pinchBase = gap;
            } else if (ratio < 1f - PINCH_STEP) {
                NativeInput.scroll(-1f);
                pinchBase = gap;
            }
        }
    }

    private void menuUp(int id, float x, float y, long now) {
        if (id == turnId) {                        // lift the screwdriver off the lock
            turnId = -1;
            NativeInput.key(TURN_CODE, false);
            invalidate();
            return;
        }
        // The gesture stays G_PINCH after this, so the remaining look finger neither scrolls nor
        // drags, and lifting it does not click.
        if (id == pinchId) {
            pinchId = -1;
            return;
        }
        if (id != lookId) {
            return;
        }
        lookId = -1;
        // A cancelled touch (now < 0) never clicks.
        final boolean tap = gesture == G_PENDING && !lookMoved && now >= 0;
        final boolean dragging = gesture == G_DRAG;
        // longPress implies tap, so a cancelled or moved finger never right-clicks. A still press
        // of 550 ms or more right-clicks instead of clicking.
        final boolean longPress = tap && (now - downAt) >= LONG_PRESS_MS;
        if (dragging) {
            // The last position is sent before endGesture lets the left button up, so a drop lands
            // under the finger.
            NativeInput.pointTo(x, y);
        }
        endGesture();
        if (longPress) {
            rightClickAt(x, y);            // hold = right mouse
        } else if (tap) {
            clickAt(x, y);
        }
    }

    private void pointForClick(float x, float y) {
        // Clicks still pending from an earlier tap are dropped, so two quick taps never interleave
        // their presses and releases.
        clicks.removeCallbacks(lmbDown);
        clicks.removeCallbacks(lmbUp);
        clicks.removeCallbacks(rmbDown);
        clicks.removeCallbacks(rmbUp);
        clicks.removeCallbacks(nudge);
        clickX = x;
        clickY = y;
        NativeInput.pointTo(x, y);
        // After a tap: point now, nudge at 45 ms, button down at 140 ms, button up at 210 ms.
        clicks.postDelayed(nudge, CLICK_NUDGE_MS);
    }

    private void clickAt(float x, float y) {
        pointForClick(x, y);
        clicks.postDelayed(lmbDown, CLICK_PRESS_DELAY_MS);
        clicks.postDelayed(lmbUp, CLICK_RELEASE_DELAY_MS);
    }

    private void rightClickAt(float x, float y) {
        // This feedback is sent whatever the haptics setting is.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        pointForClick(x, y);
        clicks.postDelayed(rmbDown, CLICK_PRESS_DELAY_MS);
        clicks.postDelayed(rmbUp, CLICK_RELEASE_DELAY_MS);
    }

    private float lastX, lastY;   // last look finger position, for per-move deltas

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editing) {
            return editTouch(event);
        }
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown(event.getPointerId(index), event.getX(index), event.getY(index),
                        event.getEventTime());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                pointerUp(event.getPointerId(index), event.getX(index), event.getY(index),
                        event.getEventTime());
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every finger, so each pointer is routed separately.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    pointerMove(event.getPointerId(i), event.getX(i), event.getY(i), event.getEventTime());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // -1 marks a cancel, so no tap fires.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    pointerUp(event.getPointerId(i), event.getX(i), event.getY(i), -1L);
                }
                return true;
            default:
                return false;
        }
    }

    private void pointerDown(int id, float x, float y, long now) {
        final int index = keyAt(x, y);
        // Keys are tested first, so a shown key still takes the touch in menu mode. Only touches
        // off every key become menu gestures.
        if (index < 0 && menuMode) {
            menuDown(id, x, y, now);
            return;
        }
        // A second finger off the keys while looking is a pinch.
        if (index < 0 && lookId != -1 && pinchId == -1) {
            // No gesture state is set here; pointerMove recognises the pinch by pinchId alone.
            pinchId = id;
            pinchX = x;
            pinchY = y;
            pinchBase = Math.max(1f, pinchDistance());
            lookMoved = true;
            return;
        }
        // Quick loot needs engine bit 0x80, free look and loot slots, and the engine confirming
        // something lootable under the point. Otherwise the touch becomes look.
        if (index < 0 && lootId == -1 && lookId == -1 && (playFlags & 0x80) != 0
                && NativeInput.quickLootAt(x, y)) {
            lootId = id;
            lootX = x;
            lastLootY = y;
            lootY = y;
            lootAt = now;
            lootMoved = false;
            lootAcc = 0f;
            return;
        }
        if (index < 0) {
            // A finger off the keys while look is already taken, and pinch too, is dropped; so is one
            // on the left half when only the right half looks.
            if (lookId == -1 && !(lookRight && x < getWidth() / 2f)) {
                lookId = id;
                downX = x;
                lastX = x;
                downY = y;
                lastY = y;
                downAt = now;
                lookMoved = false;
                // In direct mode the cursor jumps to the finger at once. In relative mode only
                // later motion counts.
                if (direct()) {
                    NativeInput.pointTo(x, y);
                }
            }
            return;
        }
        final ScreenKey k = keys.get(index);
        if (haptics) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (k.shape != 6 && k.shape != 5) {
            if (k.toggle) {
                // A toggle is not tracked by pointer. The touch that latched it is not put in
                // pressed, so lifting changes nothing, and the next touch releases it.
                if (latched.remove(index)) {
                    press(k.codes, false);
                } else {
                    latched.add(index);
                    press(k.codes, true);
                }
            } else {
                pressed.put(id, index);
                press(k.codes, true);
                fireX = x;
                fireY = y;
            }
        } else {
            // Shape 6 has eight sectors and shape 5 has four. The chosen codes are stored in held
            // so that later moves and the lift release exactly what was pressed.
            final int sector = sector(k, x, y, k.shape == 6 ? 8 : 4);
            final List<Integer> codes = stickCodes(k, sector);
            held.put(id, codes);
            pressed.put(id, index);
            // The dead centre arms nothing, so the knob stays centred.
            if (sector >= 0) {
                armed.put(index, sector);
            }
            press(codes, true);
        }
        invalidate();
    }

    // The finger drives the cursor directly rather than moving it relatively.
    private boolean direct() {
        return menuMode || "direct".equals(touchMode);
    }

    private void pointerMove(int id, float x, float y, long now) {
        // The loot finger is handled before everything else and never turns the view. The slop
        // only decides whether the lift still loots; the scroll runs either way.
        if (id == lootId) {
            if (Math.hypot(x - lootX, y - lootY) > dp(TAP_SLOP_DP)) {
                lootMoved = true;
            }
            lootAcc += y - lastLootY;
            lastLootY = y;
            // Loot scroll steps are 80% of the menu step, that is 27.2 dp.
            final float step = dp(SCROLL_STEP_DP) * 0.8f;
            while (Math.abs(lootAcc) >= step) {
                final float dir = Math.signum(lootAcc);
                NativeInput.scroll(dir);
                lootAcc -= dir * step;
            }
            return;
        }
        final boolean menu = menuMode;
        if (menu && (id == lookId || id == pinchId)) {
            menuMove(id, x, y, now);
            return;
        }
        if (!menu && id == pinchId) {
            pinchX = x;
            pinchY = y;
            gamePinch();
            return;
        }
        // While pinching, the look finger only changes the gap; it does not turn the view.
        if (!menu && id == lookId && pinchId != -1) {
            lastX = x;
            lastY = y;
            gamePinch();
            return;
        }
        if (id == lookId) {
            final float dx = x - lastX, dy = y - lastY;
            lastX = x;
            lastY = y;
            if (Math.hypot(x - downX, y - downY) > dp(TAP_SLOP_DP)) {
                lookMoved = true;
            }
            // Otherwise motion is relative and scaled by sens. For example, a 4 px move at
            // sensitivity 1.5 sends 6.
            if (direct()) {
                NativeInput.pointTo(x, y);
                return;
            }
            if (dx != 0f || dy != 0f) {
                NativeInput.mouseMove(dx * sens, (invertY ? -dy : dy) * sens);
            }
            return;
        }
        final Integer index = pressed.get(id);
        if (index == null) {
            return;
        }
        final ScreenKey k = keys.get(index);
        // Ordinary buttons stay held wherever the finger wanders until it lifts. With fireLook,
        // dragging the fire button also looks around.
        if (k.shape != 6 && k.shape != 5) {
            if (fireLook && has(k, 272) && !direct()) {
                NativeInput.mouseMove((x - fireX) * sens, (invertY ? fireY - y : y - fireY) * sens);
                fireX = x;
                fireY = y;
            }
            return;
        }
        // Re-aim a stick: release codes the finger left, press ones it reached.
        final int sector = sector(k, x, y, k.shape == 6 ? 8 : 4);
        final List<Integer> after = stickCodes(k, sector);
        List<Integer> before = held.get(id);
        if (before == null) {
            before = Collections.emptyList();
        }
        // List equality depends on order, so the same codes in another order still reach the loops
        // below, which then send nothing.
        if (after.equals(before)) {
            return;
        }
        // Codes the finger left go up before newly reached codes go down.
        for (int c : before) {
            if (!after.contains(c)) {
                NativeInput.key(c, false);
            }
        }
        for (int c : after) {
            if (!before.contains(c)) {
                NativeInput.key(c, true);
            }
        }
        held.put(id, after);
        // Sliding into the dead centre releases every code and recentres the knob.
        if (sector >= 0) {
            armed.put(index, sector);
        } else {
            armed.remove(index);
        }
        invalidate();
    }

    private void gamePinch() {
        final float gap = pinchDistance();
        final float ratio = gap / pinchBase;
        if (ratio > 1f + PINCH_STEP) {
            NativeInput.scroll(1f);
            pinchBase = gap;
        } else if (ratio < 1f - PINCH_STEP) {
            NativeInput.scroll(-1f);
            pinchBase = gap;
        }
    }

    private void pointerUp(int id, float x, float y, long now) {
        if (id == lootId) {
            lootId = -1;
            // A moved loot finger neither loots nor long-presses; its drag was a scroll.
            if (!lootMoved && now >= 0) {
                // A hold of 550 ms or more taps key 20 down and up at once instead of looting.
                if (now - lootAt >= LONG_PRESS_MS) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    NativeInput.key(20, true);
                    NativeInput.key(20, false);
                    return;
                }
                NativeInput.quickLootTapAt(x, y);
            }
            return;
        }
        final boolean menu = menuMode;
        if (menu && (id == lookId || id == pinchId || id == turnId)) {
            menuUp(id, x, y, now);
            return;
        }
        if (!menu && id == pinchId) {
            pinchId = -1;
            return;
        }
        if (!menu && id == lookId && pinchId != -1) {
            // The pinch finger carries on as the look finger.
            lookId = pinchId;
            pinchId = -1;
            // Continuing from the pinch finger's last point keeps the next relative move from
            // jumping.
            lastX = pinchX;
            lastY = pinchY;
            return;
        }
        if (id == lookId) {
            lookId = -1;
            // The play tap window is 220 ms. A menu tap has no such limit and becomes a right
            // click at 550 ms.
            if (!lookMoved && now >= 0 && now - downAt <= TAP_MS) {
                if (!tapFires && !menu && "trackpad".equals(touchMode)) {
                    return;
                }
                // A trackpad tap clicks where the cursor already is. Other modes move the cursor
                // to the finger first, through clickAt.
                if (!menuMode && "trackpad".equals(touchMode)) {
                    NativeInput.key(272, true);
                    NativeInput.key(272, false);
                    return;
                }
                clickAt(x, y);
            }
            return;
        }
        final Integer index = pressed.remove(id);
        final List<Integer> codes = held.remove(id);
        // A stick releases only the codes it currently holds. A plain button releases its whole
        // code list.
        if (codes != null) {
            press(codes, false);
            if (index != null) {
                armed.remove(index);
            }
        } else if (index != null) {
            press(keys.get(index).codes, false);
        }
        invalidate();
    }

    // ---- the edit pass ----------------------------------------------------

    public void setOnSelect(Function1<List<Integer>, Unit> onSelect) {
        this.onSelect = onSelect;
    }

    public void load(String encoded) {
        keys.clear();
        keys.addAll(ScreenKeyStore.decode(encoded));
        invalidate();
    }

    public void startEditing() {
        editing = true;
        // editing is set before the release, so from here on touches go to editTouch and no code
        // stays down behind it.
        releaseAll();
        invalidate();
    }

    public void stopEditing() {
        editing = false;
        invalidate();
    }

    public String export() {
        return ScreenKeyStore.encode(keys);
    }

    public void refreshAppearance() {
        tint = ScreenKeyStore.tint(getContext(), tint);
        // Clearing the icon cache makes replaced icon files show on the next draw.
        icons.clear();
        invalidate();
    }

    // Keys are identified by their code list.
    private int indexOf(List<Integer> codes) {
        if (codes == null) {
            return -1;
        }
        // If two keys share a code list, every edit below acts on the first one.
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).codes.equals(codes)) {
                return i;
            }
        }
        return -1;
    }

    public ScreenKey keyFor(List<Integer> codes) {
        final int i = indexOf(codes);
        return i < 0 ? null : keys.get(i);
    }

    public void add(List<Integer> codes) {
        // The caller's list is copied, so later changes to it don't alter the key.
        keys.add(new ScreenKey(new ArrayList<>(codes), 0.5f, 0.5f, 56, "", "", "", 0.85f, 2, false, true));
        invalidate();
    }

    public void remove(List<Integer> codes) {
        final int i = indexOf(codes);
        if (i >= 0) {
            keys.remove(i);
        }
        invalidate();
    }

    private void replace(List<Integer> codes, ScreenKey k) {
        final int i = indexOf(codes);
        if (i >= 0) {
            keys.set(i, k);
        }
        invalidate();
    }

    public void resize(List<Integer> codes, int size) {
        final ScreenKey k = keyFor(codes);
        if (k != null) {
            replace(codes, k.with(null, size, null, null, null, null, null));
        }
    }

    public void setOpacity(List<Integer> codes, float opacity) {
        final ScreenKey k = keyFor(codes);
        if (k != null) {
            replace(codes, k.with(null, null, null, opacity, null, null, null));
        }
    }

    public void setShape(List<Integer> codes, int shape) {
        final ScreenKey k = keyFor(codes);
        if (k != null) {
            replace(codes, k.with(null, null, null, null, shape, null, null));
        }
    }

    public void setToggle(List<Integer> codes, boolean toggle) {
        final ScreenKey k = keyFor(codes);
        if (k != null) {
            replace(codes, k.with(null, null, null, null, null, toggle, null));
        }
    }

    public void setText(List<Integer> codes, String text) {
        final ScreenKey k = keyFor(codes);
        if (k != null) {
            replace(codes, k.with(null, null, text, null, null, null, null));
        }
    }

    public ScreenKey setCodes(List<Integer> codes, List<Integer> newCodes) {
        final ScreenKey k = keyFor(codes);
        if (k == null) {
            return null;
        }
        final ScreenKey updated = k.with(new ArrayList<>(newCodes), null, null, null, null, null, null);
        replace(codes, updated);
        return updated;
    }

    public void scaleAll(float factor) {
        for (int i = 0; i < keys.size(); i++) {
            final ScreenKey k = keys.get(i);
            // Sizes never drop below 24. For example, 56 scaled by 0.4 is 22.4, rounded to 22,
            // then raised to 24.
            keys.set(i, k.with(null, Math.max(24, Math.round(k.size * factor)), null, null, null, null, null));
        }
        invalidate();
    }

    public void opacityAll(float opacity) {
        for (int i = 0; i < keys.size(); i++) {
            keys.set(i, keys.get(i).with(null, null, null, opacity, null, null, null));
        }
        invalidate();
    }

    public void labelsAll(boolean labels) {
        for (int i = 0; i < keys.size(); i++) {
            keys.set(i, keys.get(i).with(null, null, null, null, null, null, labels));
        }
        invalidate();
    }

    /** Edit mode: drag a key to move it; lifting reports it as selected. */
    private boolean editTouch(MotionEvent event) {
        final int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                final float x = event.getX(index), y = event.getY(index);
                dragKey = keyAt(x, y);
                // Only this pointer drags; findPointerIndex below ignores every other finger's
                // moves.
                dragId = event.getPointerId(index);
                dragMoved = false;
                dragStartX = x;
                dragStartY = y;
                if (dragKey >= 0) {
                    final ScreenKey k = keys.get(dragKey);
                    // The offset from the finger to the key centre keeps the key from jumping
                    // under the finger.
                    dragDx = k.x * getWidth() - x;
                    dragDy = k.y * getHeight() - y;
                } else if (onSelect != null) {
                    // A touch on empty space reports null, clearing the selection.
                    onSelect.invoke(null);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragKey < 0) {
                    return true;
                }
                final int pointerIndex = event.findPointerIndex(dragId);
                if (pointerIndex < 0) {
                    return true;
                }
                final float x = event.getX(pointerIndex), y = event.getY(pointerIndex);
                if (Math.hypot(x - dragStartX, y - dragStartY) > dp(TAP_SLOP_DP)) {
                    dragMoved = true;
                }
                // Nothing moves until the slop is passed, so a tap selects a key without nudging
                // it.
                if (dragMoved) {
                    // The key centre is clamped to the screen, as fractions from 0 to 1.
                    final float nx = Math.max(0f, Math.min(1f, (x + dragDx) / getWidth()));
                    final float ny = Math.max(0f, Math.min(1f, (y + dragDy) / getHeight()));
                    keys.set(dragKey, keys.get(dragKey).at(nx, ny));
                    invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel also reports the dragged key as selected.
                if (dragKey >= 0 && onSelect != null) {
                    onSelect.invoke(keys.get(dragKey).codes);
                }
                dragKey = -1;
                dragId = -1;
                return true;
            default:
                return true;
        }
    }
}
