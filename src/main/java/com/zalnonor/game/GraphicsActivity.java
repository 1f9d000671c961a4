/*
 * Shows an editable screen of graphics options, and every widget writes directly into one
 * GraphicsSettings object. On creation it works out the quality level from the "quality"
 * preference, loads settings on top of that level's preset, and builds the view tree from the
 * loaded values. A preset button replaces the settings object with a fresh preset and rebuilds the
 * whole screen, so the widgets show the new values. Edits stay in memory until Save stores them
 * and closes the screen.
 */
package com.zalnonor.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnonor.util.Prefs;
import com.zalnonor.util.ScanlineView;
import com.zalnonor.util.Ui;

import java.util.Locale;

/**
 * Graphics settings screen: sliders and checkboxes for textures, lighting, draw distance and
 * effects in two scrollable columns, with Low/Medium/High presets (see {@link GraphicsSettings}).
 */
public final class GraphicsActivity extends Activity {

    private GraphicsSettings settings;
    private DeviceProfile.Quality base;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.immersive(this);

        // The preference holds either "auto" or the name of a Quality constant in any letter case.
        // Locale.ROOT keeps the upper-casing independent of the device language, and a name that
        // matches no constant makes valueOf throw.
        String pref = Prefs.get(this).getString("quality", "auto");
        base = "auto".equals(pref) ? DeviceProfile.autoQuality(this)
                : DeviceProfile.Quality.valueOf(pref.toUpperCase(Locale.ROOT));
        // load starts from the preset for base, so base supplies every value that has no stored
        // custom entry.
        settings = GraphicsSettings.load(this, base);
        build();
    }

    /**
     * Builds the whole screen from the current values of settings and replaces the content view, so
     * calling it again is how the widgets are refreshed after settings is swapped.
     */
    private void build() {
        // The FrameLayout stacks two full-size children: the content column and, on top, the
        // scanline overlay.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(Ui.screenBackground());
        LinearLayout col = Ui.column(this);
        int pad = Ui.dp(this, 20);
        col.setPadding(pad, Ui.dp(this, 12), pad, Ui.dp(this, 12));

        LinearLayout top = Ui.row(this);
        TextView t = Ui.label(this, "GRAPHICS SETTINGS");
        t.setTextSize(20); t.setTypeface(Ui.mono(true));
        top.addView(t, Ui.weight());
        // Preset buttons throw away unsaved edits, because preset replaces settings as a whole and
        // build recreates every widget.
        top.addView(Ui.ghostButton(this, "Low", new View.OnClickListener() {
            @Override public void onClick(View v) { preset(DeviceProfile.Quality.LOW); } }));
        top.addView(Ui.ghostButton(this, "Medium", new View.OnClickListener() {
            @Override public void onClick(View v) { preset(DeviceProfile.Quality.MEDIUM); } }));
        top.addView(Ui.ghostButton(this, "High", new View.OnClickListener() {
            @Override public void onClick(View v) { preset(DeviceProfile.Quality.HIGH); } }));
        top.addView(Ui.button(this, "Save", new View.OnClickListener() {
            // Only this handler persists anything. Leaving the screen any other way keeps none of
            // the edits made here.
            @Override public void onClick(View v) {
                settings.save(GraphicsActivity.this);
                Toast.makeText(GraphicsActivity.this, "Saved", Toast.LENGTH_SHORT).show();
                finish();
            } }));
        col.addView(top);

        LinearLayout body = Ui.row(this);
        body.setGravity(Gravity.TOP);

        LinearLayout cL = Ui.column(this);
        LinearLayout cTex = Ui.card(this, "Textures and filtering");
        // Slider callbacks assign straight into the current settings object. The bounds match the
        // ranges noted on the GraphicsSettings fields; for example, 0..2 here becomes
        // iTexMipMapSkip.
        cTex.addView(Ui.slider(this, "Texture quality (0 = high, 2 = low)", 0, 2, settings.textureQuality,
                new Ui.IntCallback() { @Override public void on(int v) { settings.textureQuality = v; } }));
        cTex.addView(Ui.slider(this, "Anisotropic filtering", 1, 16, settings.anisotropy,
                new Ui.IntCallback() { @Override public void on(int v) { settings.anisotropy = v; } }));
        cTex.addView(Ui.slider(this, "Field of view (FOV)", 60, 100, settings.fov,
                new Ui.IntCallback() { @Override public void on(int v) { settings.fov = v; } }));
        cL.addView(cTex);

        LinearLayout cLight = Ui.card(this, "Lighting and shadows");
        cLight.addView(Ui.slider(this, "Shadows (0 = off, 3 = high)", 0, 3, settings.shadows,
                new Ui.IntCallback() { @Override public void on(int v) { settings.shadows = v; } }));
        cLight.addView(check("Tree shadows (expensive)", settings.treeShadows,
                new BoolCb() { @Override public void on(boolean v) { settings.treeShadows = v; } }));
        // HDR and Bloom can both be checked here. GraphicsSettings.apply enables the blur shader
        // only when bloom is on and HDR is off, so Bloom has no effect while HDR is checked.
        cLight.addView(check("HDR (otherwise Bloom)", settings.hdr,
                new BoolCb() { @Override public void on(boolean v) { settings.hdr = v; } }));
        cLight.addView(check("Bloom", settings.bloom,
                new BoolCb() { @Override public void on(boolean v) { settings.bloom = v; } }));
        cL.addView(cLight, Ui.matchWrap(this, 10));
        // Width 0 with weight 1 gives each of the two scroll columns an equal share of the row
        // width left after the 14dp gap.
        body.addView(scroll(cL), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        View gap = new View(this);
        body.addView(gap, new LinearLayout.LayoutParams(Ui.dp(this, 14), 1));

        LinearLayout cR = Ui.column(this);
        LinearLayout cDist = Ui.card(this, "Draw distance");
        cDist.addView(Ui.slider(this, "Terrain and object draw distance", 1, 10, settings.viewDistance,
                new Ui.IntCallback() { @Override public void on(int v) { settings.viewDistance = v; } }));
        cDist.addView(Ui.slider(this, "Character and item draw distance", 1, 10, settings.fade,
                new Ui.IntCallback() { @Override public void on(int v) { settings.fade = v; } }));
        cDist.addView(Ui.slider(this, "Grass (0 = off)", 0, 3, settings.grassDensity,
                new Ui.IntCallback() { @Override public void on(int v) { settings.grassDensity = v; } }));
        cR.addView(cDist);

        LinearLayout cFx = Ui.card(this, "Effects");
        cFx.addView(check("Water reflections (most demanding)", settings.waterReflections,
                new BoolCb() { @Override public void on(boolean v) { settings.waterReflections = v; } }));
        cFx.addView(check("Bullet marks and blood (decals)", settings.decals,
                new BoolCb() { @Override public void on(boolean v) { settings.decals = v; } }));
        // Static text only: no GraphicsSettings field controls this value.
        cFx.addView(Ui.hint(this, "World size (uGridsToLoad) is fixed at 5: higher values cause crashes."));

        cR.addView(cFx, Ui.matchWrap(this, 10));
        body.addView(scroll(cR), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // Height 0 with weight 1 makes the body fill the height the title row leaves, which gives
        // the ScrollViews a bounded height to scroll within.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        bp.topMargin = Ui.dp(this, 10);
        col.addView(body, bp);

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the column, so the FrameLayout draws the overlay above all controls.
        root.addView(new ScanlineView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each call installs a new tree, and the previous widgets are dropped together with their
        // callbacks.
        setContentView(root);
    }

    interface BoolCb { void on(boolean v); }

    /**
     * Wraps Ui.check and forwards checked-state changes to cb. The listener is attached only after
     * the box is created with value, so that initial state is never reported to cb.
     */
    private CheckBox check(String label, boolean value, final BoolCb cb) {
        CheckBox c = Ui.check(this, label, value);
        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean v) { cb.on(v); }
        });
        return c;
    }

    /**
     * Each column gets its own ScrollView, so the left and right cards scroll independently. The
     * scrollbar is hidden.
     */
    private ScrollView scroll(View v) {
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(v);
        return sv;
    }

    /**
     * The new preset is not stored until Save. Rebuilding is required, because existing widgets
     * still show the old values.
     */
    private void preset(DeviceProfile.Quality q) {
        settings = GraphicsSettings.preset(q);
        build();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Immersive mode is applied again each time the window regains focus, not only in
        // onCreate.
        if (focus) Ui.immersive(this);
    }
}
