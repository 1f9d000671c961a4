package com.zalnonor;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashHandsOverToTheHomePage() {
        Activity top = AppStart.start();
        assertTrue(top instanceof MainActivity);
        WebView page = top.findViewById(2131457911);
        assertEquals("file:///android_asset/ui/index.html", shadowOf(page).getLastLoadedUrl());
    }
}
