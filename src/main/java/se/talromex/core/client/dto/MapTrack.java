/*
 * Serializable position track stored as parallel arrays: coordinate rows as primitive doubles,
 * boxed accuracy, altitude, speed and bearing arrays, and primitive timestamps. Arrays are stored
 * and returned as given, with no copying and no check that their lengths agree. The boxed arrays
 * can hold null elements; the primitive ones cannot.
 */
package se.talromex.core.client.dto;

import java.io.Serializable;

public class MapTrack implements Serializable {
    /**
     * Package-private, so code in the same package can set these without the setters.
     */
    double[][] coordinates;
    Float[] accuracies;
    Double[] altitudes;
    Float[] speeds;
    Float[] bearings;
    long[] timeStamps;

    public double[][] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(double[][] coordinates) {
        this.coordinates = coordinates;
    }

    public Float[] getAccuracies() {
        return accuracies;
    }

    public void setAccuracies(Float[] accuracies) {
        this.accuracies = accuracies;
    }

    public Double[] getAltitudes() {
        return altitudes;
    }

    public void setAltitudes(Double[] altitudes) {
        this.altitudes = altitudes;
    }

    public Float[] getSpeeds() {
        return speeds;
    }

    public void setSpeeds(Float[] speeds) {
        this.speeds = speeds;
    }

    public Float[] getBearings() {
        return bearings;
    }

    public void setBearings(Float[] bearings) {
        this.bearings = bearings;
    }

    public long[] getTimeStamps() {
        return timeStamps;
    }

    public void setTimeStamps(long[] timeStamps) {
        this.timeStamps = timeStamps;
    }
}
