// Stand-in for Google Maps' UiSettings (needs Google Play services on a device): see README. It
// keeps the settings; there are no controls to show.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControlsEnabled, compassEnabled, myLocationButtonEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
