// Stand-in for Google Maps' BitmapDescriptorFactory (needs Google Play services on a device): see
// README.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0;
    public static final float HUE_ORANGE = 30;
    public static final float HUE_YELLOW = 60;
    public static final float HUE_GREEN = 120;
    public static final float HUE_CYAN = 180;
    public static final float HUE_VIOLET = 270;

    public static BitmapDescriptor defaultMarker(float hue) {
        // The hue is ignored; Google Maps tints the default pin with it.
        return new BitmapDescriptor();
    }
}
