/*
 * Maps a group to a row in a table named GroupTable, with groupID and groupNum renamed to
 * capitalised columns.
 */
package com.prisafen.torolynxmap.database.modelobjects;

import com.bitsuites.database.modelobjects.ModelObject;

import java.util.List;

public class Group extends ModelObject {
    public long groupID = 0;
    public long courseID = 0;
    public int groupNum = 0;

    @Override
    public ModelObject createObject() {
        return newInstance();
    }

    // "Group" is an SQL keyword, so the table gets its own name
    @Override
    public String getTableName() {
        return "GroupTable";
    }

    public Group newInstance() {
        return new Group();
    }

    @Override
    public List<String> getColumnNames(String property) {
        // courseID gets no added name here, so it keeps only the base class's column names.
        List<String> columns = super.getColumnNames(property);
        if (property.equals("groupID")) {
            columns.add("GroupID");
        } else if (property.equals("groupNum")) {
            columns.add("GroupNum");
        }
        return columns;
    }
}
