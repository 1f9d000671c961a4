/*
 * Runs a full-screen editor for the on-screen controls: a ScreenKeysOverlay in edit mode sits over
 * a dimmed backdrop, a draggable panel holds the global settings, and a second movable card edits
 * the one button the overlay reports as selected. The overlay's select callback feeds showMini,
 * which always closes any open card before building a new one, so at most one card and one
 * selected code list exist at a time. Global settings are written straight to the "wasteland"
 * shared preferences as they change. The overlay's layout goes back to ScreenKeyStore in onPause,
 * so Done and leaving the screen both save it.
 */
package com.zalnonor.controls;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnonor.R;
import com.zalnonor.input.ScreenKey;
import com.zalnonor.input.ScreenKeysOverlay;
import com.zalnonor.util.Anim;
import com.zalnonor.util.Ui;

import java.util.List;

import kotlin.Unit;

/**
 * On-screen controls editor.  Existing buttons are
 * DRAGGED directly in edit mode — take them wherever you want.  Tap one and the
 * same settings panel appears next to it: bigger, smaller, more transparent,
 * another action.  The panel itself can also be dragged around.
 */
public final class ControlsEditorActivity extends Activity {

    /**
     * Parent of every view here; the settings card is added to and removed from it, and its size
     * bounds panel dragging and card placement.
     */
    private FrameLayout root;
    private ScreenKeysOverlay keys;
    /**
     * panelBody is everything below the title row, so hiding it collapses the panel to just its
     * header.
     */
    private LinearLayout panel, panelBody;
    private LinearLayout mini;                   // movable settings card of the selected button
    private List<Integer> selected;              // codes of the button under the settings card

