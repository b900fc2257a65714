/*
 * Holds one position fix: the GeoPoint coordinates and time, plus altitude, satellite count,
 * precision, confidence and speed, with an optional cell identity and entry group attached. The
 * fix can be built whole through the full constructor or filled in through the setters. toString
 * joins the values with the labels into one text. clone gives the copy its own attachment and
 * group objects.
 */
package app.cache.location;

import app.network.Logger;
import java.io.Serializable;

public class LocationFix extends GeoPoint implements Cloneable, Serializable {

	/**
	 * Eight labels, built once in the static block and placed between the values in toString.
	 */
	public static final String[] labels;

	public double altitude;
	public int satelliteCount;
	public int precision;
	public int confidence;
	public double speed;
	public boolean fixed;

	public CellIdentity attachment;
	public EntryGroup detail;

	static {
		String[] strings = new String[8];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		labels = strings;
	}

	// the labels are stored XOR-encoded with a five-value rolling key
	private static String decode(String source) {
		char[] chars = source.toCharArray();
		int i = 0;
		do {
			int mod = i % 5;
			chars[i] = (char) (chars[i] ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 87 : 68 : 125 : 24 : 66));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Leaves every field at its default, so fixed is false and attachment and detail are null
	 * until they are set.
	 */
	@Deprecated
	public LocationFix() {
	}

	public LocationFix(double lat, double lon, long time, int satellites, 
			int accuracy, int altConfidence, double speed, double altitude,
			CellIdentity associate, EntryGroup cluster) {

		super(lat, lon, time);

		this.satelliteCount = satellites;
		this.precision = accuracy;
		this.confidence = altConfidence;
		this.speed = speed;
		this.altitude = altitude;

		this.attachment = associate;
		this.detail = cluster;
	}

	public double getAltitude() {
		return this.altitude;
	}

	public long getTime() {
		return this.time;
	}

	public int getSatelliteCount() {
		return this.satelliteCount;
	}

	public int getPrecision() {
		return this.precision;
	}

	public int getConfidence() {
		return this.confidence;
	}

	public double getSpeed() {
		return this.speed;
	}

	public boolean isFixed() {
		return this.fixed;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	/**
	 * Of the methods here, only this one sets fixed; the full constructor stores a satellite count
	 * without it.
	 */
	public void setSatelliteCount(int count) {
		this.satelliteCount = count;
		this.fixed = true;
	}

	public void setPrecision(int accuracy) {
		this.precision = accuracy;
	}

	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setAttachment(CellIdentity id) {
		this.attachment = id;
	}

	@Override
	public String toString() {

		boolean shortCircuit = GeoPoint.shortCircuit;

		// Coordinates keep seven decimals: 12.345678949 times 10000000 rounds to 123456789, which
		// gives 12.3456789. Speed is first rounded to tenths and then cut to whole units, so 3.76
		// gives 37.6, then 38, then 3; altitude is handled the same way. The time is shown only
		// when there is no attachment.
		String s = Math.round(getLatitude() * 10000000) / 10000000D + labels[7] + 
				Math.round(getLongitude() * 10000000) / 10000000D + labels[0] +
				Math.round(getSatelliteCount() * 10) / 10 + labels[2] +
				getPrecision() + "" +
				getConfidence() + labels[4] +
				Math.round(getSpeed() * 10) / 10L + labels[5] +
				Math.round(getAltitude() * 10) / 10L + labels[6] +
				(hasExtra() ? " " + getExtra() + labels[3] : "") + 
				(this.attachment != null ? ("\n" + this.attachment) : (" " + getTime() + labels[1]));

		if (Logger.debugMode) {
			GeoPoint.shortCircuit = !shortCircuit;
		}

		return s;
	}

	/**
	 * Only a speed of exactly zero counts; 0.01 does not.
	 */
	public boolean isStationary() {
		return this.speed == 0;
	}

	@Override
	public LocationFix clone() {

		LocationFix clone = null;

		try {
			// super.clone copies the primitive fields; the attachment and the group are then
			// replaced by their own clones when present.
			clone = (LocationFix) super.clone();

			if (this.attachment != null) {
				clone.attachment = this.attachment.clone();
			}

			if (this.detail != null) {
				clone.detail = this.detail.clone();
			}
		}

		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}

		return clone;
	}
}
