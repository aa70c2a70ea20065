// Stand-in for Google Maps' BitmapDescriptor (needs Google Play services on a device): see
// README. A default pin; the stand-in draws none.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
