/*
 * Lets a model class be filled from a JSON array, with a callback once the import is done.
 */
package com.bitsuites.database.modelobjects;

import com.google.gson.JsonArray;

import java.util.Map;

/**
 * A model object that imports rows from the JSON objects of a web service answer.
 */
public interface ImportableModelObject {
    interface ImportCallback {
        void onImportComplete();
    }

    /**
     * Same as saveAll with no conditions.
     */
    void saveAll(JsonArray items, ImportCallback callback);

    /**
     * Each condition sets the field it names on every imported row; one naming no field is
     * ignored.
     */
    void saveAll(JsonArray items, Map<String, Object> conditions, ImportCallback callback);
}
