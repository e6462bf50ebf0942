/*
 * Holds the current course, hole, area, group and satellite choices in one lazily created shared
 * instance, so screens and model code read the same selection. The fields are public and start as
 * null. ManualCommand reads the course from here, so a course must be selected before its station
 * lookups run.
 */
package com.prisafen.torolynxmap.config;

import com.prisafen.torolynxmap.database.modelobjects.Area;
import com.prisafen.torolynxmap.database.modelobjects.Course;
import com.prisafen.torolynxmap.database.modelobjects.Group;
import com.prisafen.torolynxmap.database.modelobjects.Hole;
import com.prisafen.torolynxmap.database.modelobjects.Satellite;

public class SelectionHolder {
    private static SelectionHolder instance;

    public Course course;
    public Hole hole;
    public Area area;
    public Group group;
    public Satellite satellite;

    private SelectionHolder() {
    }

    public static SelectionHolder getInstance() {
        if (instance == null) {
            instance = new SelectionHolder();
        }

        return instance;
    }
}
