// Stand-in for the Google Play services location host (absent here): only the members this app calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** The location API for a {@link com.google.android.gms.common.api.GoogleApiClient}. */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
