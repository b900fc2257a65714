package app.geo;

public class GridReference {
	// the easting
	public String easting;

	// the northing
	public String northing;

	// the zone
	public String zone;

	/** constructs a grid reference from formatted strings */
	public GridReference(String easting, String northing, String zone) {
		this.easting = easting;
		this.northing = northing;
		this.zone = zone;
	}

	/**
	 * pads the left of the supplied string with zeros to the desired number of digits
	 */
	public static String padLeft(String source, int length) {
		while (source.length() < length) {
			source = "0" + source;
		}
		return source;
	}

	/**
	 * this method builds a common representation of the grid reference using a
	 * string separator character to separate each part of the string
	 */
	public String formatWithSeparator(String sep) {
		// Example with sep ",": "32T,0500000E,5000000N". The separator follows E, and nothing
		// follows N.
		return zone + sep + padLeft(easting, 7) + "E" + sep + padLeft(northing, 7) + "N";

	}

	/** this method builds a common representation of the grid reference */
	@Override
	public String toString() {
		return zone + " " + padLeft(easting, 7) + "E " + padLeft(northing, 7) + "N";
	}

}
