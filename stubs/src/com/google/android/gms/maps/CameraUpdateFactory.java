// Stand-in for the Maps SDK's CameraUpdateFactory. Zoom follows the Web Mercator scale of the real
// maps: the world is 256 * 2^zoom pixels wide.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(target, GoogleMap.clampZoom(zoom), current.bearing);
            }
        };
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                double west = GoogleMap.worldX(bounds.southwest.longitude);
                double east = GoogleMap.worldX(bounds.northeast.longitude);
                double north = GoogleMap.worldY(bounds.northeast.latitude);
                double south = GoogleMap.worldY(bounds.southwest.latitude);
                double spanX = Math.max(east - west, 1e-9);
                double spanY = Math.max(south - north, 1e-9);
                // A view not yet laid out counts as one pixel here, where the real factory throws
                // IllegalStateException for a map of size zero.
                double zoomX = Math.log(Math.max(width - 2 * padding, 1) / spanX) / Math.log(2);
                double zoomY = Math.log(Math.max(height - 2 * padding, 1) / spanY) / Math.log(2);
                LatLng centre = new LatLng(GoogleMap.latitude((north + south) / 2), GoogleMap.longitude((west + east) / 2));
                return new CameraPosition(centre, GoogleMap.clampZoom((float) Math.min(zoomX, zoomY)), 0);
            }
        };
    }
}
