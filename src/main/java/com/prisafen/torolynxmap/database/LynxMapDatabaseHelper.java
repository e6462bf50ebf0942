package com.prisafen.torolynxmap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bitsuites.database.DatabaseHelper;
import com.prisafen.torolynxmap.database.modelobjects.Area;
import com.prisafen.torolynxmap.database.modelobjects.Course;
import com.prisafen.torolynxmap.database.modelobjects.GlobalCommand;
import com.prisafen.torolynxmap.database.modelobjects.Group;
import com.prisafen.torolynxmap.database.modelobjects.Hole;
import com.prisafen.torolynxmap.database.modelobjects.Location;
import com.prisafen.torolynxmap.database.modelobjects.ManualCommand;
import com.prisafen.torolynxmap.database.modelobjects.Satellite;
import com.prisafen.torolynxmap.database.modelobjects.Station;

/**
 * Database version 3. Raising this number makes existing installs run onUpgrade. A new model class
 * must be added to both onCreate and onUpgrade.
 */
public class LynxMapDatabaseHelper extends DatabaseHelper {

    public LynxMapDatabaseHelper(Context context) {
        super(context, "ToroLynxMapDB", null, 3);
    }

    /**
     * Creates one table per model object. The columns come from each class's getColumnNames
     * mappings.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        GlobalCommand globalCommandInstance = new GlobalCommand();
        globalCommandInstance.createTable(db);

        ManualCommand manualCommandInstance = new ManualCommand();
        manualCommandInstance.createTable(db);

        Course courseInstance = new Course();
        courseInstance.createTable(db);

        Hole holeInstance = new Hole();
        holeInstance.createTable(db);

        Area areaInstance = new Area();
        areaInstance.createTable(db);

        Group groupInstance = new Group();
        groupInstance.createTable(db);

        Satellite satelliteInstance = new Satellite();
        satelliteInstance.createTable(db);

        Station stationInstance = new Station();
        stationInstance.createTable(db);

        Location locationInstance = new Location();
        locationInstance.createTable(db);
    }

    /**
     * Ignores oldVersion and newVersion: any version change drops every table, so all stored
     * courses, stations and command history or favorites are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        GlobalCommand globalCommandInstance = new GlobalCommand();
        globalCommandInstance.dropTable(db);

        ManualCommand manualCommandInstance = new ManualCommand();
        manualCommandInstance.dropTable(db);

        Course courseInstance = new Course();
        courseInstance.dropTable(db);

        Hole holeInstance = new Hole();
        holeInstance.dropTable(db);

        Area areaInstance = new Area();
        areaInstance.dropTable(db);

        Group groupInstance = new Group();
        groupInstance.dropTable(db);

        Satellite satelliteInstance = new Satellite();
        satelliteInstance.dropTable(db);

        Station stationInstance = new Station();
        stationInstance.dropTable(db);

        Location locationInstance = new Location();
        locationInstance.dropTable(db);

        // Must run after every drop, so each table is recreated empty with the current column
        // layout.
        this.onCreate(db);
    }
}
