/*
 * Converts latitude and longitude into positive integer map coordinates. Both axes scale degrees
 * by the same constant and multiply by 50 around an origin of 1050000000. Y decreases going north
 * and X increases going east, so (0,0) maps to (1050000000, 1050000000).
 */
package app.util;

public class GeoConverter {

	/**
	 * Rounds half away from zero; roundTo(-1.25, 1) gives -12.5 - 0.5 = -13, so -1.3.
	 */
	public static double roundTo(double value, int digits) {
		double scale = Math.pow(10, digits);
		long rounded = (long) (value > 0 ? scale * value + 0.5 : scale * value - 0.5);
		return rounded / scale;
	}

	// Mercator projection of a latitude into integer map units
	public static long latitudeToY(double lat) {
		int positiveIdentifier = 1;
		if (lat < 0) {
			positiveIdentifier = -1;
		}
		// For latitude 0 this is pi/4, whose tan is 1 and log 0, so Y is 1050000000.
		double mercAlpha = Math.toRadians(Math.abs(lat)) / 2 + (Math.PI / 4);
		mercAlpha = 111194.87428468118 * Math.toDegrees(Math.log(Math
				.tan(mercAlpha)));
		if (mercAlpha > Integer.MAX_VALUE) {
			System.out.println("Input Lat " + lat + " exceeds limit. "
					+ "Using limit instead.");
			// The sign flips the clamp for southern latitudes; the int product can't overflow.
			return Integer.MAX_VALUE * positiveIdentifier;
		}
		mercAlpha = Math.round(positiveIdentifier * mercAlpha);
		mercAlpha = 1050000000 - (50 * mercAlpha);
		mercAlpha = roundTo(mercAlpha, 0);
		return (long) mercAlpha;
	}

	public static long longitudeToX(double lon) {
		// For longitude 1 this is 111194.87…, rounded to 111195, so X is 1050000000 + 5559750 =
		// 1055559750.
		double calcVal = (111194.87428468118 * lon);
		if (calcVal > Integer.MAX_VALUE) {
			System.out.println("Input Lon " + lon + " exceeds limit. "
					+ "Using limit instead.");
			return Integer.MAX_VALUE;
		}
		if (calcVal < Integer.MIN_VALUE) {
			System.out.println("Input Lon " + lon + " exceeds limit. "
					+ "Using limit instead.");
			return Integer.MIN_VALUE;
		}
		calcVal = Math.round(calcVal);
		calcVal = 1050000000 + (calcVal * 50);
		calcVal = roundTo(calcVal, 0);
		return (long) calcVal;
	}

}
