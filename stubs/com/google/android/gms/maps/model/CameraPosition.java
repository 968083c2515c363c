/*
 * Stand-in for Google Maps (com.google.android.gms.maps): play-services-maps is served here only
 * from 17.0.0, whose SupportMapFragment is an AndroidX fragment that this app's support-library
 * fragments cannot hold. It draws nothing; it keeps what the app sets on it.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
