/*
 * Keeps one set of location state for all map screens in static fields, and wraps the location
 * manager and map setup around it. A screen calls startLocationUpdates with its listener. If the
 * permission is missing, that call only requests it and returns; otherwise it registers the
 * listener with every enabled provider. stopLocationUpdates removes the one listener last
 * registered and can zero locationCount. setupMap applies the map's UI switches and turns on the
 * my-location layer only when the permission is already held. Because the listener field is
 * static, only one registration is tracked at a time.
 */
package com.cyvirel.taiwandenguefever;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;

/**
 * 定位狀態, 各地圖畫面共用: 最後收到的位置, 收到的次數, 移動地圖時的縮放, 以及定位更新與地圖設定.
 */
public class App {
    //最後一次收到的位置
    public static Location lastLocation = null;
    //已收到的位置次數, 前幾次才移動地圖
    public static int locationCount = 0;
    //收到位置時地圖的縮放
    public static float zoomLevel = 15;

    //接收定位更新的畫面
    private static LocationListener listener = null;

    private static boolean hasLocationPermission(Context context) {
        // Only fine location is checked, and the request in startLocationUpdates asks for that
        // same permission, so the check and the request stay in step.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without the location permission this only asks for it, with request code 2457, which the
     * screen answers in onRequestPermissionsResult. With it, every enabled provider reports to
     * the listener, at most once per intervalMs (zero or below: every 5 seconds), and a given map
     * shows the my-location layer.
     */
    @SuppressLint("MissingPermission")
    public static void startLocationUpdates(Activity activity, LocationListener locationListener,
                                            GoogleMap map, int intervalMs) {
        if (!hasLocationPermission(activity)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2457);
            // Returning here registers nothing and leaves the listener field as it was, so the
            // screen has to call again once the permission result arrives.
            return;
        }
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the most recent listener is held, and it is stored before registering so that
        // stopLocationUpdates can remove exactly this one.
        listener = locationListener;
        for (String provider : lm.getProviders(true)) {
            // A minimum distance of 0 leaves the time interval as the only throttle. For example,
            // intervalMs 0 or -1 becomes 5000 ms, while 2000 stays 2000.
            lm.requestLocationUpdates(provider, intervalMs > 0 ? intervalMs : 5000, 0, listener);
        }
        if (map != null) {
            // The permission check at the top already passed on this path, which is why the lint
            // warning is suppressed for this call.
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Stops the updates started last. resetCount makes the next map screen follow its first fixes
     * again.
     */
    public static void stopLocationUpdates(Activity activity, boolean resetCount) {
        // The listener is null when nothing was started or it was already stopped, so a repeated
        // stop only touches locationCount.
        if (listener != null) {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(listener);
            // Cleared so that a later stop does not try to remove the same listener again.
            listener = null;
        }
        if (resetCount) {
            locationCount = 0;
        }
    }

    //地圖設定: 路況, 縮放鈕, 指北針, 我的位置 (需定位權限)
    @SuppressLint("MissingPermission")
    public static void setupMap(Activity activity, GoogleMap map, boolean traffic,
                                boolean zoomControls, boolean compass, boolean myLocation) {
        if (map == null) {
            return;
        }
        map.setTrafficEnabled(traffic);
        map.getUiSettings().setZoomControlsEnabled(zoomControls);
        map.getUiSettings().setCompassEnabled(compass);
        map.getUiSettings().setMyLocationButtonEnabled(myLocation);
        // Without the permission the button setting still applies but the layer stays off, and
        // unlike startLocationUpdates nothing is requested here.
        if (myLocation && hasLocationPermission(activity)) {
            map.setMyLocationEnabled(true);
        }
    }
}
