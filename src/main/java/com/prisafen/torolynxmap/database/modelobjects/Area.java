/*
 * Maps an area of a hole to a database row, renaming areaID to HoleAreaID and areaName to Name.
 */
package com.prisafen.torolynxmap.database.modelobjects;

import com.bitsuites.database.modelobjects.ModelObject;

import java.util.List;

public class Area extends ModelObject {
    public long areaID = 0;
    public String areaName;
    public long holeID = 0;

    @Override
    public ModelObject createObject() {
        return newInstance();
    }

    public Area newInstance() {
        return new Area();
    }

    @Override
    public List<String> getColumnNames(String property) {
        // Adds the renamed column to the base class's list for the property. Other properties,
        // such as holeID, keep only what the base returns.
        List<String> columns = super.getColumnNames(property);
        if (property.equals("areaID")) {
            columns.add("HoleAreaID");
        } else if (property.equals("areaName")) {
            columns.add("Name");
        }
        return columns;
    }
}
