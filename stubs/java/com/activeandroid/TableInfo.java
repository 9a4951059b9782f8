// Stand-in for ActiveAndroid 3.1 API (not served here): only the members this app calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of a model class, read from its @Table and @Column annotations: makes the table (and
 * its indexes) when first used, turns a model into column values and a cursor row back into a
 * model. Supported field types: primitives and their boxes, String, byte[] and Date (stored as
 * epoch milliseconds).
 */
public final class TableInfo {

    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> CACHE = new HashMap<>();

    private final Class<? extends Model> type;
    private final String tableName;
    private final Map<String, Field> columns = new LinkedHashMap<>();
    private final List<String> indexed = new ArrayList<>();
    private boolean created;

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        if (table == null) throw new IllegalArgumentException(type.getName() + " has no @Table annotation");
        this.tableName = table.name();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column col = f.getAnnotation(Column.class);
                if (col == null) continue;
                f.setAccessible(true);
                String name = col.name().isEmpty() ? f.getName() : col.name();
                columns.put(name, f);
                if (col.index()) indexed.add(name);
            }
        }
    }

    /** The table of the class, made in the database if it is not there yet. */
    public static TableInfo of(Class<? extends Model> type) {
        synchronized (CACHE) {
            TableInfo info = CACHE.get(type);
            if (info == null) {
                info = new TableInfo(type);
                CACHE.put(type, info);
            }
            if (!info.created) {
                info.create(ActiveAndroid.getDatabase());
                info.created = true;
            }
            return info;
        }
    }

    public String getTableName() {
        return tableName;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == byte[].class) return "BLOB";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        return "INTEGER";
    }

    private void create(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> c : columns.entrySet()) {
            sql.append(", ").append(c.getKey()).append(' ').append(sqlType(c.getValue().getType()));
        }
        db.execSQL(sql.append(')').toString());
        for (String col : indexed) {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_" + tableName + "_" + col + " ON " + tableName + " (" + col + ")");
        }
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> c : columns.entrySet()) {
                String name = c.getKey();
                Object v = c.getValue().get(model);
                // Model references and enums fall through to the exception below in this stub,
                // while ActiveAndroid stores a related model as its id and an enum as its name.
                if (v == null) values.putNull(name);
                else if (v instanceof Boolean) values.put(name, ((Boolean) v) ? 1 : 0);
                else if (v instanceof Date) values.put(name, ((Date) v).getTime());
                else if (v instanceof Character) values.put(name, (int) (Character) v);
                else if (v instanceof byte[]) values.put(name, (byte[]) v);
                else if (v instanceof String) values.put(name, (String) v);
                else if (v instanceof Float || v instanceof Double) values.put(name, ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(name, ((Number) v).longValue());
                else throw new IllegalArgumentException("Unsupported column type of " + name + ": " + v.getClass());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** A new model filled from the cursor's current row. */
    public <T extends Model> T load(Cursor cursor) {
        try {
            Constructor<? extends Model> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            Model model = ctor.newInstance();
            int idIndex = cursor.getColumnIndex(ID);
            if (idIndex >= 0 && !cursor.isNull(idIndex)) model.setId(cursor.getLong(idIndex));
            for (Map.Entry<String, Field> c : columns.entrySet()) {
                int i = cursor.getColumnIndex(c.getKey());
                if (i < 0) continue;
                Field f = c.getValue();
                Class<?> t = f.getType();
                if (cursor.isNull(i)) {
                    if (!t.isPrimitive()) f.set(model, null);
                    continue;
                }
                // Reading back likewise throws for model and enum fields, which ActiveAndroid
                // loads by id and by name.
                if (t == boolean.class || t == Boolean.class) f.set(model, cursor.getInt(i) != 0);
                else if (t == int.class || t == Integer.class) f.set(model, cursor.getInt(i));
                else if (t == long.class || t == Long.class) f.set(model, cursor.getLong(i));
                else if (t == short.class || t == Short.class) f.set(model, cursor.getShort(i));
                else if (t == byte.class || t == Byte.class) f.set(model, (byte) cursor.getInt(i));
                else if (t == char.class || t == Character.class) f.set(model, (char) cursor.getInt(i));
                else if (t == float.class || t == Float.class) f.set(model, cursor.getFloat(i));
                else if (t == double.class || t == Double.class) f.set(model, cursor.getDouble(i));
                else if (t == String.class) f.set(model, cursor.getString(i));
                else if (t == byte[].class) f.set(model, cursor.getBlob(i));
                else if (t == Date.class) f.set(model, new Date(cursor.getLong(i)));
                else throw new IllegalArgumentException("Unsupported column type of " + c.getKey() + ": " + t);
            }
            @SuppressWarnings("unchecked")
            T result = (T) model;
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + type.getName(), e);
        }
    }

    /** A query argument as SQLite compares it with the stored column values. */
    public static String toSqlArg(Object arg) {
        if (arg == null) return null;
        if (arg instanceof Boolean) return ((Boolean) arg) ? "1" : "0";
        if (arg instanceof Date) return String.valueOf(((Date) arg).getTime());
        if (arg instanceof Model) return String.valueOf(((Model) arg).getId());
        return String.valueOf(arg);
    }
}
