/*
 * Static helpers that decide whether location can be used: whether a permission is held, a system
 * prompt guarded by a stored flag, the app-settings intent for when prompting is no longer
 * possible, whether location is switched on, and whether a fix is fresh enough.
 */
package com.dralevik.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * Location permission and fix checks shared by pickup, passenger sharing and driver duty.
 */
final class DeviceLocation {
    static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
    private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private DeviceLocation() {}

    /** Fine or coarse location is enough. */
    static boolean allowed(Context context) {
        // One granted permission is enough; false only when both are refused.
        for (String permission : PERMISSIONS)
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;
        return false;
    }

    /**
     * Returns true while a system prompt was asked for. False when the caller should open settings:
     * Android shows the prompt no more after a second refusal, so a prompt that was already asked
     * and needs no rationale is not asked again.
     */
    static boolean requestOnce(Activity activity, int code) {
        SharedPreferences memory = activity.getSharedPreferences("dralevik_location", Context.MODE_PRIVATE);
        boolean asked = memory.getBoolean("permission_asked", false);
        // After the first prompt, it is asked again only while the system still wants a rationale
        // shown; otherwise false sends the caller to appSettings.
        if (asked && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) return false;
        // The flag is stored before the request, so a prompt that never answers still counts as
        // asked.
        memory.edit().putBoolean("permission_asked", true).apply();
        activity.requestPermissions(PERMISSIONS, code);
        return true;
    }

    static Intent appSettings(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }

    static boolean enabled(LocationManager manager) {
        if (manager == null) return false;
        // Android P and later report the master location switch. Earlier versions count location
        // as on when either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
        for (String provider : PROVIDERS) if (manager.isProviderEnabled(provider)) return true;
        return false;
    }

    /** A fix counts when it is at most maxAgeMs old on the elapsed-realtime clock. */
    static boolean recent(Location location, long maxAgeMs) {
        if (location == null) return false;
        // Both timestamps come from elapsed realtime, so wall-clock changes don't matter. A
        // negative age is rejected. Example: maxAgeMs 30000 accepts ages up to 30,000,000,000 ns.
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return age >= 0 && age <= maxAgeMs * 1_000_000L;
    }
}
