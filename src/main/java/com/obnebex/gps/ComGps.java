/*
 * Exposes device location to uni-app script. getLocateInfo returns the last known position as JSON
 * once, while startLocate streams fixes to a kept-alive callback until stopLocate is called. Both
 * go through getLocationInfo, which prompts to enable location, requests permissions, picks the
 * best enabled provider and reads its last known fix. The fields lm and callbackListener hold the
 * running session: a second startLocate before stopLocate is answered with success false, and
 * stopLocate unregisters and clears both. A GPS status listener keeps a satellite list whose size
 * is added to results when non-empty.
 */
package com.obnebex.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComGps extends UniModule {

    private static final String TAG = "COMGPS";

    /**
     * Created lazily by getLocationInfo and cleared by stopLocate, so each new session fetches the
     * service again.
     */
    private LocationManager lm;

    private Location location;
    /**
     * Refilled by updateGpsStatus and read by getLocationJson. stopLocate does not clear it, so a
     * later result can report a count from an earlier session.
     */
    private List<GpsSatellite> satellites = new ArrayList<>();

    /**
     * Non-null from a successful startLocate until stopLocate; while it is set, further starts are
     * refused.
     */
    private CallbackListener callbackListener;

    @UniJSMethod(uiThread = false)
    public JSONObject getLocateInfo() {
        // A null callback registers no listener. Returns null when no provider is enabled or fine
        // location is not granted.
        return getLocationInfo(null, 0);
    }

    @UniJSMethod(uiThread = true)
    public void startLocate(UniJSCallback callback, long duration) {
        // Runs on the UI thread. requestLocationUpdates without a Looper delivers updates to the
        // calling thread's looper, which the UI thread has.
        getLocationInfo(callback, duration);
    }

    @UniJSMethod(uiThread = false)
    public void stopLocate() {
        // Listeners are removed only if one was registered. Exceptions are ignored so the fields
        // below are still reset.
        if (callbackListener != null) {
            try {
                lm.removeUpdates(callbackListener);
                lm.removeGpsStatusListener(statusListener);
            } catch (Exception e) {
            }
        }
        if (lm != null) {
            lm = null;
        }
        if (callbackListener != null) {
            callbackListener = null;
        }
    }

    @SuppressWarnings("deprecation")
    private JSONObject getLocationInfo(UniJSCallback callback, long duration) {
        // GPS检测
        openGPSSettings();
        Context context = mUniSDKInstance.getContext();
        // 获取管理器
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // 提示GPS已关闭
            Toast.makeText(context, "GPS已关闭,请手动打开再试!", Toast.LENGTH_SHORT).show();
        }

        // Asks for a fine, low-power provider that reports altitude and bearing and may incur
        // cost. Passing true to getBestProvider considers only enabled providers.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // 获取最佳服务对象
        String providerName = lm.getBestProvider(criteria, true);

        // The permission request is asynchronous, so the check below still sees the state from
        // before the user answers. A first call without permission returns null.
        checkPermission();
        // 未授权或无可用定位服务
        if (providerName == null || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        location = lm.getLastKnownLocation(providerName);
        // 监视地理位置变化
        if (null != callback) {
            if (callbackListener == null) {
                // 打开监听
                JSONObject jsonresult = getLocationJson(location);
                // With no cached fix, the first reply is just {"success": true}.
                if (jsonresult == null) {
                    jsonresult = new JSONObject();
                }
                jsonresult.put("success", true);
                callback.invokeAndKeepAlive(jsonresult);

                callbackListener = new CallbackListener(callback);
                // A value of 0 selects a 2000 ms minimum interval; any other value, e.g. 5000, is
                // passed through as milliseconds. A minimum distance of 0 sets no distance
                // threshold.
                duration = duration == 0 ? 2000 : duration;

                lm.requestLocationUpdates(providerName, duration, 0,
                        callbackListener);
                lm.addGpsStatusListener(statusListener);

            } else {

                // The running listener is left untouched, and failure is reported through the new
                // callback.
                JSONObject jsonresult = new JSONObject();
                jsonresult.put("success", false);
                jsonresult.put("msg", "已经调用了startLocate开始定位，请先调用stopLocate关闭定位！");
                callback.invokeAndKeepAlive(jsonresult);
            }
        }
        // startLocate discards this return value.
        return getLocationJson(location);
    }

    GpsStatus.Listener statusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            // getGpsStatus needs fine location permission, and lm is null after stopLocate, so
            // both are checked first.
            if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (lm != null) {
                    GpsStatus status = lm.getGpsStatus(null);
                    updateGpsStatus(event, status);
                }
            }
        }
    };

    // 更新GPS状态
    private void updateGpsStatus(int event, GpsStatus status) {
        // Only satellite-status events change the list. It is cleared and refilled, bounded by
        // getMaxSatellites, so it holds the latest report.
        if (status != null && event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {

            int maxSatellites = status.getMaxSatellites();
            Iterator<GpsSatellite> it = status.getSatellites().iterator();
            satellites.clear();
            int count = 0;
            while (it.hasNext() && count <= maxSatellites) {
                satellites.add(it.next());
                count++;
            }
        }
    }

    private JSONObject getLocationJson(Location location) {
        if (location == null)
            return null;

        // 获得纬度,经度
        JSONObject jsonresult = new JSONObject();
        // All fields come from the Location except "time", which is the system clock when this
        // JSON is built.
        jsonresult.put("longitude", location.getLongitude());
        jsonresult.put("latitude", location.getLatitude());
        // 高度
        jsonresult.put("altitude", location.getAltitude());
        // 速度
        jsonresult.put("speed", location.getSpeed());
        // 方向角
        jsonresult.put("bearing", location.getBearing());
        // 当前时间
        jsonresult.put("time", System.currentTimeMillis());

        // Added under the key "satllite" only after the status listener has collected satellites.
        int size = satellites.size();
        if (size > 0) {
            jsonresult.put("satllite", size);
        }
        return jsonresult;
    }

    private boolean isGpsAble(LocationManager lm) {
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Looks up its own LocationManager, so it works before lm is set.
     */
    private boolean checkGPSIsOpen() {
        Context context = mUniSDKInstance.getContext();
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void checkPermission() {
        // The cast requires the module's context to be an Activity. Request code 100 identifies
        // this request in the Activity's permission result.
        Activity context = (Activity) mUniSDKInstance.getContext();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(context,
                    permissions,
                    100);
        }
    }

    private void openGPSSettings() {
        Context context = mUniSDKInstance.getContext();
        checkPermission();
        // The dialog cannot be cancelled, so the user must pick a button. show() does not block,
        // and this method returns at once.
        if (!checkGPSIsOpen()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("提示");
            builder.setMessage("请打开定位功能");
            builder.setCancelable(false);
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(context, "GPS已关闭,请手动打开再试!", Toast.LENGTH_SHORT)
                            .show();
                }
            });
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            builder.show();
        }
    }

    /**
     * Sends each location update to script through invokeAndKeepAlive, which keeps the callback
     * usable for repeated calls. Unlike startLocate's first reply, these messages carry no
     * "success" key.
     */
    public class CallbackListener implements LocationListener {

        private UniJSCallback callback;

        CallbackListener(UniJSCallback callback) {
            this.callback = callback;
        }

        public void onLocationChanged(Location location) {
            JSONObject jsonresult = getLocationJson(location);
            callback.invokeAndKeepAlive(jsonresult);
        }

        /**
         * Provider and status changes are not reported to script.
         */
        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
