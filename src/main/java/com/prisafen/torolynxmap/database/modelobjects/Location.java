/*
 * Stores a station's map coordinates as a row keyed by course and station system unique ID. It
 * hands those coordinates to the map clustering library as a LatLng. A separate selected flag
 * carries marking state through its accessors. The existence check is overridden to report false
 * whatever the table holds.
 */
package com.prisafen.torolynxmap.database.modelobjects;

import android.database.sqlite.SQLiteDatabase;

import com.bitsuites.database.modelobjects.ModelObject;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.List;

/**
 * Map point for a station, keyed by courseID and stationSUID. It implements ClusterItem, so the
 * cluster manager can place it on the map.
 */
public class Location extends ModelObject implements ClusterItem {
    public long courseID = 0;
    public long stationSUID = 0;
    public float latitude = 0;
    public float longitude = 0;

    private boolean selected = false;

    @Override
    public ModelObject createObject() {
        return newInstance();
    }

    public Location newInstance() {
        return new Location();
    }

    @Override
    public List<String> getColumnNames(String propName) {
        List<String> columnNames = super.getColumnNames(propName);
        if (propName.equals("courseID")) {
            columnNames.add("CourseID");
        } else if (propName.equals("latitude")) {
            columnNames.add("Latitude");
        } else if (propName.equals("longitude")) {
            columnNames.add("Longitude");
        } else if (propName.equals("stationSUID")) {
            columnNames.add("StationSUID");
        }
        return columnNames;
    }

    @Override
    public Boolean existsInDatabase(SQLiteDatabase db) {
        // Always false whatever the table holds, so any base-class logic that branches on this
        // check always takes the not-found path.
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Takes a boxed Boolean, so passing null throws when it is unboxed into the primitive field.
     */
    public void setSelected(Boolean isSelected) {
        selected = isSelected;
    }

    @Override
    public LatLng getPosition() {
        // The float coordinates widen to double. With the default values, an unset location lands
        // at latitude 0, longitude 0.
        return new LatLng(latitude, longitude);
    }
}
