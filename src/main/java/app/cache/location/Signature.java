package app.cache.location;

import app.network.Limits;
import app.network.MacAddress;
import app.network.MathStats;

public final class Signature extends GeoPoint implements Comparable<Signature>, Limits {
	public final MacAddress key;
	public final double ratio;
	public final int level;

	public Signature(MacAddress keyValue, double lat, double lng, int levelValue, double ratioValue) {
		super(lat, lng);
		key = keyValue;
		// level is kept within [18, 49], ratio within [1/6, 1/2]
		level = MathStats.clampInt(levelValue, 18, 49);
		ratio = MathStats.clamp(ratioValue, 0.16666666666666666, 0.5);
	}

	@Override
	public MacAddress getKey() {
		return key;
	}

	public int getLevel() {
		return level;
	}

	public double getRatio() {
		return ratio;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		try {
			Signature other = (Signature) obj;
			result = other != null && key.equals(other.key) && (level == other.level) && (ratio == other.ratio);
		}
		catch (ClassCastException classCastException) {
		}
		return result;
	}

	@Override
	public int hashCode() {
		return (int) key.getValue();
	}

	@Override
	public String toString() {
		return "(" + key + "," + super.toString() + "," + level + "," + ratio + ")";
	}

	@Override
	public int compareTo(Signature other) {
		if (other == null) {
			return -1;
		}
		int result = key.compareTo(other.key);
		if (result != 0) {
			return result;
		}
		result = level - other.level;
		if (result != 0) {
			return result;
		}
		return ratio < other.ratio ? -1 : ratio > other.ratio ? 1 : 0;
	}
}
