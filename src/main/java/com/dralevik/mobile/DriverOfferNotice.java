/*
 * Shows a ringing, high-priority notification for a new trip offer and removes it again. `ring`
 * checks its inputs and the notification permission, then registers the channel through `channel`.
 * It skips an offer already stored for that trip, saves the new one, and posts a notification
 * whose tap opens `MainActivity` with the trip id. `cancel` removes that notification, using the
 * same trip tag and id 72 that `ring` posts under.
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
import android.net.Uri;

final class DriverOfferNotice {
    static final String CHANNEL = "dralevik_driver_requests_v1";
    static final String EXTRA = "dralevik_driver_request";

    private DriverOfferNotice() {
    }

    /**
     * Android keeps a channel's sound and vibration from its first creation, so repeating this
     * call on every ring only ensures the channel exists.
     */
    static void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Incoming trip requests", NotificationManager.IMPORTANCE_HIGH);
        Uri ring = Uri.parse("android.resource://" + context.getPackageName() + "/raw/dralevik_trip_request");
        AudioAttributes audio = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
        channel.setSound(ring, audio);
        channel.enableVibration(true);
        // The pattern alternates off and on in milliseconds: no delay, then three 350 ms buzzes
        // separated by 160 ms and 600 ms pauses.
        channel.setVibrationPattern(new long[]{0, 350, 160, 350, 600, 350});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static synchronized void ring(Context context, String trip, String offer) {
        if (!TeamTrips.validId(trip) || offer == null || offer.isEmpty() || !PushAlerts.permissionGranted(context)) return;
        channel(context);
        SharedPreferences store = context.getSharedPreferences("dralevik_driver_requests", Context.MODE_PRIVATE);
        // The last offer per trip is kept in preferences, so the same offer rings once, while a
        // different offer for that trip rings again. The method is synchronized, so this check and
        // the store below act as one step within the process.
        if (offer.equals(store.getString(trip, ""))) return;
        store.edit().putString(trip, offer).apply();
        Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("dralevik_trip", trip).putExtra(EXTRA, true);
        // The request code comes from the trip id, so each trip gets its own pending intent, and
        // `FLAG_UPDATE_CURRENT` refreshes its extras.
        PendingIntent tap = PendingIntent.getActivity(context, trip.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notice clears itself after 60 seconds or when tapped, and the "Review trip" action
        // fires the same intent as a tap.
        Notification notice = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.dralevik_notification).setContentTitle("New trip request")
                .setContentText("Open your trip map to review and accept.")
                .setCategory(Notification.CATEGORY_EVENT).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(tap).setOnlyAlertOnce(false).setTimeoutAfter(60_000).setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null, "Review trip", tap).build()).build();
        context.getSystemService(NotificationManager.class).notify(trip, 72, notice);
    }

    static void cancel(Context context, String trip) {
        context.getSystemService(NotificationManager.class).cancel(trip, 72);
    }
}
