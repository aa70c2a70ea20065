/*
 * Wraps camera moves on a Google map and the two buttons that pass a place to other apps. Every
 * camera change goes through updateCamera, which picks an animated or an instant move. moveCamera
 * centres on one point, showMarkers fits all given markers, and showRegion calls moveCamera with
 * fixed values. setupMapButtons builds geo: and google.streetview: intents from the coordinates
 * captured when it is called.
 */
package com.cyvirel.taiwandenguefever;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * 地圖共用功能: 移動鏡頭, 顯示全部標記, 顯示台灣, 以及開啟 Google 地圖 / 街景的按鈕.
 */
public class MapHelper {

    private static void updateCamera(GoogleMap map, CameraUpdate update, boolean animate) {
        // An animated move runs over time after this returns, while moveCamera takes effect at
        // once.
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    public static void moveCamera(GoogleMap map, double latitude, double longitude, float zoom, boolean animate) {
        if (map == null) {
            return;
        }
        updateCamera(map, CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom), animate);
    }

    //鏡頭涵蓋所有標記
    public static void showMarkers(GoogleMap map, List<Marker> markers, boolean animate) {
        // An empty list has to return early because LatLngBounds.Builder.build throws when nothing
        // was included.
        if (map == null || markers == null || markers.isEmpty()) {
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            bounds.include(marker.getPosition());
        }
        // The 100 is padding in pixels around the bounds. This form of newLatLngBounds requires
        // that the map has already been laid out.
        updateCamera(map, CameraUpdateFactory.newLatLngBounds(bounds.build(), 100), animate);
    }

    //目前只有 "taiwan": 台灣全島
    public static void showRegion(GoogleMap map, String region, boolean animate) {
        // Any other name, or null, leaves the camera where it is, and calling equalsIgnoreCase on
        // the constant needs no null check.
        if ("taiwan".equalsIgnoreCase(region)) {
            moveCamera(map, 23.7, 120.96, 7, animate);
        }
    }

    /**
     * The map button searches the map for keyword at the place, or for the place itself when
     * there is no keyword; the street view button opens street view there.
     */
    public static void setupMapButtons(final Activity activity, Button googleMapButton, Button streetViewButton,
                                       final String keyword, final double latitude, final double longitude) {
        // For example, latitude 22.9968 and longitude 120.2186 give "22.9968,120.2186", with
        // latitude first as both geo: and cbll expect.
        final String place = latitude + "," + longitude;
        googleMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty keyword falls back to the coordinate text as the search query.
                String query = (keyword == null || keyword.isEmpty()) ? place : keyword;
                // Only the query is URL-encoded, so spaces and Chinese text pass through, while
                // the coordinates go into the geo: path as they are.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:" + place + "?q=" + Uri.encode(query))));
            }
        });
        streetViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the coordinates are passed here; keyword plays no part in street view.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.streetview:cbll=" + place)));
            }
        });
    }
}
