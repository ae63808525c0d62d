/*
 * Stand-in for Google Play services (stubs/, see README.md): play-services-maps, which holds
 * LatLng, is served only in versions that need AndroidX. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
