package com.s16.app;

import java.util.List;

/**
 * Spherical-earth geometry. Distances are in metres, angles in degrees.
 */
public class LocationUtils {

    private static final double EARTH_RADIUS = 6371000d;

    /**
     * The point reached from (latitude, longitude) after range metres along bearing (degrees
     * clockwise from north). Returns {latitude, longitude}.
     */
    public static double[] calculateDerivedPosition(double latitude, double longitude, double range, double bearing) {
        double lat1 = Math.toRadians(latitude);
        double lon1 = Math.toRadians(longitude);
        double brng = Math.toRadians(bearing);
        double d = range / EARTH_RADIUS;

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brng));
        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        // back into -180..180
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
        return new double[] { Math.toDegrees(lat2), Math.toDegrees(lon2) };
    }

    /**
     * Great-circle distance in metres, rounded.
     */
    public static int calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (int) Math.round(EARTH_RADIUS * c);
    }

    /**
     * Geographic centre of {latitude, longitude} points, or null for an empty list.
     */
    public static double[] computeLatLngCenter(List<double[]> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        double x = 0, y = 0, z = 0;
        for (double[] point : points) {
            double lat = Math.toRadians(point[0]);
            double lon = Math.toRadians(point[1]);
            x += Math.cos(lat) * Math.cos(lon);
            y += Math.cos(lat) * Math.sin(lon);
            z += Math.sin(lat);
        }
        int n = points.size();
        x /= n;
        y /= n;
        z /= n;
        double lon = Math.atan2(y, x);
        double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
        return new double[] { Math.toDegrees(lat), Math.toDegrees(lon) };
    }
}
