/*
 * Reports whether a position is available and returns it as an osmdroid GeoPoint.
 */
package net.lanvivik.tropicalimentos.interfaces;

import org.osmdroid.util.GeoPoint;

public interface LocationRecorderInterface {
	public boolean hasLocation();
	public GeoPoint getLocation();
}
