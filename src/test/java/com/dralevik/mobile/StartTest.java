/*
 * Robolectric tests of the first launch: the chooser is the bundled business page loaded into a
 * WebView, its links open each workspace's sign-in, and Back on it finishes the activity.
 */
package com.dralevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test public void firstStartShowsTheWorkspaceChooserWhoseLinksOpenEachSignIn() {
        launch();
        WebView chooser = find(WebView.class, null);
        assertEquals("file:///android_asset/business/index.html", shadowOf(chooser).getLastLoadedUrl());
        follow("https://www.dralevik.com/account/?app=corporate");
        assertTrue(texts().toString(), texts().contains("Corporate sign-in"));
        assertTrue(texts().contains("Switch workspace"));
        // Switch workspace brings the chooser back, so its other link can be followed in the same
        // run.
        tap("Switch workspace");
        follow("https://www.dralevik.com/travel-agent/");
        assertTrue(texts().toString(), texts().contains("Travel agent sign-in"));
    }

    @Test public void backOnTheChooserLeavesTheApp() {
        launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
