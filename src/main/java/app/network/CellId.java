/*
 * Identifies one GSM cell by four ints and gives it value semantics: ordering, equality, hashing
 * and text all use the same fields, so cells can serve as sorted or hashed keys.
 */
package app.network;

/**
 * A GSM cell: country and network code of its operator, cell id and location area code.
 */
public final class CellId implements Comparable<CellId> {
  public final int mcc;
  public final int mnc;
  public final int cid;
  public final int lac;

  public CellId(int mcc, int mnc, int cid, int lac) {
    this.mcc = mcc;
    this.mnc = mnc;
    this.cid = cid;
    this.lac = lac;
  }

  public int getLac() {
    return lac;
  }

  public int getCid() {
    return cid;
  }

  @Override
  public int compareTo(CellId o) {
    // Sorts by country, then network, then location area, then cell id, so all cells of one area
    // sit together; for example 1-2-5-9 comes before 1-2-6-1.
    int diff = Integer.compare(mcc, o.mcc);
    if (diff == 0) diff = Integer.compare(mnc, o.mnc);
    if (diff == 0) diff = Integer.compare(lac, o.lac);
    return diff != 0 ? diff : Integer.compare(cid, o.cid);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof CellId && compareTo((CellId) other) == 0;
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as compareTo, so cells that are equal by compareTo hash alike.
    return ((mcc * 31 + mnc) * 31 + lac) * 31 + cid;
  }

  @Override
  public String toString() {
    return mcc + "-" + mnc + "-" + lac + "-" + cid;
  }
}
