package se.talromex.isa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ISASegment {
	public static final byte DIRECTION_BOTH = 0;
	public static final byte DIRECTION_ALONG = 1;
	public static final byte DIRECTION_OPPOSED = 2;

	public static final int MAX_NEAR_DISTANCE = 1000; // The radius within which segments are checked and processed
	public static final int MAX_ROADSEGMENT_DISTANCE = 100; // Max distance to consider an ISA segment close to the GPS point
	public static final int MAX_CONNECTING_DISTANCE = 5; // Maximum distance to consider two segments connected

	// The coordinates of the segment as consecutive (x, y) pairs
	public int[] points;
	public int id;
	public short speedLimit;
	public short conditionalSpeedLimit;
	public String extra;
	public byte direction;
	public String streetName;
	public ISAConditionInterval[] conditionIntervals = null;

	public ISASegment() {
	}
	
	public ISASegment(int[] points, int id, String streetName) {
		this.points = points;
		this.id = id;
		this.streetName = streetName;
	}

	public short getSpeedLimit(Date date) {
		// A negative conditional limit disables the intervals. Otherwise the conditional limit
		// applies if any interval matches the date.
		if (conditionalSpeedLimit < 0 || conditionIntervals == null)
			return speedLimit;
		for (ISAConditionInterval iv : conditionIntervals)
			if (iv.appliesTo(date))
				return conditionalSpeedLimit;
		return speedLimit;
	}

	public ISAPoint start() {
		// Returns null only when points is null. Otherwise at least two values are required.
		if (points == null) return null;
		return new ISAPoint(points[0], points[1]);
	}

	public ISAPoint end() {
		if (points == null) return null;
		return new ISAPoint(points[points.length-2], points[points.length-1]);
	}

	public ISAPoint getBoundsBottomLeft() {
		if (points == null)
			return null;
		ISAPoint bottomLeft = new ISAPoint(Integer.MAX_VALUE, Integer.MAX_VALUE);
		for (int i=0;i<points.length;i+=2) {
			int x = points[i];
			int y = points[i+1];
			if (x < bottomLeft.x)
				bottomLeft.x = x;
			if (y < bottomLeft.y)
				bottomLeft.y = y;
		}
		return bottomLeft;
	}

	public ISAPoint getBoundsTopRight() {
		if (points == null)
			return null;
		ISAPoint topRight = new ISAPoint(Integer.MIN_VALUE, Integer.MIN_VALUE);
		for (int i=0;i<points.length;i+=2) {
			int x = points[i];
			int y = points[i+1];
			if (x > topRight.x)
				topRight.x = x;
			if (y > topRight.y)
				topRight.y = y;
		}
		return topRight;
	}

	public int distance() {
		// The sum of the piece lengths, each rounded by ISAPoint.distanceTo.
		int total = 0;
		ISAPoint p1 = start();
		for (int i=2;i<points.length;i+=2) {
			ISAPoint p2 = new ISAPoint(points[i], points[i+1]);
			total += p1.distanceTo(p2);
			p1 = p2;
		}
		return total;
	}

	/** Returns the bearing of the segment that fits the given azimuth, respecting the allowed driving direction. */
	public int alignToAzimuth(int azimuth) {
		ISAPoint end = end();
		ISAPoint start = start();
		// This is atan2(dx, dy), so 0 points along +y and 90 along +x, measured from start toward
		// end. For example, (0,0) to (10,0) gives 90.
		int startToEndBearing = (int) Math.round(Math.atan2(end.x - start.x, end.y - start.y) * 180 / Math.PI);
		if (startToEndBearing < 0)
			startToEndBearing += 360;
		int bearing1 = startToEndBearing-180;
		if (bearing1<0) bearing1+=360;
		int bearing2 = startToEndBearing;
		if (direction == DIRECTION_OPPOSED) {
			bearing2 = bearing1;
		}
		// Picks whichever of the two bearings is nearer the azimuth, using the angle difference
		// wrapped around north. A tie goes to the reverse bearing.
		if (direction == DIRECTION_BOTH) {
			int diff1 = Math.abs(azimuth - bearing1) % 360;
			diff1 = Math.min(diff1, 360 - diff1);
			int diff2 = Math.abs(azimuth - bearing2) % 360;
			diff2 = Math.min(diff2, 360 - diff2);
			if (diff1 <= diff2)
				bearing2 = bearing1;
		}
		return bearing2;
	}

	public boolean withinBounds(ISAPoint location, int margin) {
		ISAPoint bl = getBoundsBottomLeft();
		ISAPoint tr = getBoundsTopRight();
		// Inequalities are strict, and the margin widens the box on every side. This is a cheap
		// filter run before the exact distance check.
		return location.x > bl.x-margin && location.x < tr.x+margin &&
				location.y > bl.y-margin && location.y < tr.y+margin;
	}

	/** Finds the minimum distance to the segment compared to some point, the bearing of the nearest part and the bearing difference. */
	public int[] minDistanceAndBearingDifference(ISAPoint location, int bearing) {
		int calculatedMinimumDistance = Integer.MAX_VALUE;
		// Stays -1 if the segment has only one point. Index 0 and 1 must exist.
		int minimumBearing = -1;
		ISAPoint p1 = new ISAPoint(points[0], points[1]);

		// If p1 and p2 are the same point, the distance from p1 to the location is used instead
		ISAPoint p2 = new ISAPoint(0, 0);

		for (int i=2;i<points.length;i+=2) {
			p2.x = points[i];
			p2.y = points[i+1];

			int dist;
			// Repeated vertices are measured as points, since distanceToSegment throws for a
			// zero-length piece.
			if (p1.x != p2.x || p1.y != p2.y)
				dist = (int) Math.round(distanceToSegment(location.x, location.y, p1.x, p1.y, p2.x, p2.y));
			else
				dist = p1.distanceTo(location);

			if (dist < calculatedMinimumDistance) {
				minimumBearing = (int) Math.round(Math.atan2(p2.x - p1.x, p2.y - p1.y) * 180 / Math.PI);
				if (minimumBearing < 0)
					minimumBearing += 360;
				calculatedMinimumDistance = dist;
			}

			// Coordinates are copied rather than assigning p1 = p2, because p2 is reused and would
			// otherwise move p1 with it.
			p1.x = p2.x;
			p1.y = p2.y;
		}
		
		int bearingDiff = 0;
		// A negative bearing means no heading, and the difference is then reported as 0.
		if (bearing >= 0) {
			int segmentBearing = minimumBearing;
			if (direction == DIRECTION_OPPOSED)
				segmentBearing = (minimumBearing - 180) % 360;
			double a1 = (double)(segmentBearing - bearing) * Math.PI / 180.0;
			// Wraps the difference into -180..180, so a segment bearing of 350 against a heading
			// of 10 gives a 20-degree difference, not 340.
			double a2 = Math.atan2(Math.sin(a1), Math.cos(a1));
			bearingDiff = (int) Math.abs(Math.round(a2 * 180 / Math.PI));
			// A two-way road matches either way, so the difference is folded into 0..90, for
			// example 150 becomes 30.
			if (direction == DIRECTION_BOTH && bearingDiff > 90) {
				bearingDiff -= 180;
				bearingDiff = Math.abs(bearingDiff);
			}
		}
		
		return new int[]{calculatedMinimumDistance, minimumBearing, bearingDiff};
	}

	public static double distanceToSegment(double x, double y, double x1, double y1, double x2, double y2) {
		/*
		 * Calculates the distance from point to the line through p1 and p2,
		 * but uses only p1 and p2 themselves if they are nearest
		 */
		final double px = x2 - x1;
		final double py = y2 - y1;
		if (px == 0.0 && py == 0.0)
			// p1 and p2 are the same point
			throw new IllegalArgumentException("p1 and p2 cannot be the same point");
		// Denominator
		final double d = px * px + py * py;
		// u is the projection of the point onto p1-p2, with 0 at p1 and 1 at p2. For p1 (0,0), p2
		// (10,0) and point (5,3), u is 0.5 and the result is 3. For point (15,3) the nearest point
		// is p2, giving about 5.83.
		double u = ((x - x1) * px + (y - y1) * py) / d;
		if (u < 0 || u > 1) { // Beyond p1/p2, use distance
			x1 = u < 0 ? x1 : x2; // Nearest of p1, p2
			y1 = u < 0 ? y1 : y2; // Nearest of p1, p2
			u = 0;
		}
		double dx = x1 + u * px - x; // = difference between nearest of p1/p2 and point if beyond, otherwise difference between line segment and point
		double dy = y1 + u * py - y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	public static ISASegment calculateNearestSegment(List<ISASegment> allSegments, ISASegment mostProbableISASegment, ISAPoint mapPoint, int bearing) {
		int minRating = Integer.MAX_VALUE;
		ISASegment nearestISASegment = null;
		// Check all ISA segments
		for (ISASegment next : allSegments) {
			if (!next.withinBounds(mapPoint, MAX_ROADSEGMENT_DISTANCE))
				// Skip segments that are too far away
				continue;
			int rating = calculateScore(next, mostProbableISASegment, mapPoint, bearing);
			// Get the score
			if (rating < minRating) {
				minRating = rating;
				nearestISASegment = next;
			}
		}
		// If the favorite scores within 5 points of the best match on another street, favor the favorite (stability)
		if (nearestISASegment != null && mostProbableISASegment != null && nearestISASegment != mostProbableISASegment) {
			if (mostProbableISASegment.streetName != null && !mostProbableISASegment.streetName.equals(nearestISASegment.streetName)) {
				// The favorite scored against itself receives the same-id bonus of 3.
				int favoriteRating = calculateScore(mostProbableISASegment, mostProbableISASegment, mapPoint, bearing);
				if (favoriteRating - minRating < MAX_CONNECTING_DISTANCE)
					return mostProbableISASegment;
			}
		}
		return nearestISASegment;
	}

	public static SpeedChange calculateNextSpeedChangeSegment(List<ISASegment> allSegments, ISASegment mostProbableISASegment, ISAPoint mapPoint, int bearing, Date date) {
		// Calculate the next segment we would go to.
		ISASegment nextSegment = ISASegment.calculateNextSegment(allSegments, mostProbableISASegment, bearing);
		if (nextSegment == null) {
			return null;
		}
		// If the next one has a different speed limit than our current one, return it.
		// Otherwise follow the next segments while the speed limit stays the same
		int distance = distanceToIntersection(mostProbableISASegment, nextSegment, mapPoint);
		ISASegment currentSegment = mostProbableISASegment;
		List<ISASegment> intermediateSegments = null;
		// Segments with the same limit are added at full length until the total reaches
		// MAX_NEAR_DISTANCE. The bearing is realigned each step so the next lookup keeps following
		// the road.
		while (distance < MAX_NEAR_DISTANCE && nextSegment.getSpeedLimit(date) == currentSegment.getSpeedLimit(date)) {
			distance += nextSegment.distance(); // Add the length of the next segment
			bearing = nextSegment.alignToAzimuth(bearing);

			if (intermediateSegments == null)
				intermediateSegments = new ArrayList<>();
			intermediateSegments.add(nextSegment);

			currentSegment = nextSegment;
			nextSegment = ISASegment.calculateNextSegment(allSegments, currentSegment, bearing);
			// A chain that ends before the limit changes reports no change.
			if (nextSegment == null)
				return null;
		}
		if (nextSegment.getSpeedLimit(date) != currentSegment.getSpeedLimit(date))
			return new SpeedChange(nextSegment, distance, intermediateSegments);
		return null;
	}

	/** Finds the next segment based on where the last segment end point is and the bearing. The end point is chosen depending on if the vehicle is moving backwards or forward.*/
	public static ISASegment calculateNextSegment(List<ISASegment> allSegments, ISASegment currentSegment, int bearing) {
		// Calculate the future/past segments
		ISAPoint p1 = new ISAPoint(currentSegment.points[0], currentSegment.points[1]);
		ISAPoint p2 = new ISAPoint(currentSegment.points[currentSegment.points.length-2], currentSegment.points[currentSegment.points.length-1]);
		int segmentBearing = (int) Math.round(Math.atan2(p2.x - p1.x, p2.y - p1.y) * 180 / Math.PI);
		if (segmentBearing < 0)
			segmentBearing += 360;
		double bearingDiff = (double)(segmentBearing - bearing) * Math.PI / 180.0;
		bearingDiff = Math.atan2(Math.sin(bearingDiff), Math.cos(bearingDiff));
		bearingDiff = Math.abs(Math.round(bearingDiff * 180 / Math.PI));
		// If this is true we are moving in the direction of the exit, from the entry
		// If it is false we are moving against the exit, from the exit towards the entry
		ISAPoint mapPoint = bearingDiff <= 90 ? p2 : p1;
		int minRating = Integer.MAX_VALUE;
		ISASegment nextISASegment = null;
		for (ISASegment next : allSegments) {
			if (!next.withinBounds(mapPoint, MAX_NEAR_DISTANCE))
				// Skip segments that are too far away
				continue;
			// Only segments connected to the point are candidates
			if (next.start().distanceTo(mapPoint) > MAX_CONNECTING_DISTANCE && next.end().distanceTo(mapPoint) > MAX_CONNECTING_DISTANCE)
				continue;

			// Remove itself or a segment touching the current segment (which includes itself) on both segment ends.
			// This can happen when one segment crosses another road and makes a tight odd bend, or when they cross.
			if (next.id == currentSegment.id || next.start().equals(currentSegment.start()) && next.end().equals(currentSegment.end()) ||
					next.start().equals(currentSegment.end()) && next.end().equals(currentSegment.start()))
				continue;

			// Get the score
			int rating = calculateScore(next, currentSegment, mapPoint, bearing);
			// Empty street names get no same-name bonus.
			if (currentSegment.streetName != null && currentSegment.streetName.length() > 0 && currentSegment.streetName.equals(next.streetName)) {
				// Roads with the same name are a bit cheaper
				// This will make it less likely to immediately bounce between two crossing roads
				rating -= 5;
			}
			if (rating < minRating) {
				minRating = rating;
				nextISASegment = next;
			}
		}
		return nextISASegment;
	}

	private static int calculateScore(ISASegment next, ISASegment currentSegment, ISAPoint mapPoint, int bearing) {
		// Distance is basically physical distance such as 60m and bearing difference is 20, it will weight distance a bit more.
		// However if they just bore together in slightly different directions, a low distance like 5 and a bearing diff of 20 will be better.
		int[] distanceBearingDiff = next.minDistanceAndBearingDifference(mapPoint, bearing);
		int distance = distanceBearingDiff[0];
		int diff = distanceBearingDiff[2];
		// MAX_VALUE can never win, because callers only accept a strictly smaller rating.
		if (distance > MAX_ROADSEGMENT_DISTANCE)
			return Integer.MAX_VALUE;
		// Lower is better. Distance 60 with a 20-degree difference scores 70, while distance 5
		// with the same difference scores 15.
		int rating = distance + diff / 2;
		if (currentSegment != null && next.id == currentSegment.id)
			rating -= 3;
		// If the difference is greater than 5 km/h, increase the score by 1 for every 5 km/h difference
		// This increases probability to most likely be on the higher road driving along between motorroads and roads
		if (currentSegment != null && currentSegment.speedLimit >= 70) {
			int speedLimitDiff = currentSegment.speedLimit - next.speedLimit;
			if (speedLimitDiff > 0)
				rating += speedLimitDiff / 5;
		}
		return rating;
	}

	/** Returns the distance to next ISA segment in meters or -1 if the segments are not connected.*/
	public static int distanceToIntersection(ISASegment currentSegment, ISASegment nextSegment, ISAPoint mapPoint) {
		// Must be incremented forward (with +2) if true or incremented backwards (with -2) 
		boolean forward;
		// If next touches current's start, the walk goes backward toward index 0. The start test
		// wins when both ends touch.
		if (currentSegment.start().equals(nextSegment.start()) || currentSegment.start().equals(nextSegment.end())) {
			forward = false;
		} else if (currentSegment.end().equals(nextSegment.start()) || currentSegment.end().equals(nextSegment.end())) {
			forward = true;
		} else {
			// None of these fit if the segments are in a non-contiguous road, or a connection was not made when import was done.
			return -1;
		}
		// Find the nearest and the second nearest point of the segment
		int nearestDistance = Integer.MAX_VALUE;
		int secondDistance = Integer.MAX_VALUE;
		int secondIndex = -1;
		int nearestIndex = -1;
		for (int i=0;i<currentSegment.points.length;i+=2) {
			int dist = mapPoint.distanceTo(new ISAPoint(currentSegment.points[i], currentSegment.points[i+1]));
			if (dist <= nearestDistance) {
				secondIndex = nearestIndex;
				secondDistance = nearestDistance;
				nearestDistance = dist;
				nearestIndex = i;
			} else if (dist <= secondDistance && dist > nearestDistance) {
				secondIndex = i;
				secondDistance = dist;
			}
		}
		// Start from the second nearest point if it lies in the direction of travel, otherwise from the nearest
		int startIndex = secondIndex;
		// The second-nearest point is used only if it lies after the nearest in travel order. The
		// vehicle then sits between them and the nearest is already behind it.
		if (secondIndex == -1 || (forward ? secondIndex <= nearestIndex : secondIndex >= nearestIndex))
			startIndex = nearestIndex;
		int distance = 0;
		ISAPoint p1 = mapPoint;
		for (int i=startIndex;;) {
			if (forward && i >= currentSegment.points.length)
				break;
			if (!forward && i < 0)
				break;
			ISAPoint p2 = new ISAPoint(currentSegment.points[i], currentSegment.points[i+1]);
			distance += p1.distanceTo(p2);
			i += forward ? 2 : -2;
			p1 = p2;
		}
		return distance;
	}

	@Override
	public String toString() {
		return
				"ISA " + id +
				" limit " + speedLimit +
				(conditionalSpeedLimit > 0 ? "/" + conditionalSpeedLimit : "") +
				(extra == null ? "" : " " + extra) +
				(streetName == null ? "" : " " + streetName)
				;
	}

	public static class SpeedChange {
		public ISASegment segment;
		public int distance;
		public List<ISASegment> intermediateSegments;

		public SpeedChange(ISASegment segment, int distance, List<ISASegment> intermediateSegments) {
			this.segment = segment;
			this.distance = distance;
			this.intermediateSegments = intermediateSegments;
		}

		public int calculateDistance(ISASegment currentSegment, ISAPoint mapPoint) {
			if (intermediateSegments == null)
				distance = distanceToIntersection(currentSegment, segment, mapPoint);
			else {
				// Distance to the first intermediate plus every intermediate length gives the
				// distance to the segment where the limit changes. The stored distance is
				// overwritten.
				int dist = distanceToIntersection(currentSegment, intermediateSegments.get(0), mapPoint);
				for (ISASegment intermediateSegment : intermediateSegments)
					dist += intermediateSegment.distance();
				distance = dist;
			}
			return distance;
		}
	}
}
