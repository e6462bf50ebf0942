// Stand-in for the Maps SDK's LatLng (the real maps need a renderer and Play services): a point in
// degrees.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given, while the real LatLng clamps latitude to ±90 and wraps longitude into
        // [-180, 180).
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
