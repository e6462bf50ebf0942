/*
 * Shows the selected course's locations as clustered markers on a hybrid Google map. Tapping a
 * marker opens a dialog where the user toggles station selection, and the camera can rotate to
 * follow the compass. onCreate() flags a pending fetch. onCreateView() sets up the map and cluster
 * manager and, if the flag is set, asks WebServiceManager for the locations; its callbacks call
 * updateMarkers(). updateMarkers() rebuilds the cluster items from stored Locations and Stations
 * and fits the camera at most once per instance. The map, cluster manager and sensor manager are
 * set only when Google Play services report success.
 */
package com.prisafen.torolynxmap.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bitsuites.utils.Delay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.prisafen.torolynxmap.AppDelegate;
import com.prisafen.torolynxmap.R;
import com.prisafen.torolynxmap.additions.MarkerRenderer;
import com.prisafen.torolynxmap.adapters.StationListAdapter;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.AnalyticsTracker;
import com.prisafen.torolynxmap.config.AppPreferences;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Location;
import com.prisafen.torolynxmap.database.modelobjects.Station;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment implements SensorEventListener {

  /**
   * Static, so one inflated layout is shared by every instance of this fragment.
   */
  private static View cachedView;
  private GoogleMap map;
  /**
   * Set by the one-shot map-loaded callback; until then camera moves are deferred to the first
   * camera change.
   */
  private boolean mapReady = false;
  /**
   * Set once markers have been fitted into view; it also stops the delayed centerOnUserLocation()
   * zoom from overriding that fit.
   */
  private boolean cameraFitted = false;
  private ClusterManager<Location> clusterManager;
  private SensorManager sensorManager;
  private MarkerRenderer markerRenderer;
  /**
   * Set in onCreate() and consumed in onCreateView(), so the locations are fetched once per
   * instance even if the view is created again.
   */
  private boolean pendingRefresh = false;
  Sensor compassSensor;
  float declination;
  boolean headingEnabled = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
    // A view can have only one parent, so the shared view is detached from its old container
    // before it is returned again.
    if (cachedView != null) {
      ViewGroup parent = (ViewGroup)cachedView.getParent();
      if (parent != null)
        parent.removeView(cachedView);
    }

    // The cached view is reused when inflating fails
    try {
      cachedView = inflater.inflate(R.layout.fragment_map, null);
    } catch (InflateException e) {}

    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppDelegate.getAppContext()) == ConnectionResult.SUCCESS) {
      // The map fragment lives inside the inflated layout, so it is found through the child
      // fragment manager.
      map = ((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map)).getMap();

      // Configuration
      map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      // Needed for getMyLocation(), which both centerOnUserLocation() and onSensorChanged() read.
      map.setMyLocationEnabled(true);
      map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
          mapReady = true;
          map.setOnMapLoadedCallback(null);
        }
      });

      // Must run before fetchCourse(), because updateMarkers() does nothing without a cluster
      // manager.
      setupClusterManager();

      if (pendingRefresh) {
        fetchCourse();
        pendingRefresh = false;
      }

      sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
      // The orientation sensor's values[0] is the azimuth in degrees from magnetic north, which
      // onSensorChanged() turns into a camera bearing.
      compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    return cachedView;
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setHasOptionsMenu(true);

    // Load the course locations once the view is created
    pendingRefresh = true;
  }

  /**
   * Markers are redrawn from stored data each time this runs. The compass listener is registered
   * here and removed again in onPause().
   */
  @Override
  public void onResume() {
    super.onResume();
    AnalyticsTracker.trackScreen("Map");

    updateMarkers();
    // sensorManager stays null when Play services were unavailable, so no compass updates are
    // requested then.
    if (sensorManager != null) {
      sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_UI);
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Showing a hidden fragment does not call onResume(), so markers are refreshed here in case
    // selections changed elsewhere.
    if (!hidden) {
      updateMarkers();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.menu_heading, menu);

    // Always show the heading button in the action bar
    menu.findItem(R.id.menu_heading).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Finishes the activity when no course is selected. Otherwise both callbacks redraw markers, so
   * whatever data is stored is shown even after a failed fetch.
   */
  private void fetchCourse() {
    if (SelectionHolder.getInstance().course == null) {
      getActivity().finish();
    } else {
      WebServiceManager.getInstance().fetchLocations(SelectionHolder.getInstance().course,
          new WebServiceManager.CompletionCallback() {
            @Override
            public void onComplete() {
              updateMarkers();
            }

            @Override
            public void onStatus(boolean unauthorized, boolean timeout) {
              updateMarkers();

              // Handle any errors
              if (unauthorized) {
                AppDelegate.showToast(R.string.global_unauthorized);
                AppDelegate.startLoginActivity(getActivity());
              } else if (timeout) {
                AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
              } else {
                AppDelegate.showErrorDialog(R.string.map_error_title, R.string.map_error_message, getActivity());
              }
            }
          });
    }
  }

  /**
   * Rebuilds the cluster items from stored data. Only locations whose station exists are shown,
   * each marked with that station's selected flag. Without a course the activity is finished
   * instead.
   */
  private void updateMarkers() {
    if (clusterManager == null) {
      return;
    }

    if (SelectionHolder.getInstance().course == null) {
      getActivity().finish();
    } else {
      // Get the locations & add them to the cluster manager
      List<Location> locations = new Location().query("courseID == " + SelectionHolder.getInstance().course.courseID);
      LatLngBounds.Builder bounds = new LatLngBounds.Builder();
      // Cleared first so repeated calls do not add duplicate markers.
      clusterManager.clearItems();

      List<Long> stationSUIDs = new ArrayList<>();
      for (Location l : locations) {
        // A station id of 0 means the location has no station; the contains() check drops
        // duplicates, so ids 5, 5, 9, 0 give [5, 9].
        if (l.stationSUID != 0 && !stationSUIDs.contains(l.stationSUID)) {
          stationSUIDs.add(l.stationSUID);
        }
      }

      boolean needsBounds = false;
      // The two column queries are matched by position, so the n-th selected value belongs to the
      // n-th id and both must return rows in the same order.
      List<Integer> stations = new Station().queryColumn("selected", int.class, "systemUniqueID IN (" + TextUtils.join(",", stationSUIDs) + ")");
      List<Long> stationIDs = new Station().queryColumn("systemUniqueID", long.class, "systemUniqueID IN (" + TextUtils.join(",", stationSUIDs) + ")");

      // Markers are added only when the two lists line up; otherwise the map is left without
      // items.
      if (stations.size() == stationIDs.size()) {
        for (Location l : locations) {
          if (l.stationSUID != 0 && stationIDs.contains(l.stationSUID)) {
            // For example, with ids [5, 9] and selected values [0, 1], a location with station 9
            // reads index 1 and is marked selected.
            l.setSelected(stations.get(stationIDs.indexOf(l.stationSUID)) != 0);

            clusterManager.addItem(l);
            bounds.include(l.getPosition());
            needsBounds = true;
          }
        }
      }

      clusterManager.cluster();

      // Move the camera to show the locations
      if (needsBounds && !cameraFitted && locations.size() > 0) {
        cameraFitted = true;

        final LatLngBounds markerBounds = bounds.build();

        // Fit the map camera around the bounds once the map has loaded
        if (mapReady) {
          // The padding of 40 is in pixels. Camera changes are then handed to the cluster manager
          // so clusters are recomputed when the zoom changes.
          map.animateCamera(CameraUpdateFactory.newLatLngBounds(markerBounds, 40));
          map.setOnCameraChangeListener(clusterManager);
        } else {
          // Before the map has loaded, a bounds update may fail because the map has no size yet,
          // so the fit waits for the first camera change and then passes camera changes back to
          // the cluster manager.
          map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
              map.moveCamera(CameraUpdateFactory.newLatLngBounds(markerBounds, 40));
              map.setOnCameraChangeListener(clusterManager);
            }
          });
        }
      } else if (locations.size() == 0) {
        // Center the map to the user's location since we don't have any locations
        if (mapReady) {
          centerOnUserLocation();
        } else {
          map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
              centerOnUserLocation();
              map.setOnCameraChangeListener(clusterManager);
            }
          });
        }
      }
    }
  }

  /**
   * Keeps an existing cluster manager but builds a new renderer for the current map. Each click
   * listener is registered on both the manager and the renderer.
   */
  private void setupClusterManager() {
    if (clusterManager == null) {
      clusterManager = new ClusterManager<>(getActivity(), map);
    }

    markerRenderer = new MarkerRenderer<>(getActivity(), map, clusterManager);
    clusterManager.setRenderer(markerRenderer);

    map.setOnMarkerClickListener(clusterManager.getMarkerManager());
    map.setOnInfoWindowClickListener(clusterManager);

    // Handle click events on a cluster & marker
    ClusterManager.OnClusterClickListener<Location> clusterClickListener = new ClusterManager.OnClusterClickListener<Location>() {
      @Override
      public boolean onClusterClick(Cluster<Location> cluster) {
        // Returning true marks the click as handled, so the library's default marker behavior does
        // not run.
        showInfoWindow(new ArrayList<>(cluster.getItems()));
        return true;
      }
    };
    clusterManager.setOnClusterClickListener(clusterClickListener);
    markerRenderer.setOnClusterClickListener(clusterClickListener);

    ClusterManager.OnClusterItemClickListener<Location> markerClickListener = new ClusterManager.OnClusterItemClickListener<Location>() {
      @Override
      public boolean onClusterItemClick(Location location) {
        List<Location> locations = new ArrayList<>();
        locations.add(location);

        showInfoWindow(locations);
        return true;
      }
    };
    clusterManager.setOnClusterItemClickListener(markerClickListener);
    markerRenderer.setOnClusterItemClickListener(markerClickListener);
  }

  /**
   * Lists the stations of the given locations in a dialog, where each tap toggles and saves a
   * station's selection at once. The dialog cannot be cancelled, so Done is the only way out, and
   * it calls updateMarkers() so markers reflect the new selections.
   */
  private void showInfoWindow(final List<Location> locations) {
    LayoutInflater inflater = getActivity().getLayoutInflater();

    // Build the view for the content
    View v = inflater.inflate(R.layout.info_window_location, null);
    ListView lv = (ListView)v.findViewById(R.id.info_location_list);

    final StationListAdapter adapter = new StationListAdapter(getActivity(), inflater, locations);
    lv.setAdapter(adapter);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter items are Stations even though the adapter is built from Locations.
        Station s = (Station)adapter.getItem(position);
        s.selected = !s.selected;
        s.save();

        adapter.notifyDataSetChanged();
      }
    });

    // Only the title depends on the selection mode; the list behaves the same in both modes.
    boolean holeMode = AppPreferences.isHoleSelectionMode();
    int title = holeMode ? R.string.map_info_title_hole : R.string.map_info_title_station;

    // Show the dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(title).setView(v).setCancelable(false).setPositiveButton(R.string.global_done, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        updateMarkers();
      }
    }).show();
  }

  /**
   * Waits three seconds for a fix and then zooms to level 17 around it. It does nothing if markers
   * were fitted in the meantime or if no location is known yet.
   */
  private void centerOnUserLocation() {
    if (map != null) {
      // Wait 3 seconds for a location to be received, then zoom in around it
      Delay.schedule(3000, new Delay.Task() {
        @Override
        public void run() {
          if (!cameraFitted) {
            // Create a default zoom level centered around our location
            android.location.Location location = map.getMyLocation();

            if (location != null) {
              LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
              map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 17));
            }
          }
        }
      });
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_heading:
        // Turning the heading off leaves the camera at its last bearing.
        headingEnabled = !headingEnabled;
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // True heading is the magnetic azimuth plus the local declination, recomputed from the current
    // location on each event; for example, azimuth 90 with declination -3 gives bearing 87.
    // Without a location fix the camera is not rotated.
    if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && headingEnabled) {
      android.location.Location location = map.getMyLocation();
      if (location != null) {
        declination = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)location.getAltitude(), System.currentTimeMillis()).getDeclination();

        rotateCamera(event.values[0] + declination);
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int acc) {
  }

  /**
   * Keeps the current target, zoom and tilt and replaces only the bearing, animating over 24 ms.
   * The callback does nothing on finish or cancel.
   */
  private void rotateCamera(float rotation) {
    if (map != null) {
      // Rotate the camera with a more pleasant transition
      CameraPosition position = CameraPosition.builder(map.getCameraPosition()).bearing(rotation).build();
      GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
        @Override
        public void onFinish() {}

        @Override
        public void onCancel() {}
      };

      map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 24, callback);
    }
  }
}
