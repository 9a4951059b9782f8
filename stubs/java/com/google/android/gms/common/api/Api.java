// Stand-in for the Google Play services host (absent here): only the members this app calls.
package com.google.android.gms.common.api;

/** One API a {@link GoogleApiClient} is built with. */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
