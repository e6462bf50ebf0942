/*
 * Maps a course to a database row. Its systemUniqueID is the value ManualCommand puts at the front
 * of each station command string.
 */
package com.prisafen.torolynxmap.database.modelobjects;

import com.bitsuites.database.modelobjects.ModelObject;

import java.util.List;

public class Course extends ModelObject {
    public long courseID = 0;
    public String courseName;
    public long systemUniqueID = 0;

    @Override
    public ModelObject createObject() {
        return newInstance();
    }

    public Course newInstance() {
        return new Course();
    }

    @Override
    public List<String> getColumnNames(String property) {
        // Appends the capitalised column name for each of the three fields to the base list. Any
        // other property gets no extra name.
        List<String> columns = super.getColumnNames(property);
        if (property.equals("courseID")) {
            columns.add("CourseID");
        } else if (property.equals("systemUniqueID")) {
            columns.add("SystemUniqueID");
        } else if (property.equals("courseName")) {
            columns.add("CourseName");
        }
        return columns;
    }
}
