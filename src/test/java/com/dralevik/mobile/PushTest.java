/*
 * Robolectric tests of push alerts against the stub server's Push module, whose installs are keyed
 * by the installation id the app keeps under "device" in its "dralevik_push" preferences. Signing
 * in with POST_NOTIFICATIONS granted registers that installation, and signing out disables it; a
 * missing androidPush config or a denied prompt leaves the id empty. Data messages go straight to
 * a new DralevikPushService, and the tests check which of them become notifications and which
 * screen a tap on one opens.
 */
package com.dralevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Push;

public class PushTest extends AppTest {
    private static final String AGENT = "https://www.dralevik.com/travel-agent/";

    private void allowNotifications() {
        // Grants the permission on the application's shadow before sign-in, so the app finds it
        // already held; the prompt test leaves this out so that a request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private String installation() {
        return activity.getSharedPreferences("dralevik_push", Context.MODE_PRIVATE).getString("device", "");
    }

    private JSONObject install() { return server.module(Push.class).installs.get(installation()); }

    private Map<String, String> message(String event, String workspace) {
        Map<String, String> data = new HashMap<>();
        // Every field matches the signed-in device, the business audience and the agent workspace;
        // tests change one field to make a message that must be dropped, and event identifies the
        // message for the repeat check.
        data.put("audience", "business"); data.put("workspace", workspace); data.put("installation", installation());
        data.put("event", event); data.put("type", "business-booking"); data.put("title", "Booking confirmed"); data.put("body", "Your cab is booked.");
        return data;
    }

    private void push(Map<String, String> data) {
        // setupService builds and creates a new service for every push, so whatever must hold
        // across pushes, such as the events already shown, outlives a single service instance.
        Robolectric.setupService(DralevikPushService.class).onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() { return activity.getSystemService(NotificationManager.class); }

    @Test public void signedInInstallRegistersAndSignOutUnregistersIt() throws Exception {
        allowNotifications();
        signIn(AGENT, "meera@keralatrips.example", PASSWORD);
        JSONObject install = install();
        assertEquals("agent", install.getString("workspace"));
        assertEquals("business", install.getString("audience"));
        assertTrue(install.getBoolean("enabled"));
        tap("Account");
        tap("Notifications");
        assertTrue(texts().toString(), texts().contains("Phone alerts are on. Sound and vibration follow Android settings."));
        // The id is read before sign-out, so the lookup afterwards doesn't depend on what sign-out
        // leaves in the preferences.
        String id = installation();
        tap("Account");
        tap("Sign out");
        assertFalse(server.module(Push.class).installs.get(id).getBoolean("enabled"));
    }

    @Test public void aRenewedTokenIsRegisteredAgain() throws Exception {
        allowNotifications();
        signIn(AGENT, "meera@keralatrips.example", PASSWORD);
        // A new token given to a fresh service must reach the server for the same installation,
        // replacing the token registered at sign-in.
        Robolectric.setupService(DralevikPushService.class).onNewToken("renewed-token");
        assertEquals("renewed-token", install().getString("token"));
    }

    @Test public void withoutAPushConfigNothingRegisters() throws Exception {
        JSONObject config = server.module(stubserver.Accounts.class).config;
        // The config is shared server state, so it is put back in finally even when an assertion
        // fails.
        Object push = config.remove("androidPush");
        try {
            allowNotifications();
            signIn(AGENT, "meera@keralatrips.example", PASSWORD);
            assertEquals("", installation());
            tap("Account");
            tap("Notifications");
            assertTrue(texts().toString(), texts().contains("Trip updates are available here. Phone alerts are awaiting connection."));
        } finally {
            config.put("androidPush", push);
        }
    }

    @Test public void thePermissionPromptIsAskedOnlyOnce() {
        signIn(AGENT, "meera@keralatrips.example", PASSWORD);
        // No permission was granted, so sign-in asks for POST_NOTIFICATIONS; the request object is
        // kept so it can be compared by identity later.
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(PushAlerts.PERMISSION, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { PackageManager.PERMISSION_DENIED });
        settle();
        assertEquals("", installation());
        // Pause, resume and regained focus are the points where the app could ask again;
        // assertSame below proves that no new request was made.
        controller.pause().resume();
        activity.onWindowFocusChanged(true);
        settle();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test public void aPushedBookingBecomesANotificationWhoseTapOpensBookings() {
        allowNotifications();
        signIn(AGENT, "meera@keralatrips.example", PASSWORD);
        push(message("booking-1", "agent"));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Booking confirmed", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        // Leaving for Account first means the Bookings tab can only be selected by the replayed
        // intent.
        tap("Account");
        controller.newIntent(opened);
        settle();
        assertTrue(find(android.view.View.class, "Bookings").isSelected());
    }

    @Test public void pushesForAnotherAudienceWorkspaceOrInstallAndRepeatsAreDropped() {
        allowNotifications();
        signIn(AGENT, "meera@keralatrips.example", PASSWORD);
        Map<String, String> audience = message("booking-2", "agent");
        audience.put("audience", "customer");
        push(audience);
        push(message("booking-3", "corporate"));
        Map<String, String> other = message("booking-4", "agent");
        other.put("installation", "00000000-0000-0000-0000-000000000000");
        push(other);
        assertEquals(0, shadowOf(notifications()).size());
        push(message("booking-5", "agent"));
        // Clearing the shown notification makes the check meaningful: the second booking-5 must be
        // dropped as a repeat, not merely replace the one already shown.
        notifications().cancelAll();
        push(message("booking-5", "agent"));
        assertEquals(0, shadowOf(notifications()).size());
    }
}
