package app.geo;

import app.geo.navigation.Geodesy;
import app.geo.strings.StringTable;

public class GeodeticUtil {

	/** the most recently used grid reference and the coordinates it was calculated for */
	public static GridReference cachedGrid; // grid calculated from previously
											// used coordinates
	public static GeodeticCoordinate cachedCoordinate; // most recently used
														// coordinates
	private static Ellipsoid cachedDatum; // datum used for the cached grid

	// --- unit display strings.
	// these strings are appended to number values to create
	// representations of unit measures; defaults are used when no translation exists.
	public static final String unitMeter = "#unitM#".equals(StringTable.lookup("unitM")) ? "m" : StringTable
			.lookup("unitM");
	public static final String unitFoot = "#unitFt#".equals(StringTable.lookup("unitFt")) ? "ft" : StringTable
			.lookup("unitFt");
	public static final String unitKilometer = "#unitKm#".equals(StringTable.lookup("unitKm")) ? "km" : StringTable
			.lookup("unitKm");
	public static final String unitMile = "#unitMi#".equals(StringTable.lookup("unitMi")) ? "mi" : StringTable
			.lookup("unitMi");
	public static final String unitKph = "#unitKph#".equals(StringTable.lookup("unitKph")) ? "kph" : StringTable
			.lookup("unitKph");
	public static final String unitMph = "#unitMph#".equals(StringTable.lookup("unitMph")) ? "mph" : StringTable
			.lookup("unitMph");

	/** performs a unit conversion between two units
	 *   @param value a value in the initial unit of measure */
	public static double convert(double value, String fromUnit, String toUnit) {
		double result = value; // this handles case that units are the same and
								// no calculation is needed
		// when the units differ a conversion is needed
		if (!toUnit.equals(fromUnit)) {
			if (fromUnit.equals(unitMeter) && toUnit.equals(unitFoot)) {
				result *= 3.2808399;
			} else if (fromUnit.equals(unitFoot) && toUnit.equals(unitMeter)) {
				result *= 0.3048;
			} else if (fromUnit.equals(unitKilometer) && toUnit.equals(unitMeter)) {
				result *= 1000;
			} else if (fromUnit.equals(unitKilometer) && toUnit.equals(unitMile)) {
				result *= 0.621371192;
			} else if (fromUnit.equals(unitMile) && toUnit.equals(unitMeter)) {
				result *= 1609.344;
			} else if (fromUnit.equals(unitMile) && toUnit.equals(unitKilometer)) {
				result *= 1.609344;
			} else if (fromUnit.equals(unitMeter) && toUnit.equals(unitMile)) {
				result *= 0.000621371192;
			} else if (fromUnit.equals(unitMeter) && toUnit.equals(unitKilometer)) {
				result *= 0.001;
			} else if (fromUnit.equals(unitMeter) && toUnit.equals("nm")) {
				result *= 0.000539956803;
			} else if (fromUnit.equals(unitKph) && toUnit.equals(unitMph)) {
				result *= 0.621371192;
			} else if (fromUnit.equals(unitKph) && toUnit.equals("kt")) {
				result *= 0.539956803;
			} else if (fromUnit.equals(unitMph) && toUnit.equals(unitKph)) {
				result *= 1.609344;
			} else {
				throw new IllegalArgumentException("The conversion requested is not implemented in GeodeticUtil.convert");
			}
		}

		return result;
	}

	/**
	 * calculates a compass direction with granularity of 8 wind directions
	 */
	public static String compassDirection(GeodeticCoordinate origin, GeodeticCoordinate destination) {
		double bearing = Geodesy.bearing(origin.getLatitude(), origin.getLongitude(), destination.getLatitude(),
				destination.getLongitude());

		// The cast drops the fraction, and adding 720 keeps the remainder non-negative for
		// bearings down to -720. Example: -45.7 gives -45 + 720 = 675, and 675 % 360 = 315, which
		// is NW.
		int direction = ((((int) bearing) + 720) % 360);

		// Each sector is 45 degrees wide and centred on its direction. Values of 337.5 and above
		// wrap back to N.
		if (direction < 22.5) {
			return "N";
		} else if (direction < 67.5) {
			return "NE";
		} else if (direction < 112.5) {
			return "E";
		} else if (direction < 157.5) {
			return "SE";
		} else if (direction < 202.5) {
			return "S";
		} else if (direction < 247.5) {
			return "SW";
		} else if (direction < 292.5) {
			return "W";
		} else if (direction < 337.5) {
			return "NW";
		} else
			return "N";

	}

