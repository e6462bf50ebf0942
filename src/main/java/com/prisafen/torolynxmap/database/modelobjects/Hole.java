/*
 * Maps a hole, which links a hole number to its course, with holeID stored in HoleID and holeNum
 * stored in HoleNumber.
 */
package com.prisafen.torolynxmap.database.modelobjects;

import com.bitsuites.database.modelobjects.ModelObject;

import java.util.List;

public class Hole extends ModelObject {
    public long holeID = 0;
    public int holeNum = 0;
    public long courseID = 0;

    @Override
    public ModelObject createObject() {
        return newInstance();
    }

    public Hole newInstance() {
        return new Hole();
    }

    @Override
    public List<String> getColumnNames(String property) {
        // Other properties, including courseID, get only the base class's names.
        List<String> columns = super.getColumnNames(property);
        if (property.equals("holeID")) {
            columns.add("HoleID");
        } else if (property.equals("holeNum")) {
            columns.add("HoleNumber");
        }
        return columns;
    }
}
