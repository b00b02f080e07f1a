package com.quavaren.wallaby.util;

import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Spherical geometry helpers for map coordinates.
 */
public class MapUtil {

    private MapUtil() {
        throw new RuntimeException("No Instances");
    }

    public static LatLngBounds createLatLngBounds(LatLng origin, LatLng destination) {
        if (origin.latitude <= destination.latitude) {
            if (origin.longitude <= destination.longitude) {
                return new LatLngBounds(origin, destination);
            }

            return new LatLngBounds(
                    new LatLng(origin.latitude, destination.longitude),
                    new LatLng(destination.latitude, origin.longitude)
            );
        }

        if (destination.longitude <= origin.longitude) {
            return new LatLngBounds(destination, origin);
        }

        return new LatLngBounds(
                new LatLng(destination.latitude, origin.longitude),
                new LatLng(origin.latitude, destination.longitude)
        );
    }

    private static final double EARTH_RADIUS = 6371009.0;

    /**
     * Returns the heading from one LatLng to another LatLng. Headings are expressed in degrees
     * clockwise from North. This function returns the initial heading.
     *
     * @param from The first coordinate.
     * @param to   The second coordinate.
     * @return The heading, in degrees clockwise from north.
     */
    public static double computeHeading(LatLng from, LatLng to) {
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double toLat = Math.toRadians(to.latitude);
        double toLng = Math.toRadians(to.longitude);
        double dLng = toLng - fromLng;
        double heading = Math.atan2(
                Math.sin(dLng) * Math.cos(toLat),
                Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng)
        );
        return wrap(Math.toDegrees(heading), -180.0, 180.0);
    }

    /**
     * Returns the location of origin when provided with a LatLng destination, meters travelled and
     * original heading. Headings are expressed in degrees clockwise
     * from North. This function returns null when no solution is available.
     *
     * @param to       The destination LatLng.
     * @param distance The distance travelled, in meters.
     * @param heading  The heading in degrees clockwise from north.
     */
    public static LatLng computeOffsetOrigin(LatLng to, double distance, double heading) {
        heading = Math.toRadians(heading);
        distance /= EARTH_RADIUS;
        double n1 = cos(distance);
        double n2 = sin(distance) * cos(heading);
        double n3 = sin(distance) * sin(heading);
        double n4 = sin(Math.toRadians(to.latitude));
        // There are two solutions for b. b = n2 * n4 +/- sqrt(), one solution results
        // in the latitude outside the [-90, 90] range. We first try one solution and
        // back off to the other if we are outside that range.
        double n12 = n1 * n1;
        double discriminant = n2 * n2 * n12 + n12 * n12 - n12 * n4 * n4;
        if (discriminant < 0) {
            // No real solution which would make sense in LatLng-space.
            return null;
        }
        double b = n2 * n4 + Math.sqrt(discriminant);
        b /= n1 * n1 + n2 * n2;
        double a = (n4 - n2 * b) / n1;
        double fromLatRadians = Math.atan2(a, b);
        if (fromLatRadians < -Math.PI / 2 || fromLatRadians > Math.PI / 2) {
            b = n2 * n4 - Math.sqrt(discriminant);
            b /= n1 * n1 + n2 * n2;
            fromLatRadians = Math.atan2(a, b);
        }
        if (fromLatRadians < -Math.PI / 2 || fromLatRadians > Math.PI / 2) {
            // No solution which would make sense in LatLng-space.
            return null;
        }
        double fromLngRadians = Math.toRadians(to.longitude) -
                Math.atan2(n3, n1 * cos(fromLatRadians) - n2 * sin(fromLatRadians));
        return new LatLng(Math.toDegrees(fromLatRadians), Math.toDegrees(fromLngRadians));
    }

    public static double computeDistanceBetween(LatLng from, LatLng to) {
        return computeAngleBetween(from, to) * EARTH_RADIUS;
    }

    private static double computeAngleBetween(LatLng from, LatLng to) {
        return distanceRadians(Math.toRadians(from.latitude), Math.toRadians(from.longitude),
                Math.toRadians(to.latitude), Math.toRadians(to.longitude));
    }

    /**
     * Returns distance on the unit sphere; the arguments are in radians.
     */
    private static double distanceRadians(double lat1, double lng1, double lat2, double lng2) {
        return arcHav(havDistance(lat1, lat2, lng1 - lng2));
    }

    /**
     * Wraps the given value into the inclusive-exclusive interval between min and max.
     *
     * @param n   The value to wrap.
     * @param min The minimum.
     * @param max The maximum.
     */
    private static double wrap(double n, double min, double max) {
        return (n >= min && n < max) ? n : (mod(n - min, max - min) + min);
    }

    /**
     * Haversine function: hav(x) = (1 - cos(x)) / 2.
     */
    private static double hav(double x) {
        double sinHalf = sin(x * 0.5);
        return sinHalf * sinHalf;
    }

    /**
     * Computes inverse haversine. arcHav(x) == acos(1 - 2 * x) == 2 * asin(sqrt(x)).
     * The argument must be in [0, 1], and the result is positive.
     */
    private static double arcHav(double x) {
        return 2 * asin(sqrt(x));
    }

    // Returns the haversine of the angle between two points, given their latitudes and longitude difference.
    private static double havDistance(double lat1, double lat2, double dLng) {
        return hav(lat1 - lat2) + hav(dLng) * cos(lat1) * cos(lat2);
    }

    // Modulo that always returns a non-negative result for positive m.
    private static double mod(double x, double m) {
        return ((x % m) + m) % m;
    }
}
