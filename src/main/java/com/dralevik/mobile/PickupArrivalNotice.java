/*
 * Raises a one-time heads-up notification when a customer's driver reaches the pickup, plays the
 * request sound for guest trips, and withdraws the notice. Per-trip state lives in
 * SharedPreferences keyed by trip id: the last arrival time already announced, an empty string
 * when announced without a time, or "closed" once dismissed, which blocks any later notice for
 * that trip. handled lets callers check that state before calling ring. ring and guestRing are
 * synchronized so their read-then-write of the stored time cannot interleave.
 */
package com.dralevik.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

final class PickupArrivalNotice {
    /**
     * Used both as the notification channel id and as the name of the preferences file holding
     * per-trip state.
     */
    static final String CHANNEL = "dralevik_pickup_arrivals";
    /**
     * Paired with the trip id as tag, so each trip has at most one notice.
     */
    private static final int NOTICE = 74;

    private PickupArrivalNotice() {}

    static boolean handled(Context context, String tripId, String arrivalTime) {
        String current = context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE).getString(tripId, null);
        // A null arrival time is compared as an empty string, matching how ring stores it.
        return current != null && (current.equals(arrivalTime == null ? "" : arrivalTime) || current.equals("closed"));
    }

    static synchronized void ring(Context context, String tripId, String arrivalTime, boolean enterprise) {
        if (!MainActivity.CUSTOMER || !TeamTrips.validId(tripId) || !PushAlerts.permissionGranted(context)) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Driver at pickup",
            NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/dralevik_trip_request"),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        channel.enableVibration(true);
        // No delay, 350 ms on, 160 ms off, 350 ms on.
        channel.setVibrationPattern(new long[]{0, 350, 160, 350});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
        // Re-read after creation because Android keeps the importance the user chose for an
        // existing channel; if they turned it off, nothing is recorded or shown.
        channel = manager.getNotificationChannel(CHANNEL);
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        SharedPreferences preferences = context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
        String previous = preferences.getString(tripId, null);
        String arrivedAt = arrivalTime == null ? "" : arrivalTime;
        // Skipped when the trip is closed, this time was already announced, or an already-seen
        // trip reports no time.
        if (previous != null && (previous.equals("closed") || previous.equals(arrivedAt) || arrivedAt.isEmpty())) return;
        // A trip first announced without a time gets its real time recorded silently: stored ""
        // then "T1" saves "T1" with no second alert, while a later "T2" alerts again.
        if (previous != null && previous.isEmpty()) { preferences.edit().putString(tripId, arrivedAt).apply(); return; }
        // Recorded before notifying, so repeat calls with the same time stop at the check above.
        preferences.edit().putString(tripId, arrivedAt).apply();
        Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("dralevik_trip", tripId)
                .putExtra("dralevik_corporate", enterprise);
        // The trip id's hash is the request code so each trip gets its own PendingIntent instead
        // of one whose extras FLAG_UPDATE_CURRENT would overwrite.
        PendingIntent page = PendingIntent.getActivity(context, tripId.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // A new arrival time replaces this trip's notice; it clears itself on tap or after 15
        // minutes (900,000 ms).
        manager.notify(tripId, NOTICE, new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.dralevik_notification).setContentTitle("Your driver has arrived")
            .setContentText("Open Dralevik for your pickup details.").setCategory(Notification.CATEGORY_EVENT)
            .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setTimeoutAfter(15 * 60000L)
            .setContentIntent(page).build());
    }

    static synchronized void guestRing(Context context, String tripId, String arrivalTime) {
        // Guests use a separate preferences file and no notification, only one play of the sound
        // per trip and arrival time.
        if (!TeamTrips.validId(tripId) || arrivalTime.isEmpty()) return;
        SharedPreferences preferences = context.getSharedPreferences("dralevik_guest_arrivals",
            Context.MODE_PRIVATE);
        if (arrivalTime.equals(preferences.getString(tripId, null))) return;
        preferences.edit().putString(tripId, arrivalTime).apply();
        // Lookup or playback failures are ignored; the time is already stored, so the sound is not
        // retried.
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                Uri.parse("android.resource://" + context.getPackageName() + "/raw/dralevik_trip_request"));
            if (ringtone != null) ringtone.play();
        } catch (RuntimeException ignored) {}
    }

    static void dismiss(Context context, String tripId) {
        if (!TeamTrips.validId(tripId)) return;
        SharedPreferences preferences = context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
        if ("closed".equals(preferences.getString(tripId, null))) return;
        // Marking "closed" makes handled true and ring return for this trip from then on; an
        // already closed trip skips the cancel.
        preferences.edit().putString(tripId, "closed").apply();
        context.getSystemService(NotificationManager.class).cancel(tripId, NOTICE);
    }
}
