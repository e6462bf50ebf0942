// Stand-in for the clustering library's ClusterManager (the served library needs the real maps).
// It keeps its items, groups those whose markers would lie within CLUSTER_DISTANCE pixels of each
// other under the current camera, hands the clusters to its renderer, and passes marker taps on to
// the renderer, or else to its own cluster or item click listener.
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.PointF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnInfoWindowClickListener {
    static final float CLUSTER_DISTANCE = 40;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Draws the clusters as markers and knows which cluster a marker shows. */
    public interface Renderer<T extends ClusterItem> {
        void onClustersChanged(Set<? extends Cluster<T>> clusters);

        /** Handles a tap on one of its markers; false when it has no listener for it. */
        boolean onMarkerClick(Marker marker);

        Cluster<T> getCluster(Marker marker);
    }

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private Renderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        // The context is ignored and no default renderer is made, so nothing is drawn until
        // setRenderer, unlike the real manager's DefaultClusterRenderer.
        this.map = map;
    }

    public void setRenderer(Renderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    /** Removes every item. */
    public void clearItems() {
        items.clear();
    }

    /** Adds an item. */
    public void addItem(T item) {
        items.add(item);
    }

    /** Clusters the items and hands the clusters to the renderer. */
    public void cluster() {
        // Runs at once on the caller's thread, where the real manager clusters in a background
        // task; grouping is greedy, by screen distance from each group's first item.
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        List<T> left = new ArrayList<>(items);
        while (!left.isEmpty()) {
            PointF first = map.toScreen(left.get(0).getPosition());
            List<T> members = new ArrayList<>();
            for (T item : new ArrayList<>(left)) {
                PointF point = map.toScreen(item.getPosition());
                if (Math.hypot(point.x - first.x, point.y - first.y) <= CLUSTER_DISTANCE) {
                    members.add(item);
                    left.remove(item);
                }
            }
            clusters.add(new ItemCluster<>(members));
        }
        if (renderer != null) {
            renderer.onClustersChanged(clusters);
        }
    }

    /** The listener for the map's marker taps. */
    public GoogleMap.OnMarkerClickListener getMarkerManager() {
        // Gives a plain marker listener, where the real method returns a MarkerManager.
        return new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return renderer != null && (renderer.onMarkerClick(marker)
                        || dispatchClick(renderer.getCluster(marker), clusterClickListener, itemClickListener));
            }
        };
    }

    /** A tap on a single item goes to the item listener where there is one, else to the cluster listener. */
    public static <T extends ClusterItem> boolean dispatchClick(Cluster<T> cluster, OnClusterClickListener<T> clusterListener,
            OnClusterItemClickListener<T> itemListener) {
        if (cluster == null) {
            return false;
        }
        if (cluster.getSize() == 1 && itemListener != null) {
            return itemListener.onClusterItemClick(cluster.getItems().iterator().next());
        }
        return clusterListener != null && clusterListener.onClusterClick(cluster);
    }

    /** Clusters again for the new zoom. */
    @Override
    public void onCameraChange(CameraPosition position) {
        // Clusters on every camera change here, while the real manager skips moves that keep the
        // same zoom.
        cluster();
    }

    private static class ItemCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> members;

        ItemCluster(List<T> members) {
            this.members = members;
        }

        @Override
        public LatLng getPosition() {
            double latitude = 0;
            double longitude = 0;
            for (T item : members) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            return new LatLng(latitude / members.size(), longitude / members.size());
        }

        @Override
        public Collection<T> getItems() {
            return members;
        }

        @Override
        public int getSize() {
            return members.size();
        }
    }
}
