package app.cache.location;

import java.io.Serializable;

/**
 * A position in degrees (X is the latitude, Y the longitude), with the wall-clock time it was
 * taken (milliseconds, 0 when unknown) and an optional extra text. The static flags steer the
 * engine's loops and stay false.
 */
public class GeoPoint implements Serializable {
	public static boolean enabled;
	public static boolean altFlow;
	public static boolean shortCircuit;

	public double latitude;
	public double longitude;
	public long time;
	public String extra;

	public GeoPoint() {
	}

	public GeoPoint(double lat, double lon) {
		this(lat, lon, 0L);
	}

	public GeoPoint(double lat, double lon, long time) {
		this.latitude = lat;
		this.longitude = lon;
		this.time = time;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getX() {
		return latitude;
	}

	public double getY() {
		return longitude;
	}

	/** Not a number when the point has no altitude. */
	public double getAltitude() {
		return Double.NaN;
	}

	public boolean hasAltitude() {
		return !Double.isNaN(getAltitude());
	}

	public boolean hasExtra() {
		return extra != null;
	}

	public String getExtra() {
		return extra;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
