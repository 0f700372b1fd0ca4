/*
 * Turns a reported latitude and longitude into WGS-84 for the location plugin. toWgs84
 * range-checks the point with valid, passes WGS84 input through unchanged and returns null for any
 * type other than GCJ02. A GCJ02 point that lies in a CHINA rectangle and in no EXCLUDED rectangle
 * has an offset subtracted; the offset comes from transformLat and transformLng and is evaluated
 * once, at the input point, rather than iterated. Any other GCJ02 point is returned unchanged.
 */
package com.ralsatix.app;

final class AmapCoordinates {
    private static final double SEMI_MAJOR_AXIS = 6378245.0;
    private static final double ECCENTRICITY_SQUARED = 0.006693421622965943;
    // Rectangles as { west longitude, north latitude, east longitude, south latitude }.
    private static final double[][] CHINA = new double[][] {
        { 79.4462, 49.2204, 96.33, 42.8899 },
        { 109.6872, 54.1415, 135.0002, 39.3742 },
        { 73.1246, 42.8899, 124.143255, 29.5297 },
        { 82.9684, 29.5297, 97.0352, 26.7186 },
        { 97.0253, 29.5297, 124.367395, 20.414096 },
        { 107.975793, 20.414096, 111.744104, 17.871542 },
    };
    /**
     * Carve-outs from CHINA, in the same layout; a point in any of these counts as outside even
     * when a CHINA rectangle covers it.
     */
    private static final double[][] EXCLUDED = new double[][] {
        { 119.921265, 25.398623, 122.497559, 21.785006 },
        { 101.8652, 22.284, 106.665, 20.0988 },
        { 106.4525, 21.5422, 108.051, 20.4878 },
        { 109.0323, 55.8175, 119.127, 50.3257 },
        { 127.4568, 55.8175, 137.0227, 49.5574 },
        { 131.2662, 44.8922, 137.0227, 42.5692 },
    };

    /**
     * NaN and infinities fail before the range tests, and the bounds are inclusive, so latitude 90
     * and longitude -180 both pass.
     */
    static boolean valid(double latitude, double longitude) {
        return !Double.isNaN(latitude) && !Double.isInfinite(latitude)
            && Math.abs(latitude) <= 90
            && !Double.isNaN(longitude) && !Double.isInfinite(longitude)
            && Math.abs(longitude) <= 180;
    }

    // Approximate GCJ-02 to WGS-84 conversion; coordinates outside China are returned unchanged.
    static double[] toWgs84(double latitude, double longitude, String type) {
        // Order matters: invalid input is null whatever its type, and an unknown type is null even
        // for a valid point.
        if (!valid(latitude, longitude)) return null;
        if ("WGS84".equals(type)) return new double[] { latitude, longitude };
        if (!"GCJ02".equals(type)) return null;
        if (!inChina(latitude, longitude)) return new double[] { latitude, longitude };

        // The offset polynomials are centred on longitude 105, latitude 35, so x and y are the
        // displacements from that point.
        double x = longitude - 105;
        double y = latitude - 35;
        double transformLatitude = transformLat(x, y);
        double transformLongitude = transformLng(x, y);
        double radian = latitude / 180 * Math.PI;
        double sine = Math.sin(radian);
        // Holds 1 − e²·sin²φ. The latitude offset is divided by the meridian radius
        // a(1−e²)/(1−e²sin²φ)^1.5 and the longitude offset by a·cosφ/√(1−e²sin²φ), each scaled by
        // π/180, which gives the degrees to subtract.
        double eccentricity = 1 - ECCENTRICITY_SQUARED * sine * sine;
        double sqrt = Math.sqrt(eccentricity);
        return new double[] {
            latitude - transformLatitude * 180 / (SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED) / (eccentricity * sqrt) * Math.PI),
            longitude - transformLongitude * 180 / (SEMI_MAJOR_AXIS / sqrt * Math.cos(radian) * Math.PI)
        };
    }

    /**
     * Checks the rectangles in order with inclusive edges: longitude between indices 0 and 2,
     * latitude between indices 3 and 1. It returns on the first hit, and an empty array gives
     * false.
     */
    private static boolean contains(double latitude, double longitude, double[][] rectangles) {
        for (double[] rectangle : rectangles) {
            if (
                longitude >= rectangle[0] &&
                longitude <= rectangle[2] &&
                latitude >= rectangle[3] &&
                latitude <= rectangle[1]
            ) {
                return true;
            }
        }
        return false;
    }

    private static boolean inChina(double latitude, double longitude) {
        return contains(latitude, longitude, CHINA) && !contains(latitude, longitude, EXCLUDED);
    }

    /**
     * Sums a smooth polynomial in the displacements and three sine series; transformLng uses
     * different coefficients and lets x, not y, drive the later terms.
     */
    private static double transformLat(double x, double y) {
        double result = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        result += (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        result += (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y / 3 * Math.PI)) * 2 / 3;
        result += (160 * Math.sin(y / 12 * Math.PI) + 320 * Math.sin(y * Math.PI / 30)) * 2 / 3;
        return result;
    }

    private static double transformLng(double x, double y) {
        double result = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        result += (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        result += (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x / 3 * Math.PI)) * 2 / 3;
        result += (150 * Math.sin(x / 12 * Math.PI) + 300 * Math.sin(x / 30 * Math.PI)) * 2 / 3;
        return result;
    }
}
