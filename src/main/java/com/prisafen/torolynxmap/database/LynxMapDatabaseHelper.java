/*
 * Creates and upgrades the app's SQLite database by having each model class create or drop its own
 * table. The schema version given to the base helper drives upgrades. When that version rises,
 * every table is dropped and recreated empty, so stored data does not carry over.
 */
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

public class LynxMapDatabaseHelper extends DatabaseHelper {

    public LynxMapDatabaseHelper(Context context) {
        // Database file name and schema version 3. Raising this number makes the next open run
        // onUpgrade.
        super(context, "ToroLynxMapDB", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Throwaway instances exist only to call createTable for their model's table.
        new GlobalCommand().createTable(db);
        new ManualCommand().createTable(db);
        new Course().createTable(db);
        new Hole().createTable(db);
        new Area().createTable(db);
        new Group().createTable(db);
        new Satellite().createTable(db);
        new Station().createTable(db);
        new Location().createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped before onCreate rebuilds it, for any pair of old and new
        // versions. Stored commands, course data and locations are discarded rather than migrated.
        new GlobalCommand().dropTable(db);
        new ManualCommand().dropTable(db);
        new Course().dropTable(db);
        new Hole().dropTable(db);
        new Area().dropTable(db);
        new Group().dropTable(db);
        new Satellite().dropTable(db);
        new Station().dropTable(db);
        new Location().dropTable(db);

        this.onCreate(db);
    }
}
