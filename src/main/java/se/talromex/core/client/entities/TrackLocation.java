/*
 * Represents one recorded track point: an inherited Location position plus speed statistics, a
 * speed limit, maximum acceleration and free text, convertible to and from one comma-separated
 * line. toListLine writes thirteen fields in a fixed order, fromListLine reads that order back,
 * and trackFromText applies it to each line of a text to rebuild a whole track.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.talromex.common.LatLon;

public class TrackLocation extends Location implements Serializable {
	Float averageSpeed;
	Float maxSpeed;
	Integer speedLimit;
	Float maxAcceleration;
	String extraData;
	
	/**
	 * Each line becomes one point, in text order. split drops trailing empty strings, so a final
	 * newline adds nothing. Empty input or a blank middle line fails the timestamp parse and
	 * throws NumberFormatException.
	 */
	public static List<TrackLocation> trackFromText(String s) {
		String[] lines = s.split("\n");
		
		ArrayList<TrackLocation> trackLocations = new ArrayList<>();
		for (String line : lines) {
			TrackLocation location = new TrackLocation(line);
			
			trackLocations.add(location);
		}
		return trackLocations;
	}
	
	public TrackLocation(double latitude, double longitude) {
		super(latitude, longitude);
	}
	
	public TrackLocation(Location location) {
		super(location);
		// Clears the inherited place name after copying; the track fields stay null.
		placeName = null;
	}
	
	public TrackLocation(TrackLocation location) {		
		// Copies the five track fields too. They hold immutable values, so the two points share no
		// mutable state through them.
		super(location);
		this.averageSpeed = location.averageSpeed;
		this.maxSpeed = location.maxSpeed;
		this.speedLimit = location.speedLimit;
		this.maxAcceleration = location.maxAcceleration;
		this.extraData = location.extraData;
	}

	public TrackLocation(String line) {
		fromListLine(line);
	}

	public String toListLine() {
		StringBuilder sb = new StringBuilder();
		sb.append(timeStamp).append(",");
		sb.append(providerToString(provider)).append(",");
		// Locale.US forces '.' as the decimal mark, which both the comma separator and the parse
		// methods need; latitude 59.3293 is written as 59.32930000.
		sb.append(String.format(Locale.US, "%.8f,%.8f", latitude, longitude)).append(",");
		// A null value leaves an empty slot so that later fields keep their position; accuracy 4.6
		// is written rounded as 5 and reads back as 5.0.
		sb.append(accuracy != null ? String.format(Locale.US, "%.0f", accuracy) : "").append(",");
		sb.append(altitude != null ? String.format(Locale.US, "%.0f", altitude) : "").append(",");
		sb.append(speed != null ? String.format(Locale.US, "%.1f", speed) : "").append(",");
		sb.append(bearing != null ? String.format(Locale.US, "%.0f", bearing) : "").append(",");
		sb.append(averageSpeed != null ? String.format(Locale.US, "%.1f", averageSpeed) : "").append(",");
		sb.append(maxSpeed != null ? String.format(Locale.US, "%.1f", maxSpeed) : "").append(",");
		sb.append(speedLimit != null ? String.format(Locale.US, "%d", speedLimit) : "").append(",");
		sb.append(maxAcceleration != null ? String.format(Locale.US, "%.1f", maxAcceleration) : "").append(",");
		// Last field, so its commas survive reading. Line breaks become spaces: one point per line.
		sb.append(extraData != null ? extraData.replaceAll("[\r\n]", " ") : "");
		// trim removes leading and trailing whitespace, including trailing spaces left in the
		// extra data.
		return sb.toString().trim();
	}
	
	/**
	 * Fields 0 to 3 are required, or parsing throws. Optional fields that are empty or absent keep
	 * their current value rather than being cleared. split is limited to 13 parts so the extra data
	 * keeps its commas; a line with fewer fields has fewer parts, which the length checks absorb.
	 */
	public final void fromListLine(String line) {
		
		String[] parts = line.split(",", 13);

		timeStamp = Long.parseLong(parts[0]);
		provider = providerFromString(parts[1]);
		latitude = Double.parseDouble(parts[2]);
		longitude = Double.parseDouble(parts[3]);

		// A positive split limit keeps trailing empty strings, so the four required fields
		// followed by two commas give six parts, and parts 4 and 5 are empty and skipped.
		if (parts.length > 4 && parts[4].length() > 0) {
			accuracy = Float.parseFloat(parts[4]);
		}

		if (parts.length > 5 && parts[5].length() > 0) {
			altitude = Float.parseFloat(parts[5]);
		}

		if (parts.length > 6 && parts[6].length() > 0) {			
			speed = Float.parseFloat(parts[6]);
		}

		if (parts.length > 7 && parts[7].length() > 0) {
			bearing = Float.parseFloat(parts[7]);
		}

		if (parts.length > 8 && parts[8].length() > 0) {
			averageSpeed = Float.parseFloat(parts[8]);
		}

		if (parts.length > 9 && parts[9].length() > 0) {
			maxSpeed = Float.parseFloat(parts[9]);
		}

		if (parts.length > 10 && parts[10].length() > 0) {
			speedLimit = Integer.parseInt(parts[10]);
		}

		if (parts.length > 11 && parts[11].length() > 0) {
			maxAcceleration = Float.parseFloat(parts[11]);
		}

		if (parts.length > 12 && parts[12].length() > 0) {
			extraData = parts[12];
		}

	}
	
	/**
	 * Uses only latitude and longitude, so altitude plays no part in the distance.
	 */
	public double distanceTo(TrackLocation location) {
		// earth radius in meters
		return LatLon.distanceSloc(latitude, longitude, location.latitude, location.longitude, 6.36745E06);
	}

		
	public Float getMaxAcceleration() {
		return maxAcceleration;
	}

	public void setMaxAcceleration(Float maxAcceleration) {
		this.maxAcceleration = maxAcceleration;
	}

	public Float getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(Float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public Float getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(Float averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public Integer getSpeedLimit() {
		return speedLimit;
	}

	public void setSpeedLimit(Integer speedLimit) {
		this.speedLimit = speedLimit;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	
	
}
