/*
 * Runs the app under Robolectric starting from its launcher intent. launch() adds an external
 * storage directory, builds SplashActivity, lets the main looper run for 3.2 seconds, then uses
 * next() to create whatever activity the splash started. start() goes one step further: if that
 * activity started the onboarding activity, it creates the wizard and taps through it. next() is
 * the shared step, turning the most recently started intent into a live activity. The run() test
 * prints the visible screen, the latest toast and any showing dialog to standard output.
 */
package com.zalnonor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does, from its launcher activity, and prints what is on screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * These are the labels the wizard loop taps, and they must match a view's whole text exactly.
     */
    private static final List<String> ONWARD = Arrays.asList("Start", "Next", "Skip", "Done", "To the Wasteland!");

    /** The app's start to its home page: on a fresh device the person goes through the setup wizard Main opens. */
    static Activity start() {
        Activity main = launch();
        // peek leaves the intent queued, so next(main) can still consume it below.
        Intent opened = shadowOf(main).peekNextStartedActivity();
        // If nothing was started, or something other than the onboarding activity, the launched
        // activity is returned as it is.
        if (opened == null || !opened.getComponent().getClassName().equals(OnboardingActivity.class.getName())) return main;
        Activity wizard = next(main);
        Screen.away(main, false);
        // At most six taps are made, and the loop stops early once the wizard is finishing.
        for (int i = 0; i < 6 && !wizard.isFinishing(); i++) {
            TextView onward = (TextView) Screen.first(wizard.getWindow().getDecorView(),
                    v -> v instanceof TextView && ONWARD.contains(((TextView) v).getText().toString()));
            Screen.tap(wizard, onward.getText().toString());
        }
        Screen.away(main, true);
        return main;
    }

    /** The host's part: a device has an external storage volume. Then the launcher activity starts. */
    static Activity launch() {
        // The shadow registers an external storage directory named "sdcard" for the app to find.
        ShadowEnvironment.addExternalDir("sdcard");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zalnonor", SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Main-looper tasks due within 3.2 s run here, so anything the splash posts with a delay
        // up to that time has started its activity before next() reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        return next(splash);
    }

    /** Creates the activity the given one started, as the system would, and brings it to the front. */
    static Activity next(Activity from) {
        // Unlike peek, this consumes the intent, so each started activity is built at most once.
        Intent started = shadowOf(from).getNextStartedActivity();
        // When nothing was started, the given activity is returned, so chained calls stop at the
        // current top.
        if (started == null) return from;
        try {
            Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume, as the system would
            // before showing it.
            return Robolectric.buildActivity(cls, started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks the view tree depth first, and a view that is not VISIBLE hides its whole subtree. A
     * WebView prints its last loaded URL, and a TextView with empty text prints nothing.
     */
    static void print(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) out.append("WebView: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("Text: ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void run() {
        // This advances one started activity past where launch() stops, for example from the main
        // screen to a wizard it opened.
        Activity top = next(launch());
        StringBuilder out = new StringBuilder("On top: " + top.getClass().getName() + '\n');
        print(top.getWindow().getDecorView(), out);
        if (ShadowToast.getLatestToast() != null) out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out.append("Dialog:\n"));
        System.out.print(out);
    }
}
