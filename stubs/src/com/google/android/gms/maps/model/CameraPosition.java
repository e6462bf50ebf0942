// Stand-in for the Maps SDK's CameraPosition: where the camera looks, its zoom and its bearing.
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float bearing;

    /**
     * Unlike the real class there is no tilt, so the constructor takes only target, zoom and
     * bearing.
     */
    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition position) {
        return new Builder(position);
    }

    public static class Builder {
        private final LatLng target;
        private final float zoom;
        private float bearing;

        Builder(CameraPosition position) {
            target = position.target;
            zoom = position.zoom;
            bearing = position.bearing;
        }

        /** Sets the bearing in degrees. */
        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, bearing);
        }
    }
}
