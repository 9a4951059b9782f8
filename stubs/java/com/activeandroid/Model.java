// Stand-in for ActiveAndroid 3.1 API (not served here): only the members this app calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * A row of the table named by the subclass's @Table; its @Column fields are the columns. The id
 * is null until the first save.
 */
public abstract class Model {

    private Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        this.mId = id;
    }

    /**
     * Inserts the row (the first time) or updates it, and gives back its id (-1 when the insert
     * failed).
     */
    public Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = info.toValues(this);
        if (mId != null && db.update(info.getTableName(), values, TableInfo.ID + " = ?", new String[]{mId.toString()}) > 0) {
            return mId;
        }
        if (mId != null) values.put(TableInfo.ID, mId);
        long id = db.insert(info.getTableName(), null, values);
        if (id != -1) mId = id;
        return id == -1 ? Long.valueOf(-1L) : mId;
    }

    /** Deletes the row; the model keeps its values and id, so a later save inserts it again. */
    public void delete() {
        if (mId == null) return;
        TableInfo info = TableInfo.of(getClass());
        ActiveAndroid.getDatabase().delete(info.getTableName(), TableInfo.ID + " = ?", new String[]{mId.toString()});
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + mId;
    }
}
