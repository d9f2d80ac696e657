/*
 * Sets up Firebase Cloud Messaging from a server-provided config, registers this device's token
 * with the backend, and turns incoming data messages into Android notifications. The instance
 * side, tied to MainActivity, asks for the notification permission once (remembered in
 * preferences) and then refresh fetches "config", configures FirebaseApp, gets a token and posts
 * it together with a stable installation id. The static methods restore, renew and receive work
 * from any Context and share the "dralevik_push" preferences with the instance: the saved config,
 * the installation id, the registered flag and a list of recent event ids. receive filters
 * messages by audience, workspace, installation id and id formats, drops repeats, and either hands
 * off to a ring helper or posts a notification on one high-importance channel.
 */
package com.dralevik.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class PushAlerts {
    /**
     * Request code passed to requestPermissions; permission() ignores results carrying any other
     * code.
     */
    static final int PERMISSION = 319;
    static final String CHANNEL = "dralevik-trips", EVENT_EXTRA = "dralevik_alert_event";
    static final String TRIP_EXTRA = "dralevik_trip", CORPORATE_EXTRA = "dralevik_corporate";
    static final String LEAVE_EXTRA = "dralevik_leave_request";
    /**
     * Keys in the "dralevik_push" preferences; DEVICE holds the install id sent as installationId,
     * created once and reused across registrations.
     */
    private static final String CONFIG = "firebase_config", DEVICE = "device", REGISTERED = "registered", PERMISSION_ASKED = "notification_permission_asked";
    /**
     * Newline-separated event ids, newest first, which receive checks to drop repeated messages;
     * clear removes it.
     */
    private static final String RECENT_EVENTS = "recent_push_events";
    private final MainActivity app;
    /**
     * askingPermission stays true while the system dialog is pending, so repeated enable calls
     * return early; checking blocks a second refresh until finish runs.
     */
    private boolean askingPermission, checking;
    /**
     * Incremented by clear; each async callback in refresh compares it with the value captured at
     * the start and does nothing on mismatch, so a run begun before logout cannot write
     * registration state afterwards.
     */
    private int generation;
    /**
     * elapsedRealtime of the last refresh that passed the early checks; 0 means none yet, which
     * bypasses the one-minute throttle.
     */
    private long lastCheck;
    /**
     * Callback supplied by enable, run once by permission or finish and then cleared.
     */
    private Runnable changed;

    /**
     * Creating a channel whose id already exists does not reset the sound or importance the user
     * chose, so calling this on every construction is harmless.
     */
    PushAlerts(MainActivity app) {
        this.app = app;
        createChannel(app);
        if (!MainActivity.CUSTOMER && !MainActivity.OFFICE) DriverOfferNotice.channel(app);
    }

    /**
     * Re-applies the config stored by configure, so Firebase is initialised without waiting for
     * refresh to fetch it; nothing stored means nothing to do, and bad JSON or init errors are
     * swallowed.
     */
    static void restore(Context context) {
        String config = settings(context).getString(CONFIG, "");
        if (config.isEmpty()) return;
        try { configure(context, new JSONObject(config)); } catch (Exception ignored) {}
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("dralevik_push", Context.MODE_PRIVATE);
    }

    /**
     * getString throws when any of the four keys is missing, and callers catch that. If the
     * default FirebaseApp already has equal options nothing changes; otherwise the old app is
     * deleted, a new default app is initialised and the JSON is stored for restore. synchronized
     * keeps the check, delete and initialise steps from interleaving across threads.
     */
    private static synchronized void configure(Context context, JSONObject config) throws Exception {
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(config.getString("apiKey")).setApplicationId(config.getString("appId"))
                .setProjectId(config.getString("projectId")).setGcmSenderId(config.getString("senderId")).build();
        FirebaseApp current = null;
        // getInstance throws IllegalStateException when no default app has been initialised yet.
        try { current = FirebaseApp.getInstance(); } catch (IllegalStateException ignored) {}
        if (current != null && current.getOptions().equals(options)) return;
        if (current != null) current.delete();
        FirebaseApp.initializeApp(context.getApplicationContext(), options);
        settings(context).edit().putString(CONFIG, config.toString()).apply();
    }

    private static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Dralevik trip alerts", NotificationManager.IMPORTANCE_HIGH);
        // Only the customer build gets the custom request sound; the other builds keep the
        // channel's default sound.
        if (MainActivity.CUSTOMER) channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/dralevik_trip_request"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static boolean permissionGranted(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // From Android 13 (TIRAMISU) the POST_NOTIFICATIONS runtime permission is also required;
        // below that the app-level switch alone decides.
        return manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    private static String endpoint() { return MainActivity.CUSTOMER ? "customer/push-device" : "mobile/push-device"; }

    /**
     * Business builds add the workspace so the server can scope the device to it.
     */
    private static JSONObject registration(String installation, String token, String workspace) {
        return MainActivity.BUSINESS
                ? DralevikApi.object("installationId", installation, "token", token, "workspace", workspace)
                : DralevikApi.object("installationId", installation, "token", token);
    }

    /**
     * A stored true is not enough: if the user later revokes notifications, this returns false
     * without touching preferences.
     */
    boolean registered() {
        return settings(app).getBoolean(REGISTERED, false) && permissionGranted(app);
    }

    void control(LinearLayout root, Runnable refresh) {
        if (!permissionGranted(app)) app.ui.add(root, app.ui.button("Enable phone alerts", true, () -> enable(refresh)), 8);
        else if (registered()) app.ui.line(root, "Phone alerts are on. Sound and vibration follow Android settings.");
        else app.ui.line(root, "Trip updates are available here. Phone alerts are awaiting connection.");
    }

    /**
     * If the one-time runtime prompt was issued, permission() will later refresh and run the
     * callback; otherwise the user is sent to system settings instead.
     */
    void enable(Runnable refresh) {
        changed = refresh;
        if (requestPermissionOnce()) return;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // Notifications are on for the app but this channel was switched off: open the channel's own settings.
        boolean muted = manager.areNotificationsEnabled() && channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        // For example, app alerts on but channel importance NONE opens the channel page; app
        // alerts off opens the app's notification page.
        Intent intent = new Intent(muted ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS : Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName());
        if (muted) intent.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL);
        app.open(intent);
    }

    /**
     * Returns true only when a dialog is pending or was just requested. The asked flag is stored
     * before the rationale check, so a case needing a rationale also counts as asked and later
     * calls fall through to settings.
     */
    boolean requestPermissionOnce() {
        if (askingPermission) return true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return false;
        SharedPreferences settings = settings(app);
        if (settings.getBoolean(PERMISSION_ASKED, false)) return false;
        settings.edit().putBoolean(PERMISSION_ASKED, true).apply();
        if (app.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) return false;
        askingPermission = true;
        app.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, PERMISSION);
        return true;
    }

    /**
     * Permission result handler: clears the pending flag, forces a registration attempt and runs
     * the stored callback.
     */
    void permission(int request) {
        if (request != PERMISSION) return;
        askingPermission = false;
        refresh(true);
        Runnable run = changed; changed = null;
        if (run != null) run.run();
    }

    /**
     * Needs a session, granted notifications and no run in progress; business builds also need a
     * selected workspace.
     */
    void refresh(boolean force) {
        if (!app.api.hasSession() || !permissionGranted(app) || checking) return;
        String workspace = MainActivity.BUSINESS ? BusinessScreen.workspace(app) : "";
        if (MainActivity.BUSINESS && workspace.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        // Without force, at most one check per 60000 ms (one minute).
        if (!force && lastCheck != 0 && now - lastCheck < 60000) return;
        lastCheck = now;
        long age = System.currentTimeMillis() - settings(app).getLong("registered_at", 0);
        // Without force, a registration younger than 43200000 ms (12 hours) is kept; a negative
        // age from a clock moved backwards forces re-registration.
        if (!force && registered() && age >= 0 && age < 43200000) return;
        checking = true;
        int run = generation;
        // Chain: fetch config, configure Firebase, fetch the token, post it; every failure path
        // ends in finish(false).
        app.async(() -> app.api.get("config"), response -> {
            if (run != generation) return;
            JSONObject push = response.optJSONObject("androidPush");
            // A config without androidPush means push is not offered, so the device is marked
            // unregistered.
            if (push == null) { settings(app).edit().putBoolean(REGISTERED, false).apply(); finish(false); return; }
            try {
                configure(app, push);
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    if (run != generation) return;
                    if (!task.isSuccessful() || !app.api.hasSession() || !permissionGranted(app)) { finish(false); return; }
                    SharedPreferences settings = settings(app);
                    String installation = settings.getString(DEVICE, "");
                    // The installation id is created on first registration and reused afterwards
                    // until clear removes it.
                    if (installation.isEmpty()) installation = UUID.randomUUID().toString();
                    settings.edit().putString(DEVICE, installation).apply();
                    // Copied into an effectively final variable for the lambda.
                    String currentInstallation = installation;
                    app.async(() -> app.api.post(endpoint(), registration(currentInstallation, task.getResult(), workspace)), saved -> {
                        if (run != generation) return;
                        // registered_at is stored even when the server answers false;
                        // finish(false) then clears the flag so later refreshes retry.
                        settings.edit().putBoolean(REGISTERED, saved.optBoolean("registered")).putLong("registered_at", System.currentTimeMillis()).apply();
                        finish(saved.optBoolean("registered"));
                    }, ignored -> { if (run == generation) finish(false); });
                });
            } catch (Exception ignored) { finish(false); }
        }, ignored -> { if (run == generation) finish(false); });
    }

    /**
     * Ends a refresh run: unblocks the next one, clears REGISTERED on failure so registered()
     * reports false, and runs the pending callback.
     */
    private void finish(boolean ready) {
        checking = false;
        if (!ready) settings(app).edit().putBoolean(REGISTERED, false).apply();
        Runnable run = changed; changed = null;
        if (run != null) run.run();
    }

    /**
     * Invalidates in-flight runs, forgets the installation id, recent events and driver-request
     * data, and removes shown notifications; the Firebase config and the permission-asked flag
     * remain. Returns the old id so the caller can pass it to unregister.
     */
    String clear() {
        generation++; checking = false; lastCheck = 0; changed = null;
        SharedPreferences settings = settings(app);
        String installation = settings.getString(DEVICE, "");
        settings.edit().remove(DEVICE).remove(REGISTERED).remove(RECENT_EVENTS).apply();
        app.getSharedPreferences("dralevik_driver_requests", Context.MODE_PRIVATE).edit().clear().apply();
        app.getSystemService(NotificationManager.class).cancelAll();
        return installation;
    }

    void unregister(String installation) {
        // No stored id means nothing was registered, so there is nothing to disable; request
        // errors are ignored.
        if (installation.isEmpty()) return;
        try { app.api.post(endpoint(), DralevikApi.object("installationId", installation, "enabled", false)); } catch (Exception ignored) {}
    }

    /**
     * Re-posts a refreshed token only for a device that registered before (stored id), with
     * permission and a session; business builds skip it until a workspace is chosen.
     */
    static void renew(Context context, String token) {
        if (!permissionGranted(context)) return;
        SharedPreferences settings = settings(context);
        String installation = settings.getString(DEVICE, "");
        if (installation.isEmpty()) return;
        DralevikApi api = new DralevikApi(context);
        if (!api.hasSession()) return;
        try {
            String workspace = MainActivity.BUSINESS ? BusinessScreen.workspace(context) : "";
            if (!MainActivity.BUSINESS || !workspace.isEmpty()) api.post(endpoint(), registration(installation, token, workspace));
        } catch (Exception ignored) {}
    }

    static void receive(Context context, Map<String, String> data) {
        // Messages for another app audience, or arriving while notifications are off, are dropped.
        if (!MainActivity.PUSH_AUDIENCE.equals(data.get("audience")) || !permissionGranted(context)) return;
        if (MainActivity.BUSINESS) {
            String workspace = BusinessScreen.workspace(context);
            if (workspace.isEmpty() || !workspace.equals(data.get("workspace"))) return;
        }
        SharedPreferences settings = settings(context);
        String installation = settings.getString(DEVICE, "");
        // The installation must match this device's current id, so messages addressed to an id
        // removed by clear are ignored.
        if (installation.isEmpty() || !installation.equals(data.get("installation")) || !new DralevikApi(context).hasSession()) return;
        String event = data.get("event"), trip = data.get("trip");
        boolean driverLeave = !MainActivity.CUSTOMER && "driver-leave".equals(data.get("type"));
        // A corporate company statement for a customer, which carries an empty trip.
        boolean companyPayment = MainActivity.CUSTOMER && "company-statement".equals(data.get("type")) && "1".equals(data.get("corporate")) && "".equals(trip);
        // Because && binds tighter than ||, the parenthesis holds two alternatives: a company
        // statement whose event matches the billing-company pattern ending in a yyyy-mm-dd date,
        // or a valid trip id whose event starts with "billing-agency-<trip>-" and uses only
        // lowercase letters, digits and hyphens.
        boolean agencyPayment = MainActivity.CUSTOMER && trip != null && event != null && event.length() <= 160 && (companyPayment
                && event.matches("billing-company-[a-f0-9-]+-(?:all|[a-f0-9-]+)-[0-9]{4}-[0-9]{2}-[0-9]{2}")
                || TeamTrips.validId(trip) && event.startsWith("billing-agency-" + trip + "-") && event.matches("[a-z0-9-]+"));
        // A 64-character lowercase hex event id, accepted for customers in place of a trip-style
        // id.
        boolean paymentCard = MainActivity.CUSTOMER && event != null && event.matches("[0-9a-f]{64}");
        // Business builds accept 1-160 lowercase letters, digits or hyphens with one of two
        // message types; other builds need both fields, an event that is a valid id or one of the
        // billing forms, and a trip that is valid, a company statement, or empty for a driver
        // leave message.
        if (MainActivity.BUSINESS) {
            String type = data.get("type");
            if (event == null || !event.matches("[a-z0-9-]{1,160}") || !("business-booking".equals(type) || "company-statement".equals(type))) return;
        } else if (event == null || trip == null || (!TeamTrips.validId(event) && !paymentCard && !agencyPayment)
                || (!TeamTrips.validId(trip) && !companyPayment && !(driverLeave && trip.isEmpty()))) return;
        // Drop events already shown; keep the newest 30 event ids.
        String[] recent = settings.getString(RECENT_EVENTS, "").split("\n");
        // Any earlier copy of this event id stops processing, so a repeated delivery alerts only
        // once.
        for (String previous : recent) if (previous.equals(event)) return;
        StringBuilder builder = new StringBuilder(event);
        // The new id plus at most 29 older ones: with 30 stored, index 29 (the oldest) is dropped.
        // Blank entries, such as the single "" from splitting an empty list, are skipped.
        for (int i = 0; i < Math.min(recent.length, 29); i++) if (!recent[i].isEmpty()) builder.append('\n').append(recent[i]);
        settings.edit().putString(RECENT_EVENTS, builder.toString()).apply();
        // Customer pickup arrivals are rung by PickupArrivalNotice rather than posted as a regular
        // notification.
        if (MainActivity.CUSTOMER && !MainActivity.BUSINESS && "pickup-arrival".equals(data.get("type"))) {
            PickupArrivalNotice.ring(context, trip, data.get("arrivedAt"), "1".equals(data.get("corporate")));
            return;
        }
        // receive is static and may run without an instance, so the channel is ensured here too.
        createChannel(context);
        // CLEAR_TOP with SINGLE_TOP delivers the extras to an existing MainActivity instead of
        // stacking a new one.
        Intent opened = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A removed assignment opens without a trip, since that trip no longer belongs to the
        // driver.
        if (MainActivity.BUSINESS) opened.putExtra(TRIP_EXTRA, "");
        else opened.putExtra(TRIP_EXTRA, ("Trip assignment removed".equals(data.get("title"))) ? "" : trip)
                .putExtra(CORPORATE_EXTRA, "1".equals(data.get("corporate"))).putExtra(EVENT_EXTRA, event)
                .putExtra(LEAVE_EXTRA, driverLeave ? data.get("request") : null);
        // The event's hash is the request code, so distinct events normally keep separate intents;
        // FLAG_UPDATE_CURRENT refreshes the extras when the codes collide.
        PendingIntent pending = PendingIntent.getActivity(context, event.hashCode(), opened, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Driver offers are rung by DriverOfferNotice and reported to MainActivity instead of
        // being posted here.
        if (!MainActivity.CUSTOMER && !MainActivity.OFFICE && "driver-offer".equals(data.get("type"))) {
            DriverOfferNotice.ring(context, trip, data.get("assignedAt"));
            MainActivity.receivedDriverOffer(trip);
            return;
        }
        // A cancelled or unassigned trip also withdraws any pending offer alert for it.
        if (!MainActivity.BUSINESS && ("Trip assignment removed".equals(data.get("title")) || "Trip cancelled".equals(data.get("title")))) DriverOfferNotice.cancel(context, trip);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.dralevik_notification).setContentTitle(data.getOrDefault("title", "Dralevik trip alert"))
                .setContentText(data.getOrDefault("body", "Open Dralevik to see your trip update."))
                .setStyle(new Notification.BigTextStyle().bigText(data.getOrDefault("body", "Open Dralevik to see your trip update.")))
                .setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_EVENT)
                .setOnlyAlertOnce(true).setContentIntent(pending).setAutoCancel(true).build();
        // Tagging by event id means distinct events stack, while a re-notify with the same id
        // replaces the earlier one.
        context.getSystemService(NotificationManager.class).notify(event, 1, notification);
    }
}
