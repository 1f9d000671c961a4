/*
 * Shows a dialog for editing the gamepad layout, working on one GamepadMapping loaded from
 * storage. The sliders, the invert checkbox and every button row write straight into that
 * in-memory instance through their listeners, so nothing is stored until a dialog button is
 * pressed. Save writes the edited instance, Defaults writes a fresh default layout instead of it,
 * and Cancel drops the edits.
 */
package com.zalnonor.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zalnonor.R;
import com.zalnonor.util.Ui;

import java.util.Map;

import org.json.JSONException;

/**
 * Gamepad mapping editor: each button is assigned a key from the {@link KeyNames} list,
 * with a "fixed" option. When it is checked, each press of the button toggles the key
 * between held and released instead of holding it only while the button is down.
 */
public final class GamepadEditor {

    private GamepadEditor() {}

    /**
     * Every listener below captures the same map instance, so all edits go to one place until Save
     * writes it.
     */
    public static void show(final Activity activity) throws JSONException {
        // Returns the defaults when no file exists or it cannot be read.
        final GamepadMapping map = GamepadMapping.load(activity);

        LinearLayout root = Ui.column(activity);
        // Gives 16 dp of padding on the sides and half of that, 8 dp, above and below.
        int p = Ui.dp(activity, 16);
        root.setPadding(p, p / 2, p, p / 2);

        // Checked only once, when the dialog is built, so the text stays the same if a controller
        // connects while the dialog is open.
        String status = GamepadInput.anyConnected()
                ? "Controller connected" : "No controller found — connect via Bluetooth or USB";
        root.addView(Ui.withIcon(Ui.hint(activity, status), R.drawable.ic_gamepad, Ui.FG_DIM));
        root.addView(Ui.hint(activity, "Left stick: move; right stick: look"));

        // The percent slider maps to a multiplier. A stored 1.0 starts the slider at 100, and
        // moving it to 150 stores 1.5.
        root.addView(Ui.slider(activity, "Look speed, %", 20, 300,
                Math.round(map.lookSpeed * 100), new Ui.IntCallback() {
                    @Override public void on(int value) { map.lookSpeed = value / 100f; }
                }));
        // The range 5..40 maps to a dead zone of 0.05..0.40. The default 0.18 shows as 18.
        root.addView(Ui.slider(activity, "Stick dead zone, %", 5, 40,
                Math.round(map.deadzone * 100), new Ui.IntCallback() {
                    @Override public void on(int value) { map.deadzone = value / 100f; }
                }));
        CheckBox invert = Ui.check(activity, "Invert Y axis", map.invertY);
        invert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean v) { map.invertY = v; }
        });
        root.addView(invert);

        // BUTTON_NAMES keeps insertion order, so the rows appear from A down to D-pad right.
        for (Map.Entry<Integer, String> entry : GamepadMapping.BUTTON_NAMES.entrySet()) {
            final int buttonCode = entry.getKey();
            LinearLayout row = Ui.row(activity);
            row.addView(Ui.label(activity, entry.getValue()), Ui.weight());

            // Unbound buttons show a dash. A bound code missing from KeyNames is shown as a hex
            // string.
            Integer bound = map.keys.get(buttonCode);
            final Button keyBtn = Ui.ghostButton(activity,
                    bound == null ? "—" : KeyNames.name(bound), null);
            keyBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Read again at click time because an earlier choice in this dialog may have
                    // changed the binding since the row was built. A checked item of -1 preselects
                    // nothing.
                    Integer current = map.keys.get(buttonCode);
                    new AlertDialog.Builder(activity)
                            .setTitle(entry.getValue())
                            .setSingleChoiceItems(KeyNames.NAMES,
                                    current == null ? -1 : KeyNames.indexOf(current),
                                    new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface d, int which) {
                                            // which indexes NAMES, and CODES is parallel to it, so
                                            // the same index gives the key code.
                                            map.keys.put(buttonCode, KeyNames.CODES[which]);
                                            keyBtn.setText(KeyNames.NAMES[which]);
                                            d.dismiss();
                                        }
                                    })
                            .setNeutralButton("Unassigned", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int which) {
                                    // Drops the binding but leaves the "fixed" flag in place.
                                    map.keys.remove(buttonCode);
                                    keyBtn.setText("—");
                                }
                            }).show();
                }
            });
            row.addView(keyBtn);

            // The "fixed" flag is stored separately from the binding, so it can be set on an
            // unassigned button.
            CheckBox toggle = Ui.check(activity, "fixed", map.toggles.contains(buttonCode));
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton b, boolean v) {
                    if (v) map.toggles.add(buttonCode); else map.toggles.remove(buttonCode);
                }
            });
            row.addView(toggle);
            root.addView(row);
        }

        // Wrapped in a scroll view because the sixteen button rows and the settings can be taller
        // than the screen.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);

        new AlertDialog.Builder(activity)
                .setTitle("Controller")
                .setView(scroll)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        try {
                            // Any failure while writing is reported in a long toast and does not
                            // close the app.
                            map.save(activity);
                            Toast.makeText(activity, "Controller layout saved",
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(activity, "Error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNeutralButton("Defaults", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        // Writes the default layout to the file and discards the edits in this
                        // dialog. Opening the editor again shows the defaults. Exceptions are not
                        // caught here: they leave the click handler, with checked ones wrapped in
                        // RuntimeException.
                        try { GamepadMapping.defaults().save(activity); }
                        catch (RuntimeException e) { throw e; }
                        catch (Exception e) { throw new RuntimeException(e); }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
