// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services on a
// device: see README. Only the members this app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
