/*
 * Stand-in for Google Maps (com.google.android.gms.maps): play-services-maps is served here only
 * from 17.0.0, whose SupportMapFragment is an AndroidX fragment that this app's support-library
 * fragments cannot hold. It draws nothing; it keeps what the app sets on it.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
