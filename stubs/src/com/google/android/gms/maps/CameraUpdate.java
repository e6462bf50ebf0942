// Stand-in for the Maps SDK's CameraUpdate: computes the next camera from the current one and the
// size of the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public interface CameraUpdate {
    /**
     * The real CameraUpdate is an opaque class with no apply method.
     */
    CameraPosition apply(CameraPosition current, int width, int height);
}
