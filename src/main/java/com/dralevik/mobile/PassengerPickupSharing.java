/*
 * Shares the passenger's live position with the server while a pickup screen is shown. A confirmed
 * toggle opens a session with a random id and posts a start action. It then listens to every
 * enabled location provider and posts the latest recent fix every 7 seconds, using a callback
 * posted on the screen view. The session field is the shared guard: each asynchronous reply checks
 * that it still matches the id it was sent with, and stop clears it, ends the server session and
 * unregisters the listener. MainActivity holds the instance in passengerSharing while active and
 * in pendingPassengerShare while a permission request is outstanding.
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.util.UUID;

final class PassengerPickupSharing implements LocationListener {
    /**
     * Request code passed to DeviceLocation.requestOnce when asking for location permission.
     */
    static final int PERMISSION = 584;

    final MainActivity app;
    final Runnable changed;
    final String path;
    final View screen;
    final LocationManager manager;
    /**
     * Kept as one instance so removeCallbacks in publish and stop can find and drop the pending
     * repost.
     */
    private final Runnable tick = this::publish;
    /**
     * Non-null exactly while sharing; each start gets a fresh UUID, so replies from an earlier
     * session can be told apart.
     */
    private String session;
    private Location fix;
    /**
     * sending is true while a point post is in flight, so two posts never overlap.
     */
    private boolean listening, sending;

    PassengerPickupSharing(MainActivity app, String path, View screen, Runnable changed) {
        this.app = app;
        this.path = path;
        this.screen = screen;
        this.changed = changed;
        manager = app.getSystemService(LocationManager.class);
    }

    boolean active() { return session != null; }

    void toggle() {
        if (active()) { stop(); return; }
        new AlertDialog.Builder(app).setTitle("Share your live location?")
            .setMessage("Your assigned driver can see this phone’s location until pickup or until you leave this screen.")
            .setPositiveButton("Share location", (d, which) -> {
                if (DeviceLocation.allowed(app)) { start(); return; }
                // Without permission the instance is parked for the permission result; if
                // requestOnce returns false the park is undone and the app settings page opens
                // instead.
                app.pendingPassengerShare = this;
                if (!DeviceLocation.requestOnce(app, PERMISSION)) {
                    app.pendingPassengerShare = null;
                    app.toast("Allow location in Android settings to share your position.");
                    app.open(DeviceLocation.appSettings(app));
                }
            }).setNegativeButton("Cancel", null).show();
    }

    void start() {
        // Quietly ignored when already sharing, when the screen has left its window or without
        // permission, so a late permission result cannot start sharing for a closed screen.
        if (active() || !screen.isAttachedToWindow() || !DeviceLocation.allowed(app)) return;
        if (!DeviceLocation.enabled(manager)) { app.toast("Turn on your phone’s location to share."); return; }
        String requested = UUID.randomUUID().toString();
        // Set before the network call so active() is already true and a second toggle stops rather
        // than starts twice.
        session = requested;
        app.passengerSharing = this;
        changed.run();
        // If the user stopped or restarted before the server answered, session no longer equals
        // requested, so that server session is revoked instead of listened to; an error ends
        // sharing only when it belongs to the current session.
        app.async(() -> app.api.post(path, DralevikApi.object("action", "passenger-share-start", "session", requested)),
            result -> { if (!requested.equals(session)) revoke(requested); else listen(); },
            error -> { if (requested.equals(session)) { stop(); app.toast(MainActivity.message(error)); } });
    }

    private void listen() {
        for (String provider : DeviceLocation.PROVIDERS) {
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                Location last = manager.getLastKnownLocation(provider);
                // A last-known fix is taken only if it is at most 30 seconds old and newer, by the
                // elapsed-realtime clock, than one taken from an earlier provider.
                if (DeviceLocation.recent(last, 30000L)
                        && (fix == null || last.getElapsedRealtimeNanos() > fix.getElapsedRealtimeNanos())) fix = last;
                // Updates every 5 seconds with no minimum distance, delivered on the main thread
                // where fix is read.
                manager.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper());
                listening = true;
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        // If no provider could be registered, sharing ends at once and stop revokes the server
        // session.
        if (!listening) { stop(); app.toast("Location unavailable. Check your phone’s location settings."); return; }
        publish();
    }

    private void publish() {
        if (!active()) return;
        // Copied so the posted body and the reply checks refer to this tick even if stop or a new
        // fix changes the fields before the reply.
        String current = session;
        Location shared = fix;
        // Nothing is sent while a previous point is in flight or the fix is over 30 seconds old;
        // the tick keeps running in both cases, so sending resumes once a fresh fix arrives.
        if (!sending && DeviceLocation.recent(shared, 30000L)) {
            sending = true;
            app.async(() -> app.api.post(path, DralevikApi.object("action", "passenger-share-point", "session", current,
                    "lat", shared.getLatitude(), "lng", shared.getLongitude(), "accuracy", shared.getAccuracy())),
                result -> { if (current.equals(session)) sending = false; },
                error -> { if (current.equals(session)) { stop(); app.toast(MainActivity.message(error)); } });
        }
        // Removing first keeps a single pending tick, since publish is called both from listen and
        // from the tick itself.
        screen.removeCallbacks(tick);
        screen.postDelayed(tick, 7000);
    }

    private void revoke(String expired) {
        app.async(() -> app.api.post(path, DralevikApi.object("action", "passenger-share-stop", "session", expired)),
            ok -> {}, error -> {});
    }

    void stop() {
        // The old id is read before clearing so the server learns which session ended; changed
        // runs only when a session was open, so repeated stop calls are quiet.
        String closing = session;
        session = null;
        fix = null;
        sending = false;
        screen.removeCallbacks(tick);
        if (listening) { manager.removeUpdates(this); listening = false; }
        if (app.passengerSharing == this) app.passengerSharing = null;
        if (app.pendingPassengerShare == this) app.pendingPassengerShare = null;
        if (closing != null) { revoke(closing); changed.run(); }
    }

    /**
     * Stale readings are dropped, so fix only moves to locations under 30 seconds old.
     */
    @Override public void onLocationChanged(Location current) { if (DeviceLocation.recent(current, 30000L)) fix = current; }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
