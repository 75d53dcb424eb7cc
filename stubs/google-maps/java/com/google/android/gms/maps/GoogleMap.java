package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps, written for this app's map screen (Map2Fragment); it holds only what
 * that screen calls. Nothing is drawn: the map keeps the camera, the markers and the polylines it
 * is given so a test can read them back, and longPressMarker plays a long press on a marker.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget;
    private float cameraZoom;
    private OnMarkerDragListener markerDragListener;

    public interface OnMarkerDragListener {

        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * An update made by newLatLng keeps the zoom.
     */
    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
    }

    /**
     * Null until the camera is first moved.
     */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /**
     * Takes every marker and polyline off the map.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    /**
     * The markers on the map now, in the order they were added (a copy).
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * The polylines on the map now, in the order they were added (a copy).
     */
    public List<PolylineOptions> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /**
     * A long press on a marker, as the map does it: a draggable marker that is on the map starts
     * a drag and is let go at once, so the drag listener hears onMarkerDragStart then
     * onMarkerDragEnd. Returns false, telling no one, when there is no listener or the marker is
     * not draggable or not on the map.
     */
    public boolean longPressMarker(Marker marker) {
        if (markerDragListener == null || !marker.isDraggable() || !markers.contains(marker)) {
            return false;
        }
        markerDragListener.onMarkerDragStart(marker);
        markerDragListener.onMarkerDragEnd(marker);
        return true;
    }
}
