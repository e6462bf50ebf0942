/*
 * Stores subclass instances as SQLite rows through reflection: columns() picks the mapped public
 * fields, and createTable, toValues, fromCursor and the JSON import all iterate it, so the table's
 * columns, the written values and the read fields stay in step. keyWhere and keyArgs form the
 * WHERE clause that finds an object's own row, and save, update, delete and the import merge all
 * use that pair. Every call goes through DatabaseHelper.getDatabase. The executor is static, so
 * imports and deletes from all model classes run one at a time in the order they were submitted.
 */
package com.bitsuites.database.modelobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.bitsuites.database.DatabaseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A database row: the public long, int, float, double, boolean, String and Date fields of the
 * subclass, in columns named after the fields, in the table getTableName() names. The row is found
 * again by getPrimaryKey(), or without one by its own row id, so saving it again updates it.
 * Imports and deletes by condition run on a background thread and call back on the main thread.
 */
public abstract class ModelObject implements ImportableModelObject {
    public interface DeleteCallback {
        void onDeleteComplete();
    }

    /**
     * Every table gets this autoincrement key; fromCursor requires it in the result, so queries
     * that build objects must select all columns.
     */
    private static final String ROW_ID = "_id";
    /**
     * One thread for all subclasses: a deleteWhere queued after a saveAll runs only once the
     * import has finished.
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    /**
     * Id of the row this object was read from or written to; 0 until then.
     */
    private long rowId = 0;

    /**
     * Must return a new instance of this object's class, since fromCursor and importObject set
     * this class's fields on it by reflection, and Field.set rejects an object of another class.
     */
    public abstract ModelObject createObject();

    public String getTableName() {
        return getClass().getSimpleName();
    }

    /**
     * JSON keys a field is read from, first match wins. Subclasses add the server's names.
     */
    public List<String> getColumnNames(String property) {
        List<String> names = new ArrayList<>();
        names.add(property);
        return names;
    }

    public String getDateFormat(String property) {
        // Parsed with SimpleDateFormat in the default locale and time zone, as the pattern names
        // no zone.
        return "yyyy-MM-dd'T'HH:mm:ss";
    }

    /**
     * The class's own "<class>ID" field, such as courseID for Course; null where there is none.
     */
    public String getPrimaryKey() {
        String name = getClass().getSimpleName();
        // Example: Course gives course + ID = courseID, returned only if that is one of the mapped
        // columns.
        name = Character.toLowerCase(name.charAt(0)) + name.substring(1) + "ID";
        return findField(name) == null ? null : name;
    }

