/*
 * Tests the app's start: the splash hands over to MainActivity, which loads the bundled HTML home
 * page in its WebView and, on a fresh device, opens the wizard next. A tap on the splash skips it
 * at once. The launch toast shows on the first resume only.
 */
package com.zalnonor;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.lorvolin.falloutdroid.Entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOverToTheHomePageWhichOpensTheWizardOnAFreshDevice() {
        Activity top = AppStart.launch();
        assertTrue(top instanceof MainActivity);
        // The home page's WebView, found by its resource id.
        WebView page = top.findViewById(2131457911);
        assertEquals("file:///android_asset/ui/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(AppStart.next(top) instanceof OnboardingActivity);
    }

    @Test
    public void aTapSkipsTheSplash() {
        // An external storage folder is registered before the splash starts.
        ShadowEnvironment.addExternalDir("sdcard");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void resumeShowsItsToastOnce() {
        // A new process: the once-per-process flags start unset.
        ReflectionHelpers.setStaticField(Entry.class, "toastShown", false);
        ActivityController<? extends Activity> main =
                Robolectric.buildActivity(MainActivity.class);
        ShadowEnvironment.addExternalDir("sdcard");
        main.setup();
        assertEquals("MODDER.EXAMPLE", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A later pause and resume shows no toast, because the flag stays set.
        main.pause().resume();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
