// Stand-in for the Maps SDK's Marker: a small round shape at a point, in a colour, with an optional
// label; the map view draws it and reports taps on it.
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng position;
    private final int color;
    private final String label;

    public Marker(LatLng position, int color, String label) {
        this.position = position;
        this.color = color;
        this.label = label;
    }

    public LatLng getPosition() {
        return position;
    }

    public int getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }
}