	/**
	 * @return the bearing from start to end as calculated by Geodesy.bearing
	 */
	public static double bearing(GeodeticCoordinate start, GeodeticCoordinate end) {
		return Geodesy.bearing(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
	}

	/** calculates the grid references of the passed in coords on earth */
	public static GridReference toGridReference(double latitude, double longitude, Ellipsoid datum) {
		// recalculate only if the coordinate or datum has changed
		if (cachedGrid == null
				|| cachedCoordinate == null
				|| cachedDatum != datum
				|| (cachedCoordinate.getLatitude() != latitude || cachedCoordinate.getLongitude() != longitude)) {
			GridReference result;
			double lat = latitude * 0.017453292519943295;
			// Example: longitude 10 gives (186 + 10) / 6 = 32. Longitude 180 gives 61, which wraps
			// to 1.
			int zone = ((int) (186 + longitude)) / 6;
			if (zone < 1) {
				zone = 60;
			} else if (zone > 60) {
				zone = 1;
			}
			// Example: latitude 45 gives 125 / 8 = 15, which is "T". Clamping maps 72 and above to
			// X and below -80 to C.
			int zoneLetterIndex = ((int) (80 + latitude)) / 8;
			if (zoneLetterIndex < 0) {
				zoneLetterIndex = 0;
			} else if (zoneLetterIndex > 19) {
				zoneLetterIndex = 19;
			}
			double a = datum.getSemiMajorAxis();
			double e2 = datum.getEccentricitySquared();
			double e4 = datum.getSecondEccentricitySquared();
			double m = datum.getMeridianDegreeLength();
			double a0 = datum.getLatitudeCoefficient();
			double a1 = datum.getLongitudeCoefficient();

			double sin_lat = Math.sin(lat);
			double cos_lat = Math.cos(lat);
			double sin2 = sin_lat * sin_lat;
			double cos2 = cos_lat * cos_lat;
			double sicos = sin_lat * cos_lat;
			double e2sin2 = e2 * sin2;
			// Same series as in Ellipsoid.convertDatum. It approximates the prime-vertical radius.
			double v = (e2sin2 * ((3 * e2sin2 / 4) + 1) / 2) + 1;
			v *= a;
			// Offset from the zone's central meridian, zone*6 - 183, converted to radians. Zone 32
			// centres on 9, so longitude 10 gives u = 1 degree.
			double u = longitude - (zone * 6) + 183;
			u = u * 0.017453292519943295;
			double u2 = u * u;
			// northing
			double t = ((m * latitude) + ((a0 + (a1 * sin2)) * sicos)
					+ (v * sicos * u2 * ((u2 * ((cos2 * 6) - 1) / 12) + 1) / 2)) * 0.9996;
			// South of the equator a false northing of 10,000,000 m is added. The easting below
			// carries a false easting of 500,000 m.
			if (lat < 0)
				t += 1E7;
			// easting
			double k = (v * 0.9996 * cos_lat * u
					* ((((((e4 * cos_lat * cos_lat) + 2) * cos2) - 1) / 6 + (u2 / 60)) * u2 + 1)) + 500000.0;

			// The cache key is written together with the result, so the next identical call skips
			// recalculation.
			cachedCoordinate = new GeodeticCoordinate(latitude, longitude);
			cachedDatum = datum;
			// The long casts truncate both values to whole metres.
			result = new GridReference(Long.toString((long) k), Long.toString((long) t), Integer.toString(zone)
					+ "CDEFGHJKLMNPQRSTUVWX".charAt(zoneLetterIndex));
			cachedGrid = result;
		}
		return cachedGrid;
	}

	/** @return the distance between two points in the world. */
	public static double geodesicDistance(GeodeticCoordinate origin, GeodeticCoordinate destination) {
		return Geodesy.distance(origin.getLatitude(), origin.getLongitude(), destination.getLatitude(),
				destination.getLongitude());
	}

	/** @return the rounded distance between two points in the world. */
	public static long distanceRounded(GeodeticCoordinate origin, GeodeticCoordinate destination) {
		return Geodesy.distanceRounded(origin.getLatitude(), origin.getLongitude(), destination.getLatitude(),
				destination.getLongitude());
	}
}
