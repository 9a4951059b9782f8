// Stand-in for ActiveAndroid 3.1 API (not served here): only the members this app calls.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The table and the clauses of a Select or Delete. Values given with where(clause, args) are
 * bound as SQL parameters, never pasted into the SQL text.
 */
public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private final boolean distinct;
    private String where;
    private final List<String> args = new ArrayList<>();
    private String orderBy;
    private Integer limit;
    private Integer offset;

    From(Class<? extends Model> type, boolean delete, boolean distinct) {
        this.type = type;
        this.delete = delete;
        this.distinct = distinct;
    }

    /** Adds a condition; several where calls must all hold. */
    public From where(String clause, Object... args) {
        this.where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
        if (args != null) {
            for (Object a : args) this.args.add(TableInfo.toSqlArg(a));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    public From offset(int offset) {
        this.offset = offset;
        return this;
    }

    private String selectSql(TableInfo info, Integer rowLimit) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) sql.append("DISTINCT ");
        sql.append("* FROM ").append(info.getTableName());
        if (where != null) sql.append(" WHERE ").append(where);
        if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
        if (rowLimit != null || offset != null) sql.append(" LIMIT ").append(rowLimit == null ? -1 : rowLimit);
        if (offset != null) sql.append(" OFFSET ").append(offset);
        return sql.toString();
    }

    private <T extends Model> List<T> query(TableInfo info, Integer rowLimit) {
        List<T> result = new ArrayList<>();
        Cursor c = ActiveAndroid.getDatabase().rawQuery(selectSql(info, rowLimit), args.toArray(new String[0]));
        try {
            while (c.moveToNext()) {
                T model = info.load(c);
                result.add(model);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Select: the matching models. Delete: deletes the matching rows and gives back the models
     * that were deleted.
     */
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.of(type);
        if (!delete) return query(info, limit);
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.beginTransaction();
        try {
            List<T> deleted = query(info, null);
            db.delete(info.getTableName(), where, args.toArray(new String[0]));
            db.setTransactionSuccessful();
            return deleted;
        } finally {
            db.endTransaction();
        }
    }

    /** Select: the first matching model, or null. */
    public <T extends Model> T executeSingle() {
        List<T> list = query(TableInfo.of(type), 1);
        return list.isEmpty() ? null : list.get(0);
    }
}
