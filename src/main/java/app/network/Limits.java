package app.network;

import java.util.Comparator;

/**
 * Something keyed by an access point's MAC address: a scanned access point or its known
 * position.
 */
public interface Limits {
  /** By MAC address. */
  Comparator<Limits> COMPARATOR = new Comparator<Limits>() {
    @Override
    public int compare(Limits a, Limits b) {
      return a.getKey().compareTo(b.getKey());
    }
  };

  /** The order that matches scanned access points with their positions: by MAC address. */
  Comparator<Limits> KEY_ORDER = COMPARATOR;

  MacAddress getKey();
}
