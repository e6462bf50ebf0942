/*
 * Tests the map tab. openMap signs in, grants location permission, gives the GPS provider a last
 * known fix, and sets a course in SelectionHolder. It then opens TabActivity on the map. The tests
 * read the GoogleMap of the inner SupportMapFragment and look up markers by label or latitude.
 * They check how taps, the station list, the compass menu and an empty location fetch change the
 * markers and camera.
 */
package com.prisafen.torolynxmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.prisafen.torolynxmap.activities.TabActivity;
import com.prisafen.torolynxmap.api.WebServiceManager;
import com.prisafen.torolynxmap.config.SelectionHolder;
import com.prisafen.torolynxmap.database.modelobjects.Course;
import com.prisafen.torolynxmap.database.modelobjects.Station;
import com.prisafen.torolynxmap.map.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The map tab. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTest {
    private static final double LATITUDE = 44.97;
    private static final double LONGITUDE = -93.26;

    /** Signs in, gives the device a location and opens the map tab of the course. */
    private static MapFragment openMap(long courseId) {
        signIn("demo", "demo123");
        // Fine location permission must be granted before the map fragment asks for the device
        // location.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) AppDelegate.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LATITUDE);
        here.setLongitude(LONGITUDE);
        here.setTime(1);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The course exists only in SelectionHolder and is never saved. Only its ID and name are
        // set.
        Course course = new Course();
        course.courseID = courseId;
        course.courseName = "North Links";
        SelectionHolder.getInstance().course = course;
        // SelectMap true makes TabActivity open on the map tab instead of the station list.
        Intent intent = new Intent(AppDelegate.getAppContext(), TabActivity.class).putExtra("SelectMap", true);
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        return (MapFragment) TabTest.shown(tab, R.string.tab_map);
    }

    private static GoogleMap map(MapFragment fragment) {
        return ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Marker labelled(GoogleMap map, String label) {
        for (Marker marker : map.getMarkers()) {
            if (label.equals(marker.getLabel())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + label);
    }

    private static int colorAt(GoogleMap map, float latitude) {
        for (Marker marker : map.getMarkers()) {
            // Compares the float-cast latitude exactly. Callers must pass the float literal of the
            // stored value, for example 44.983f, not a computed value.
            if ((float) marker.getPosition().latitude == latitude) {
                return marker.getColor();
            }
        }
        throw new AssertionError("no marker at " + latitude);
    }

    @Test
    public void markersFitTheCameraAndTheirDialogTogglesStations() {
        MapFragment fragment = openMap(1);
        GoogleMap map = map(fragment);
        // Zoom above 10 shows the camera has been fitted to the markers, not left at its default.
        waitFor(() -> map.getMarkers().size() == 3 && map.getCameraPosition().zoom > 10);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        for (Marker marker : map.getMarkers()) {
            PointF point = map.toScreen(marker.getPosition());
            // Every marker's screen point lies within the fragment's view, so the fitted camera
            // shows them all.
            assertTrue(point.x >= 0 && point.x <= fragment.getView().getWidth() && point.y >= 0 && point.y <= fragment.getView().getHeight());
        }

        // Marker "2" stands for two stations, 1001 and 1002. Tapping it opens a dialog listing
        // both.
        Marker pair = labelled(map, "2");
        assertTrue(map.tap(pair));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView stations = (ListView) shadowOf(dialog).getView();
        assertEquals(2, stations.getAdapter().getCount());
        // Clicking the first entry marks exactly one of the pair as selected in the database.
        stations.performItemClick(stations.getAdapter().getView(0, null, stations), 0, 0);
        assertEquals(1, new Station().findWhere("selected == 1 AND systemUniqueID IN (1001, 1002)").size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // The marker's colour changes once the dialog is confirmed.
        assertNotEquals(pair.getColor(), labelled(map, "2").getColor());

        TabActivity tab = (TabActivity) fragment.getActivity();
        // The colour is recorded before the station is picked on the list tab. It differs when the
        // map is shown again.
        int unselected = colorAt(map, 44.983f);
        TabTest.checkFairway1(tab);
        TabTest.selectTab(tab, R.string.tab_map);
        assertNotEquals(unselected, colorAt(map, 44.983f));

        shadowOf(fragment.getActivity()).clickMenuItem(R.id.menu_heading);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // With heading on, an orientation reading of azimuth 90 turns the camera.
        fragment.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {90, 0, 0}).build());
        waitFor(() -> true);
        // The bearing is the azimuth plus the magnetic declination at the device location,
        // altitude 0, now: 90 plus declination, within 0.01.
        float declination = new GeomagneticField((float) LATITUDE, (float) LONGITUDE, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(90 + declination, map.getCameraPosition().bearing, 0.01);
    }

    @Test
    public void withoutLocationsTheMapCentresOnTheUser() {
        GoogleMap map = map(openMap(3));
        complete(callback -> WebServiceManager.getInstance().fetchLocations(SelectionHolder.getInstance().course, callback));
        // Idles the main looper for three seconds of Robolectric's clock so any delayed camera
        // move runs. With no locations for course 3, the camera centres on the device location and
        // no markers appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(LATITUDE, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(LONGITUDE, map.getCameraPosition().target.longitude, 1e-9);
        assertTrue(map.getMarkers().isEmpty());
    }
}
