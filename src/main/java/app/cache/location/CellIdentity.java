/*
 * Mutable, cloneable record of a cell's text fields; toString builds a multi-line description from
 * whichever groups of fields are all set. clone copies the details array so the clone's array can
 * be changed on its own, while the strings are shared. labels holds two separators, built in the
 * static block and used by toString.
 */
package app.cache.location;

import java.io.Serializable;

public final class CellIdentity implements Cloneable, Serializable {
    public String region, network;
    public String carrier, lac, host;
    public String header;
    public String[] details;

    /* Explicitly initialize fields with default null values. */
    public CellIdentity() {
        region = null;
        network = null;
        carrier = null;
        lac = null;
        host = null;
        header = null;
        details = null;
    }

    /**
     * super.clone copies every field reference, and only the details array is copied again because
     * strings are immutable. CloneNotSupportedException cannot occur since the class implements
     * Cloneable, so it is only wrapped in a RuntimeException.
     */
    @Override
    public CellIdentity clone() {
        try {
            CellIdentity result = (CellIdentity) super.clone();
            if (null != details) {
                result.details = details.clone();
            }
            return result;
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Header and details are written only when both are non-null, and the network part only when
     * network and region are non-null; the host line also needs host, carrier and lac. With every
     * field null the result is the empty string. With GeoPoint.enabled set, only the first details
     * line is written.
     */
    @Override
    public String toString() {
        boolean cycleOnce = GeoPoint.enabled;

        StringBuilder builder = new StringBuilder();
        if (null != header && null != details) {
            builder.append(header);
            builder.append(" ");
            for (String line : details) {
                builder.append(line + "\n");
                if (cycleOnce) {
                    break;
                }
            }
        }
        if (null != network && null != region) {
            if (null != host && null != carrier && null != lac) {
                builder.append(host + labels[0] + carrier + " " + lac + "\n");
            }
            builder.append(network);
            builder.append(labels[1] + region + ")");
        }
        return builder.toString();
    }

    /**
     * Index 0 goes between host and carrier; index 1 goes between network and region, before the
     * closing parenthesis.
     */
    public static final String[] labels;

    static {
        String[] values = new String[2];

        /* Unmask the stored texts. */
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 62 : mod == 1 ? 89
                    : mod == 2 ? 97 : mod == 3 ? 60 : 111));
        }
        values[0] = new String(chars).intern();

        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mod = i % 5;
            chars[i] = (char) (chars[i] ^ (mod == 0 ? 62 : mod == 1 ? 89
                    : mod == 2 ? 97 : mod == 3 ? 60 : 111));
        }
        values[1] = new String(chars).intern();

        labels = values;
    }
}
