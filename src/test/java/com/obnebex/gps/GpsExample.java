/*
 * Plays a uni-app page using ComGps from the command line and prints each result. run grants
 * location, then sets up the device with the first point as its fix and GPS on unless -Dgps=off.
 * It prints getLocateInfo and any toast or dialog that call raised. It then starts locating, walks
 * the remaining points one interval apart, makes one more start while running, and stops. A final
 * move reports a fix after stopping, so any callback printed after the stopLocate line came after
 * the stop. fix and moveOn are also used by ComGpsTest.
 */
package com.obnebex.gps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * What a uni-app page does with ComGps, on a device that Robolectric plays:
 * mvn test -Dtest=GpsExample -Dpoints="lat,lon;lat,lon;..." [-Dsatellites=N] [-Dgps=off]
 */
@RunWith(RobolectricTestRunner.class)
public class GpsExample {

    @Test
    public void run() {
        // Points are separated by semicolons and each is latitude,longitude; the default is two
        // points.
        String[] points = System.getProperty("points", "31.2304,121.4737;31.2310,121.4745").split(";");
        AppCompatActivity page = Robolectric.setupActivity(AppCompatActivity.class);
        shadowOf(page.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowGpsLocationManager device = Shadow.extract(page.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, !"off".equals(System.getProperty("gps")));
        device.simulateLocation(fix(points[0]));

        ComGps gps = new ComGps();
        gps.mUniSDKInstance = new UniSDKInstance(page);
        System.out.println("getLocateInfo: " + gps.getLocateInfo());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }

        UniJSCallback callback = data -> System.out.println("callback: " + data);
        gps.startLocate(callback, 1000);
        // The satellite count applies to fixes from the second point on, and is 0 when
        // -Dsatellites is absent.
        device.simulateSatellites(Integer.getInteger("satellites", 0));
        for (int i = 1; i < points.length; i++) {
            moveOn(device, points[i]);
        }
        // A second start while locating, expected to print the failure payload.
        gps.startLocate(callback, 1000);
        gps.stopLocate();
        System.out.println("stopLocate");
        // Reports the last point again after stopping.
        moveOn(device, points[points.length - 1]);
    }

    static Location fix(String point) {
        String[] latLon = point.split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // trim allows spaces around the comma; a point without a comma throws
        // ArrayIndexOutOfBoundsException.
        location.setLatitude(Double.parseDouble(latLon[0].trim()));
        location.setLongitude(Double.parseDouble(latLon[1].trim()));
        // Wall-clock and elapsed-realtime timestamps are both set to now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The clock moves on by the locating duration and the device reports the next fix. */
    static void moveOn(ShadowGpsLocationManager device, String point) {
        // idleFor runs main-looper tasks due within the next 1000 ms, matching the 1000 ms passed
        // to startLocate; the final idle delivers anything the new fix queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        device.simulateLocation(fix(point));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
