/*
 * Stores EntityModel subclasses in SQLite through reflection, one table per registered model
 * class. Classes are registered with addEntityModelClass and instantiated through their
 * no-argument constructor whenever a table name, query or row object is needed. Registration must
 * come before the database is first opened, because onCreate and onUpgrade build tables only for
 * the classes listed at that moment. Reads copy cursor columns onto public fields, and writes turn
 * those fields into string ContentValues, leaving the key for SQLite to assign.
 */
package eu.pellavio.sdk.analytics.data.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class DBManager extends SQLiteOpenHelper {

    /**
     * Registered model classes in registration order, without duplicates; tables are created and
     * dropped in this order.
     */
    private ArrayList<Class> _models;
    private boolean _showLog;
    private final String _classTag = "SB_DBManager";

    public DBManager(Context context, String databaseName, int version) {
        super(context, databaseName, null, version);
        this._showLog = false;
        this._models = new ArrayList<Class>();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        if (this._showLog)
            Log.d(this._classTag, "Database creation");

        for (Class model : this._models) {
            try {
                // A class that can't be instantiated or isn't an EntityModel is printed and
                // skipped, as is a failing CREATE statement, and the other tables are still
                // created.
                EntityModel entityModel = (EntityModel) model.newInstance();
                String createTableQuery = entityModel.getCreateTableQuery();
                if (this._showLog) {
                    Log.d(this._classTag, "Create table: " + entityModel.getTableName() + "[" + createTableQuery + "]");
                }
                database.execSQL(createTableQuery);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (this._showLog)
            Log.d(this._classTag, "Database upgrade");

        // Every registered table is dropped with its rows and then recreated empty by onCreate,
        // whatever the old and new versions are.
        for (Class model : this._models) {
            try {
                EntityModel entityModel = (EntityModel) model.newInstance();
                String dropTableQuery = entityModel.getDropTableQuery();
                if (this._showLog)
                    Log.d(this._classTag, "Drop table: " + entityModel.getTableName());
                database.execSQL(dropTableQuery);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        onCreate(database);
    }

    public void showLog(boolean b) {
        this._showLog = b;
    }

    /**
     * Returns this so registrations chain, e.g.
     * addEntityModelClass(A.class).addEntityModelClass(B.class); a class already listed is not
     * added twice.
     */
    public DBManager addEntityModelClass(Class model) {
        if (!this._models.contains(model))
            this._models.add(model);
        return this;
    }

    public ArrayList<?> findAll(Class model) {
        return findAll(model, null);
    }

    /**
     * The where text is appended verbatim, e.g. "count > 3" gives SELECT * FROM Event WHERE count
     * > 3, and null selects every row. Reflective errors are printed and the rows mapped so far
     * are returned, so an empty list can mean failure as well as no rows.
     */
    public ArrayList<?> findAll(Class model, String where) {
        ArrayList<Object> objects = new ArrayList<Object>();
        EntityModel entityModel;

        try {
            String query;
            entityModel = (EntityModel) model.newInstance();
            query = entityModel.getSelectAllQuery();
            if (where != null)
                query += " WHERE " + where;
            Cursor cursor = this.getWritableDatabase().rawQuery(query, null);

            try {
                if (cursor.moveToFirst()) {
                    do {
                        objects.add(entityFromCursor(model, cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing in finally frees the cursor even when mapping a row throws.
                cursor.close();
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return objects;
    }

    public long insertEntity(EntityModel entity) {
        SQLiteDatabase database = this.getWritableDatabase();
        // keysValues(false) leaves out the primary key, so SQLite assigns it as the row id, e.g. 1
        // for the first row of an empty table.
        HashMap<String, Object> keysValues = entity.keysValues(false);
        ContentValues values = new ContentValues();

        for(String s : keysValues.keySet()) {
            Object o = keysValues.get(s);
            // Null fields are left out so their columns take the table default; others are stored
            // as toString text, which SQLite affinity converts for INTEGER and REAL columns.
            if(o!=null)
                values.put(s, o.toString());
        }
        if (this._showLog)
            Log.d(this._classTag, "Insert [" + entity.getTableName() + "] entry with following values = [" + values + "]");
        // The new row id, or -1 when the insert fails, is written back into the entity.
        entity.ID = database.insert(entity.getTableName(), null, values);
        if (this._showLog)
            Log.d(this._classTag, "Insertion " + (entity.ID != -1 ? "succeed" : "failed"));
        return entity.ID;
    }

    public int updateEntity(EntityModel entity) {
        SQLiteDatabase database = this.getWritableDatabase();
        HashMap<String, Object> keysValues = entity.keysValues(false);
        ContentValues values = new ContentValues();

        for(String s : keysValues.keySet()) {
            Object o = keysValues.get(s);
            // Null fields are skipped here too, so setting a field to null leaves its column
            // unchanged.
            if(o!=null)
                values.put(s, o.toString());
        }
        if (this._showLog)
            Log.d(this._classTag, "Update [" + entity.getTableName() + "] entry with ID [" + entity.ID + "] with following values = [" + values + "]");
        // With ID null the condition reads ID = null, which matches no row, so 0 is returned.
        int affectedRows = database.update(entity.getTableName(), values, entity.getPrimaryKey() + " = " + entity.ID, null);
        return affectedRows;
    }

    public boolean deleteEntity(EntityModel entity) {
        SQLiteDatabase database = this.getWritableDatabase();
        // The ID is bound as text; a null ID becomes the string null and deletes nothing.
        int affectedRows = database.delete(entity.getTableName(), entity.getPrimaryKey() + " = ?", new String[]{String.valueOf(entity.ID)});
        if (this._showLog)
            Log.d(this._classTag, "DELETE [" + entity.getTableName() + "] entry with ID [" + entity.ID + "] / Affected rows = " + affectedRows);
        // Zero rows, or more than one, give false.
        return affectedRows == 1 ? true : false;
    }

    public boolean deleteAll(Class model) {
        return deleteAll(model, null);
    }

    public boolean deleteAll(Class model, String where) {
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            String query = "DELETE FROM " + ((EntityModel) model.newInstance()).getTableName();
            if (where != null)
                query += " WHERE " + where;
            database.execSQL(query);
            // True means only that the statement ran; SQL errors from execSQL are not caught here.
            return true;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds one entity from the current row: each public field whose name is also a column is
     * read with the getter for its declared type and set reflectively; fields without a column
     * keep their initial value.
     */
    private EntityModel entityFromCursor(Class model, Cursor cursor) throws InstantiationException, IllegalAccessException, IllegalArgumentException, NoSuchFieldException {
        Object o = null;
        EntityModel entity = (EntityModel) model.newInstance();

        List<String> fields = Arrays.asList(entity.getFieldNames());
        List<String> columns = Arrays.asList(cursor.getColumnNames());

        for (String fieldName : fields) {
            int columnIndex = cursor.getColumnIndex(fieldName);
            if (columns.contains(fieldName)) {
                Field f = entity.getClass().getField(fieldName);
                Class type = f.getType();
                if (type == Short.class || type == short.class)
                    o = cursor.getShort(columnIndex);
                else if (type == Integer.class || type == int.class)
                    o = cursor.getInt(columnIndex);
                else if (type == Double.class || type == double.class)
                    o = cursor.getDouble(columnIndex);
                else if (type == Float.class || type == float.class)
                    o = cursor.getFloat(columnIndex);
                else if (type == Long.class || type == long.class)
                    o = cursor.getLong(columnIndex);
                else if (type == Byte.class || type == byte.class)
                    o = (byte) cursor.getShort(columnIndex);
                else {
                    // Any other type, such as boolean, is given a String, so f.set throws
                    // IllegalArgumentException unless the field can hold one.
                    o = cursor.getString(columnIndex);
                }
                f.set(entity, o);
            }
        }
        return entity;
    }

    public long getNumberOfRows(Class model) throws InstantiationException, IllegalAccessException {
        EntityModel em = (EntityModel) model.newInstance();
        // Counts with SQL COUNT over the table; reflective exceptions go to the caller here.
        return DatabaseUtils.queryNumEntries(this.getWritableDatabase(), em.getTableName());
    }

    public void dump(Class model) {
        ArrayList<?> elements = findAll(model, null);
        try {
            EntityModel em = (EntityModel) model.newInstance();
            Log.d(this._classTag, "=== DUMP OF [" + em.getTableName() + "] ===");
            for (Object e : elements) {
                // Logs whatever showLog is set to; toJSONObject leaves out the ID.
                Log.d(this._classTag, "entry: " + ((EntityModel) e).toJSONObject());
            }
            Log.d(this._classTag, "=== END OF DUMP ===");
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
