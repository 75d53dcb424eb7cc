package net.lanvivik.tropicalimentos.map;

import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The clients' overlay on MapFragment's osmdroid map: an ItemizedOverlayWithFocus as it is.
 */
public class MyItemizedOverlayWithFocus<Item extends OverlayItem> extends ItemizedOverlayWithFocus<Item> {

	/**
	 * A null markerFocused makes osmdroid use its default focused marker.
	 */
	public MyItemizedOverlayWithFocus(List<Item> items, Drawable marker, Drawable markerFocused,
			int focusedBackgroundColor, ItemizedIconOverlay.OnItemGestureListener<Item> listener,
			ResourceProxy resourceProxy) {
		super(items, marker, markerFocused, focusedBackgroundColor, listener, resourceProxy);
	}
}
