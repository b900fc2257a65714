/*
 * Combiner that returns DistanceMath.blend of its two inputs plus 2.0; the constructor's argument
 * is not kept.
 */
package app.cache.location;

public class OffsetFunction implements Combiner {

    public OffsetFunction(DistanceMath shift) {
    }

    @Override
    public double combine(double a, double b) {
        return DistanceMath.blend(a, b) + 2.0;
    }
}
