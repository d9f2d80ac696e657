/*
 * Finds one pickup position and, where possible, its address, then hands both to a callback at
 * most once. find reads last-known fixes and subscribes to every enabled provider, keeping the
 * most accurate reading under 30 seconds old. It stops as soon as one is within 75 metres or after
 * 7 seconds. resolveBest then reverse-geocodes that reading with a 2.5-second deadline, and
 * whichever of lookup or deadline finishes first completes. cancel resets all state, which makes
 * late geocoder replies and timers harmless.
 */
package com.dralevik.mobile;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

final class PickupLocation implements LocationListener {
    static final int PERMISSION = 313;

    private final MainActivity app;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fixed instance so stopWatching can remove the pending scan deadline.
     */
    private final Runnable scanDeadline = this::resolveBest;
    private BiConsumer<Location, Address> result;
    /**
     * resolving is the reading whose address lookup is pending, used to discard late replies.
     */
    private Location best, resolving;
    private Runnable addressDeadline;
    private boolean watching;

    PickupLocation(MainActivity app) {
        this.app = app;
        manager = app.getSystemService(LocationManager.class);
    }

    void find(BiConsumer<Location, Address> callback) {
        // Any earlier search is dropped without calling its callback.
        cancel();
        result = callback;
        // Without permission or with location off, the callback gets a null location and address
        // at once.
        if (!DeviceLocation.allowed(app) || !DeviceLocation.enabled(manager)) { complete(null, null); return; }
        for (String provider : DeviceLocation.PROVIDERS) {
            try {
                if (!manager.isProviderEnabled(provider)) continue;
                consider(manager.getLastKnownLocation(provider));
                manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                watching = true;
            } catch (IllegalArgumentException | SecurityException ignored) {}
        }
        // Waits up to 7 seconds unless a reading within 75 metres is already in hand; if no
        // provider could be watched, resolution runs at once, possibly with a null location.
        if (watching && (best == null || !(best.getAccuracy() <= 75))) { handler.postDelayed(scanDeadline, 7000); return; }
        resolveBest();
    }

    private void consider(Location current) {
        // A reading replaces best only if it is at most 30 seconds old and strictly more accurate;
        // on a tie the earlier one stays.
        if (DeviceLocation.recent(current, 30000L)
                && (best == null || current.getAccuracy() < best.getAccuracy())) best = current;
    }

    @Override public void onLocationChanged(Location current) {
        // Ignores updates still queued after watching stopped.
        if (!watching) return;
        consider(current);
        if (best != null && best.getAccuracy() <= 75) resolveBest();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    private void resolveBest() {
        stopWatching();
        Location current = best;
        if (current == null || !Geocoder.isPresent()) { complete(current, null); return; }
        // The address is optional: if the lookup is slow, the deadline completes with the location alone.
        resolving = current;
        // Captures this reading, so the deadline completes only if the same reading is still
        // pending.
        addressDeadline = () -> resolve(current, null);
        handler.postDelayed(addressDeadline, 2500);
        Geocoder geocoder = new Geocoder(app, new Locale("en", "IN"));
        // From Android 13 the listener form of getFromLocation is used; its reply is posted to the
        // main handler so resolve runs on the same thread as the deadline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                geocoder.getFromLocation(current.getLatitude(), current.getLongitude(), 1,
                        addresses -> handler.post(() -> resolve(current, first(addresses))));
            } catch (IllegalArgumentException | SecurityException ignored) { resolve(current, null); }
            return;
        }
        // Older versions run the blocking lookup through app.async; any error still completes with
        // the location alone.
        app.async(() -> first(geocoder.getFromLocation(
            current.getLatitude(), current.getLongitude(), 1)), address -> resolve(current, address),
            error -> resolve(current, null));
    }

    private static Address first(List<Address> addresses) {
        return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
    }

    private void resolve(Location current, Address address) {
        // Only the first of deadline and lookup gets through: complete calls cancel, which nulls
        // resolving, so the other finds a mismatch and returns.
        if (resolving != current) return;
        complete(current, address);
    }

    private void complete(Location location, Address address) {
        // Read before cancel clears it, and state is reset before the callback runs, so the
        // callback can start a new find.
        BiConsumer<Location, Address> callback = result;
        cancel();
        if (callback != null) callback.accept(location, address);
    }

    void cancel() {
        stopWatching();
        if (addressDeadline != null) handler.removeCallbacks(addressDeadline);
        addressDeadline = null;
        result = null;
        best = null;
        resolving = null;
    }

    private void stopWatching() {
        handler.removeCallbacks(scanDeadline);
        if (watching) manager.removeUpdates(this);
        watching = false;
    }
}
