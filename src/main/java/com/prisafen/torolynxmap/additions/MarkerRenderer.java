/*
 * Redraws all markers every time the clusters change and remembers which cluster each marker
 * stands for, so taps and getCluster can map a marker back to its cluster. A marker's colour comes
 * from how many of the cluster's items are selected Location objects.
 */
package com.prisafen.torolynxmap.additions;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.prisafen.torolynxmap.database.modelobjects.Location;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws one marker per cluster, labelled with its count, or per single station. Selected stations
 * are blue, unselected ones red, and a cluster holding both orange. Taps on its markers go to the
 * click listeners set on it.
 */
public class MarkerRenderer<T extends ClusterItem> implements ClusterManager.Renderer<T> {
    private static final int SELECTED_COLOR = Color.rgb(0x15, 0x65, 0xC0);
    private static final int UNSELECTED_COLOR = Color.rgb(0xC6, 0x28, 0x28);
    private static final int MIXED_COLOR = Color.rgb(0xEF, 0x6C, 0x00);

    private final GoogleMap map;
    /**
     * Filled only by onClustersChanged; a marker not in it maps to null.
     */
    private final Map<Marker, Cluster<T>> markers = new HashMap<>();
    private ClusterManager.OnClusterClickListener<T> clusterClickListener;
    private ClusterManager.OnClusterItemClickListener<T> itemClickListener;

    public MarkerRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Old markers are removed before new ones are drawn, so every change rebuilds the whole
        // set.
        for (Marker marker : markers.keySet()) {
            map.removeMarker(marker);
        }
        markers.clear();

        for (Cluster<T> cluster : clusters) {
            int selected = 0;
            for (T item : cluster.getItems()) {
                // Items that aren't Location objects count as unselected.
                if (item instanceof Location && ((Location) item).isSelected()) {
                    selected++;
                }
            }
            // Example: a cluster of 3 with 1 selected gets MIXED_COLOR; a single selected station
            // gets SELECTED_COLOR.
            int color = selected == 0 ? UNSELECTED_COLOR : selected == cluster.getSize() ? SELECTED_COLOR : MIXED_COLOR;
            // A single item gets no label.
            String label = cluster.getSize() > 1 ? String.valueOf(cluster.getSize()) : null;
            markers.put(map.addMarker(cluster.getPosition(), color, label), cluster);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Listeners not yet set are passed as null.
        return ClusterManager.dispatchClick(markers.get(marker), clusterClickListener, itemClickListener);
    }

    @Override
    public Cluster<T> getCluster(Marker marker) {
        return markers.get(marker);
    }
}
