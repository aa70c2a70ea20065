// Stand-in for Google Maps' UiSettings (needs Google Play services on a device): see README. There
// are no controls to show.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Ignored here, unlike Google Maps, where this shows or hides the zoom buttons.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
