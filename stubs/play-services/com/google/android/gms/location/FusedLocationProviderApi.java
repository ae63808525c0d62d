/*
 * Stand-in for Google Play services (stubs/, see README.md): no machine here has the Play services
 * app that the real client library talks to. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Hands each request on to the platform's LocationManager: the GPS provider for high accuracy,
 * else the network provider. Fixes come on the main thread, as many as the request asks.
 */
public class FusedLocationProviderApi {
    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager = (LocationManager) client.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        String provider = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

        manager.requestLocationUpdates(provider, request.mInterval, 0,
                new android.location.LocationListener() {
                    private int mUpdates;

                    @Override
                    public void onLocationChanged(Location location) {
                        if (!client.isConnected() || ++mUpdates >= request.mNumUpdates) {
                            manager.removeUpdates(this);
                        }
                        if (client.isConnected()) {
                            listener.onLocationChanged(location);
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
    }
}
