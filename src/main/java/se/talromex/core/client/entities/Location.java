/*
 * Holds one position fix, given either as coordinates with optional altitude, accuracy, speed and
 * bearing, or as just a place name, and compares fixes with each other. The distance methods
 * delegate to LatLon.distanceHaversine and return meters, and they widen or narrow that figure by
 * each side's accuracy radius. Missing values are kept as null rather than sentinels, so callers
 * are expected to check valid() or the has...() methods first. Providers convert to and from
 * three-letter codes with providerToString and providerFromString.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

import se.talromex.common.LatLon;

public class Location implements Serializable {
    public enum Provider {
        UNKNOWN,
        GPS,
        NETWORK,
        TRIANGULATION,
        BROWSER,
    }

    /**
     * Boxed types let null mean "not measured"; valid(), distanceTo() and the has...() methods all
     * test for that null instead of a magic number.
     */
    Double latitude;
    Double longitude;
    Float altitude;
    Float accuracy;
    Float speed;
    Float bearing;
    Long timeStamp;
    /**
     * A new fix starts as UNKNOWN, which is also what providerFromString returns for any code it
     * does not recognise.
     */
    Provider provider = Provider.UNKNOWN;
    String placeName;

    public Location() {
        // Stamped in epoch milliseconds at construction, so a fix built now and filled in later
        // still carries its creation time.
        timeStamp = System.currentTimeMillis();
    }

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        timeStamp = System.currentTimeMillis();
    }

    /**
     * Unlike the other constructors this leaves timeStamp and both coordinates null, so valid() is
     * false until coordinates are set.
     */
    public Location(String placeName) {
        this.placeName = placeName;
    }

    /**
     * Field-by-field copy; every field is an immutable wrapper, enum or String, so later setter
     * calls on either object do not affect the other.
     */
    public Location(Location l) {
        this.latitude = l.latitude;
        this.longitude = l.longitude;
        this.altitude = l.altitude;
        this.accuracy = l.accuracy;
        this.speed = l.speed;
        this.bearing = l.bearing;
        this.timeStamp = l.timeStamp;
        this.provider = l.provider;
        this.placeName = l.placeName;
    }

    /**
     * Bounds are inclusive: latitude 90.0 and longitude -180.0 pass, while latitude 90.5 fails.
     */
    public boolean valid() {
        if (latitude == null || longitude == null) return false;
        if (Math.abs(latitude) > 90) return false;
        if (Math.abs(longitude) > 180) return false;
        return true;
    }

    /**
     * Double.MAX_VALUE stands for an unknown distance, so a fix missing coordinates loses any
     * nearest-fix comparison instead of throwing.
     */
    public double distanceTo(Location other) {
        if (other == null
            || latitude == null || longitude == null
            || other.latitude == null || other.longitude == null)
            return Double.MAX_VALUE;
        // last argument is the earth radius in meters
        return LatLon.distanceHaversine(latitude, longitude,
                other.latitude, other.longitude, 6.36745E06);
    }

    /**
     * Lower bound on the true distance, treating each accuracy as an uncertainty radius: 100 m
     * apart with accuracies 30 and 20 gives 50, and with accuracies 80 and 40 gives -20, clamped
     * to 0.
     */
    public double minDistanceTo(Location other) {
        double dist = distanceTo(other);
        if (accuracy != null) dist -= accuracy;
        if (other != null && other.accuracy != null) dist -= other.accuracy;
        if (dist < 0) dist = 0;
        return dist;
    }

    /**
     * Upper bound matching minDistanceTo: 100 m apart with accuracies 30 and 20 gives 150; a
     * missing accuracy adds nothing.
     */
    public double maxDistanceTo(Location other) {
        double dist = distanceTo(other);
        if (accuracy != null) dist += accuracy;
        if (other != null && other.accuracy != null) dist += other.accuracy;
        return dist;
    }

    public float bearingTo(Location other) {
        float b = (float) LatLon.bearing(latitude,longitude,other.latitude,other.longitude);
        return b;
    }

    public Float getAltitude() {
        return altitude;
    }

    public void setAltitude(Float altitude) {
        this.altitude = altitude;
    }

    public boolean hasAltitude() {
        return altitude != null;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public boolean hasAccuracy() {
        return accuracy != null;
    }

    public Float getBearing() {
        return bearing;
    }

    public void setBearing(Float bearing) {
        this.bearing = bearing;
    }

    public boolean hasBearing() {
        return bearing != null;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public boolean hasSpeed() {
        return speed != null;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public static String providerToString(Provider provider) {
        switch (provider) {
            // The default label shares UNKNOWN's branch, so any enum constant without its own case
            // also maps to "unk".
            default:
            case UNKNOWN:
                return "unk";
            case GPS:
                return "gps";
            case NETWORK:
                return "net";
            case TRIANGULATION:
                return "tri";
            case BROWSER:
                return "bro";
        }
    }

    /**
     * Inverse of providerToString that keeps only the first three lowercased characters, so "GPS",
     * "Network" and "triangulation" all match; an input shorter than three characters or an
     * unlisted code yields UNKNOWN.
     */
    public static Provider providerFromString(String s) {
        s = s.toLowerCase();
        if (s.length() > 3)
            s = s.substring(0,3);
        Provider provider = Provider.UNKNOWN;
        if (s.equals("gps")) {
            provider = Provider.GPS;
        } else if (s.equals("net")) {
            provider = Provider.NETWORK;
        } else if (s.equals("tri")) {
            provider = Provider.TRIANGULATION;
        } else if (s.equals("bro")) {
            provider = Provider.BROWSER;
        }
        return provider;
    }

    public boolean sameLatLon(Location other) {
        if (other == null) return false;
        // Both axes must differ by less than 0.000001 degrees for the points to count as the same.
        if (Math.abs(other.latitude - latitude) < 0.000001d
                && Math.abs(other.longitude - longitude) < 0.000001d)
            return true;
        else
            return false;
    }
}
