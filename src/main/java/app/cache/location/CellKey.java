/*
 * Immutable pair of mcc and mnc strings used as a value key: equals and hashCode treat two keys as
 * the same when both strings match, with null matching only null. toString writes mnc before mcc.
 */
package app.cache.location;

import java.io.Serializable;

public final class CellKey implements Serializable {
    public final String mcc, mnc;

    public CellKey(String mcc, String mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public String getMnc() {
        return mnc;
    }

    public String getMcc() {
        return mcc;
    }

    /**
     * An argument that is not a CellKey makes the cast throw, and the exception is caught and
     * returned as false.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        try {
            CellKey that = (CellKey) other;
            return (mcc == that.mcc || mcc != null && mcc.equals(that.mcc))
                    && (mnc == that.mnc || mnc != null && mnc.equals(that.mnc));

        }
        catch (ClassCastException ex) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int value = 17;
        value = 37 * value + (mcc == null ? 0 : mcc.hashCode());
        return 37 * value + (mnc == null ? 0 : mnc.hashCode());
    }

    @Override
    public String toString() {
        return mnc + ":" + mcc;
    }
}
