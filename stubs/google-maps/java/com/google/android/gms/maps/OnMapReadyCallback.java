package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps, written for this app's map screen (Map2Fragment); it holds only what
 * that screen calls. Told when SupportMapFragment's map is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
