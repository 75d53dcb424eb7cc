package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps, written for this app's map screen (Map2Fragment); it holds only what
 * that screen calls. It keeps the drawable resource id, not a bitmap.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