    /**
     * Views are added backdrop, hint, overlay, panel, so each later one draws on top: the overlay
     * covers the hint and the panel covers the overlay.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.immersive(this);
        // Runs before ScreenKeyStore.load below so the layout read there comes after this install
        // step.
        com.zalnonor.controls.PcLayout.installIfEmpty(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        com.zalnonor.util.WastelandBackdrop bg = new com.zalnonor.util.WastelandBackdrop(this);
        bg.setAlpha(0.50f);
        root.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView hint = Ui.label(this, "Look: swipe in an empty area of the screen");
        hint.setTextColor(Ui.FG_DIM);
        root.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The look callback ignores its x and y, so swipes on empty space do nothing in the
        // editor.
        keys = new ScreenKeysOverlay(this, (x, y) -> Unit.INSTANCE);
        keys.setOnSelect(codes -> {
            showMini(codes);
            return Unit.INSTANCE;
        });
        root.addView(keys, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay loads the encoded form, so the stored keys are encoded here and decoded
        // again in onPause.
        keys.load(com.zalnonor.input.ScreenKeyStore.encode(
                com.zalnonor.input.ScreenKeyStore.load(this)));
        keys.startEditing();

        buildPanel();
        setContentView(root);
    }

    // ===== Panel ===========================================================

    private void buildPanel() {
        panel = Ui.column(this);
        panel.setBackground(Ui.rounded(0xEE0E1410, Ui.LINE, 16, this));
        int p = Ui.dp(this, 10);
        panel.setPadding(p, Ui.dp(this, 4), p, p);

        LinearLayout head = Ui.row(this);
        TextView title = Ui.label(this, "===  CONTROLS  ===");
        title.setTypeface(Ui.mono(true));
        title.setTextColor(Ui.FG_LIGHT);
        title.setGravity(Gravity.CENTER);
        head.addView(title, Ui.weight());

        Button toggle = Ui.ghostButton(this, R.drawable.ic_arrow_up, "", null);
        toggle.setOnClickListener(v -> {
            // "hidden" is true when the body is visible now and is about to be hidden; the icon
            // flips to the down arrow in that case.
            boolean hidden = panelBody.getVisibility() == View.VISIBLE;
            panelBody.setVisibility(hidden ? View.GONE : View.VISIBLE);
            Ui.withIcon(toggle, hidden ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up, Ui.FG);
        });
        head.addView(toggle);
        panel.addView(head);

        // the whole panel is draggable by the title
        float[] off = new float[2];
        // ACTION_DOWN records the finger's offset from the panel's corner so the panel moves with
        // the finger instead of jumping its corner under it; the offset lives in an array because
        // the lambda can only capture effectively final variables.
        title.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    off[0] = e.getRawX() - panel.getX(); off[1] = e.getRawY() - panel.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    panel.setX(clamp(e.getRawX() - off[0], 0, root.getWidth() - panel.getWidth()));
                    panel.setY(clamp(e.getRawY() - off[1], 0, root.getHeight() - panel.getHeight()));
                    return true;
                // Every event is consumed so the title's drag never reaches views underneath.
                default: return true;
            }
        });

        panelBody = Ui.column(this);
        panelBody.addView(Ui.hint(this, "Drag buttons to move them. Tap a button to edit its settings."));

        // ---- global settings ----------------------------------------------
        LinearLayout sliders = Ui.row(this);
        // A one-element array so the slider lambda and the Reset button can both update the last
        // applied scale.
        int[] appliedScale = {getSharedPreferences("wasteland", MODE_PRIVATE).getInt("btn_scale", 100)};
        sliders.addView(Ui.slider(this, "Size of all buttons, %", 60, 160, appliedScale[0], v -> {
            if (v == appliedScale[0]) return;
            // The overlay is scaled by the ratio to the last applied value, not the absolute
            // percent. Going from 100 to 120 multiplies every key by 1.2, then 120 to 90
            // multiplies by 0.75. appliedScale[0] must track each applied value. The equal check skips
            // ratio-1 calls.
            keys.scaleAll(v / (float) appliedScale[0]); appliedScale[0] = v;
            // The preference stores the absolute percent, while the overlay only ever sees ratios.
            getSharedPreferences("wasteland", MODE_PRIVATE).edit().putInt("btn_scale", v).apply();
        }), Ui.weight());
        sliders.addView(Ui.slider(this, "Opacity of all buttons, %", 20, 100,
                getSharedPreferences("wasteland", MODE_PRIVATE).getInt("btn_opacity", 100),
                v -> {
                    // Opacity is applied as an absolute fraction, 40 giving 0.4, so unlike scale
                    // no previous value has to be tracked.
                    keys.opacityAll(v / 100f);
                    getSharedPreferences("wasteland", MODE_PRIVATE).edit().putInt("btn_opacity", v).apply();
                }), Ui.weight());
        panelBody.addView(sliders);

        LinearLayout look = Ui.row(this);
        // Only persisted; nothing in the editor's overlay changes with it.
        look.addView(Ui.slider(this, "Look sensitivity, %", 30, 300,
                getSharedPreferences("wasteland", MODE_PRIVATE).getInt("look_sensitivity", 115),
                v -> getSharedPreferences("wasteland", MODE_PRIVATE).edit()
                        .putInt("look_sensitivity", v).apply()), Ui.weight());
        panelBody.addView(look);

        LinearLayout c1 = Ui.row(this);
        c1.addView(pref("Look with fire button", "fire_look", true), Ui.weight());
        c1.addView(pref("Look by swiping the right half", "look_right_half", false), Ui.weight());
        panelBody.addView(c1);

        LinearLayout c2 = Ui.row(this);
        c2.addView(pref("Vibration", "key_haptics", true), Ui.weight());
        c2.addView(pref("Tap = mouse click", "tap_fires", true), Ui.weight());
        // Unlike pref(), this checkbox also updates the overlay at once so labels appear or vanish
        // while editing.
        CheckBox labels = Ui.check(this, "Labels", getSharedPreferences("wasteland", MODE_PRIVATE).getBoolean("btn_labels", true));
        labels.setOnCheckedChangeListener((b, on) -> {
            getSharedPreferences("wasteland", MODE_PRIVATE).edit().putBoolean("btn_labels", on).apply();
            keys.labelsAll(on);
        });
        c2.addView(labels, Ui.weight());
        panelBody.addView(c2);

        LinearLayout c3 = Ui.row(this);
        c3.addView(pref("Show cursor", "show_cursor", true), Ui.weight());
        c3.addView(pref("Invert Y axis", "invert_y", false), Ui.weight());
        panelBody.addView(c3);

        LinearLayout tintRow = Ui.row(this);
        tintRow.addView(Ui.hint(this, "Button color:"));
        // tints and tintNames are paired by index; the loop builds one button per pair.
        int[] tints = {Ui.ACCENT_COLORS[1], Ui.ACCENT_COLORS[0], Ui.ACCENT_COLORS[2]};
        String[] tintNames = {"Orange", "Green", "White"};
        for (int i = 0; i < 3; i++) {
            int tint = tints[i];
            Button tb = Ui.styledButton(this, tintNames[i], v -> {
                // The tint is stored first so refreshAppearance redraws the keys with the new
                // value.
                com.zalnonor.input.ScreenKeyStore.setTint(this, tint);
                keys.refreshAppearance();
            }, tint, 0xFF0A100A, 0);
            tb.setTextSize(11);
            tintRow.addView(tb);
        }
        panelBody.addView(tintRow);

        LinearLayout acts = Ui.row(this);
        acts.addView(Ui.ghostButton(this, R.drawable.ic_plus, "Add button", v -> addKey()), Ui.weight());
        // Reset saves the default layout, resets the scale and opacity preferences and sets
        // appliedScale back to 100 so the next size change computes its ratio from 100; reloading
        // the overlay needs startEditing again, and the card is closed because its key may no
        // longer exist.
        acts.addView(Ui.ghostButton(this, R.drawable.ic_restore, "Reset", v -> {
            com.zalnonor.input.ScreenKeyStore.save(this,
                    com.zalnonor.controls.PcLayout.defaults(this));
            getSharedPreferences("wasteland", MODE_PRIVATE).edit()
                    .putInt("btn_scale", 100).putInt("btn_opacity", 100).apply();
            appliedScale[0] = 100;
            keys.load(com.zalnonor.input.ScreenKeyStore.encode(
                    com.zalnonor.controls.PcLayout.defaults(this)));
            keys.startEditing();
            closeMini();
            Toast.makeText(this, "Default Fallout layout", Toast.LENGTH_SHORT).show();
        }), Ui.weight());
        // finish leads to onPause, which saves the layout.
        acts.addView(Ui.button(this, R.drawable.ic_check, "Done", v -> finish()));
        panelBody.addView(acts);

        panel.addView(panelBody);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(Ui.dp(this, 580), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        fl.topMargin = Ui.dp(this, 6);
        root.addView(panel, fl);
        Anim.enterFromTop(panel, 80);
    }

    /**
     * Builds a checkbox bound to one boolean preference with the given default; each change is
     * written immediately and the overlay is not touched.
     */
    private CheckBox pref(String label, String key, boolean def) {
        CheckBox c = Ui.check(this, label, getSharedPreferences("wasteland", MODE_PRIVATE).getBoolean(key, def));
        c.setOnCheckedChangeListener((b, on) -> getSharedPreferences("wasteland", MODE_PRIVATE)
                .edit().putBoolean(key, on).apply());
        return c;
    }

