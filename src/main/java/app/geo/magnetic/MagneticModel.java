/*
 * Evaluates a spherical-harmonic field model to give declination in degrees. The constructor calls
 * initCoefficients, which parses the coefficient rows into packed arrays and scales them in place
 * by normalization factors. computeField then combines those with Legendre values, longitude
 * multiples and a radius power series, sums three field components and takes the angle of two of
 * them. All working values live in public fields. Four cache fields let a call skip the
 * latitude/altitude, longitude and time parts when those inputs repeat.
 */
package app.geo.magnetic;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class MagneticModel {
    // Header (epoch|model|date) followed by rows of degree|order|g|h|gDot|hDot
    public String[] coefficientLines = new String[] { "2010|WMM-2010|11/20/2009","1|0|-29496.6|0|11.6|0","1|1|-1586.3|4944.4|16.5|-25.9","2|0|-2396.6|0|-12.1|0","2|1|3026.1|-2707.7|-4.4|-22.5","2|2|1668.6|-576.1|1.9|-11.8","3|0|1340.1|0|0.4|0","3|1|-2326.2|-160.2|-4.1|7.3","3|2|1231.9|251.9|-2.9|-3.9","3|3|634|-536.6|-7.7|-2.6","4|0|912.6|0|-1.8|0","4|1|808.9|286.4|2.3|1.1","4|2|166.7|-211.2|-8.7|2.7","4|3|-357.1|164.3|4.6|3.9","4|4|89.4|-309.1|-2.1|-0.8","5|0|-230.9|0|-1|0","5|1|357.2|44.6|0.6|0.4","5|2|200.3|188.9|-1.8|1.8","5|3|-141.1|-118.2|-1|1.2","5|4|-163|0|0.9|4","5|5|-7.8|100.9|1|-0.6","6|0|72.8|0|-0.2|0","6|1|68.6|-20.8|-0.2|-0.2","6|2|76|44.1|-0.1|-2.1","6|3|-141.4|61.5|2|-0.4","6|4|-22.8|-66.3|-1.7|-0.6","6|5|13.2|3.1|-0.3|0.5","6|6|-77.9|55|1.7|0.9","7|0|80.5|0|0.1|0","7|1|-75.1|-57.9|-0.1|0.7","7|2|-4.7|-21.1|-0.6|0.3","7|3|45.3|6.5|1.3|-0.1","7|4|13.9|24.9|0.4|-0.1","7|5|10.4|7|0.3|-0.8","7|6|1.7|-27.7|-0.7|-0.3","7|7|4.9|-3.3|0.6|0.3","8|0|24.4|0|-0.1|0","8|1|8.1|11|0.1|-0.1","8|2|-14.5|-20|-0.6|0.2","8|3|-5.6|11.9|0.2|0.4","8|4|-19.3|-17.4|-0.2|0.4","8|5|11.5|16.7|0.3|0.1","8|6|10.9|7|0.3|-0.1","8|7|-14.1|-10.8|-0.6|0.4","8|8|-3.7|1.7|0.2|0.3","9|0|5.4|0|0|0","9|1|9.4|-20.5|-0.1|0","9|2|3.4|11.5|0|-0.2","9|3|-5.2|12.8|0.3|0","9|4|3.1|-7.2|-0.4|-0.1","9|5|-12.4|-7.4|-0.3|0.1","9|6|-0.7|8|0.1|0","9|7|8.4|2.1|-0.1|-0.2","9|8|-8.5|-6.1|-0.4|0.3","9|9|-10.1|7|-0.2|0.2","10|0|-2|0|0|0","10|1|-6.3|2.8|0|0.1","10|2|0.9|-0.1|-0.1|-0.1","10|3|-1.1|4.7|0.2|0","10|4|-0.2|4.4|0|-0.1","10|5|2.5|-7.2|-0.1|-0.1","10|6|-0.3|-1|-0.2|0","10|7|2.2|-3.9|0|-0.1","10|8|3.1|-2|-0.1|-0.2","10|9|-1|-2|-0.2|0","10|10|-2.8|-8.3|-0.2|-0.1","11|0|3|0|0|0","11|1|-1.5|0.2|0|0","11|2|-2.1|1.7|0|0.1","11|3|1.7|-0.6|0.1|0","11|4|-0.5|-1.8|0|0.1","11|5|0.5|0.9|0|0","11|6|-0.8|-0.4|0|0.1","11|7|0.4|-2.5|0|0","11|8|1.8|-1.3|0|-0.1","11|9|0.1|-2.1|0|-0.1","11|10|0.7|-1.9|-0.1|0","11|11|3.8|-1.8|0|-0.1","12|0|-2.2|0|0|0","12|1|-0.2|-0.9|0|0","12|2|0.3|0.3|0.1|0","12|3|1|2.1|0.1|0","12|4|-0.6|-2.5|-0.1|0","12|5|0.9|0.5|0|0","12|6|-0.1|0.6|0|0.1","12|7|0.5|0|0|0","12|8|-0.4|0.1|0|0","12|9|-0.4|0.3|0|0","12|10|0.2|-0.9|0|0","12|11|-0.8|-0.2|-0.1|0","12|12|0|0.9|0.1|0"};

    /**
     * Ellipsoid axes and mean radius in kilometres, plus their squares and fourth powers; filled
     * by initCoefficients and read by the geometry step of computeField.
     */
    public double semiMajorKm;
    public double semiMinorKm;
    public double meanRadiusKm;
    public double aSquaredKm;
    public double bSquaredKm;
    public double aSqMinusBSq;
    public double ellipsoidFactor;
    public double aFourth;
    public double bFourth;
    public double degToRad;
    public double pi;

    /**
     * Loop state shared by initCoefficients and computeField. kFactor is 2 only for the first
     * nonzero order of each degree, doubling the normalization ratio at m=1.
     */
    public int kFactor;
    public int stepSign;
    public int degree;
    /**
     * Read from the header row; computeField subtracts it from the requested time, so time must be
     * a decimal year on the same scale (see toDecimalYear).
     */
    public double epochYear;
    /**
     * Scratch for one parsed row: the g and h values, then their yearly rates.
     */
    public double secularG;
    public double secularH;
    public double secularGDot;
    public double secularHDot;
    public double yearsSinceEpoch;

    public double altitude;
    public double latitude;
    public double longitude;
    public double time;
    public double declination;
    /**
     * Sizes every array in the constructor, so a coefficient row with a higher degree would index
     * past them.
     */
    public int maxDegree;
    /**
     * When true, getDeclination skips the computation and returns 0.
     */
    public boolean unavailable;
    public int orderStep;
    public double normRatio;
    public int activeMaxDegree;

    public int order;
    public int orderCounter;
    public int orderLimit;
    public double latRad;
    public double lonRad;
    public double cosLat;
    public double sinLat;
    public double cosLon;
    public double sinLon;
    public double sinLatSquared;
    public double cosLatSquared;
    public double radiusAtLat;
    public double bRadiusTerm;
    public double ratioTerm;
    public double eTerm;
    public double sinOffset;
    public double dSquared;
    public double radiusNorm;
    public double rootDiff;
    public double ratioE;
    public double ratioF;
    public double ratioG;
    /**
     * Inputs of the previous computeField call: cachedB altitude, cachedC latitude, cachedD
     * longitude, cachedE time.
     */
    public double cachedB;
    public double cachedC;
    public double cachedD;
    public double cachedE;
    public double powerRatio;
    public double termM;
    public double termN;
    public double termO;
    public double resultX;
    public double resultY;
    public double sumFieldX;
    public double sumFieldY;
    public double sumFieldZ;
    public double sumFieldAlt;
    public double termP;

    /**
     * Packed triangles: for degree n and order m, [m][n] holds the g value and [n][m-1] holds the
     * h value, so the two never overlap. gCoefs stores the values, hCoefs their yearly rates, and
     * gSums the time-adjusted sum of both.
     */
    public double[][] gCoefs;
    public double[][] hCoefs;
    /**
     * hSums[m][n] holds the derivative of the matching pnm value, built alongside it in
     * computeField.
     */
    public double[][] gSums;
    public double[][] hSums;
    /**
     * Flat array indexed order*13 + degree; the stride 13 equals maxDegree + 1 only while
     * maxDegree is 12. initCoefficients fills it with normalization factors, and computeField then
     * overwrites it with Legendre values.
     */
    public double[] pnm;
    /**
     * Entry m holds sin(m·λ) or cos(m·λ) for the current longitude λ.
     */
    public double[] sinMultiples;
    public double[] cosMultiples;
    /**
     * derivA[n] = n + 1 and derivB[n] = n, used as multipliers in the field sums.
     */
    public double[] derivA;
    public double[] derivB;
    public double[] legendre;
    /**
     * recurrenceFactors[m][n] is the weight K(m,n) of the n-2 term in the Legendre recurrence.
     */
    public double[][] recurrenceFactors;

    public MagneticModel() {
        this.altitude = 0.0d;
        this.latitude = 0.0d;
        this.longitude = 0.0d;
        this.time = 0.0d;
        this.declination = 0.0d;
        this.maxDegree = 12;
        this.unavailable = false;
        this.gCoefs = new double[this.maxDegree + 1][this.maxDegree + 1];
        this.hCoefs = new double[this.maxDegree + 1][this.maxDegree + 1];
        this.gSums = new double[this.maxDegree + 1][this.maxDegree + 1];
        this.hSums = new double[this.maxDegree + 1][this.maxDegree + 1];
        this.pnm = new double[(this.maxDegree + 1) * (this.maxDegree + 1)];
        this.sinMultiples = new double[this.maxDegree + 1];
        this.cosMultiples = new double[this.maxDegree + 1];
        this.derivA = new double[this.maxDegree + 1];
        this.derivB = new double[this.maxDegree + 1];
        this.legendre = new double[this.maxDegree + 1];
        this.recurrenceFactors = new double[this.maxDegree + 1][this.maxDegree + 1];
        this.initCoefficients();
    }

    public final void initCoefficients() {
        this.latitude = 0.0d;
        this.longitude = 0.0d;
        this.activeMaxDegree = this.maxDegree;

        this.sinMultiples[0] = 0.0d;
        // These are the order-zero starting values: sin(0)=0 and cos(0)=1, and the degree-zero
        // Legendre value and normalization factor are both 1.
        this.cosMultiples[0] = this.legendre[0] = this.pnm[0] = 1.0d;
        this.hSums[0][0] = 0.0d;

        this.semiMajorKm = 6378.137d;
        this.semiMinorKm = 6356.7523142d;
        this.meanRadiusKm = 6371.2d;

        this.aSquaredKm = this.semiMajorKm * this.semiMajorKm;
        this.bSquaredKm = this.semiMinorKm * this.semiMinorKm;
        this.aSqMinusBSq = this.aSquaredKm - this.bSquaredKm;
        this.aFourth = this.aSquaredKm * this.aSquaredKm;
        this.bFourth = this.bSquaredKm * this.bSquaredKm;
        this.ellipsoidFactor = this.aFourth - this.bFourth;

        // Parsing must come before the loop below, which multiplies the parsed values in place.
        this.parseCoefficients();

        this.pnm[0] = 1.0d;
        this.degree = 1;

        while (this.degree <= this.activeMaxDegree) {
            // The order-zero factor grows by (2n-1)/n: degree 1 gives 1, degree 2 gives 1.5, and
            // degree 3 gives 1.5·5/3 = 2.5.
            this.pnm[this.degree] = this.pnm[this.degree - 1] * ((this.degree * 2) - 1) / this.degree;
            this.kFactor = 2;
            this.order = 0;
            this.stepSign = 1;
            // The loop runs degree + 1 times, for orders 0 through degree.
            this.orderLimit = ((this.degree + this.order + this.stepSign) / this.stepSign);

            while (this.orderLimit > 0) {
                // K(m,n) = ((n-1)² - m²)/((2n-1)(2n-3)); for n=2, m=0 this is 1/3.
                this.recurrenceFactors[this.order][this.degree] = (double)((this.degree - 1) * (this.degree - 1) - (this.order * this.order)) /
                        (double)((2 * this.degree - 1) * (2 * this.degree - 3));

                if (this.order > 0) {
                    // Each higher order multiplies the previous factor by sqrt(k(n-m+1)/(n+m));
                    // for n=2, m=1 that is 1.5·sqrt(4/3) ≈ 1.732. Both the g and h entries of this
                    // (n, m) are then scaled by it, while order zero has only g.
                    this.normRatio = (double)(this.kFactor * (this.degree - this.order + 1)) / (this.degree + this.order);
                    this.pnm[this.order * 13 + this.degree] = this.pnm[(this.order - 1) * 13 + this.degree] * Math.sqrt(this.normRatio);
                    this.kFactor = 1;

                    this.gCoefs[this.degree][this.order - 1] *= this.pnm[this.order * 13 + this.degree];
                    this.hCoefs[this.degree][this.order - 1] *= this.pnm[this.order * 13 + this.degree];
                }

                this.gCoefs[this.order][this.degree] *= this.pnm[this.order * 13 + this.degree];
                this.hCoefs[this.order][this.degree] *= this.pnm[this.order * 13 + this.degree];

                this.orderLimit--;
                this.order += this.stepSign;
            }

            this.derivA[this.degree] = ((double)this.degree + 1);
            this.derivB[this.degree] = this.degree;
            this.degree++;
        }

        // The loop leaves 1 here, since n=1, m=1 gives (0 - 1)/(1·-1); this overwrites it with 0.
        this.recurrenceFactors[1][1] = 0.0d;
        // Unless an input equals exactly -1000, this makes the first computeField call recompute
        // every cached part.
        this.cachedD = this.cachedC = this.cachedB = this.cachedE = -1000.0d;
    }

    /**
     * Takes latitude and longitude in degrees and time as a decimal year; altitude must be in
     * kilometres because it is added to kilometre terms. The result is left in declination and the
     * other public fields.
     */
    public final void computeField(double nextLatitude, double nextLongitude, double nextTime, double nextAltitude) {
        this.latitude = nextLatitude;
        this.longitude = nextLongitude;
        this.altitude = nextAltitude;
        this.time = nextTime;
        this.yearsSinceEpoch = nextTime - this.epochYear;
        // This truncated pi is used for both the input and output conversions.
        this.pi = 3.14159265359d;
        this.degToRad = this.pi / 180.0d;
        // lonRad comes from the longitude argument and latRad from the latitude argument; below,
        // sinLon/cosLon feed the longitude multiples and sinLat/cosLat the ellipsoid geometry.
        this.lonRad = this.longitude * this.degToRad;
        this.latRad = this.latitude * this.degToRad;
        this.sinLon = Math.sin(this.lonRad);
        this.sinLat = Math.sin(this.latRad);
        this.cosLon = Math.cos(this.lonRad);
        this.cosLat = Math.cos(this.latRad);
        this.sinLatSquared = this.sinLat * this.sinLat;
        this.cosLatSquared = this.cosLat * this.cosLat;
        this.sinMultiples[1] = this.sinLon;
        this.cosMultiples[1] = this.cosLon;

        // The geometry depends only on latitude and altitude. eTerm and sinOffset are the sine and
        // cosine of the latitude whose tangent is tan φ·(h·R + b²)/(h·R + a²). radiusNorm is the
        // distance from the centre in km, for example 6378.137 at the equator with altitude 0.
        if ((this.altitude != this.cachedB) || (this.latitude != this.cachedC)) {
            this.radiusAtLat = Math.sqrt(this.aSquaredKm - (this.aSqMinusBSq * this.sinLatSquared));
            this.bRadiusTerm = this.altitude * this.radiusAtLat;
            this.ratioTerm = ((this.bRadiusTerm + this.aSquaredKm) / (this.bRadiusTerm + this.bSquaredKm)) *
                    ((this.aSquaredKm + this.bRadiusTerm) / (this.bRadiusTerm + this.bSquaredKm));
            this.eTerm = this.sinLat / Math.sqrt((this.ratioTerm * this.cosLatSquared) + this.sinLatSquared);
            this.sinOffset = Math.sqrt(1 - (this.eTerm * this.eTerm));
            this.dSquared = (this.altitude * this.altitude) + (2 * this.bRadiusTerm) + ((this.aFourth -
                    (this.ellipsoidFactor * this.sinLatSquared)) / (this.radiusAtLat * this.radiusAtLat));
            this.radiusNorm = Math.sqrt(this.dSquared);
            this.rootDiff = Math.sqrt((this.aSquaredKm * this.cosLatSquared) + (this.bSquaredKm * this.sinLatSquared));
            // resultX uses these as weights when combining sumFieldY and sumFieldX; at the equator
            // with altitude 0, ratioE is 1 and ratioF is 0.
            this.ratioE = (this.altitude + this.rootDiff) / this.radiusNorm;
            this.ratioF = (this.aSqMinusBSq * this.cosLat * this.sinLat) / (this.radiusNorm * this.rootDiff);
        }

        // Builds sin and cos of m·λ from those of (m-1)·λ by angle addition, e.g. sin 2λ = 2 sinλ
        // cosλ.
        if (this.longitude != this.cachedD) {
            this.order = 2;
            while (this.order <= this.activeMaxDegree) {
                this.sinMultiples[this.order] = (this.sinMultiples[1] * this.cosMultiples[this.order - 1]) + (this.cosMultiples[1] * this.sinMultiples[this.order - 1]);
                this.cosMultiples[this.order] = (this.cosMultiples[1] * this.cosMultiples[this.order - 1]) - (this.sinMultiples[1] * this.sinMultiples[this.order - 1]);
                this.order++;
            }
        }

        // powerRatio starts at (Re/r)² and gains one factor per degree, so degree n uses
        // (Re/r)^(n+2); at r = Re every power is 1.
        this.ratioG = this.meanRadiusKm / this.radiusNorm;
        this.powerRatio = this.ratioG * this.ratioG;
        this.sumFieldZ = this.sumFieldY = this.sumFieldX = this.sumFieldAlt = 0.0d;
        this.degree = 1;

        while (this.degree <= this.activeMaxDegree) {
            this.powerRatio *= this.ratioG;
            this.order = 0;
            this.orderStep = 1;
            this.orderCounter = ((this.degree + this.order + this.orderStep) / this.orderStep);

            while (this.orderCounter > 0) {
                // The cache fields are updated only after the loop, so this test gives the same
                // answer for every (n, m) of the call.
                if ((this.altitude != this.cachedB) || (this.latitude != this.cachedC)) {
                    // For diagonal terms, P(n,n) = sinOffset·P(n-1,n-1), and the derivative
                    // follows by the product rule, treating eTerm and sinOffset as the cosine and
                    // sine of one angle.
                    if (this.degree == this.order) {
                        this.pnm[this.order * 13 + this.degree] = this.pnm[(this.degree - 1) + ((this.order - 1) * 13)] * this.sinOffset;
                        this.hSums[this.order][this.degree] = (this.eTerm * this.pnm[(this.degree - 1) + ((this.order - 1) * 13)]) +
                                (this.sinOffset * this.hSums[this.order - 1][this.degree - 1]);
                    }
                    // P(1,0) = eTerm·P(0,0) is the only off-diagonal term that has no n-2 entry.
                    if ((this.degree == 1) && (this.order == 0)) {
                        this.pnm[this.order * 13 + this.degree] = this.pnm[(this.degree - 1) + (this.order * 13)] * this.eTerm;
                        this.hSums[this.order][this.degree] = (this.eTerm * this.hSums[this.order][this.degree - 1]) -
                                (this.sinOffset * this.pnm[(this.degree - 1) + (this.order * 13)]);
                    }
                    // The remaining terms use P(n,m) = eTerm·P(n-1,m) - K(m,n)·P(n-2,m). When m >
                    // n-2, that n-2 entry lies outside the triangle, so it is zeroed first; for
                    // n=2, m=1 the slot pnm[13] is cleared.
                    if ((this.degree > 1) && (this.degree != this.order)) {
                        if (this.order > (this.degree - 2))
                            this.pnm[(this.degree - 2) + (this.order * 13)] = 0.0d;
                        if (this.order > (this.degree - 2))
                            this.hSums[this.order][this.degree - 2] = 0.0d;
                        this.pnm[this.order * 13 + this.degree] = ((this.eTerm * this.pnm[(this.degree - 1) + (this.order * 13)]) -
                                (this.recurrenceFactors[this.order][this.degree] * this.pnm[(this.degree - 2) + (this.order * 13)]));
                        this.hSums[this.order][this.degree] = (this.eTerm * this.hSums[this.order][this.degree - 1]) -
                                (this.sinOffset * this.pnm[(this.degree - 1) + (this.order * 13)]) -
                                (this.recurrenceFactors[this.order][this.degree] *
                                        this.hSums[this.order][this.degree - 2]);
                    }
                }

                // Advances each coefficient as value + rate·years in the same packed layout. For
                // (1,0), whose normalization factor is 1, two years after the epoch gives -29496.6
                // + 2·11.6 = -29473.4.
                if (this.time != this.cachedE) {
                    this.gSums[this.order][this.degree] = this.gCoefs[this.order][this.degree] + (this.hCoefs[this.order][this.degree] * this.yearsSinceEpoch);
                    if (this.order != 0)
                        this.gSums[this.degree][this.order - 1] = this.gCoefs[this.degree][this.order - 1] +
                                (this.hCoefs[this.degree][this.order - 1] * this.yearsSinceEpoch);
                }
                this.termM = (this.powerRatio * this.pnm[this.order * 13 + this.degree]);
                // termN and termO combine g and h with cos(mλ) and sin(mλ); order zero has no h
                // part.
                if (this.order == 0) {
                    this.termN = (this.gSums[this.order][this.degree] * this.cosMultiples[this.order]);
                    this.termO = (this.gSums[this.order][this.degree] * this.sinMultiples[this.order]);
                } else {
                    this.termN = ((this.gSums[this.order][this.degree] * this.cosMultiples[this.order]) +
                            (this.gSums[this.degree][this.order - 1] * this.sinMultiples[this.order]));
                    this.termO = ((this.gSums[this.order][this.degree] * this.sinMultiples[this.order]) -
                            (this.gSums[this.degree][this.order - 1] * this.cosMultiples[this.order]));
                }
                // sumFieldX collects (n+1)·termN·P, sumFieldY the derivative terms and sumFieldZ
                // m·termO·P, each weighted by the radius power.
                this.sumFieldY -= (this.powerRatio * this.termN * this.hSums[this.order][this.degree]);
                this.sumFieldZ += (this.derivB[this.order] * this.termO * this.termM);
                this.sumFieldX += (this.derivA[this.degree] * this.termN * this.termM);
                // When sinOffset is 0, the division of sumFieldZ below cannot be made. The order-1
                // terms are therefore summed again with the separate legendre recurrence into
                // sumFieldAlt, which then replaces sumFieldZ.
                if ((this.sinOffset == 0.0d) && (this.order == 1)) {
                    if (this.degree == 1) {
                        this.legendre[this.degree] = this.legendre[this.degree - 1];
                    } else {
                        this.legendre[this.degree] = (this.eTerm * this.legendre[this.degree - 1]) -
                                (this.recurrenceFactors[this.order][this.degree] * this.legendre[this.degree - 2]);
                    }

                    this.termP = (this.powerRatio * this.legendre[this.degree]);
                    this.sumFieldAlt += (this.derivB[this.order] * this.termO * this.termP);
                }
                this.orderCounter--;
                this.order += this.orderStep;
            }
            this.degree++;
        }

        if (this.sinOffset == 0.0d)
            this.sumFieldZ = this.sumFieldAlt;
        else
            this.sumFieldZ /= this.sinOffset;

        // The declination is the angle from resultX toward resultY in degrees; for example,
        // resultX = resultY = 1 gives 45.
        this.resultX = (-this.sumFieldY * this.ratioE - this.sumFieldX * this.ratioF);
        this.resultY = this.sumFieldZ;
        this.declination = (FastTrig.atan2(this.resultY, this.resultX) / this.degToRad);
        // The inputs are cached only now, after every guarded step has used the previous values.
        this.cachedE = this.time;
        this.cachedB = this.altitude;
        this.cachedC = this.latitude;
        this.cachedD = this.longitude;

        return;
    }

    /**
     * Setting YEAR to 1970 turns getTime() into roughly the milliseconds elapsed since that year
     * began. Dividing by the 365-day constant turns this into a fraction, so a timestamp halfway
     * through a year adds about 0.5.
     */
    public double toDecimalYear(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp));

        double decimalYear = ((double)calendar.get(Calendar.YEAR));
        calendar.set(Calendar.YEAR, 1970);
        long yearStartPlusCurrentYearLength = calendar.getTime().getTime();
        // Milliseconds in a 365-day year; the time elapsed in the year
        // is added as a fraction of it
        long yearLengthMilliseconds = 31_536_000_000L;
        decimalYear += (yearStartPlusCurrentYearLength / (double)yearLengthMilliseconds);

        return decimalYear;
    }

    /**
     * When unavailable is set, 0 is returned without computing; otherwise computeField runs and
     * its declination is returned.
     */
    public double getDeclination(double nextLatitude, double nextLongitude, double nextTime, double nextAltitude) {
        double declination = 0d;

        if (!this.unavailable) {
            this.computeField(nextLatitude, nextLongitude, nextTime, nextAltitude);
            declination = this.declination;
        }

        return declination;
    }

    public final void parseCoefficients() {
        // No row has degree 0, so the [0][0] slot is set here.
        this.gCoefs[0][0] = 0d;
        this.hCoefs[0][0] = 0d;
        // Only the first header field is read, as the epoch year.
        this.epochYear = Double.parseDouble(StringSplitter.split(this.coefficientLines[0], "|").elementAt(0));

        // Fields are taken by position from StringSplitter's result. A malformed number throws
        // NumberFormatException, and rows with order greater than degree are skipped. For the row
        // 2|1|3026.1|-2707.7|-4.4|-22.5, this sets gCoefs[1][2]=3026.1, hCoefs[1][2]=-4.4,
        // gCoefs[2][0]=-2707.7 and hCoefs[2][0]=-22.5.
        for (int position = 1; position < this.coefficientLines.length; position++) {
            Vector<String> coefficients = StringSplitter.split(this.coefficientLines[position], "|");

            this.degree = Integer.parseInt(coefficients.elementAt(0));
            this.order = Integer.parseInt(coefficients.elementAt(1));
            this.secularG = Double.parseDouble(coefficients.elementAt(2));
            this.secularH = Double.parseDouble(coefficients.elementAt(3));
            this.secularGDot = Double.parseDouble(coefficients.elementAt(4));
            this.secularHDot = Double.parseDouble(coefficients.elementAt(5));

            if (this.order <= this.degree) {
                this.gCoefs[this.order][this.degree] = this.secularG;
                this.hCoefs[this.order][this.degree] = this.secularGDot;

                if (this.order != 0) {
                    this.gCoefs[this.degree][this.order - 1] = this.secularH;
                    this.hCoefs[this.degree][this.order - 1] = this.secularHDot;
                }
            }
        }
    }

}
