/*
 * Turns an address into latitude and longitude strings using Android's Geocoder, asking for a
 * single match. geocodeAddress returns a two-element {lat, lng} array from the first result, or
 * null on empty input, I/O failure or no match. geocodeParts builds the address from city,
 * district and street and passes it to geocodeAddress.
 */
package com.cyvirel.taiwandenguefever.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

public class GeoLocator {
    private Geocoder geocoder = null;

    public GeoLocator(Context context) {
        geocoder = new Geocoder(context);
    }

    public String[] geocodeAddress(String streetAddress) {

        if (streetAddress == null || streetAddress.isEmpty()) {
            return null;
        }
        if (geocoder == null) {
            return null;
        }
        List<Address> aAddresses = null;
        int maxResults = 1;
        try {
            aAddresses = geocoder.getFromLocationName(streetAddress, maxResults);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (aAddresses != null && aAddresses.size() > 0) {

            double lat, lng;
            lat = aAddresses.get(0).getLatitude();
            lng = aAddresses.get(0).getLongitude();
            // The doubles are formatted with Java's default conversion, so a latitude of 22.5
            // becomes "22.5".
            String[] ss = new String[]{lat + "", lng + ""};
            return ss;
        }
        return null;
    }


    /**
     * addr must not be null because contains is called on it. An addr containing 其他 is dropped, so
     * city A, district B and addr C其他 are geocoded as "AB".
     */
    public String[] geocodeParts(String cityName, String district, String addr) {

        String streetAddress = cityName + ""
                + district
                + ((addr.contains("其他") ? "" : addr)
        );

        //使用 geocodeAddress 來轉換地址成為經緯度
        String[] ss = geocodeAddress(streetAddress);
        // Passes on the null from geocodeAddress and rejects any array that is not exactly a
        // latitude and a longitude.
        if (ss == null || ss.length != 2) {
            return null;
        }

        double lat = Double.parseDouble(ss[0]); //緯度
        double lng = Double.parseDouble(ss[1]); //經度

        return ss;
    }

}
