/*
 * Right-edge overlay with in-game quick settings, drawn as a full-screen dimmed scrim holding a
 * fixed-width scrolling column. show() rebuilds the column from the current preferences each time,
 * then makes the overlay visible. Each control writes its preference at once and tells the Host.
 * Color and FPS picks also rebuild the column so the highlights move to the new choice. A finger
 * lift anywhere on the scrim hides the overlay.
 */
package com.zalnonor.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnonor.input.ScreenKeyStore;
import com.zalnonor.util.Prefs;

/** The in-game quick controls panel, anchored to the right edge. Every setting
 *  here is live and persisted immediately. */
public final class QuickPanel extends FrameLayout {

    /** Callbacks fired when a setting changes while the game is running. */
    public interface Host {
        /** The FPS cap changed. */
        void frameCapChanged(int fps);
        /** The controls changed — re-lay-out the overlay. */
        void keysChanged();
        /** Leave the game. */
        void exitGame();
    }

    /**
     * Swatch colors offered under BUTTON COLOR, as ARGB ints. The first is the one build() hands
     * to ScreenKeyStore.tint, and a swatch gets a white outline when it equals the current accent.
     */
    private static final int[] ACCENTS = {
            0xFFFFB840, 0xFF1AFF80, 0xFF2ECFFF, 0xFFE6F0FF, 0xFFFF5A3C};
    /**
     * Values stored under fps_lock, paired by index with FPS_LABELS, so both arrays must keep the
     * same length and order. For example, index 6 stores "off" and shows NONE.
     */
    private static final String[] FPS_CHOICES = {"auto", "30", "60", "90", "120", "144", "off"};
    private static final String[] FPS_LABELS = {"AUTO", "30", "60", "90", "120", "144", "NONE"};

    private final Host host;
    private final LinearLayout column;
    /**
     * Set at the start of each build(). heading, slider and toggle read it when they run, so they
     * must be called after it is assigned.
     */
    private int accent;

    public QuickPanel(Context context, Host host) {
        super(context);
        this.host = host;
        setVisibility(GONE);
        // The whole frame is the semi-transparent scrim, and the panel covers only its right part.
        setBackgroundColor(0x99000000);
        setClickable(true);
        // A tap on the scrim (left of the panel) closes it.
        setOnTouchListener((v, ev) -> {
            // Hides on finger lift rather than on touch down. Returning true consumes the whole
            // gesture, so nothing beneath the overlay receives it.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) hide();
            return true;
        });
        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        column.setPadding(pad, pad, pad, pad);
        // The column wraps its height inside the ScrollView, so the panel scrolls when its
        // contents are taller than the screen.
        scroll.addView(column, new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Taps on the panel itself are absorbed so they don't reach the scrim.
        scroll.setOnTouchListener(null);
        // The panel is 380dp wide and full height, pinned to the end edge by gravity. The rest of
        // the frame's width stays scrim.
        LayoutParams lp = new LayoutParams(
                dp(380), LayoutParams.MATCH_PARENT, Gravity.END);
        addView(scroll, lp);
        scroll.setClickable(true);
    }

    public boolean shown() { return getVisibility() == VISIBLE; }
    public void toggle() { if (shown()) hide(); else show(); }

    public void show() {
        // The column is rebuilt before the overlay becomes visible, so the first drawn frame
        // already reflects the stored values.
        build();
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void hide() { setVisibility(GONE); }

    // ---------- UI construction (rebuilt on every open so it matches prefs) --

    private int dp(float v) {
        // Converts dp to pixels with rounding. For example, 18dp at density 2.75 gives 49.5, which
        // rounds to 50 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Loads the asset font again on every call, once per text(). If createFromAsset throws, the
     * system monospace face is used instead.
     */
    private Typeface font() {
        try {
            return Typeface.createFromAsset(getContext().getAssets(), "fonts/FalloutMonofonto.ttf");
        } catch (RuntimeException e) {
            return Typeface.MONOSPACE;
        }
    }

    private TextView text(String s, float sp, int color) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setTypeface(font());
        return tv;
    }

    private GradientDrawable box(int stroke, int fill) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setStroke(dp(1.5f), stroke);
        g.setCornerRadius(dp(4));
        return g;
    }

    /**
     * The larger top padding separates each section from the control above it.
     */
    private void heading(String s) {
        TextView tv = text(s, 13, accent);
        tv.setPadding(0, dp(14), 0, dp(6));
        column.addView(tv);
    }

    /**
     * Clears the column and refills it from top to bottom: title, swatches, opacity slider, FPS
     * chips, sensitivity slider, two toggles, then the action row. Every value is read from
     * preferences at call time.
     */
    private void build() {
        Context c = getContext();
        accent = ScreenKeyStore.tint(c, ACCENTS[0]);
        column.removeAllViews();
        ((View) column.getParent()).setBackground(box(accent, 0xF20B0F0B));

        TextView title = text("FALLOUT DROID PANEL", 18, accent);
        title.setTypeface(font(), Typeface.BOLD);
        column.addView(title);
        column.addView(text("Swipe back to open or close", 11, 0xFFB0B0A0));

        // --- BUTTON COLOR swatches
        heading("BUTTON COLOR");
        LinearLayout row = new LinearLayout(c);
        for (int color : ACCENTS) {
            View swatch = new View(c);
            swatch.setBackground(box(color == accent ? Color.WHITE : 0x66FFFFFF, color));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(42), dp(42));
            lp.setMargins(0, 0, dp(10), 0);
            // Stores the tint, asks the host to re-lay-out the overlay, then rebuilds the panel so
            // it recolors and the white outline moves to this swatch.
            swatch.setOnClickListener(v -> {
                ScreenKeyStore.setTint(c, color);
                host.keysChanged();
                build();
            });
            row.addView(swatch, lp);
        }
        column.addView(row);

        // --- BUTTON OPACITY
        heading("BUTTON OPACITY");
        // Range is 10 to 100 with a default of 100. The pref is written and the host told on every
        // drag step.
        column.addView(slider(10, 100, Prefs.get(c).getInt("keys_opacity", 100), "%",
                v -> { Prefs.get(c).edit().putInt("keys_opacity", v).apply(); host.keysChanged(); }));

        // --- FPS CAP
        heading("FPS CAP");
        String cur;
        try {
            cur = Prefs.get(c).getString("fps_lock", "auto");
        } catch (ClassCastException stale) {
            cur = "auto";
        }
        LinearLayout fpsRow = new LinearLayout(c);
        for (int i = 0; i < FPS_CHOICES.length; i++) {
            final String choice = FPS_CHOICES[i];
            // The match is exact, so a stored value not in FPS_CHOICES leaves every chip
            // unselected.
            boolean sel = choice.equals(cur);
            TextView chip = text(FPS_LABELS[i], 13, sel ? Color.BLACK : accent);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(box(accent, sel ? accent : Color.TRANSPARENT));
            // Zero width with weight 1 makes the seven chips share the row equally.
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, dp(38), 1);
            lp.setMargins(0, 0, dp(5), 0);
            chip.setOnClickListener(v -> {
                Prefs.get(c).edit().putString("fps_lock", choice).apply();
                // The host receives what FalloutEngine.frameCap derives from the new preference,
                // not the raw choice string.
                host.frameCapChanged(FalloutEngine.frameCap(c));
                build();
            });
            fpsRow.addView(chip, lp);
        }
        column.addView(fpsRow);

