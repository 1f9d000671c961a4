package com.zalnonor.input;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnonor.engine.NativeInput;

/**
 * In-app console entry bar: a text field, an up-arrow key, an Enter button that sends the typed line to the running
 * game, and a close button that taps the console (~) key.
 *
 * <p>{@link #setShown(boolean)} changes only this view's own visibility, focus and soft keyboard; it does not touch
 * any preference. The bar starts hidden. The EditText takes focus only while shown; when hidden its IME is dismissed.
 */
public final class ConsoleBar extends LinearLayout {
    private final EditText field;
    private boolean shown;

    public ConsoleBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xCC000000);
        int pad = dp(6);
        setPadding(pad, pad, pad, pad);

        Typeface mono;
        try {
            // createFromAsset throws a RuntimeException when the font asset cannot be read, so a
            // missing font falls back to the platform monospace face instead of failing the whole
            // bar.
            mono = Typeface.createFromAsset(context.getAssets(), "fonts/FalloutMonofonto.ttf");
        } catch (RuntimeException e) {
            mono = Typeface.MONOSPACE;
        }

        field = new EditText(context);
        field.setSingleLine(true);
        field.setTextColor(0xFF1AFF80);
        field.setHintTextColor(0x881AFF80); // dimmed text colour for the hint
        field.setHint("Console command");
        field.setTypeface(mono);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        field.setBackgroundColor(0x33000000); // subtle dark field, no white flash
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter key can arrive with a KeyEvent instead of a send or done action.
            // Only ACTION_DOWN counts here, so one press sends the line once rather than on both
            // down and up.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                send();
                return true;
            }
            return false;
        });
        // Zero width with weight 1 gives the field all the width the three buttons leave over.
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        addView(button(context, mono, "\u25b2", v -> tap(103))); // evdev KEY_UP
        addView(button(context, mono, "ENTER", v -> send()));
        addView(button(context, mono, "\u2715", v -> tap(41))); // evdev KEY_GRAVE (console key)
        setVisibility(GONE);
    }

    private TextView button(Context context, Typeface mono, String label, View.OnClickListener click) {
        TextView b = new TextView(context);
        b.setText(label);
        b.setTypeface(mono);
        b.setTextColor(0xFF1AFF80);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setGravity(Gravity.CENTER);
        int p = dp(10);
        b.setPadding(p, p, p, p);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setOnClickListener(click);
        return b;
    }

    /** Tap a raw evdev key: press, then release. */
    private static void tap(int keycode) {
        try {
            // Press and release go out back to back, so the engine sees a complete tap with no
            // hold time.
            NativeInput.key(keycode, true);
            NativeInput.key(keycode, false);
        } catch (UnsatisfiedLinkError e) {
            // engine not loaded
        }
    }

    private void send() {
        String line = field.getText().toString();
        // The field is emptied before the engine gets the line, and an empty line is still passed
        // on.
        field.setText("");
        NativeInput.typeLine(line);
    }

    /**
     * Rounds to whole pixels. At density 2.75, dp(6) is round(16.5) = 17 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /** Show/hide the console bar. Raises/focuses/shows the keyboard when showing; clears focus + hides the keyboard
     * when hiding. */
    public void setShown(boolean shown) {
        // Repeating the current state returns early, so focus and the keyboard are not requested
        // again.
        if (shown == this.shown) return;
        this.shown = shown;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (shown) {
            setVisibility(VISIBLE);
            // Raises the bar above its siblings in the parent so it is not drawn underneath them.
            bringToFront();
            field.requestFocus();
            // Defer the IME request past the layout pass.
            field.postDelayed(() -> {
                // The bar may have been hidden during the 150 ms wait. Without this check the
                // keyboard would open for a bar that is gone.
                if (this.shown && imm != null) imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            }, 150);
        } else {
            if (imm != null) imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
            field.clearFocus();
            setVisibility(GONE);
        }
    }
}
