package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps, written for this app's map screen (Map2Fragment); it holds only what
 * that screen calls. Made by GoogleMap.addMarker from its options; the position starts as the
 * options' one and may be moved.
 */
public final class Marker {

    private final MarkerOptions options;
    private final List<Marker> markers;
    private LatLng position;
    private boolean draggable;
    private Object tag;

    /**
     * markers is the map's list holding this marker; remove() takes it out of it.
     */
    public Marker(MarkerOptions options, List<Marker> markers) {
        this.options = options;
        this.markers = markers;
        this.position = options.getPosition();
    }

    public void remove() {
        markers.remove(this);
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
