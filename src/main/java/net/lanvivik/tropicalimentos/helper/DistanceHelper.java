package net.lanvivik.tropicalimentos.helper;

import org.osmdroid.util.GeoPoint;

/**
 * Distances between map points.
 */
public class DistanceHelper {

    /**
     * Mean radius of the Earth in kilometres.
     */
    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * Great-circle distance between two points in kilometres (haversine formula).
     */
    public static double distance(GeoPoint from, GeoPoint to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
