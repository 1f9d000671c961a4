package com.zalnonor;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: uses screens built in code as a person would, by the texts they show. */
final class Screen {
    private Screen() {
    }

    /** The view showing the text, or a slider's label "text: value". */
    static View find(View v, String text) {
        return first(v, x -> x instanceof TextView && (((TextView) x).getText().toString().equals(text)
                || ((TextView) x).getText().toString().startsWith(text + ": ")));
    }

    /** The first view of that class, depth first. */
    static <T extends View> T find(View v, Class<T> cls) {
        return cls.cast(first(v, cls::isInstance));
    }

    /** The first view in the tree, depth first, that the test accepts. */
    static View first(View v, Predicate<View> test) {
        if (test.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = first(((ViewGroup) v).getChildAt(i), test);
                if (r != null) return r;
            }
        return null;
    }

    static View find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    /** Taps the text: the tap lands on the nearest view around it that answers taps. */
    static void tap(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    /** The slider under the label. */
    static SeekBar slider(View root, String label) {
        return ((View) find(root, label).getParent()).findViewWithTag("seek");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The home page navigates to falloutpicker://action; returns the JavaScript the page got last. */
    static String page(Activity main, String action) {
        WebView wv = main.findViewById(2131457911);
        ((PipBoyBridge) shadowOf(wv).getWebViewClient()).shouldOverrideUrlLoading(wv, "falloutpicker://" + action);
        idle();
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The activity leaves the front (another screen or process on top) and comes back. */
    static void away(Activity a, boolean back) {
        if (back) ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(a);
        else ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(a);
        idle();
    }

    /** Waits for the app's worker threads of that name, then runs what they posted. */
    static void join(String name) throws InterruptedException {
        idle();  // what starts them may still be queued, e.g. a dialog button's click
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name)) t.join(10000);
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
