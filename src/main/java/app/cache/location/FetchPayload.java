package app.cache.location;

import app.network.Context2;
import app.network.Observation;

/**
 * A position the engine worked out: where (X/Y, degrees), the moment it holds for and, once
 * known, its wall-clock time; its accuracy (metres), how many access points it rests on (none for
 * a position carried over from an earlier one), speed (m/s, km/h once reported) and bearing
 * (degrees) when known, and the flags and counters it carries.
 */
public class FetchPayload extends GeoPoint implements Observation, Cloneable {
	public Context2 moment;
	public long elapsed;
	public int accuracy;
	public int sourceCount;
	public int flags;
	public int status;
	public double speed = Double.NaN;
	public double bearing = Double.NaN;
	public int depth;
	public int start;
	public int end;
	public int index;
	public int level;
	public boolean primary;
	public boolean fixed;

	public FetchPayload() {
		super(Double.NaN, Double.NaN);
	}

	@Override
	public Context2 getSource() {
		return moment;
	}

	/** The moment the position holds for. */
	public void setTime(Context2 moment) {
		this.moment = moment;
	}

	/** The wall-clock time of the position. */
	public void setTime(long time) {
		this.time = time;
	}

	public boolean hasTime() {
		return time != 0;
	}

	public Context2 getAnchor() {
		return moment;
	}

	public long getElapsed() {
		return elapsed;
	}

	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public void setX(double x) {
		latitude = x;
	}

	public void setY(double y) {
		longitude = y;
	}

	public boolean hasPosition() {
		return !Double.isNaN(latitude) && !Double.isNaN(longitude);
	}

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public int getSourceCount() {
		return sourceCount;
	}

	public void setSourceCount(int sourceCount) {
		this.sourceCount = sourceCount;
	}

	public int getCount() {
		return sourceCount;
	}

	/** A position carried over from an earlier one rests on no access point of its own. */
	public boolean isCached() {
		return sourceCount == 0;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean hasSpeed() {
		return !Double.isNaN(speed);
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public boolean hasBearing() {
		return !Double.isNaN(bearing);
	}

	public double getBearing() {
		return bearing;
	}

	public void setBearing(double bearing) {
		this.bearing = bearing;
	}

	public int getDepth() {
		return depth;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getIndex() {
		return index;
	}

	public int getLevel() {
		return level;
	}

	public boolean isPrimary() {
		return primary;
	}

	public boolean isFixed() {
		return fixed;
	}

	@Override
	public FetchPayload clone() {
		try {
			return (FetchPayload) super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " +-" + accuracy + "m (" + sourceCount + ") at " + moment;
	}
}
