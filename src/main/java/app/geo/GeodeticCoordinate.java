/*
 * Holds a latitude and longitude in degrees plus an integer altitude, and turns them into display
 * text. formatForDatum chooses the path: units 3 yields a grid reference from GeodeticUtil, while
 * any other value first shifts the point from WGS84 to the target ellipsoid and then hands it to
 * formatCoordinate, which builds hemisphere-labelled text from formatNumber pieces.
 */
package app.geo;

import java.math.BigDecimal;

/** this class represents a point on the earth with lat, lon, and altitude.
 */
public class GeodeticCoordinate {
	public double latitude = 0.0;
	public double longitude = 0.0;

	public int altitude = 0;

	public GeodeticCoordinate() {

	}

	public GeodeticCoordinate(double latitude, double longitude) {
		this();
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public GeodeticCoordinate(double latitude, double longitude, int altitude) {
		this(latitude, longitude);
		this.altitude = altitude;
	}

	/**
	 * Truncates rather than rounds: the plain decimal string is cut after decimalDigits fraction
	 * digits or padded with zeros up to that count, then zeros are prepended until the integer
	 * part has wholeDigits digits, so 5.5 with 2 and 3 gives "5.5", then "5.500", then "05.500".
	 */
	public String formatNumber(double number, int wholeDigits, int decimalDigits) {
		String result = BigDecimal.valueOf(number).toPlainString();
		int decimalIndex = result.indexOf('.');
		int decimals = 0;
		// With no fraction digits wanted the dot and all after it are dropped, so 12.9 becomes
		// "12".
		if (decimalDigits <= 0) {
			result = result.substring(0, decimalIndex);
		} else {
			decimals = (result.length() - decimalIndex - 1);
			if (decimals > decimalDigits) {
				result = result.substring(0, decimalIndex + decimalDigits + 1);
			} else {
				while (decimals < decimalDigits) {
					result += "0";
					decimals++;
				}
			}
		}
		while (decimalIndex < wholeDigits) {
			result = "0" + result;
			decimalIndex++;
		}
		return result;
	}

	/** @returns the string representation of this point in the supplied datum */
	public String formatForDatum(int units, Ellipsoid targetEllipsoid, String decSep) {
		// The grid reference uses this point's own coordinates with no datum shift;
		// targetEllipsoid only supplies the projection constants.
		if (units == 3) {
			return GeodeticUtil.toGridReference(this.getLatitude(), this.getLongitude(), targetEllipsoid)
					.formatWithSeparator(",");
		} else {
			// The point is taken to be in WGS84; convertDatum returns this same object when the
			// target is WGS84.
			GeodeticCoordinate temp = Ellipsoid.convertDatum(Ellipsoid.WGS84, targetEllipsoid, this);
			return temp.formatCoordinate(units, decSep);
		}
	}

	/** formats a coordinate in a specific way
	 * @param type int id of distinctly supported types which are hard coded in this method. 
	 * */
	public String formatCoordinate(int type, String decSep) {
		String result = "";
		// Type 0 gives decimal degrees, 1 degrees and decimal minutes, 2 degrees, minutes and
		// seconds, and any other type returns the empty string. Latitude 0 is labelled N, but
		// longitude 0 gets W because its test is strictly greater than zero.
		if (type == 0) {
			// short version
			// label prefix - lat
			result = result + (this.latitude >= 0 ? "N" : "S") + " ";

			double val = Math.abs(this.latitude);
			result = result + formatNumber(val, 2, 5) + decSep;
			// label prefix - lon
			result = result + (this.longitude > 0 ? "E" : "W") + " ";

			val = Math.abs(this.longitude);
			result = result + formatNumber(val, 3, 5);
		} else if (type == 1) {
			// medium version
			// label prefix - lat
			result = result + (this.latitude >= 0 ? "N" : "S") + " ";

			double val = Math.abs(this.latitude);
			int digpart = (int) val;
			result += formatNumber(val, 2, 0) + " ";
			// The fractional degrees times 60 give minutes, so 12.5 prints as "12 30.000".
			result += formatNumber((val - digpart) * 60, 2, 3);
			result += decSep;
			// label prefix - lon
			result = result + (this.longitude > 0 ? "E" : "W") + " ";

			val = Math.abs(this.longitude);
			digpart = (int) val;
			result += formatNumber(val, 3, 0) + " ";
			result += formatNumber((val - digpart) * 60, 2, 3);
		} else if (type == 2) {
			// long version
			// label prefix - lat
			result = result + (this.latitude >= 0 ? "N" : "S") + " ";

			double val = Math.abs(this.latitude);

			int digpart = (int) val;

			result += formatNumber(val, 2, 0) + " ";

			double minutes = (val - digpart) * 60;
			result += formatNumber(minutes, 2, 0) + " ";

			// The minutes' fractional part times 60 gives seconds with two decimals; 12.5 gives
			// minutes 30.0 and prints "12 30 00.00".
			result += formatNumber((minutes - (int) minutes) * 60, 2, 2) + decSep;
			// label prefix - lon
			result = result + (this.longitude > 0 ? "E" : "W") + " ";

			val = Math.abs(this.longitude);

			digpart = (int) val;
			result += formatNumber(val, 3, 0) + " ";

			minutes = (val - digpart) * 60;
			result += formatNumber(minutes, 2, 0) + " ";

			result += formatNumber((minutes - (int) minutes) * 60, 2, 2);
		}
		return result;
	}

	public int getAltitude() {
		return altitude;
	}

	public int getLatitudeE6() {
		return (int) (getLatitude() * 6E6);
	}

	public double getLatitude() {
		return latitude;
	}

	public int getLongitudeE6() {
		return (int) (getLongitude() * 6E6);
	}

	public double getLongitude() {
		return longitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLatitudeE6(int latitude) {
		setLatitude(latitude / 6E6);
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLongitudeE6(int longitude) {
		setLongitude(longitude / 6E6);
	}

	@Override
	public String toString() {
		return "GeodeticCoordinate [latitude=" + latitude + ", longitude=" + longitude + ", altitude=" + altitude + "]";
	}

}
