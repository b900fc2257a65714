package app.network;

/**
 * One access point in a Wi-Fi scan: its MAC address, its signal strength (dBm) and when it was
 * seen. Items sort by MAC address.
 */
public final class Item implements Observation, Limits, Comparable<Item> {
  public final MacAddress key;
  public final int rssi;
  public final Context2 time;

  public Item(MacAddress key, int rssi, Context2 time) {
    this.key = key;
    this.rssi = rssi;
    this.time = time;
  }

  @Override
  public MacAddress getKey() {
    return key;
  }

  public int getRssi() {
    return rssi;
  }

  @Override
  public Context2 getSource() {
    return time;
  }

  @Override
  public int compareTo(Item other) {
    return key.compareTo(other.key);
  }

  @Override
  public String toString() {
    return key + "(" + rssi + ")";
  }
}
