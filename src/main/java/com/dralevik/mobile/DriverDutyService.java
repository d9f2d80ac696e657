/*
 * Runs driver duty as a foreground service that requests location updates from every enabled
 * provider, at most every 5 s, and forwards each fix on the main thread to
 * MainActivity.driverLocationChanged. Duty state (the member, onDuty and the running instance)
 * lives in static fields updated by start, stop and the service lifecycle. Each change observers
 * should see is announced by posting the observer list to the main looper.
 */
package com.dralevik.mobile;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a driver on duty: a foreground service that listens for location fixes and hands them to
 * MainActivity. Its state is static, so screens can read it without binding.
 */
public final class DriverDutyService extends Service implements LocationListener {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Observers run on the main thread from a copy, so one may remove itself while running.
     */
    private static final List<Runnable> observers = new ArrayList<>();
    private static String member = "";
    private static boolean onDuty;
    private static DriverDutyService running;

    /** The member the service was started for; "" when none. */
    static String member() { return member; }

    /** True once the service runs and location updates are coming in. */
    static boolean onDuty() { return onDuty; }

    static void start(Context context, String memberKey) {
        member = memberKey;
        // onDuty stays false until onStartCommand has registered a listener.
        onDuty = false;
        changed();
        context.startForegroundService(new Intent(context, DriverDutyService.class));
    }

    static void stop() { stop(false); }

    /** Ends duty; a stop that the member chose tells the observers at once. */
    static void stop(boolean chosen) {
        member = "";
        onDuty = false;
        // onDuty was cleared above, so the onDestroy this stopSelf leads to skips its own
        // announcement; only a chosen stop notifies.
        if (running != null) running.stopSelf();
        if (chosen) changed();
    }

    static void observe(Runnable observer) { if (!observers.contains(observer)) observers.add(observer); }

    static void removeObserver(Runnable observer) { observers.remove(observer); }

    private static void changed() {
        MAIN.post(() -> { for (Runnable observer : new ArrayList<>(observers)) observer.run(); });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        // startForeground comes before any early exit, since a service started with
        // startForegroundService must call it.
        startForeground(7, new Notification.Builder(this, PushAlerts.CHANNEL)
                .setSmallIcon(R.drawable.dralevik_notification).setContentTitle("On duty")
                .setContentText("Dispatch can see your location.").setOngoing(true).build());
        // With no member (for example after stop cleared it) or no permission, the service ends
        // without registering listeners.
        if (member.isEmpty() || !DeviceLocation.allowed(this)) { stopSelf(); return START_NOT_STICKY; }
        LocationManager manager = getSystemService(LocationManager.class);
        boolean listening = false;
        for (String provider : DeviceLocation.PROVIDERS) {
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                // Minimum interval 5000 ms, distance 0 m, with callbacks delivered on the main
                // looper.
                manager.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper());
                listening = true;
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        // When no provider accepted, the stop counts as chosen, so observers hear that duty did
        // not begin.
        if (!listening) { stop(true); return START_NOT_STICKY; }
        onDuty = true;
        changed();
        // START_STICKY asks the system to restart the service if it is killed while on duty.
        return START_STICKY;
    }

    @Override public void onLocationChanged(Location location) {
        // Posted again, so the activity handles the fix after the listener callback has returned.
        MAIN.post(() -> MainActivity.driverLocationChanged(location));
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    @Override public void onDestroy() {
        getSystemService(LocationManager.class).removeUpdates(this);
        if (running == this) running = null;
        // Only a service that reached duty announces its end, and it also clears the member.
        if (onDuty) { onDuty = false; member = ""; changed(); }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
