package app.network;

import java.util.Comparator;

/**
 * Comparators of general use.
 */
public final class Ordering {
  /** The natural order of comparable values. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static final Comparator<Comparable> defaultOrder = new Comparator<Comparable>() {
    @Override
    public int compare(Comparable a, Comparable b) {
      return a.compareTo(b);
    }
  };
}
