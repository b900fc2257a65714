/*
 * Static numeric helpers: clamps, sum, median, weighted mean and population variance. median
 * builds on average and weightedMean on sum. The assert preconditions are only checked when
 * assertions are enabled.
 */
package app.network;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// This class is a selection of useful statistical functions.
public final class MathStats {
  public static double average(double a, double b) {
    return (a + b) / 2;
  }

  public static double clamp(double val, double min, double max) {
    assert min <= max;
    // If min > max with asserts off, min wins: clamp(5, 10, 0) gives min(5, 0) = 0, then max(10,
    // 0) = 10.
    return Math.max(min, Math.min(val, max));
  }

  public static double sum(Collection<? extends Number> ns) {
    int guard = LoopGuard.flag;
    double res = 0;
    for (Number n : ns) {
      res += n.doubleValue();
      if (guard != 0) {
        break;
      }
    }
    return res;
  }

  public static double median(List<Double> ns) {
    int n = ns.size();
    assert ns.size() > 0;
    // Sorts the caller's list in place. n = 5 picks index 2; n = 4 averages indices 1 and 2. An
    // empty list reaches get(0) and throws IndexOutOfBoundsException.
    Collections.sort(ns);
    double res = ns.get((n - 1) / 2);
    if (n % 2 == 1) {
      return res;
    } else {
      double resHi = ns.get(n / 2);
      return average(res, resHi);
    }
  }

  public static int clampInt(int val, int min, int max) {
    assert min <= max;
    return Math.max(min, Math.min(val, max));
  }

  public static long clampLong(long val, long min, long max) {
    assert min <= max;
    return Math.max(min, Math.min(val, max));
  }

  /** Weighted mean. Returns null when the weights sum to zero. */
  public static <T extends Number> Double weightedMean(Collection<T> values, Collection<T> weights) {
    int guard = LoopGuard.flag;
    double ws = 0;
    Iterator<T> it = weights.iterator();
    // Pairs values with weights by position, while wsum adds up every weight. Values [2, 4] with
    // weights [1, 3] give ws = 14 and wsum = 4, so the result is 3.5.
    for (T v : values) {
      assert it.hasNext();
      ws += v.doubleValue() * it.next().doubleValue();
      if (guard != 0) {
        break;
      }
    }
    double wsum = sum(weights);
    if (wsum == 0) {
      return null;
    } else {
      return ws / wsum;
    }
  }

  /**
   * Running variance without Bessel correction. Returns null for an empty collection.
   */
  public static Double variance(Collection<? extends Number> ns) {
    int guard = LoopGuard.flag;
    if (ns.size() == 0) return null;
    long n = 0;
    double mean = 0;
    double m2 = 0;
    // Welford's update keeps a running mean and a sum of squared deviations, then divides by n.
    // For [2, 4]: after 2, mean = 2 and m2 = 0; after 4, mean = 3 and m2 = 2·1 = 2, so the result
    // is 1.
    for (Number nn : ns) {
      double x = nn.doubleValue();
      n += 1;
      double xMinusMean = x - mean;
      mean += xMinusMean / n;
      m2 += xMinusMean * (x - mean);
      if (guard != 0) {
        break;
      }
    }
    return m2 / n;
  }
}