        // --- LOOK SENSITIVITY
        heading("LOOK SENSITIVITY");
        // Range is 30 to 300 with a default of 115. For example, 115 puts the SeekBar at progress
        // 85 of 270.
        column.addView(slider(30, 300,
                Prefs.get(c).getInt("look_sensitivity", 115), "%",
                v -> { Prefs.get(c).edit().putInt("look_sensitivity", v).apply(); host.keysChanged(); }));

        // --- BUTTONS
        heading("BUTTONS");
        // Smart hide defaults to on when the key has never been written.
        column.addView(toggle("Smart hide in menus",
                Prefs.get(c).getBoolean("smart_hide", true),
                v -> { Prefs.get(c).edit().putBoolean("smart_hide", v).apply(); host.keysChanged(); }));
        column.addView(toggle("Show on-screen buttons",
                ScreenKeyStore.shown(c), v -> { ScreenKeyStore.setShown(c, v); host.keysChanged(); }));

        // --- bottom actions
        LinearLayout actions = new LinearLayout(c);
        actions.setPadding(0, dp(18), 0, 0);
        TextView resume = text("RESUME", 14, Color.BLACK);
        resume.setGravity(Gravity.CENTER);
        resume.setBackground(box(accent, accent));
        resume.setOnClickListener(v -> hide());
        TextView exit = text("TO LAUNCHER", 14, accent);
        exit.setGravity(Gravity.CENTER);
        exit.setBackground(box(accent, Color.TRANSPARENT));
        // This button does not hide the panel itself; leaving is left entirely to the host.
        exit.setOnClickListener(v -> host.exitGame());
        // Both buttons take weight 1. Only RESUME gets the right margin, which forms the gap
        // between them.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dp(44), 1);
        half.setMargins(0, 0, dp(8), 0);
        actions.addView(resume, half);
        actions.addView(exit, new LinearLayout.LayoutParams(0, dp(44), 1));
        column.addView(actions);
    }

    // ---------- controls ------------------------------------------------------

    private interface IntChange { void on(int value); }
    private interface BoolChange { void on(boolean value); }

    /** Slider with a live value readout; applies on every user change, so the
     *  feel updates instantly. */
    private View slider(int min, int max, int value, String unit, IntChange change) {
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max - min);
        // An out-of-range value is clamped for the bar only. For example, 5 with min 10 puts the
        // bar at 0 while the label still reads 5.
        bar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        bar.getProgressDrawable().setTint(accent);
        bar.getThumb().setTint(accent);
        TextView label = text(value + unit, 13, accent);
        label.setMinWidth(dp(56));
        label.setGravity(Gravity.END);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                label.setText((min + p) + unit);
                // setProgress during construction fires this listener with user false. That only
                // sets the label, so building the panel writes no preference.
                if (user) change.on(min + p);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        wrap.addView(bar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        wrap.addView(label);
        return wrap;
    }

    /**
     * Builds a label with an ON/OFF button to its right. Each tap flips the button's look and then
     * reports the new state.
     */
    private View toggle(String label, boolean on, BoolChange change) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(4), 0, dp(4));
        TextView lab = text(label, 13, 0xFFE0E0D0);
        TextView btn = text(on ? "ON" : "OFF", 13, on ? Color.BLACK : accent);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(box(accent, on ? accent : Color.TRANSPARENT));
        // A one-element array holds the state the click lambda flips, since captured locals must
        // be effectively final. It starts from on and never re-reads preferences.
        final boolean[] state = {on};
        btn.setOnClickListener(v -> {
            state[0] = !state[0];
            btn.setText(state[0] ? "ON" : "OFF");
            btn.setTextColor(state[0] ? Color.BLACK : accent);
            btn.setBackground(box(accent, state[0] ? accent : Color.TRANSPARENT));
            // The callback runs after the button is restyled, so the visuals change even if the
            // callback throws.
            change.on(state[0]);
        });
        row.addView(lab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(btn, new LinearLayout.LayoutParams(dp(70), dp(34)));
        return row;
    }
}
