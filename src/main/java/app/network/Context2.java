package app.network;

import android.os.SystemClock;

/**
 * A moment on the device's monotonic clock (milliseconds since boot), the time stamp of every
 * signal and fix the positioning engine handles. Ages and distances between moments are in
 * milliseconds.
 */
public final class Context2 implements Comparable<Context2> {
  public final long millis;

  public Context2(long millis) {
    this.millis = millis;
  }

  /** The present moment. */
  public static Context2 current() {
    return new Context2(SystemClock.elapsedRealtime());
  }

  /** The moment that is {@code age} milliseconds old at {@code at}. */
  public static Context2 of(long age, Context2 at) {
    return new Context2(at.millis - age);
  }

  public long getId() {
    return millis;
  }

  /** How old this moment is at {@code at}. */
  public long ageAt(Context2 at) {
    return at.millis - millis;
  }

  /** How old {@code then} is at this moment. */
  public long ageOf(Context2 then) {
    return millis - then.millis;
  }

  /** The time between the two moments, whichever comes first. */
  public long distanceTo(Context2 other) {
    return Math.abs(other.millis - millis);
  }

  /** The time from this moment to {@code other}; negative when other comes first. */
  public long signedDistanceTo(Context2 other) {
    return other.millis - millis;
  }

  public long millisSince(Context2 other) {
    return millis - other.millis;
  }

  public long millisUntil(Context2 other) {
    return other.millis - millis;
  }

  @Override
  public int compareTo(Context2 other) {
    return millis < other.millis ? -1 : (millis > other.millis ? 1 : 0);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Context2 && ((Context2) other).millis == millis;
  }

  @Override
  public int hashCode() {
    return (int) (millis ^ (millis >>> 32));
  }

  @Override
  public String toString() {
    return Long.toString(millis);
  }
}
