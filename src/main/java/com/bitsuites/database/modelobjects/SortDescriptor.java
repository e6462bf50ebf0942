/*
 * An ORDER BY term for ModelObject.querySorted, which writes field into the SQL as given, followed
 * by ASC or DESC.
 */
package com.bitsuites.database.modelobjects;

/**
 * One ORDER BY term: a field name of the model object and its direction.
 */
public class SortDescriptor {
    public final String field;
    public final boolean ascending;

    public SortDescriptor(String field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }
}
