// Stand-in for the device's GPS receiver under Robolectric. Robolectric refuses the GpsStatus APIs above
// SDK 30, which a device still lets an app that targets SDK 30 use: this shadow keeps the GpsStatus
// listeners, answers getGpsStatus with the status last simulated, and simulates the satellites in view.
// Fixes come from ShadowLocationManager's simulateLocation; without a location permission it refuses the
// last fix.
package com.obnebex.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

    private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
    private GpsStatus gpsStatus;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.add(listener);
        return true;
    }

    /**
     * Ignores the passed status and gives null before simulateSatellites, whereas Android fills
     * the passed object.
     */
    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return gpsStatus;
    }

    @Implementation
    protected Location getLastKnownLocation(String provider) {
        Context app = RuntimeEnvironment.getApplication();
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("no location permission");
        }
        return super.getLastKnownLocation(provider);
    }

    /** The device now sees {@code count} GPS satellites, all used in the fix. */
    public void simulateSatellites(int count) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int svid = 1; svid <= count; svid++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90,
                    true, true, true, false, 0, false, 0);
        }
        gpsStatus = GpsStatus.create(builder.build(), 0);
        for (GpsStatus.Listener listener : gpsListeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