    /**
     * Walks PcLayout.CHOICES in order and takes the first code that has no key; if every choice
     * already has one, code stays at 18. The new key's settings card opens right away.
     */
    private void addKey() {
        // new key — the first choice that has no key yet
        int code = 18;
        for (Object[] ch : com.zalnonor.controls.PcLayout.CHOICES) {
            int c = (int) ch[0];
            if (keys.keyFor(java.util.Collections.singletonList(c)) == null) { code = c; break; }
        }
        keys.add(java.util.Collections.singletonList(code));
        showMini(java.util.Collections.singletonList(code));
    }

    // ===== Settings card of the selected button ============================

    private void closeMini() {
        // Safe to call with no card open; it also clears the selection.
        if (mini != null) { root.removeView(mini); mini = null; }
        selected = null;
    }

    /**
     * Rebuilds the whole card each time, which is how shape and action buttons refresh their
     * highlight after a change. A null code list or a list with no key leaves no card open.
     */
    private void showMini(List<Integer> codes) {
        closeMini();
        if (codes == null) return;
        ScreenKey st = keys.keyFor(codes);
        if (st == null) return;
        selected = codes;

        // shapes 5 and 6 are the movement stick
        boolean stick = st.getShape() == 6 || st.getShape() == 5;
        mini = Ui.column(this);
        mini.setBackground(Ui.rounded(0xF60E1410, Ui.FG_LIGHT, 14, this));
        int p = Ui.dp(this, 10);
        mini.setPadding(p, p, p, p);

        LinearLayout head = Ui.row(this);
        TextView who = Ui.label(this, stick ? "Movement stick (WASD)" : "Button: " + st.shownLabel(this));
        who.setTypeface(Ui.mono(true));
        who.setTextColor(Ui.FG_LIGHT);
        head.addView(who, Ui.weight());
        head.addView(Ui.ghostButton(this, R.drawable.ic_cross, "", v -> closeMini()));
        mini.addView(head);

        // Size and opacity changes go to the overlay on every slider move, keyed by the captured
        // codes.
        mini.addView(Ui.slider(this, "Size", 24, 140, st.getSize(), v -> keys.resize(codes, v)));
        // The key stores opacity as a 0–1 fraction; the slider shows percent, so 0.6 appears as
        // 60.
        mini.addView(Ui.slider(this, "Opacity, %", 15, 100, Math.round(st.getOpacity() * 100),
                v -> keys.setOpacity(codes, v / 100f)));

        if (!stick) {
            mini.addView(Ui.hint(this, "Shape:"));
            LinearLayout shapeRow = Ui.row(this);
            // Only the first number of each pair is used, and shapes matches shapeNames by index.
            int[][] shapes = {{2,0},{3,0},{7,0},{8,0},{9,0},{10,0}};
            String[] shapeNames = {"Circle", "Square", "Oval", "Diamond", "Hexagon", "No shape"};
            for (int i = 0; i < shapes.length; i++) {
                final int shape = shapes[i][0];
                Button bb = st.getShape() == shape ? Ui.button(this, shapeNames[i], null) : Ui.ghostButton(this, shapeNames[i], null);
                bb.setTextSize(11);
                // Reopening the card moves the filled highlight to the shape just chosen.
                bb.setOnClickListener(v -> { keys.setShape(codes, shape); showMini(codes); });
                shapeRow.addView(bb);
            }
            mini.addView(shapeRow);

            CheckBox tg = Ui.check(this, "Toggle (tap to hold)", st.getToggle());
            tg.setOnCheckedChangeListener((b, on) -> keys.setToggle(codes, on));
            mini.addView(tg);

            mini.addView(Ui.hint(this, "Button action:"));
            GridLayout gl = new GridLayout(this);
            gl.setColumnCount(2);
            // The current action is the first code of the key, or 0 for an empty list, which
            // matches no choice.
            int cur = codes.isEmpty() ? 0 : codes.get(0);
            for (Object[] ch : com.zalnonor.controls.PcLayout.CHOICES) {
                int code = (int) ch[0];
                String name = (String) ch[1];
                Button ab = code == cur ? Ui.button(this, name, null) : Ui.ghostButton(this, name, null);
                ab.setTextSize(11);
                ab.setOnClickListener(v -> {
                    // Picking a code that another key already has is refused; picking the current
                    // code again is allowed and just reapplies it.
                    if (keys.keyFor(java.util.Collections.singletonList(code)) != null && code != cur) {
                        Toast.makeText(this, "This button already exists", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The label is set on the new code list because after setCodes the key is
                    // found by its new codes; the card reopens with the codes setCodes returns, or
                    // the new single code if it returns null.
                    ScreenKey updated = keys.setCodes(codes, java.util.Collections.singletonList(code));
                    keys.setText(java.util.Collections.singletonList(code), shortLabel(name));
                    showMini(updated != null ? updated.getCodes() : java.util.Collections.singletonList(code));
                });
                gl.addView(ab);
            }
            ScrollView sv = new ScrollView(this);
            sv.addView(gl);
            // The action grid scrolls inside a fixed 170dp height so a long CHOICES list cannot
            // stretch the card off screen.
            mini.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 170)));

            mini.addView(Ui.styledButton(this, "Remove button", v -> { keys.remove(codes); closeMini(); },
                    0x3CFF645A, Ui.RED, Ui.RED));
        }

