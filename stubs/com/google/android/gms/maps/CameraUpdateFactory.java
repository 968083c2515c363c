/*
 * Stand-in for Google Maps (com.google.android.gms.maps): play-services-maps is served here only
 * from 17.0.0, whose SupportMapFragment is an AndroidX fragment that this app's support-library
 * fragments cannot hold. It draws nothing; it keeps what the app sets on it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
