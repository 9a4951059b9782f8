// Stand-in for ActiveAndroid 3.1 API (not served here): only the members this app calls.
package com.activeandroid;

import android.content.Context;

/** Where the models are stored: the database file name and its schema version. */
public class Configuration {

    private final Context context;
    private final String databaseName;
    private final int databaseVersion;

    private Configuration(Context context, String databaseName, int databaseVersion) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
    }

    public Context getContext() {
        return context;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public static class Builder {
        private final Context context;
        /**
         * Fixed defaults; the ActiveAndroid Builder, when no name or version is set, takes them
         * from the manifest's AA_DB_NAME and AA_DB_VERSION meta-data, which this stub never reads.
         */
        private String databaseName = "Application.db";
        private int databaseVersion = 1;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Configuration create() {
            return new Configuration(context, databaseName, databaseVersion);
        }
    }
}
