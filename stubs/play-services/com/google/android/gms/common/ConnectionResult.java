/*
 * Stand-in for Google Play services (stubs/, see README.md): no machine here has the Play services
 * app that the real client library talks to. Only the members the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
