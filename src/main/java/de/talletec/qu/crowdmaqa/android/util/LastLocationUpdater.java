/*
 * Keeps the newest last-known fix for each location provider in static maps that all instances
 * share. Each run checks the fine location permission. It then passes the last-known location of
 * each enabled GPS, passive and network provider to updateLastLocation, which stores a fix only
 * when it is newer than the recorded time.
 */
package de.talletec.qu.crowdmaqa.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

public final class LastLocationUpdater implements Runnable {

    public static Map<String, Long> lastLocationTimes;

    static {
        // Times start at 0, so the first fix with a positive timestamp from these three providers
        // is accepted; providers not seeded here are never stored.
        lastLocationTimes = new HashMap<>();
        lastLocationTimes.put(LocationManager.GPS_PROVIDER, 0L);
        lastLocationTimes.put(LocationManager.PASSIVE_PROVIDER, 0L);
        lastLocationTimes.put(LocationManager.NETWORK_PROVIDER, 0L);
    }

    public static Map<String, Location> lastLocations = new HashMap<>();
    private Context context;

    private static void updateLastLocation(Location location) {
        if (location != null) {
            long eventTime = location.getTime();
            String provider = location.getProvider();

            // Only a strictly newer timestamp replaces the entry, so reading the same cached fix
            // again on the next run changes nothing.
            if (lastLocationTimes != null && lastLocationTimes.get(provider) != null && eventTime > lastLocationTimes.get(provider)) {
                lastLocationTimes.put(provider, eventTime);
                lastLocations.put(provider, location);
            }
        }
    }

    public LastLocationUpdater(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Without the permission nothing is read, and the maps keep their previous values.
        if (this.context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                updateLastLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }

            if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                updateLastLocation(lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
            }

            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                updateLastLocation(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
        }
    }
}
