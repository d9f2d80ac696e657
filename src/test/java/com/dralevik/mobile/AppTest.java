/*
 * Base harness that runs the app's main activity under Robolectric against the in-process stub API
 * server and drives it as a user would. The server starts once per test class. launch() builds and
 * focuses the activity, and every launch, tap and follow ends in settle(), which pumps the main
 * looper until the activity's worker pools are idle. Views are found by shown text, an EditText's
 * hint or a content description, searching only shown views depth-first in layout order. Tests
 * read the screen with texts() and use waitFor() where timers or place searches must run before a
 * text appears.
 */
package com.dralevik.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import stubserver.ApiServer;

/** Runs MainActivity as a launcher tap does, against the replacement server in stubs/server. */
@RunWith(RobolectricTestRunner.class)
// The replacement server runs in the test's JVM on the JDK's own TLS, which Conscrypt would displace.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    /**
     * Static and shared by every test of a class; started before the first test and never stopped
     * here.
     */
    static ApiServer server;
    /**
     * Both are set by launch(); until then settle(), texts() and find() have no activity to work
     * on.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass public static void startServer() throws Exception { server = ApiServer.start(); }

    MainActivity launch() { return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    /**
     * The password tests sign in with; a test that resets a password sets it back to this value so
     * that later sign-ins still succeed.
     */
    static final String PASSWORD = "kerala-cabs-2026";

    MainActivity launch(Intent intent) {
        // An existing "AndroidKeyStore" provider is removed first because Security.addProvider
        // ignores a provider whose name is already installed.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
        // Names the app's package and activity explicitly, so the intent resolves as the
        // launcher's own would.
        intent.setClassName("com.dralevik.cabs.business", MainActivity.class.getName());
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The started window takes focus, as on a phone.
        controller.windowFocusChanged(true);
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs the main looper until the activity's worker pools are idle and nothing is queued. */
    void settle() {
        // Gives up after 20 seconds; quiet holds the time idleness was first seen, and 0 means the
        // app is not currently idle.
        long end = System.currentTimeMillis() + 20000, quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // A task just handed to a new pool thread counts neither as active nor as queued until that
            // thread runs it, so the app counts as idle only once it has stayed idle for 20 ms.
            if (!(idle("workers") && idle("mapWorkers") && shadowOf(Looper.getMainLooper()).isIdle())) quiet = 0;
            else if (quiet == 0) quiet = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quiet >= 20) {
                // One more pass after the quiet period runs anything posted at its very end.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            // Polls every 5 ms, so the 20 ms quiet check spans about four polls.
            try { Thread.sleep(5); } catch (InterruptedException error) { throw new IllegalStateException(error); }
        }
        fail("The app was still busy after 20 seconds.");
    }

    /**
     * Reads a private executor field of MainActivity by name; a missing field becomes an
     * IllegalStateException.
     */
    private boolean idle(String name) {
        try {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(activity);
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Every text shown on the screen, in layout order. */
    List<String> texts() {
        List<String> result = new ArrayList<>();
        // Starts at the decor view; isShown prunes hidden subtrees, so texts on hidden pages never
        // appear.
        collect(activity.getWindow().getDecorView(), result, View::isShown);
        return result;
    }

    private static void collect(View view, List<String> out, java.util.function.Predicate<View> keep) {
        if (!keep.test(view)) return;
        if (view instanceof TextView) {
            // An EditText contributes its hint, not its content, so fields are listed by their
            // labels and typed values never appear in texts().
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, keep);
    }

    <T extends View> T find(Class<T> type, String text) {
        // The first match in depth-first layout order wins; the failure message lists everything
        // shown.
        T found = search(activity.getWindow().getDecorView(), type, text);
        assertNotNull("No " + type.getSimpleName() + " \"" + text + "\" on screen: " + texts(), found);
        return found;
    }

    static <T extends View> T search(View view, Class<T> type, String text) {
        if (!view.isShown()) return null;
        if (type.isInstance(view)) {
            // A null text matches the first shown view of the type.
            if (text == null) return type.cast(view);
            if (view instanceof TextView) {
                CharSequence shown = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
                if (shown != null && text.equals(shown.toString())) return type.cast(view);
            }
            if (text.equals(String.valueOf(view.getContentDescription()))) return type.cast(view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = search(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the view showing text (a button, a tab or a row) and waits for the app. */
    void tap(String text) {
        // The matched view is often a label inside a row, so the loop climbs to the nearest
        // clickable ancestor and clicks that.
        View view = find(View.class, text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Types into the field whose hint is hint. */
    void type(String hint, String value) {
        find(EditText.class, hint).setText(value);
    }

    /** Chooses a workspace on the chooser and signs in with the identifier and password. */
    void signIn(String workspaceLink, String identifier, String password) {
        launch();
        follow(workspaceLink);
        type("Email or mobile number", identifier);
        type("Password", password);
        tap("Sign in");
    }

    /** Follows a link on the workspace chooser page as a tap on it does. */
    void follow(String url) {
        WebView page = find(WebView.class, null);
        // Calls the client's override directly with a main-frame GET that carries a gesture, as a
        // user's tap does; the return value is ignored, so the app has to act on the link inside
        // the override.
        page.getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        settle();
    }

    /** Lets the app's timers and place searches run until a text starting with prefix shows. */
    String waitFor(String prefix) {
        // Up to 100 rounds, each settling, checking, moving the main looper's clock on 100 ms and
        // sleeping 20 ms, so about 10 seconds of app time pass before the test fails.
        for (int i = 0; i < 100; i++) {
            settle();
            for (String text : texts()) if (text.startsWith(prefix)) return text;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new IllegalStateException(error); }
        }
        fail("\"" + prefix + "\" never showed: " + texts());
        // Not reached after fail(), but the method needs a return.
        return null;
    }

    /** Opens a place row of the planner, types the search and taps the suggestion. */
    void choosePlace(String row, String search, String suggestion) {
        tap(row);
        type("Address, landmark or coordinates", search);
        waitFor(suggestion);
        tap(suggestion);
        // The place page has closed once the planner's Search cabs button shows again.
        waitFor("Search cabs");
    }
}
