// Stand-in for the clustering library's ClusterItem, under the name the app uses: an item with a
// position on the map.
package com.google.maps.android.a;

import com.google.android.gms.maps.model.LatLng;

public interface b_2 {
    LatLng getPosition();
}
