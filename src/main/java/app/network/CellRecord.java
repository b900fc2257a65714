package app.network;

/**
 * A cell heard by the phone: the cell, its rank (0 for the serving cell), its signal level in dBm
 * (null when unknown), the wall-clock time and the moment it was heard. Records sort by cell.
 */
public final class CellRecord implements Observation, Comparable<CellRecord> {
  public static int flowFlag;

  public final CellId cellId;
  public final int rank;
  public final Integer level;
  public final long time;
  public final Context2 heard;

  public CellRecord(CellId cellId, int rank, Integer level, long time, Context2 heard) {
    this.cellId = cellId;
    this.rank = rank;
    this.level = level;
    this.time = time;
    this.heard = heard;
  }

  /** The GSM signal strength in ASU (0..31, 99 unknown) as dBm, or null when unknown. */
  public static Integer toSignalLevel(int asu) {
    return asu < 0 || asu > 31 ? null : Integer.valueOf(-113 + 2 * asu);
  }

  public CellId getCellId() {
    return cellId;
  }

  public CellId getKey() {
    return cellId;
  }

  @Override
  public Context2 getSource() {
    return heard;
  }

  @Override
  public int compareTo(CellRecord other) {
    return cellId.compareTo(other.cellId);
  }

  @Override
  public String toString() {
    return cellId + "(" + level + ")";
  }
}
