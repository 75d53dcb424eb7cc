package net.lanvivik.tropicalimentos.util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the map's marker drag into a long press: starting a drag calls onLongClickListener, and
 * the marker is kept where it was for the whole drag.
 */
public class LinkMarkerLongClickListener implements GoogleMap.OnMarkerDragListener {

    /**
     * Where each marker stands, by marker.
     */
    private final Map<Marker, LatLng> positions = new HashMap<>();

    /**
     * Remembers where the given markers stand now. A null list is taken as empty.
     */
    public LinkMarkerLongClickListener(List<Marker> markers) {
        if (markers != null) {
            for (Marker marker : markers) {
                positions.put(marker, marker.getPosition());
            }
        }
    }

    /**
     * Called on a long press (drag start); does nothing here, callers override it.
     */
    public void onLongClickListener(Marker marker) {
    }

    /**
     * A marker not in the list is remembered where it stands at this point. The marker is put
     * back before onLongClickListener runs.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        if (!positions.containsKey(marker)) {
            positions.put(marker, marker.getPosition());
        }
        putBack(marker);
        onLongClickListener(marker);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        putBack(marker);
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        putBack(marker);
    }

    private void putBack(Marker marker) {
        LatLng position = positions.get(marker);
        if (position != null) {
            marker.setPosition(position);
        }
    }
}
