/*
 * Static helpers that build the app's styled Android views in code, plus one shared palette and
 * font. The accent colours (FG, FG_DIM, FG_LIGHT, ON_ACCENT) are mutable statics that applyAccent
 * rewrites from the "wasteland" preferences. Every builder reads them when it runs, so views built
 * before an accent change keep their old colours. init loads the bundled font and the accent; it
 * must run before building views, or mono() returns plain monospace. Buttons go button/ghostButton
 * → styledButton → buttonBg → rounded, and withIcon → icon adds a leading drawable.
 */
package com.zalnonor.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnonor.R;

/**
 * Has no instances; all state is static and shared across the whole process.
 */
public final class Ui {

    /** Fixed palette: dark backgrounds, light text, and a few fixed signal colours. */
    public static final int BG       = Color.rgb(0x0B, 0x0E, 0x0C);
    public static final int BG2      = Color.rgb(0x14, 0x1A, 0x16);
    /**
     * Alpha 0xE1 is 225 of 255, about 88% opaque, so the backdrop shows faintly through cards.
     */
    public static final int CARD     = Color.argb(0xE1, 0x14, 0x1A, 0x16);
    public static final int LINE     = Color.rgb(0x2C, 0x38, 0x30);
    public static final int TEXT     = Color.rgb(0xDE, 0xE4, 0xDC);
    public static final int TEXT_DIM = Color.rgb(0xBE, 0xD2, 0xBE);
    public static final int RED      = Color.rgb(0xEC, 0x70, 0x64);
    public static final int TG       = Color.rgb(0x2A, 0xAB, 0xEE);

    /** Accent-dependent colours; refreshed by applyAccent(). Defaults = green. */
    public static int FG = Color.rgb(0x2C, 0xE6, 0x7E);
    /**
     * Used for ghost-button borders and the unchecked checkbox tint.
     */
    public static int FG_DIM = Color.rgb(0x70, 0x8E, 0x6E);
    /**
     * Used for card headers and the slider thumb.
     */
    public static int FG_LIGHT = Color.rgb(0x9C, 0xEB, 0xB9);
    /**
     * Text and icon colour on filled primary buttons, chosen to read against FG.
     */
    public static int ON_ACCENT = Color.rgb(0x0C, 0x12, 0x0C);

    /**
     * ACCENTS, ACCENT_NAMES and ACCENT_COLORS are parallel by index, and applyAccent reads
     * ACCENT_COLORS[0], [1] and [2] for green, orange and white, so their order must stay in step.
     * applyAccent also accepts "blue", whose colours are written inline.
     */
    public static final String[] ACCENTS = {"green", "orange", "white"};
    public static final String[] ACCENT_NAMES = {"Green", "Orange", "White"};
    public static final int[] ACCENT_COLORS = {
        Color.rgb(0x2C, 0xE6, 0x7E), Color.rgb(0xF4, 0xA6, 0x40), Color.rgb(0xE4, 0xE6, 0xE6)};

    /**
     * Both applyAccent and accent() read this key from the "wasteland" preferences file, so any
     * writer must use the same file and key.
     */
    public static final String ACCENT_KEY = "accent";

    /** Re-derive the accent-dependent palette from the saved preference. */
    public static void applyAccent(Context ctx) {
        // An absent key yields "green".
        String a = ctx.getSharedPreferences("wasteland", Context.MODE_PRIVATE).getString(ACCENT_KEY, "green");
        // Any name not listed falls through to the default green branch.
        switch (a) {
            case "orange":
                FG = ACCENT_COLORS[1]; FG_DIM = Color.rgb(0xA0, 0x84, 0x5E);
                FG_LIGHT = Color.rgb(0xEE, 0xDA, 0xB2); ON_ACCENT = Color.rgb(0x18, 0x10, 0x06);
                break;
            case "white":
                FG = ACCENT_COLORS[2]; FG_DIM = Color.rgb(0x8C, 0x92, 0x8C);
                FG_LIGHT = Color.rgb(0xE2, 0xC8, 0x92); ON_ACCENT = Color.rgb(0x0E, 0x10, 0x0E);
                break;
            case "blue":
                FG = Color.rgb(0x4C, 0xB4, 0xF4); FG_DIM = Color.rgb(0x5E, 0x80, 0xA0);
                FG_LIGHT = Color.rgb(0xB4, 0xDC, 0xF4); ON_ACCENT = Color.rgb(0x06, 0x0E, 0x16);
                break;
            case "green":
            default:
                FG = ACCENT_COLORS[0]; FG_DIM = Color.rgb(0x70, 0x8E, 0x6E);
                FG_LIGHT = Color.rgb(0x9C, 0xEB, 0xB9); ON_ACCENT = Color.rgb(0x0C, 0x12, 0x0C);
                break;
        }
    }

