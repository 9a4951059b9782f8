// Stand-in for the Google Play services location host (absent here): only the members this app calls.
package com.google.android.gms.location;

import android.location.Location;

/** Told of each new location requested through {@link FusedLocationProviderApi}. */
public interface LocationListener {

    void onLocationChanged(Location location);
}
