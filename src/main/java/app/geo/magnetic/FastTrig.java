/*
 * Computes arctangents without calling Math.atan. atanApprox reduces the argument into a narrow
 * range around zero, evaluates one polynomial with the ATANP coefficients and adds back a table
 * constant chosen by that range. atan2 builds the full-circle angle from atan by quadrant. All
 * methods are static and keep no state.
 */
package app.geo.magnetic;

public abstract class FastTrig {

    public static final double[] ATANWORK_HIGH = { 0.4636476090008061, 0.7853981633974483, 0.982793723247329, 1.5707963267948966 };
    public static final double[] ATANWORK_LOW = { 2.2698777452961687E-17, 3.061616997868383E-17, 1.3903311031230998E-17, 6.123233995736766E-17 };
    public static final double[] ATANP = { 0.3333333333333293, -0.19999999999876483, 0.14285714272503466, -0.11111110405462356, 0.09090887133436507, -0.0769187620504483, 0.06661073137387531, -0.058335701337905735, 0.049768779946159324, -0.036531572744216916, 0.016285820115365782 };

    public static final double atan(double angle) {
        return atanApprox(angle);
    }

    /**
     * Returns radians in (-π, π]. For example, y=1, x=-1 gives π - atan(1), which is 3π/4, and
     * y=-1, x=-1 gives -3π/4. Both inputs zero give 0, and x zero gives ±π/2 by the sign of y.
     */
    public static final double atan2(double y, double x) {
        if (y == 0 && x == 0) {
            return 0;
        } else if (x > 0) {
            return atan(y / x);
        } else if (x < 0) {
            if (y < 0) {
                return -(Math.PI - atan(y / x));
            }

            return Math.PI - atan(-y / x);
        } else if (y < 0) {
            return -Math.PI / 2;
        }

        return Math.PI / 2;
    }

    public static final double atanApprox(double angle) {
        // Works on the raw IEEE 754 bits: with the sign masked off, the upper 32 bits grow with
        // the magnitude, so the thresholds below compare |angle| as integers.
        long longBits = Double.doubleToLongBits(angle);
        int highWord = (int)(longBits >>> 32);
        int index = 0x7FFFFFFF & highWord;

        if (index >= 0x44100000) {
            // These are the NaN bit patterns, and angle + angle returns the NaN; other huge or
            // infinite inputs return the last table constant with the argument's sign.
            if (index > 0x7FF00000 || (index == 0x7FF00000 && ((int)(longBits & 0xFFFFFFFFL)) != 0)) {
                return angle + angle;
            } else {
                if (highWord > 0) {
                    return ATANWORK_HIGH[3] + ATANWORK_LOW[3];
                } else {
                    return -ATANWORK_HIGH[3] - ATANWORK_LOW[3];
                }
            }
        }

        if (index < 0x3FDC0000) {
            if (index < 0x3E200000 && (1e300 + angle) > 1) {
                return angle;
            }

            index = -1;
        } else {
            angle = Math.abs(angle);

            if (index < 0x3FF30000) {
                if (index < 0x3FE60000) {
                    angle = (2 * angle - 1) / (2 + angle);
                    index = 0;
                } else {
                    angle = (angle - 1) / (angle + 1);
                    index = 1;
                }
            } else if (index < 0x40038000) {
                angle = (angle - 1.5) / (1 + 1.5 * angle);
                index = 2;
            } else {
                angle = -1.0 / angle;
                index = 3;
            }
        }

        // Odd and even coefficients are evaluated as two polynomials in the fourth power and
        // summed, giving t - t·(zodd + zeven) for the reduced t.
        double angleSquared = angle * angle;
        double angleToFourth = angleSquared * angleSquared;

        double zodd = angleSquared * (ATANP[0] + angleToFourth * (ATANP[2] + angleToFourth * (ATANP[4] + angleToFourth * (ATANP[6] + angleToFourth * (ATANP[8] + angleToFourth * ATANP[10])))));
        double zeven = angleToFourth * (ATANP[1] + angleToFourth * (ATANP[3] + angleToFourth * (ATANP[5] + angleToFourth * (ATANP[7] + angleToFourth * ATANP[9]))));

        if (index < 0) {
            return angle - (angle * (zodd + zeven));
        } else {
            // The bracket order adds the small LOW correction before the HIGH constant, and the
            // sign dropped by Math.abs is restored from highWord.
            double result = ATANWORK_HIGH[index] - ((angle * (zodd + zeven) - ATANWORK_LOW[index]) - angle);
            if (highWord < 0) {
                return - result;
            } else {
                return result;
            }
        }
    }

}
