// Stand-in for ActiveAndroid 3.1 API (not served here): only the members this app calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Start of a query deleting rows: new Delete().from(X.class).where(...).execute(). */
public final class Delete {

    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true, false);
    }
}
