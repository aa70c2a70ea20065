/*
 * Stands in for Geocoder's lookup by name under Robolectric. A test puts a name and its {latitude,
 * longitude} into PLACES. getFromLocationName then gives one Address at that point, or an empty
 * list for an unknown name, and it never reads maxResults.
 */
package com.cyvirel.taiwandenguefever;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Test geocoder (robolectric.properties): it finds only the addresses a test adds, at once, where
 * the host's geocoder waits 15 seconds for a service it lacks.
 */
@Implements(Geocoder.class)
public class KnownPlacesGeocoder {
    /**
     * This map is static, so an entry outlasts the test that added it unless code removes it.
     */
    static final Map<String, double[]> PLACES = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        double[] place = PLACES.get(name);
        if (place != null) {
            Address address = new Address(Locale.TAIWAN);
            address.setLatitude(place[0]);
            address.setLongitude(place[1]);
            found.add(address);
        }
        return found;
    }
}