    public Boolean existsInDatabase(SQLiteDatabase db) {
        String where = keyWhere();
        // No key field and no row id yet: the object can't have a row, so save inserts without
        // querying.
        if (where == null) {
            return false;
        }
        Cursor cursor = db.query(getTableName(), new String[] {ROW_ID}, where, keyArgs(), null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Schema
    // ------------------------------------------------------------------------------------------

    public void createTable(SQLiteDatabase db) {
        // For a class with a long courseID and a String courseName this builds CREATE TABLE IF NOT
        // EXISTS Course (_id INTEGER PRIMARY KEY AUTOINCREMENT, courseID INTEGER, courseName
        // TEXT), columns in getFields order; a table that already exists is left unchanged.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName())
                .append(" (").append(ROW_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns()) {
            Class<?> type = field.getType();
            // Booleans and Dates fall to INTEGER, matching toColumn's 1/0 and epoch milliseconds.
            String sqlType = type == String.class ? "TEXT" : (type == float.class || type == double.class) ? "REAL" : "INTEGER";
            sql.append(", ").append(field.getName()).append(' ').append(sqlType);
        }
        db.execSQL(sql.append(')').toString());
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
    }

    // ------------------------------------------------------------------------------------------
    // Writing
    // ------------------------------------------------------------------------------------------

    public void save() {
        save(DatabaseHelper.getDatabase());
    }

    private void save(SQLiteDatabase db) {
        if (existsInDatabase(db)) {
            update(db);
        } else {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, which leaves rowId
            // at or below 0 so the next save inserts again.
            rowId = db.insert(getTableName(), null, toValues());
        }
    }

    public void update() {
        update(DatabaseHelper.getDatabase());
    }

    private void update(SQLiteDatabase db) {
        String where = keyWhere();
        // Without a key clause the call does nothing.
        if (where != null) {
            // Writes every mapped column, including fields never set, which hold their defaults.
            db.update(getTableName(), toValues(), where, keyArgs());
        }
    }

    public void delete() {
        String where = keyWhere();
        // Removes only the object's own row; an unsaved object without a key field deletes
        // nothing. rowId is kept, so a later save inserts a new row.
        if (where != null) {
            DatabaseHelper.getDatabase().delete(getTableName(), where, keyArgs());
        }
    }

    public void deleteAll() {
        // Runs on the calling thread, unlike deleteWhere.
        DatabaseHelper.getDatabase().delete(getTableName(), null, null);
    }

    public void deleteWhere(final String where, final DeleteCallback callback) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                // where is raw SQL without arguments; a null where deletes every row of the table.
                DatabaseHelper.getDatabase().delete(getTableName(), where, null);
                // The callback is posted to the main thread after the delete, even when the caller
                // was already there.
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onDeleteComplete();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void saveAll(JsonArray items, ImportCallback callback) {
        saveAll(items, Collections.<String, Object>emptyMap(), callback);
    }

    /**
     * A row already stored under the same key keeps the fields that the JSON and the conditions
     * leave out.
     */
    @Override
    public void saveAll(final JsonArray items, final Map<String, Object> conditions, final ImportCallback callback) {
        // All rows share one transaction: if importObject throws, endTransaction runs without
        // success so nothing is kept, and the exception leaves this task before the callback is
        // posted.
        background.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = DatabaseHelper.getDatabase();
                db.beginTransaction();
                try {
                    for (JsonElement element : items) {
                        // Array elements that aren't JSON objects are skipped.
                        if (element.isJsonObject()) {
                            importObject(db, element.getAsJsonObject(), conditions);
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onImportComplete();
                        }
                    }
                });
            }
        });
    }

    private void importObject(SQLiteDatabase db, JsonObject json, Map<String, Object> conditions) {
        // imported holds the incoming values; given records which fields they reach, so the merge
        // below copies only those onto a stored row.
        ModelObject imported = createObject();
        Set<Field> given = new HashSet<>();
        for (Field field : columns()) {
            for (String key : getColumnNames(field.getName())) {
                JsonElement value = json.get(key);
                if (value != null && value.isJsonPrimitive()) {
                    imported.setField(field, value.getAsJsonPrimitive());
                    given.add(field);
                    // Stops at the first key with a primitive value, so earlier names in
                    // getColumnNames take priority.
                    break;
                }
            }
        }
        // Conditions are applied after the JSON, so a condition wins over a JSON value for the
        // same field.
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            Field field = findField(condition.getKey());
            if (field != null) {
                imported.setField(field, condition.getValue());
                given.add(field);
            }
        }

        // The lookup uses the key read into imported, so the key must come from the JSON or the
        // conditions; for a class with no key field imported has row id 0, existsInDatabase is
        // false and every import inserts.
        ModelObject stored = imported.existsInDatabase(db) ? imported.first(db, imported.keyWhere(), imported.keyArgs()) : null;
        if (stored == null) {
            imported.save(db);
        } else {
            try {
                for (Field field : given) {
                    // Example: a stored row with selected true whose JSON leaves out selected
                    // keeps true, because that field is not in given.
                    field.set(stored, field.get(imported));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // stored came from fromCursor and carries the row's id and key, so this rewrites that
            // row.
            stored.update(db);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Queries: querySorted holds the logic, the other names call it.
    // ------------------------------------------------------------------------------------------

    /**
     * Rows matching where (all rows when null), in the order of sorts (none when null).
     */
    @SuppressWarnings("unchecked")
    public <T extends ModelObject> List<T> querySorted(List<SortDescriptor> sorts, String where) {
        // Example: sorts (courseName, true) and (courseID, false) give the ORDER BY text
        // courseName ASC, courseID DESC; field names and where go into the SQL as they are, so
        // they must name columns.
        StringBuilder orderBy = new StringBuilder();
        if (sorts != null) {
            for (SortDescriptor sort : sorts) {
                if (orderBy.length() > 0) {
                    orderBy.append(", ");
                }
                orderBy.append(sort.field).append(sort.ascending ? " ASC" : " DESC");
            }
        }
        List<T> result = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query(getTableName(), null, where, null, null, null,
                orderBy.length() == 0 ? null : orderBy.toString());
        try {
            while (cursor.moveToNext()) {
                // The cast is unchecked: T is whatever the caller assigns, while the elements are
                // of createObject()'s class.
                result.add((T) fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends ModelObject> List<T> query(List<SortDescriptor> sorts, String where) {
        return querySorted(sorts, where);
    }

    public <T extends ModelObject> List<T> selectSorted(List<SortDescriptor> sorts, String where) {
        return querySorted(sorts, where);
    }

    public <T extends ModelObject> List<T> query(String where) {
        return querySorted(null, where);
    }

    public <T extends ModelObject> List<T> findWhere(String where) {
        return querySorted(null, where);
    }

    public <T extends ModelObject> List<T> select(String where) {
        return querySorted(null, where);
    }

    public <T extends ModelObject> List<T> findAll(List<SortDescriptor> sorts) {
        return querySorted(sorts, null);
    }

    /**
     * The first matching row, or null when none matches.
     */
    public <T extends ModelObject> T findFirst(List<SortDescriptor> sorts, String where) {
        List<T> rows = querySorted(sorts, where);
        // All matching rows are read before the first is taken.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * One column of the matching rows, read as type (int.class, long.class, String.class, ...).
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> queryColumn(String column, Class<T> type, String where) {
        List<T> result = new ArrayList<>();
        // No ORDER BY argument is passed; ordering has to be written into where, as in courseID IN
        // (2,3) ORDER BY courseID DESC.
        Cursor cursor = DatabaseHelper.getDatabase().query(getTableName(), new String[] {column}, where, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // A NULL cell gives a null element; a type read doesn't recognise is read as a
                // String.
                result.add((T) read(cursor, 0, type));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private ModelObject first(SQLiteDatabase db, String where, String[] args) {
        // Used by importObject with bound args; returns only the first row.
        Cursor cursor = db.query(getTableName(), null, where, args, null, null, null);
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Fields and values
    // ------------------------------------------------------------------------------------------

    private List<Field> columns() {
        List<Field> result = new ArrayList<>();
        // getFields yields public fields, inherited ones included, in no guaranteed order, so the
        // private rowId is never a column; the filter keeps long, int, float, double, boolean,
        // String and Date and leaves out boxed types such as Integer.
        for (Field field : getClass().getFields()) {
            Class<?> type = field.getType();
            if (!Modifier.isStatic(field.getModifiers()) && (type.isPrimitive() && type != char.class
                    && type != byte.class && type != short.class || type == String.class || type == Date.class)) {
                result.add(field);
            }
        }
        return result;
    }

    private Field findField(String name) {
        for (Field field : columns()) {
            // Exact, case-sensitive match on the field name.
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The field getPrimaryKey() names, or null when the row is found by its row id.
     */
    private Field keyField() {
        String key = getPrimaryKey();
        return key == null ? null : findField(key);
    }

    private String keyWhere() {
        Field field = keyField();
        if (field != null) {
            // A key field, when present, wins over a known row id.
            return field.getName() + " == ?";
        }
        return rowId > 0 ? ROW_ID + " == ?" : null;
    }

    private String[] keyArgs() {
        Field field = keyField();
        try {
            // The key value goes through toColumn, so a boolean key becomes 1 or 0 and a Date its
            // milliseconds, the forms stored in the row.
            return new String[] {field != null ? String.valueOf(toColumn(field.get(this))) : String.valueOf(rowId)};
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object toColumn(Object value) {
        if (value instanceof Boolean) {
            // These are the forms the INTEGER columns hold; read turns them back into booleans and
            // Dates.
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns()) {
                Object value = toColumn(field.get(this));
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof String) {
                    values.put(field.getName(), (String) value);
                } else if (value instanceof Long) {
                    values.put(field.getName(), (Long) value);
                } else if (value instanceof Integer) {
                    values.put(field.getName(), (Integer) value);
                } else if (value instanceof Float) {
                    values.put(field.getName(), (Float) value);
                } else {
                    values.put(field.getName(), (Double) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private ModelObject fromCursor(Cursor cursor) {
        ModelObject object = createObject();
        // Copying the row id lets a queried object without a key field be updated or deleted
        // later.
        object.rowId = cursor.getLong(cursor.getColumnIndexOrThrow(ROW_ID));
        try {
            for (Field field : columns()) {
                int index = cursor.getColumnIndex(field.getName());
                // A missing column or a NULL cell leaves the field at the value createObject gave
                // it.
                Object value = index < 0 ? null : read(cursor, index, field.getType());
                if (value != null) {
                    field.set(object, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return null;
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == boolean.class || type == Boolean.class) {
            // Any nonzero integer reads as true.
            return cursor.getInt(index) != 0;
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        }
        return cursor.getString(index);
    }

    /**
     * Sets a field from a JSON value or a plain Java value, converting numbers, booleans, strings
     * and dates (strings in getDateFormat, or milliseconds) to the field's type.
     */
    private void setField(Field field, Object value) {
        if (value instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) value;
            // A JSON primitive is first unwrapped to a Boolean, Number or String, so JSON and
            // condition values share the conversion below.
            value = primitive.isBoolean() ? (Object) primitive.getAsBoolean()
                    : primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString();
        }
        Class<?> type = field.getType();
        Object converted = null;
        if (type == String.class) {
            // Any value is stringified, e.g. Boolean true becomes "true".
            converted = value == null ? null : String.valueOf(value);
        } else if (type == Date.class) {
            if (value instanceof Number) {
                // Numbers are read as epoch milliseconds; a string that doesn't match
                // getDateFormat leaves converted null.
                converted = new Date(((Number) value).longValue());
            } else if (value != null) {
                try {
                    converted = new SimpleDateFormat(getDateFormat(field.getName())).parse(String.valueOf(value));
                } catch (ParseException e) {
                    converted = null;
                }
            }
        } else if (value != null) {
            // Booleans count as 1 or 0 and strings go through Double.valueOf, so "12" for an int
            // field becomes 12.0 and then 12, while a non-numeric string throws
            // NumberFormatException, which during an import rolls back the transaction.
            Number number = value instanceof Number ? (Number) value
                    : value instanceof Boolean ? (Number) ((Boolean) value ? 1 : 0)
                    : (Number) Double.valueOf(String.valueOf(value));
            if (type == long.class) {
                converted = number.longValue();
            } else if (type == int.class) {
                converted = number.intValue();
            } else if (type == float.class) {
                converted = number.floatValue();
            } else if (type == double.class) {
                converted = number.doubleValue();
            } else {
                // Boolean fields: any nonzero number is true, so 0 or "0" gives false.
                converted = number.doubleValue() != 0;
            }
        }
        try {
            // A null converted value leaves a primitive field unchanged but clears a String or
            // Date field.
            if (converted != null || !type.isPrimitive()) {
                field.set(this, converted);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void onMainThread(Runnable runnable) {
        // Posting to the main looper means the runnable runs after the current main-thread work,
        // never inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
