/*
 * Spherical-earth geometry on latitude and longitude in degrees: two great-circle distance
 * formulas, initial bearing, bearing difference and destination point. Any GMEAN_EARTH_RADIUS_*
 * constant can be passed as the radius, and its unit is the unit of the returned distance. All
 * methods are static and share no state.
 */
package se.talromex.common;

public class LatLon {

    public static final double GMEAN_EARTH_RADIUS_KM = 6367.45; // Gauss mean radius
    public static final double GMEAN_EARTH_RADIUS_METERS = 6367450.0;
    public static final double GMEAN_EARTH_RADIUS_MILES = 3956.55;
    public static final double GMEAN_EARTH_RADIUS_NM = 3438.15; // Nautical miles

	/**
	 * atan2 of sqrt(a) and sqrt(1-a) gives the central angle c, e.g. points one degree of latitude
	 * apart give c ≈ 0.01745, and with the km radius about 111.1 km.
	 */
	public static double distanceHaversine(double lat1, double lon1, double lat2, double lon2, double radius)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1)) * Math.cos(
                Math.toRadians(lat2)) * Math.sin(dLon/2) * Math.sin(dLon/2);

        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0-a));

        return radius * c;
    }

    public static double distanceSloc(double lat1, double lon1, double lat2, double lon2, double radius)
    {
        double fi1 = Math.toRadians(lat1);
        double fi2 = Math.toRadians(lat2);
        double deltalon = Math.toRadians(lon2-lon1);

        // Spherical law of cosines: acos gives the central angle directly, equal in exact
        // arithmetic to the haversine result.
        double angdist = Math.acos(Math.sin(fi1) * Math.sin(fi2) + Math.cos(fi1) * Math.cos(fi2) * Math.cos(deltalon));

        return radius * angdist;
    }

    public static float bearing(double lat1, double lon1, double lat2, double lon2)
    {
        double fi1 = Math.toRadians(lat1);
        double fi2 = Math.toRadians(lat2);
        double deltalon = Math.toRadians(lon2 - lon1);

        double y = Math.sin(deltalon) *  Math.cos(fi2);
        double x = Math.cos(fi1) * Math.sin(fi2) - Math.sin(fi1) * Math.cos(fi2) * Math.cos(deltalon);

        float bearing = (float)Math.toDegrees( Math.atan2(y, x) );
		// atan2 yields -180..180 degrees; adding 360 to negatives maps to 0..360, e.g. due west
		// -90 becomes 270.
		if (bearing < 0F) {
			bearing += 360F;
		}
        return bearing;
    }

    public static float bearingDifferenceDegrees(float bearing1, float bearing2) {
        // Result is within 0 to 180
        float bearingDiff = Math.abs(bearing1 - bearing2);
        // Takes the shorter way round, e.g. 350 and 10 differ by 340, reported as 20.
        if (bearingDiff > 180F) {
            bearingDiff = 360F - bearingDiff;
        }
        return bearingDiff;
    }

    public static double[] destination(double lat, double lon, double bearing, double meterDistance, double radius)
    {
        double rLat = Math.toRadians(lat);
        double rLon = Math.toRadians(lon);
        double rBear = Math.toRadians(bearing);

        double sinLat = Math.sin(rLat);

        // Distance over radius is the angular distance in radians, so meterDistance and radius
        // must share a unit, e.g. GMEAN_EARTH_RADIUS_METERS.
        double angularDistance = meterDistance / radius;
        double sinLatTarg = sinLat * Math.cos(angularDistance) + Math.cos(rLat) * Math.sin(angularDistance) * Math.cos(rBear);
        double latTarg = Math.asin(sinLatTarg);

        double lonTarg = rLon + Math.atan2(Math.sin(rBear) * Math.sin(angularDistance) * Math.cos(rLat), 
        		Math.cos(angularDistance) - Math.sin(rLat) * Math.sin(latTarg));

        return new double[] { Math.toDegrees(latTarg), Math.toDegrees(lonTarg)};
    }
}
