package se.talromex.coord;

import se.talromex.isa.ISAPoint;

public class Coordinates {

	public static final double WGS84_MAJ = 6378137;
	public static final double WGS84_MIN = 6356752.3141;
	public static final double WGS84_ECC = 0.0066943800355128380353546360317213; // (MAJ^2 - MIN^2) / MAJ^2

	/**
	 * x is easting and y is northing, in metres; the zone letter decides the hemisphere when
	 * converting back.
	 */
	public static class UTMPoint {
		public double x;
		public double y;
		public int longitudeZone;
		public char UTMZone;

		public UTMPoint(double x, double y, int longitudeZone, char UTMZone) {
			this.x = x;
			this.y = y;
			this.longitudeZone = longitudeZone;
			this.UTMZone = UTMZone;
		}
	}

	public static class LatLonPoint {
		public double latitude;
		public double longitude;

		public LatLonPoint(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	/**
	 * Convert a lat/lon to a ISA coord (SWEREF99 TM, EPSG:3006)
	 */
	public static ISAPoint latLonToSweref99TM(double latitude, double longitude) {
		// Always uses zone 33 (central meridian 15°E), whatever the longitude, as SWEREF99 TM
		// does; the 'N' letter makes the inverse treat the result as northern.
		UTMPoint p = latLonToUTM(latitude, longitude, 33, 'N');
		// Rounds to whole metres; the long from Math.round is cast to int, which holds northings
		// and eastings of this size.
		return new ISAPoint((int)Math.round(p.x), (int)Math.round(p.y));
	}

	/**
	 * Converts lat/long to UTM coords.
	 * East Longitudes are positive, West longitudes are negative. 
	 * North latitudes are positive, South latitudes are negative. 
	 * Lat and Long are in decimal degrees. 
	 */
	public static UTMPoint latLonToUTM(double latitude, double longitude, int longitudeZone, char UTMZone) {

		double eccPrimeSquared = 0.0067394967882615795; // WGS84_ECC / (1 - WGS84_ECC)
		// Degrees to radians (π / 180).
		double LatRad = latitude * 0.017453292519943295;
		double LongOriginRad;

		// Zone n's central meridian is (n - 1) * 6 - 180 + 3 degrees, so zone 33 gives 15°E and
		// zone 1 gives 177°W.
		LongOriginRad = ((longitudeZone - 1) * 6 - 180 + 3) * 0.017453292519943295; //+3 puts origin in middle of zone

		double N = WGS84_MAJ / Math.sqrt(1 - WGS84_ECC * Math.sin(LatRad) * Math.sin(LatRad));
		double T = Math.tan(LatRad) * Math.tan(LatRad);
		double C = eccPrimeSquared * Math.cos(LatRad) * Math.cos(LatRad);
		double A = Math.cos(LatRad) * (longitude * 0.017453292519943295 - LongOriginRad);
		// meridian arc length, series coefficients precomputed from WGS84_ECC
		double M = WGS84_MAJ * (0.9983242984414238 * LatRad 
						- 0.0025146070775902436 * Math.sin(2 * LatRad) 
						+ 2.6390466301995373e-06 * Math.sin(4 * LatRad) 
						- 3.4180461560937637e-09 * Math.sin(6 * LatRad));

		// 0.9996 is the central meridian scale factor; 500000 m false easting keeps eastings
		// positive within a zone.
		double UTMEasting = 0.9996 * N * (A + (1 - T + C) * Math.pow(A, 3) / 6 
				+ (5 - 18 * T + T * T + 72 * C - 58 * eccPrimeSquared) * Math.pow(A, 5) / 120) + 500000.0;

		double UTMNorthing = 0.9996 * (M + N * Math.tan(LatRad) 
				* (A * A / 2 + (5 - T + 9 * C + 4 * C * C) * Math.pow(A, 4) / 24 
						+ (61 - 58 * T + T * T + 600 * C - 330 * eccPrimeSquared) * Math.pow(A, 6) / 720));

		// The hemisphere is chosen by latitude sign here, not by the UTMZone letter passed in.
		if(latitude < 0) UTMNorthing += 10000000; //10000000 meter offset for southern hemisphere

		return new UTMPoint(UTMEasting, UTMNorthing, longitudeZone, UTMZone);
	}

	/**
	 * Converts UTM coords to lat/long.
	 * East Longitudes are positive, West longitudes are negative. 
	 * North latitudes are positive, South latitudes are negative
	 * UTM coords need to be in wgs84 datum
	 */
	public static LatLonPoint utmToLatLon(UTMPoint utmPoint) {

		double eccPrimeSquared = 0.0067394967882615795; // WGS84_ECC / (1 - WGS84_ECC)
		double Easting = utmPoint.x - 500000.0;
		double Northing = utmPoint.y;
		double Longitude = (utmPoint.longitudeZone - 1) * 6 - 180 + 3; //+3 puts origin in middle of zone
		double UTMZone = utmPoint.UTMZone;

		double Center;

		// zone letters before 'N' are on the southern hemisphere
		if(UTMZone - 78 < 0) Northing -= 10000000.0;

		Center = Longitude;

		double M = Northing / 0.9996;
		double A1 = (1 - WGS84_ECC / 4 - 3 * WGS84_ECC * WGS84_ECC / 64 - 5 * Math.pow(WGS84_ECC, 3) / 256);

		double Mu = M / (WGS84_MAJ * A1);

		double e1 = (1 - Math.sqrt(1 - WGS84_ECC)) / (1 + Math.sqrt(1 - WGS84_ECC));

		double phi1 = Mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * Mu) 
		+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * Mu) 
		+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * Mu);
		
		double N1 = WGS84_MAJ / Math.sqrt(1 - WGS84_ECC * Math.sin(phi1) * Math.sin(phi1));
		double T1 = Math.tan(phi1) * Math.tan(phi1);
		double C1 = eccPrimeSquared * Math.cos(phi1) * Math.cos(phi1);
		double R1 = WGS84_MAJ * (1 - WGS84_ECC) / Math.pow(1 - WGS84_ECC * Math.sin(phi1) * Math.sin(phi1), 1.5);
		double D = Easting / (N1 * 0.9996);

		double Lat = phi1 - (N1 * Math.tan(phi1) / R1) * (D * D / 2 - (5 + 3 * T1 + 10 * C1 - 4 * C1 * C1 - 9 * eccPrimeSquared) * Math.pow(D, 4) / 24
				+ (61 + 90 * T1 + 298 *C1 + 45 * T1 * T1 -252 * eccPrimeSquared - 3 * C1 * C1) * Math.pow(D, 6) / 720);
		// Radians to degrees (180 / π).
		Lat = Lat * 57.29577951308232;

		double Long = (D - (1 + 2 * T1 + C1) * Math.pow(D, 3) / 6 
				+ (5 - 2 * C1 + 28 * T1 - 3 * C1 * C1 + 8 * eccPrimeSquared + 24 * T1 * T1) * Math.pow(D, 5) / 120) / Math.cos(phi1);
		Long = Center + Long * 57.29577951308232;

		return new LatLonPoint(Lat, Long);
	}

}
