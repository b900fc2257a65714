package app.geo;

/**
 * this class holds constants for a number of different ellipsoids that can be used to describe the
 * shape of the planet.  Common ellipsoids are WGS84 and NAD27.
 *
 */
public class Ellipsoid {

	/** the WGS84 ellipsoid */
	public static final Ellipsoid WGS84 = new Ellipsoid("WGS84", 6378137.0, 298.257223563, 0.00669437999013,
			0.00673949674227, 0.0, 0.0, 111132.952547919, -32009.686873, -134.660906, 6364902.166302451,
			0.00502284937263, 2.96075922849E-5, 0.0, 0.0, 0.0);

	/** the NAD27 ellipsoid */
	public static final Ellipsoid NAD27 = new Ellipsoid("NAD27", 6378206.4, 294.9786982, 0.00676865799760,
			0.00681478494623, -69.4, -3.7264639E-5, 111132.089366339, -32365.050851, -137.67497,
			6364852.729437174, 0.00507860352832, 3.02705212218E-5, -8.0, 160, 176);

	// define the variables to be initialised by the constructor
	public String name;
	public double semiMajorAxis;
	public double inverseFlattening;
	public double eccentricitySquared;
	public double secondEccentricitySquared;
	public double meridianOffset;
	public double meridianRate;
	public double meridianDegreeLength;
	public double latitudeCoefficient;
	public double longitudeCoefficient;
	public double datumShiftX;
	public double datumShiftY;
	public double datumShiftZ;

	// scratch1, scratch2 and scratch3 are accepted but not stored
	public Ellipsoid(String name, double semiMajorAxis, double inverseFlattening, double eccentricitySquared,
			double secondEccentricitySquared, double meridianOffset, double meridianRate, double meridianDegreeLength,
			double latitudeCoefficient, double longitudeCoefficient, double scratch1, double scratch2, double scratch3,
			double datumShiftX, double datumShiftY, double datumShiftZ) {
		this.name = name;
		this.semiMajorAxis = semiMajorAxis;
		this.inverseFlattening = inverseFlattening;
		this.eccentricitySquared = eccentricitySquared; // (1-(b^2/a^2))
		this.secondEccentricitySquared = secondEccentricitySquared; // ((a^2/b^2)-1)

		// convertDatum reads meridianOffset and meridianRate as d and da. toGridReference reads
		// meridianDegreeLength, latitudeCoefficient and longitudeCoefficient as m, a0 and a1.
		this.meridianOffset = meridianOffset;
		this.meridianRate = meridianRate;
		this.meridianDegreeLength = meridianDegreeLength;
		this.latitudeCoefficient = latitudeCoefficient;
		this.longitudeCoefficient = longitudeCoefficient;

		// datum shift parameters relative to WGS84
		this.datumShiftX = datumShiftX;
		this.datumShiftY = datumShiftY;
		this.datumShiftZ = datumShiftZ;
	}

	/**
	 * returns the ellipsoid named NAD27 or defaults to WGS84 if no named ellipsoid
	 * exists
	 */
	public static Ellipsoid byName(String ellipse) {
		// The match ignores case. Any other name, including null, falls back to WGS84.
		if (NAD27.getName().equalsIgnoreCase(ellipse))
			return NAD27;
		else
			return WGS84;
	}

	/**
	 * switch the datum from one to another returning a new coordinate that is shifted.
	 */
	public static GeodeticCoordinate convertDatum(Ellipsoid fromEllipsoid, Ellipsoid toEllipsoid,
			GeodeticCoordinate coord) {

		// The same ellipsoid instance gives back the input object itself, not a new coordinate.
		if (fromEllipsoid == toEllipsoid) {
			return coord;
		}

		int startAltitude = coord.getAltitude();
		// use the parameters of the ellipsoid that is not WGS84
		Ellipsoid ellipse = (fromEllipsoid == WGS84) ? toEllipsoid : fromEllipsoid;
		// Get the start lat and long and convert to rads
		double fromLat = coord.getLatitude() * 0.017453292519943295;
		double fromLong = coord.getLongitude() * 0.017453292519943295;

		// Build some intermediate vars from the selected ellipsoid that are used
		// multiple times
		double a = ellipse.semiMajorAxis; // semi major axis
		double e2 = ellipse.eccentricitySquared; // first eccentricity squared
		double f = ellipse.inverseFlattening;
		double d = ellipse.meridianOffset;
		double da = ellipse.meridianRate;
		double shiftX = ellipse.datumShiftX;
		double shiftY = ellipse.datumShiftY;
		double shiftZ = ellipse.datumShiftZ;

		// calc trig of lat and lon
		double sinLat = Math.sin(fromLat);
		double cosLat = Math.cos(fromLat);
		double sinLong = Math.sin(fromLong);
		double cosLong = Math.cos(fromLong);

		// calculate various intermediate values
		double e2sin2 = e2 * sinLat * sinLat;
		// w is the series 1 + x/2 + 3x^2/8 for 1/sqrt(1 - x), with x = e2*sin^2(lat). So v = a*w
		// approximates the radius of curvature in the prime vertical.
		double w = (e2sin2 * ((3 * e2sin2 / 4) + 1) / 2) + 1;
		double v = a * w;
		double z = (a * da) + (d / f);

		// the shift value for latitude
		double latShift = ((-shiftX * sinLat * cosLong) - (shiftY * sinLat * sinLong) + (shiftZ * cosLat)
				+ (2 * sinLat * cosLat * z)) / ((1 - e2) * v * w * w);

		// the shift value for longitude
		double lonShift = (cosLat != 0) ? ((-shiftX * sinLong) + (shiftY * cosLong)) / (v * cosLat) : 0.0;

		// the shift value for height
		double height = ((shiftX * cosLat * cosLong) + (shiftY * cosLat * sinLong) + (shiftZ * sinLat)
				+ (sinLat * sinLat * z) - d);

		// shifts go the other way when converting away from WGS84
		if (fromEllipsoid == WGS84) {
			latShift = -latShift;
			lonShift = -lonShift;
			height = -height;
		}

		// add to the original coordinates and convert back to degrees
		return new GeodeticCoordinate((fromLat + latShift) * 57.29577951308232,
				(fromLong + lonShift) * 57.29577951308232, (int) (startAltitude + height));
	}

	/** @returns actual size of ellipsoid axis in meters */
	public double getSemiMajorAxis() {
		return this.semiMajorAxis;
	}

	/** @returns length of a degree meridian arc in meters */
	public double getMeridianDegreeLength() {
		return meridianDegreeLength;
	}

	/** @returns square of eccentricity e^^2 = (1 - (b^^2/a^^2)) */
	public double getEccentricitySquared() {
		return eccentricitySquared;
	}

	/** @returns the second eccentricity squared e'^^2 = (a^^2/b^^2) - 1 */
	public double getSecondEccentricitySquared() {
		return secondEccentricitySquared;
	}

	/** @returns the coefficient to be multipled times the degree of latitude */
	public double getLatitudeCoefficient() {
		return latitudeCoefficient;
	}

	/** @returns the coefficient to be multipled times the degree of longitude */
	public double getLongitudeCoefficient() {
		return longitudeCoefficient;
	}

	/** @returns String name of this ellipsoid */
	public String getName() {
		return name;
	}

}
