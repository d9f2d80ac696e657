/*
 * Tracks which team alerts a member has already seen and reacts to the first new one. A driver's
 * newly assigned trip goes straight to the home screen's incoming handler, and other alerts raise
 * a local notification when notifications are enabled and push is not registered. Seen keys are
 * kept per member in private preferences, and the notification channel is created in the
 * constructor, before any notification can be posted.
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
import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class TeamAlerts {
    private static final String CHANNEL = "dralevik-trips";
    private final TeamScreen team;
    private final MainActivity app;
    private final SharedPreferences preferences;
    private final NotificationManager notifications;

    TeamAlerts(TeamScreen team) {
        this.team = team;
        app = team.app;
        preferences = app.getSharedPreferences("dralevik_alerts", Context.MODE_PRIVATE);
        notifications = app.getSystemService(NotificationManager.class);
        NotificationChannel clientChannel = new NotificationChannel(CHANNEL, "Dralevik trip alerts",
                NotificationManager.IMPORTANCE_HIGH);
        clientChannel.enableVibration(true); clientChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notifications.createNotificationChannel(clientChannel);
    }

    void show() { app.inbox.show(false, 0); }

    void observe(List<JSONObject> alerts) { remember(team.memberKey(), alerts); }

    private void remember(String member, List<JSONObject> alerts) {
        // Each alert is keyed by id and time, so the same id with a new time counts as new. On the
        // first call for a member no set exists, so every alert is recorded and none counts as
        // unread.
        String seenKey = "seen:" + member; Set<String> previous = preferences.getStringSet(seenKey, null);
        Set<String> current = new HashSet<>(); JSONObject firstUnread = null;
        for (JSONObject alert : alerts) {
            String key = alert.optString("id") + "/" + alert.optString("time"); current.add(key);
            if (previous != null && !previous.contains(key) && firstUnread == null) firstUnread = alert;
        }
        // Old keys are merged only while fewer than 130 are stored; once that limit is reached the
        // set is replaced by the current alerts alone, which keeps it bounded.
        if (previous != null && previous.size() < 130) current.addAll(previous);
        preferences.edit().putStringSet(seenKey, current).apply();
        if (firstUnread == null) return;
        // An assigned trip for a driver never posts a notification; if its booking id fails
        // validation, nothing happens at all.
        if (team.drives() && "Assigned trip".equals(firstUnread.optString("title"))) {
            String bookingId = firstUnread.optString("bookingId");
            if (TeamTrips.validId(bookingId)) { team.home.incoming(bookingId); return; }
        } else if (notifications.areNotificationsEnabled() && !app.push.registered()) notifyUser(firstUnread);
    }

    private void notifyUser(JSONObject alert) {
        Intent open = new Intent(app, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("dralevik_trip", alert.optString("bookingId"))
                .putExtra("dralevik_alert_event", alert.optString("id"))
                .putExtra("dralevik_leave_request", alert.optString("requestId"));
        // Using the hash of the alert id as the request code gives each alert its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when a code repeats.
        PendingIntent target = PendingIntent.getActivity(app, alert.optString("id").hashCode(),
                open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(app, CHANNEL).setSmallIcon(R.drawable.dralevik_notification)
                .setContentTitle(alert.optString("title", "Dralevik trip update"))
                .setContentText("Open Dralevik to review your alerts.").setContentIntent(target)
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
        // From Android 13 on, the post is skipped silently when the notification permission is not
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        // The fixed id 1 makes each new alert replace the previous notification.
        notifications.notify(1, notification);
    }

}
