/*
 * Checks ComGps against a LocationManager whose shadow lets the test play the device. setUp gives
 * each test a fresh activity as the page and pulls the shadow behind that page's location service.
 * It then binds the module to the page through mUniSDKInstance, which must be set before any
 * module call. Every payload startLocate sends back lands in calls in arrival order, so the tests
 * read the results by position.
 */
package com.obnebex.gps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComGpsTest {

    private AppCompatActivity page;
    private ShadowGpsLocationManager device;
    private final ComGps gps = new ComGps();
    private final List<JSONObject> calls = new ArrayList<>();
    /**
     * invokeAndKeepAlive is the interface's only method, so this lambda implements it; each
     * payload is cast to JSONObject.
     */
    private final UniJSCallback callback = data -> calls.add((JSONObject) data);

    @Before
    public void setUp() {
        page = Robolectric.setupActivity(AppCompatActivity.class);
        // The device handle: its simulate methods feed fixes and satellite status to whatever
        // listens on this page's LocationManager.
        device = Shadow.extract(page.getSystemService(Context.LOCATION_SERVICE));
        gps.mUniSDKInstance = new UniSDKInstance(page);
    }

    @Test
    public void getLocateInfoGivesTheLastFixOrNull() {
        shadowOf(page.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Permissions are held but no fix has been simulated yet, so null is expected.
        assertNull(gps.getLocateInfo());

        Location fix = GpsExample.fix("31.2304,121.4737");
        fix.setAltitude(12.5);
        fix.setSpeed(3);
        fix.setBearing(90);
        device.simulateLocation(fix);
        JSONObject info = gps.getLocateInfo();
        // Delta 0: each value must come back exactly as it was set on the fix.
        assertEquals(121.4737, info.getDoubleValue("longitude"), 0);
        assertEquals(31.2304, info.getDoubleValue("latitude"), 0);
        assertEquals(12.5, info.getDoubleValue("altitude"), 0);
        assertEquals(3, info.getFloatValue("speed"), 0);
        assertEquals(90, info.getFloatValue("bearing"), 0);
        // With permissions already held, nothing should be requested or shown.
        assertNull(shadowOf(page).getLastRequestedPermission());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void getLocateInfoAsksForPermissionsAndGps() {
        // No permissions are granted and the GPS provider is off, so a single call is expected to
        // raise both prompts.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.getLocateInfo();
        // The request is expected in exactly this order and also includes READ_EXTERNAL_STORAGE.
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_EXTERNAL_STORAGE},
                shadowOf(page).getLastRequestedPermission().requestedPermissions);
        assertEquals("GPS已关闭,请手动打开再试!", ShadowToast.getTextOfLatestToast());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("请打开定位功能", message.getText().toString());
    }

    @Test
    public void startLocateCallsBackUntilStopped() {
        shadowOf(page.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The first startLocate, made with location off, must add nothing to calls and leave the
        // module free to start, because index 0 below is the fix from the second call.
        device.setLocationEnabled(false);
        gps.startLocate(callback, 1000);
        device.setLocationEnabled(true);
        device.simulateLocation(GpsExample.fix("31.2304,121.4737"));
        gps.startLocate(callback, 1000);
        assertTrue(calls.get(0).getBooleanValue("success"));
        assertEquals(31.2304, calls.get(0).getDoubleValue("latitude"), 0);

        // Satellites are set before the move, so the next callback reports seven under the key
        // satllite.
        device.simulateSatellites(7);
        // moveOn advances the clock by 1000 ms, the interval passed to startLocate, then reports
        // the next fix.
        GpsExample.moveOn(device, "31.2310,121.4745");
        assertEquals(31.2310, calls.get(1).getDoubleValue("latitude"), 0);
        assertEquals(7, calls.get(1).getIntValue("satllite"));

        // A start while already locating is rejected through the callback with success false and a
        // message.
        gps.startLocate(callback, 1000);
        assertFalse(calls.get(2).getBooleanValue("success"));
        assertEquals("已经调用了startLocate开始定位，请先调用stopLocate关闭定位！", calls.get(2).getString("msg"));

        gps.stopLocate();
        // After stopLocate a new fix must not reach the callback, so calls stays at three.
        GpsExample.moveOn(device, "31.2321,121.4760");
        assertEquals(3, calls.size());
        // Stopping also frees the module, so the next start succeeds again.
        gps.startLocate(callback, 1000);
        assertTrue(calls.get(3).getBooleanValue("success"));
    }
}