        root.addView(mini, new FrameLayout.LayoutParams(Ui.dp(this, 340), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Key positions are fractions of the root, so a key at x 0.25 on a 2000px-wide root gives
        // x0 = 500.
        float x0 = st.getX() * root.getWidth(), y0 = st.getY() * root.getHeight();
        // Placement waits for a post because the new card has no measured width or height until it
        // has been laid out.
        mini.post(() -> {
            // place the card beside the button, on the side facing the screen centre
            float gap = Ui.dp(this, 60);
            // A key in the left half gets the card 60dp to its right, a key in the right half gets
            // it 60dp to its left; with x0 = 500 on a 2000px root the card starts at 500 plus
            // 60dp.
            float mx = x0 < root.getWidth() / 2f ? x0 + gap : x0 - gap - mini.getWidth();
            // Keeps the card at least 8dp inside every root edge.
            mini.setX(clamp(mx, Ui.dp(this, 8), root.getWidth() - mini.getWidth() - Ui.dp(this, 8)));
            mini.setY(clamp(y0 - mini.getHeight() / 2f, Ui.dp(this, 8),
                    root.getHeight() - mini.getHeight() - Ui.dp(this, 8)));
            Anim.enter(mini, 0);
        });
    }

    /**
     * Without a dash, or with one at index 0, the full name is returned; "Space — jump" would give
     * "Space", while a mouse name such as "Mouse left — shoot" keeps the part after the dash.
     */
    private static String shortLabel(String name) {
        int dash = name.indexOf('—');
        String s = dash > 0 ? name.substring(0, dash).trim() : name;
        // "Mouse left — shoot" → "shoot"
        if (s.toLowerCase().contains("mouse") && dash > 0)
            return name.substring(dash + 1).trim();
        return s;
    }

    /**
     * hi is raised to lo first, so a view larger than its bound pins to lo: clamp(50, 8, -20)
     * gives 8.
     */
    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(Math.max(lo, hi), v)); }

    /**
     * Converts the overlay's exported form back into the store's key list and saves it each time
     * the activity pauses.
     */
    @Override protected void onPause() {
        super.onPause();
        com.zalnonor.input.ScreenKeyStore.save(this,
                com.zalnonor.input.ScreenKeyStore.decode(keys.export()));
    }

    /**
     * Immersive mode is applied again whenever focus returns, since dialogs or leaving the app can
     * bring the system bars back.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) Ui.immersive(this);
    }
}
