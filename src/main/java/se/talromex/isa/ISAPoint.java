package se.talromex.isa;

/**
 * A point in ISA coordinates (SWEREF 99 TM): x is easting and y is northing, in whole metres.
 */
public class ISAPoint {
	public int x;
	public int y;

	public ISAPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** The straight-line distance to the other point, rounded to whole metres. */
	public int distanceTo(ISAPoint other) {
		double dx = (double) other.x - x;
		double dy = (double) other.y - y;
		return (int) Math.round(Math.sqrt(dx * dx + dy * dy));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ISAPoint)) return false;
		ISAPoint p = (ISAPoint) o;
		return x == p.x && y == p.y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return "ISAPoint{" +
				"x=" + x +
				", y=" + y + '}';
	}
}
