// Stand-in for ActiveAndroid 3.1 API (not served here): only the members this app calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Start of a query reading models: new Select().from(X.class).where(...).execute(). */
public final class Select {

    private boolean distinct;

    public Select() {
    }

    public Select distinct() {
        this.distinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false, distinct);
    }
}