    /** The saved accent name. */
    public static String accent(Context ctx) {
        return ctx.getSharedPreferences("wasteland", Context.MODE_PRIVATE).getString(ACCENT_KEY, "green");
    }

    /** The accent colour with the given alpha 0..255. */
    public static int tint(int alpha) {
        // Keeps FG's RGB and replaces only its alpha. For example, tint(60) with the green default
        // gives argb(60, 0x2C, 0xE6, 0x7E), about 24% opaque; ghost buttons use it as their fill.
        return Color.argb(alpha, Color.red(FG), Color.green(FG), Color.blue(FG));
    }

    private Ui() { }

    public static int dp(Context c, float d) {
        // Scales by display density and rounds to the nearest pixel. At density 2.0, 14 dp becomes
        // 28 px; at density 1.5, 1 dp is 1.5 and rounds to 2 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, d, c.getResources().getDisplayMetrics()));
    }

    /**
     * Shared by every mono() call. It stays MONOSPACE until init loads the bundled font, and
     * immersive() treats MONOSPACE as a sign that init has not run.
     */
    private static Typeface font = Typeface.MONOSPACE;

    /** Load the bundled UI font (falling back to monospace) and the saved accent. */
    public static void init(Context c) {
        try {
            // A missing font resource throws a RuntimeException, which is caught so the UI keeps
            // monospace.
            font = c.getResources().getFont(R.font.fallout);
        } catch (RuntimeException e) {
            font = Typeface.MONOSPACE;
        }
        // Runs after the font step, so init refreshes the palette even when the font fails to
        // load.
        applyAccent(c);
    }

    public static Typeface mono(boolean bold) {
        // Derives a bold style from whichever font is loaded; non-bold returns the shared instance
        // itself.
        return bold ? Typeface.create(font, Typeface.BOLD) : font;
    }

    /** A drawable resource with an explicit tint and size in dp. */
    public static Drawable icon(Context c, int res, int tint, float sizeDp) {
        // mutate() gives this drawable its own state, so tinting it does not recolour other
        // drawables loaded from the same resource.
        Drawable d = c.getDrawable(res).mutate();
        d.setTint(tint);
        int s = dp(c, sizeDp);
        // Bounds must be set here because setCompoundDrawablesRelative uses each drawable's
        // existing bounds instead of its intrinsic size.
        d.setBounds(0, 0, s, s);
        return d;
    }

    /** Attach a leading icon to a text view, sized to its font and tinted. */
    public static <T extends TextView> T withIcon(T v, int res, int tint) {
        // Divides the text size in pixels by density to get a dp figure. For 14 sp text at density
        // 2 and font scale 1, that is 28 / 2 = 14, so the icon is 18 dp; small text is floored at
        // 16 dp.
        float dip = v.getTextSize() / v.getResources().getDisplayMetrics().density;
        v.setCompoundDrawablesRelative(
                icon(v.getContext(), res, tint, Math.max(16f, dip + 4f)), null, null, null);
        v.setCompoundDrawablePadding(dp(v.getContext(), 8));
        return v;
    }

