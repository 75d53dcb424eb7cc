package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps, written for this app's map screen (Map2Fragment); it holds only what
 * that screen calls. Made by CameraUpdateFactory, read by GoogleMap.moveCamera.
 */
public final class CameraUpdate {

    final LatLng target;
    /**
     * Null keeps the map's zoom.
     */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
