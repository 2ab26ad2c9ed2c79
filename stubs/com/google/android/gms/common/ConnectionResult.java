/*
 * Stand-in for Google Play services, written for this project from the way the app calls it.
 * It is not the real library: services are always available and nothing goes over the network.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