    /** Put an activity into fullscreen immersive mode: hide the status and
     *  navigation bars, revealed only transiently by a swipe from an edge. */
    public static void immersive(Activity a) {
        // Load the font now if init() has not run yet.
        if (Ui.font == Typeface.MONOSPACE) Ui.init(a.getApplicationContext());
        // Any RuntimeException from the window calls is logged, and the activity goes on with its
        // current bars.
        try {
            Window w = a.getWindow();
            View decor = w.getDecorView();
            // Let content render beneath the display cutout.
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(lp);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            // Sets both the older visibility flags and, below, the WindowInsetsController path;
            // each hides the bars through its own API.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            w.setDecorFitsSystemWindows(false);
            // Can be null, for example before the decor is attached, so that branch is skipped.
            WindowInsetsController ic = decor.getWindowInsetsController();
            if (ic != null) {
                ic.hide(WindowInsets.Type.systemBars());
                ic.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } catch (RuntimeException e) {
            Log.w("Ui", "immersive mode failed", e);
        }
    }

    /** Rounded, optionally stroked rectangle in a solid or translucent colour. */
    public static GradientDrawable rounded(int fill, int stroke, float cornerDp, Context c) {
        // Builds a new drawable on every call, so one caller's changes do not reach another's.
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, cornerDp));
        // A stroke value of 0 means no border; any other value draws a fixed 1 dp border.
        if (stroke != 0) g.setStroke(dp(c, 1), stroke);
        return g;
    }

    /** Screen backdrop: a BG2 → BG → near-black diagonal gradient. */
    public static android.graphics.drawable.Drawable screenBackground() {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { BG2, BG, Color.rgb(0x08, 0x0A, 0x09) });
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Centres children vertically, so mixed-height items such as an icon and text line up.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** Weighted cell for an equal-columns row. */
    public static LinearLayout.LayoutParams weight() {
        // Zero width with weight 1 gives each cell an equal share of the row's width, whatever its
        // content.
        return new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    public static LinearLayout.LayoutParams matchWrap(Context c, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(c, topDp);
        return p;
    }

    /** A rounded card; optional header line in FG_LIGHT. */
    public static LinearLayout card(Context c, String header) {
        LinearLayout box = column(c);
        // CARD fill with a 1 dp LINE border and 14 dp corners.
        box.setBackground(rounded(CARD, LINE, 14, c));
        // Tight padding, with a smaller top inset above the header.
        int pad = dp(c, 14);
        box.setPadding(pad, dp(c, 10), pad, pad);
        if (header != null) {
            TextView h = new TextView(c);
            h.setText(header.toUpperCase());
            h.setTextColor(FG_LIGHT);
            h.setTextSize(12);
            // Letter spacing is in ems, so 0.18 adds 18% of the text size between characters.
            h.setLetterSpacing(0.18f);
            h.setTypeface(mono(true));
            h.setPadding(0, 0, 0, dp(c, 6));
            box.addView(h);
        }
        return box;
    }

    public static TextView label(Context c, String s) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(TEXT);
        t.setTextSize(14);
        t.setTypeface(mono(false));
        t.setLineSpacing(0, 1.15f);
        t.setPadding(dp(c, 2), dp(c, 3), dp(c, 2), dp(c, 3));
        return t;
    }

    public static TextView hint(Context c, String s) {
        // Reuses label's font, padding and line spacing, then overrides only the colour and size.
        TextView t = label(c, s);
        t.setTextColor(TEXT_DIM);
        t.setTextSize(12);
        return t;
    }

    private static Drawable buttonBg(Context c, int fill, int stroke) {
        StateListDrawable sl = new StateListDrawable();
        // A state list uses the first entry that matches. The disabled entry, with state_enabled
        // negated, must come first, because the empty state set on the next line matches
        // everything. When disabled, the fill keeps its RGB with alpha 0xB4 (180) and has no
        // border.
        sl.addState(new int[]{-android.R.attr.state_enabled},
                rounded(Color.argb(0xB4, Color.red(fill), Color.green(fill), Color.blue(fill)),
                        0, 12, c));
        sl.addState(new int[0], rounded(fill, stroke, 12, c));
        // Semi-transparent white ripple layered over the state list; with a null mask it is
        // bounded by that content.
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(90, 255, 255, 255)), sl, null);
    }

    /** Primary (filled) button. Icon buttons: button(ctx, iconRes, label, l). */
    public static Button button(Context c, String text, View.OnClickListener l) {
        // Filled with FG and ON_ACCENT text; a stroke of 0 means no border.
        return styledButton(c, text, l, FG, ON_ACCENT, 0);
    }

    public static Button button(Context c, int iconRes, String text, View.OnClickListener l) {
        // The icon takes ON_ACCENT so it matches the text on the filled background.
        return withIcon(button(c, text, l), iconRes, ON_ACCENT);
    }

    /** Secondary (ghost) button with a leading icon. */
    public static Button ghostButton(Context c, int iconRes, String text, View.OnClickListener l) {
        return withIcon(ghostButton(c, text, l), iconRes, FG);
    }

    /** Secondary (ghost / outline) button. */
    public static Button ghostButton(Context c, String text, View.OnClickListener l) {
        // Translucent accent fill, accent-coloured text and an FG_DIM border.
        return styledButton(c, text, l, tint(60), FG, FG_DIM);
    }

    /**
     * Reads no palette itself; the caller passes every colour, so custom buttons can use any
     * colours.
     */
    public static Button styledButton(Context c, String text, View.OnClickListener l,
                                      int fill, int fg, int stroke) {
        Button b = new Button(c);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(fg);
        b.setTypeface(mono(true));
        b.setTextSize(14);
        // Flat: no raised press animation.
        b.setStateListAnimator(null);
        b.setBackground(buttonBg(c, fill, stroke));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gives a 4 dp margin on every side, so adjacent buttons in a row don't touch.
        p.setMargins(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 4));
        b.setLayoutParams(p);
        // Modest vertical padding with a 44 dp minimum height.
        b.setMinHeight(dp(c, 44));
        b.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        // With a null listener the button is built without a click handler.
        if (l != null) b.setOnClickListener(l);
        Anim.pressable(b);
        return b;
    }

    public static CheckBox check(Context c, String label, boolean checked) {
        CheckBox cb = new CheckBox(c);
        cb.setText(label);
        cb.setTextColor(TEXT);
        cb.setTypeface(mono(false));
        cb.setTextSize(13);
        cb.setChecked(checked);
        // Entries are matched in order: checked gives FG, and the empty state set catches every
        // other state as FG_DIM.
        cb.setButtonTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{FG, FG_DIM}));
        return cb;
    }

    /**
     * Receives the slider's value in the caller's min..max range, not the raw SeekBar progress.
     */
    public interface IntCallback { void on(int v); }

    /** A labelled slider; reports int values via callback. */
    public static View slider(Context c, String label, int min, int max, int value,
                              IntCallback cb) {
        LinearLayout box = column(c);
        TextView t = label(c, label + ": " + value);
        t.setTextSize(12);
        SeekBar s = new SeekBar(c);
        // Tagged so a caller can find the bar inside the returned box with
        // findViewWithTag("seek").
        s.setTag("seek");
        // SeekBar counts from 0, so its range is shifted by min. For example, min 10, max 50 and
        // value 30 give max 40 and progress 20, reported back as 10 + 20 = 30; a value of 60 is
        // clamped to progress 40.
        s.setMax(max - min);
        s.setProgress(Math.max(0, Math.min(max - min, value - min)));
        s.setProgressTintList(ColorStateList.valueOf(FG));
        s.setThumbTintList(ColorStateList.valueOf(FG_LIGHT));
        s.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
        // The listener is attached after the initial setProgress, so the starting value is not
        // sent to the callback.
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // fromUser is ignored, so progress changes made from code also update the label and
            // call the callback.
            @Override public void onProgressChanged(SeekBar b, int progress, boolean fromUser) {
                t.setText(label + ": " + (min + progress));
                cb.on(min + progress);
            }
            @Override public void onStartTrackingTouch(SeekBar b) { }
            @Override public void onStopTrackingTouch(SeekBar b) { }
        });
        // Label above the bar, in a vertical column.
        box.addView(t);
        box.addView(s);
        return box;
    }
}
