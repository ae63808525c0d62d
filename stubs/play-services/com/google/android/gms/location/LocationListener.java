/*
 * Stand-in for Google Play services (stubs/, see README.md): no machine here has the Play services
 * app that the real client library talks to. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
