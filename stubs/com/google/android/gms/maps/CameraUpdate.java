/*
 * Stand-in for Google Maps (com.google.android.gms.maps): play-services-maps is served here only
 * from 17.0.0, whose SupportMapFragment is an AndroidX fragment that this app's support-library
 * fragments cannot hold. It draws nothing; it keeps what the app sets on it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition aplica(CameraPosition actual) {
        return new CameraPosition(target != null ? target : actual.target, zoom != null ? zoom : actual.zoom);
    }
}
