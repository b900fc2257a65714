/*
 * Estimates a position fix from observed signal items and their known signatures, then adds speed
 * and bearing taken from the provider's fix history. selectRoute drives the flow: it merges nearby
 * signatures, and buildRoute picks a reference route and prunes the signature list in place around
 * it. The items are then cut back to the surviving signatures, and createRoute computes a weighted
 * position and an accuracy. mergeNeighbors, removeIsolated and filterByDistance all change the
 * shared signature list in place, so they must run before items are aligned with it. Speed and
 * bearing both draw their waypoints from RouteProvider history through fillCandidates.
 */
package app.cache.location;

import app.network.Context2;
import app.network.CollectionUtils;
import app.network.GeoMath;
import app.network.Item;
import app.network.Limits;
import app.network.Logger;
import app.network.MathStats;
import app.network.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteSelector
{
  /**
   * Log message texts, stored masked and unmasked on class load.
   */
  public static final String[] messages =
  {
    decode (""), decode (""), decode (""), decode (""),
    decode (""), decode (""), decode (""), decode (""),
    decode (""), decode (""), decode (""), decode (""),
    decode (""), decode (""), decode (""), decode (""),
    decode (""), decode (""), decode (""), decode (""),
    decode (""), decode (""), decode (""), decode ("")
  };

  public final Logger log = Logger.getLogger(RouteSelector.class);

  public final RoutingSettings settings;
  public final RouteProvider provider;

  /**
   * Age window, taken from Clock, inside which an existing fix is reused; buildRoute doubles it
   * when only one or two signatures are left.
   */
  public static final long radius = Clock.maxFixAgeMillis();
  /**
   * Base history look-back, taken from Clock; estimateSpeed and computeBearing add one second per
   * allowed point to it.
   */
  public static final long horizon = Clock.historyMarginMillis();

  public RouteSelector(RoutingSettings s, RouteProvider p)
  {
    settings = s;
    provider = p;
  }

  // Reverses the per-character XOR masking of a stored message text
  private static String decode(String text)
  {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      // Cycles through five mask values by character position; XOR is its own inverse, so the same
      // routine both masks and unmasks a text.
      int k = i % 5;
      chars[i] = (char) (chars[i] ^ (k == 0 ? 97 :
                                     k == 1 ? 123 :
                                     k == 2 ? 14 :
                                     k == 3 ? 124 : 126));
    }
    // Interning makes equal decoded texts share one String instance.
    return new String(chars).intern();
  }

  /**
   * Manhattan distance (|dx| + |dy|), not straight-line distance; for example (0,0) to (0.03,0.03)
   * gives 0.06, which fails the 0.05 threshold in buildRoute.
   */
  public static double distance(GeoPoint e1, GeoPoint e2)
  {
    return Math.abs (e1.getX() - e2.getX()) +
      Math.abs (e1.getY() - e2.getY());
  }

  public static Double speedBetween(FetchPayload e1,
                                  FetchPayload e2)
  {
    // The elapsed time passed in is e1's time minus e2's time in milliseconds, so e1 is expected
    // to be the later point.
    return GeoMath.speed (e1, e2, e1.getTime().millisSince (e2.getTime()));
  }

  /**
   * Keeps only the elements that have at least one other element
   * closer than the given distance.
   */
  public static void removeIsolated(List<? extends GeoPoint> elems, double distance)
  {
    // i advances only when the element is kept; a removal shifts the next element into slot i.
    // Keeping is symmetric, since a kept element's close neighbour also sees it, so a pass can
    // never leave exactly one element.
    for (int i = 0; i < elems.size(); )
    {
      GeoPoint e1 = elems.get (i);
      boolean ok = true;
      for (int j = 0; j < elems.size(); j++)
      {
        if (i != j && distance (e1, elems.get (j)) < distance)
        {
          i++;
          ok = false;
          break;
        }
      }
      if (ok)
      {
        elems.remove (i);
      }
    }
  }

  /**
   * Returns true when the keys differ in more than one 4-bit group.
   */
  public static boolean differsSignificantly(long key1, long key2)
  {
    // Each set bit marks a differing bit; the loop then counts how many of the sixteen 4-bit
    // groups hold at least one set bit.
    long diffBits = key1 ^ key2;

    long bitMask = 15;
    int badGroups = 0;
    // The mask shifts out to zero after sixteen shifts, which ends the loop. For example 0x10
    // against 0x1F gives diff 0x0F, one group, so false; 0x12 against 0x21 gives diff 0x33, two
    // groups, so true.
    while (bitMask != 0)
    {
      if ((diffBits & bitMask) != 0)
      {
        badGroups++;
      }
      if (badGroups > 1)
      {
        return true;
      }
      bitMask <<= 4;
    }
    return false;
  }

  public final double computeWeight(Item item,
                                    Signature signature,
                                    boolean closeMode)
  {
    double ratio = signature.getRatio();

    // In close mode the weight grows with signal strength and falls with ratio; for example rssi
    // -80 gives 10^-2 = 0.01, and with ratio 0.5 the weight is 0.02.
    if (closeMode)
    {
      return Math.pow (10, item.getRssi() / 40.0) /
        ratio;
    }

    double level = signature.getLevel();
    // Outside close mode the weight takes one of three fixed values: 6.0 for level above 18 with
    // ratio at most 0.4, 0.4 for exactly level 18 with ratio 0.5, and 1.0 otherwise.
    if (level > 18.0 && ratio <= 0.4)
    {
      return 6.0;
    }
    if (level == 18.0 && ratio == 0.5)
    {
      return 0.4;
    }
    return 1.0;
  }

  public final int computeAccuracy(List<Item> items,
                                 List<Signature> list,
                                 Context2 now)
  {
    assert !list.isEmpty();
    assert CollectionUtils.countUnmatched
      (items, list, Limits.KEY_ORDER) == 0;

    // Despite the name, this keeps the strongest (highest) rssi among the items, starting from the
    // floor of -255.
    int worstFront = -255;
    for (Item item1 : items)
    {
      if (item1.getRssi() > worstFront)
      {
        worstFront = item1.getRssi();
      }
    }

    // Starts at 0.5, so ratios above 0.5 never raise the value; only lower ones replace it.
    double worstRatio = 0.5;
    double averageLevel = 0.0;
    List<Double> xList = new ArrayList<Double>();
    List<Double> yList = new ArrayList<Double>();
    for (Signature signature : list)
    {
      if (signature.getRatio() < worstRatio)
      {
        worstRatio = signature.getRatio();
      }
      averageLevel += 1.0;

      xList.add (signature.getX());
      yList.add (signature.getY());
    }
    // The loop adds 1 per signature, so this becomes 1/n; for example four signatures give 0.25.
    averageLevel = 1.0 / averageLevel;

    // The spread of signature positions is the sum of the x and y variances.
    double precision = MathStats.variance (xList) +
      MathStats.variance (yList);

    // Each term is zero near a baseline value. A ratio of 0.5 gives 11^~1 - 4.7 = 6.3, times
    // 0.5/3.15, about 1.0. Four signatures give (0.5 - 0.45) * 0.3 / 0.18, about 0.083. An rssi of
    // -75 gives 0 for the last term.
    double rating =
      (Math.pow (11.0, (worstRatio - 0.16667) / 0.3334) - 4.7) * 0.5 / 3.15 +
      (Math.sqrt (averageLevel) - 0.45) * 0.3 / 0.18 +
      (precision * 1E7 - 2.7) * 0.25 / 5.0 +
      (-worstFront - 75) * 0.2 / 7.0;

    // Maps the rating linearly (rating * 37.6 + 118), so a rating of 0 gives 118, then clamps to
    // the Clock accuracy range and rounds.
    return (int) Math.round (MathStats.clamp (rating * 47.0 / 1.25 + 118.0,
                                              Clock.minAccuracy().doubleValue(),
                                              Clock.maxAccuracy().doubleValue()));
  }

  public final FetchPayload pickExisting(FetchPayload current,
                                         FetchPayload newRef,
                                         long maxAge,
                                         Context2 now)
  {
    // The current fix wins over newRef whenever both are within maxAge of now; null means neither
    // is fresh enough.
    if (current != null && current.getTime().millisUntil(now) <= maxAge)
    {
      log.debug (messages[22]);
      return current;
    }
    else if (newRef != null && newRef.getTime().millisUntil(now) <= maxAge)
    {
      log.debug (messages[23]);
      return newRef;
    }
    return null;
  }

  public final FetchPayload buildRoute(FetchPayload waypoint0,
                                       List<Signature> signatures,
                                       Context2 now,
                                       boolean closeMode)
  {
    if (signatures.isEmpty())
    {
      log.debug (messages[18]);
      return null;
    }

    // Rebuilds the last result with the timing of the last fix, so pickExisting judges its age by
    // when the fix was taken.
    FetchPayload current = null;
    if (provider.getLastFix() != null)
    {
      assert provider.getLastResult() != null;
      current = provider.getLastResult().clone();
      current.setTime (provider.getLastFix().getTime());
      current.setElapsed (provider.getLastFix().getElapsed());
    }
    // A fresh enough existing route short-circuits estimation; the signatures are still pruned
    // around it, and the caller sees that pruning.
    FetchPayload result = pickExisting (current, waypoint0, radius, now);
    if (result != null)
    {
      filterByDistance (result, now, signatures, closeMode);
      return result;
    }

    if (signatures.size() >= 3)
    {
      int size = signatures.size();
      // Drops signatures with no other signature within Manhattan distance 0.05, which changes the
      // caller's list.
      removeIsolated (signatures, 0.05);
      int size1 = signatures.size();

      assert size1 != 1;

      if (log.isDebugEnabled() && size1 < size)
      {
        log.debug (messages[9] + (size - size1) +
                   messages[8] + size +
                   messages[11]);
      }

      if (size1 > 1)
      {
        List<Signature> goodList = new ArrayList<Signature>();
        for (Signature signature : signatures)
        {
          // Prefers signatures with level above 18, but falls back to all remaining ones when
          // fewer than 3 qualify, so the median always has at least 3 points behind it when
          // possible.
          if (signature.getLevel() > 18)
          {
            goodList.add (signature);
          }
        }
        if (goodList.size() < 3)
        {
          goodList = signatures;
        }
        log.debug (messages[21] + goodList.size() + messages[20]);

        List<Double> xList = new ArrayList<Double>();
        List<Double> yList = new ArrayList<Double>();
        for (Signature signature : goodList)
        {
          xList.add (signature.getX());
          yList.add (signature.getY());
        }

        // The median of each coordinate resists single outliers; the new route is stamped with
        // now, so filterByDistance sees an age of zero.
        result = new FetchPayload();
        result.setX (MathStats.median (xList));
        result.setY (MathStats.median (yList));
        result.setTime (now);
        log.debug (messages[19]);
      }
      else
      {
        assert size1 == 0;
        log.debug (messages[13]);
        return result;
      }
    }
    else if (signatures.size() == 2)
    {
      double maxDistance = closeMode ?
        Clock.closeRadius() :
        Clock.defaultRadius();

      // Two signatures closer than four times the radius end estimation with a null result, and
      // the list is left unfiltered.
      if (GeoMath.distance (signatures.get (0), signatures.get (1)) <
          maxDistance * 4.0)
      {
        log.debug (messages[16]);
        return result;
      }

      // Two far-apart signatures can't be reconciled alone, so an existing fix within twice the
      // usual window is used as the anchor; without one, the list is cleared so createRoute finds
      // nothing.
      result = pickExisting (current, waypoint0, radius * 2, now);
      if (result != null)
      {
        log.debug (messages[15]);
      }
      else
      {
        log.debug (messages[12]);
        signatures.clear();
        return result;
      }
    }
    else
    {
      assert signatures.size() == 1;
      // A single signature is kept only when an existing fix within the doubled window can anchor
      // the filtering.
      result = pickExisting (current, waypoint0, radius * 2, now);
      if (result != null)
      {
        log.debug (messages[17]);
      }
      else
      {
        log.debug (messages[14]);
        return result;
      }
    }

    filterByDistance (result, now, signatures, closeMode);
    return result;
  }

  public final FetchPayload createRoute(List<Item> items,
                                        List<Signature> signatures,
                                        Context2 now,
                                        boolean closeMode)
  {
    // waypoint1 is non-null only when the provider has a fix within radius, and only then is the
    // last result reused.
    FetchPayload waypoint1 = provider.findRecent (now, radius);
    FetchPayload current = null;
    if (waypoint1 != null)
    {
      current = provider.getLastResult();
    }

    if (signatures.isEmpty())
    {
      if (current != null)
      {
        FetchPayload route = current.clone();
        // With no signatures the last result is aged: accuracy grows by 0.004 per millisecond, so
        // 10 s adds 40, capped at Clock's maximum.
        route.setAccuracy (Math.min ((int) Math.round (route.getAccuracy() +
                                                       now.millisSince (route.getTime()) * 0.004),
                                     Clock.maxAccuracy().intValue()));
        route.setSourceCount (0);
        route.setFlags (0);
        route.setStatus (0);
        route.setTime (waypoint1.getTime());
        route.setElapsed (0);
        return route;
      }
      else
      {
        return null;
      }
    }

    List<Double> xList = new ArrayList<Double>();
    List<Double> yList = new ArrayList<Double>();
    List<Double> weightList = new ArrayList<Double>();
    // Relies on items and signatures being index-aligned by key, which selectRoute sets up with
    // retainCommon before calling this.
    for (int i = 0; i < signatures.size(); i++)
    {
      Signature signature = signatures.get (i);
      Item item = items.get (i);
      assert signature.getKey().equals (item.getKey());
      xList.add (signature.getX());
      yList.add (signature.getY());

      weightList.add (computeWeight (item, signature, closeMode));
    }
    FetchPayload route = new FetchPayload();
    route.setX (MathStats.weightedMean (xList, weightList));
    route.setY (MathStats.weightedMean (yList, weightList));

    route.setAccuracy (computeAccuracy (items, signatures, now));
    route.setSourceCount (signatures.size());
    // The route is stamped with the time of the smallest item in its natural order, replaced by
    // waypoint1's time when that time is earlier.
    Context2 oldest = CollectionUtils.minElement (items).getTime();
    if (waypoint1 != null &&
        oldest.compareTo (waypoint1.getTime()) > 0)
    {
      oldest = waypoint1.getTime();
    }
    route.setTime (oldest);
    return route;
  }

  public final Double estimateSpeed(FetchPayload waypoint0,
                                   Context2 now)
  {
    assert waypoint0 != null;
    assert waypoint0.getSourceCount() > 0;

    int minPoints = Clock.minSpeedPoints();
    int maxPoints = Clock.maxSpeedPoints();

    // The history window is the base margin plus one second per allowed point.
    long oldestTime = horizon + maxPoints * 1000;

    // The new estimate, stamped now, is the first waypoint, so the first speed is measured from
    // the present to the newest history entry.
    FetchPayload start = waypoint0.clone();
    start.setTime (now);

    List<FetchPayload> waypoints = new ArrayList<FetchPayload>(maxPoints);
    waypoints.add (start);

    // Requires at least minPoints waypoints, with the last one at least one second per extra point
    // old.
    if (!fillCandidates (minPoints,
                         maxPoints,
                         (minPoints - 1) * 1000,
                         oldestTime,
                         now,
                         waypoints))
    {
      return null;
    }

    List<Double> speeds = new ArrayList<Double>(waypoints.size());
    double maxSpeed = Clock.maxSpeed();
    for (int i = 0; i < waypoints.size() - 1; i++)
    {
      FetchPayload wp1 = waypoints.get (i);
      FetchPayload wp2 = waypoints.get (i + 1);

      Double speed = speedBetween (wp1, wp2);
      if (speed != null)
      {
        // Each segment speed is capped at maxSpeed before the median, so one spike can't dominate.
        speeds.add (CollectionUtils.minOf (speed, maxSpeed));
      }
    }
    if (speeds.isEmpty())
    {
      return null;
    }

    double median = MathStats.median (speeds);
    double avg = speedBetween (waypoints.get (0),
                                         waypoints.get (waypoints.size() - 1));

    // Blends the median segment speed with the end-to-end speed, scales by Clock's divisor, and
    // caps at maxSpeed again.
    double result = MathStats.average (median, avg) /
      Clock.speedDivisor();
    result = Math.min (result, maxSpeed);
    return result;
  }

  public final void filterByDistance(FetchPayload route,
                                     Context2 now,
                                     List<Signature> candidates,
                                     boolean closeMode)
  {
    List<Signature> result = new ArrayList<Signature>();
    double[] distances = new double[candidates.size()];
    int i = 0;
    for (Signature candidate : candidates)
    {
      distances[i++] = GeoMath.distance (route, candidate);
    }

    // The route's age in seconds times the travel speed gives how far the position may have moved
    // since it was fixed.
    double age = (double) (route.getTime().millisUntil (now)) / 1000.0;
    double routeRadius = age * Clock.travelSpeed();
    double offset = closeMode ?
      Clock.closeRadius() :
      Clock.defaultRadius();
    // Starts at -1 so that a distance of exactly 0 falls into the first ring.
    double inner = -1.0;
    // Up to three rings, each [inner, outer) and each wider than the last. With routeRadius 100
    // and offset 50 they are [-1,150), [150,200) and [200,300), and the loop stops once enough
    // candidates are collected or all are taken.
    for (i = 0; i < 3; i++)
    {
      double outer = routeRadius + offset;
      for (int j = 0; j < distances.length; j++)
      {
        if (distances[j] >= inner && distances[j] < outer)
        {
          result.add (candidates.get (j));
        }
      }
      if (result.size() >= Clock.minCandidates() ||
          result.size() == distances.length)
      {
        break;
      }
      inner = outer;
      offset *= 2;
    }
    // Sorted by Signature's natural order, which selectRoute relies on for key-ordered alignment
    // with items.
    Collections.sort (result);

    if (log.isDebugEnabled())
    {
      if (result.isEmpty())
      {
        log.debug (messages[10]);
      }
      else if (result.size() < candidates.size())
      {
        log.debug (messages[9] +
                   (candidates.size() - result.size()) +
                   messages[8] +
                   candidates.size() +
                   messages[7] +
                   route +
                   messages[6]);
      }
    }
    // The result replaces the candidate list in place, so the caller's list holds only the kept
    // signatures.
    candidates.clear();
    candidates.addAll (result);
  }

  public final void mergeNeighbors(List<Signature> signatures)
  {
    // Merged signatures are only marked during the scan, so indexes stay valid until removeMarked
    // runs at the end.
    boolean[] removed = new boolean[signatures.size()];
    for (int i = 0; i < signatures.size(); i++)
    {
      if (removed[i])
      {
        continue;
      }
      Signature signature0 = signatures.get (i);
      int currentLevel = signature0.getLevel();
      boolean changed = false;
      double sumRatio = signature0.getRatio();
      // Positions are summed weighted by level, so the merged position is the level-weighted mean
      // and the merged level is the sum.
      double sumX = signature0.getX() * currentLevel;
      double sumY = signature0.getY() * currentLevel;
      for (int j = i + 1; j < signatures.size(); j++)
      {
        if (removed[j])
        {
          continue;
        }

        Signature signature1 = signatures.get (j);

        // Only signatures whose keys differ in at most one 4-bit group can merge.
        if (differsSignificantly (signature0.getKey().getValue(),
                                  signature1.getKey().getValue()))
        {
          continue;
        }

        // The negated form also merges when the distance is NaN, since every comparison with NaN
        // is false.
        if (!(GeoMath.distance (signature0, signature1) >=
              Clock.mergeDistance()))
        {
          removed[j] = true;
          changed = true;
          currentLevel += signature1.getLevel();
          // The merged ratio keeps the smallest ratio of the group.
          sumRatio = Math.min (sumRatio, signature1.getRatio());
          int level1 = signature1.getLevel();
          sumX += level1 * signature1.getX();
          sumY += level1 * signature1.getY();

          if (log.isDebugEnabled())
          {
            log.debug (messages[1] + signature1.getKey() +
                       messages[0] + signature0.getKey());
          }
        }
      }
      if (changed)
      {
        // The zero check avoids dividing by a zero total level.
        if (currentLevel != 0)
        {
          sumX /= currentLevel;
          sumY /= currentLevel;
        }
        Signature s = new Signature (signature0.getKey(),
                                     sumX,
                                     sumY,
                                     currentLevel,
                                     sumRatio);
        signatures.set (i, s);
      }
    }
    CollectionUtils.removeMarked (signatures, removed);
  }

  public final boolean fillCandidates(int minCount,
                                      int maxCount,
                                      long maxAge,
                                      long oldestTime,
                                      Context2 now,
                                      List<FetchPayload> waypoints)
  {
    // The caller may pre-seed waypoints, as estimateSpeed does with its start point; history
    // entries are appended after them until maxCount is reached.
    assert waypoints.size() < maxCount;

    Iterable<FetchPayload> it = provider.getHistory (now, oldestTime);
    for (FetchPayload fetchPayload : it)
    {
      if (waypoints.size() == maxCount)
      {
        break;
      }
      waypoints.add (fetchPayload);
    }

    if (waypoints.size() < minCount)
    {
      if (log.isDebugEnabled())
      {
        log.debug (messages[4] + waypoints.size() + messages[5] + minCount + "");
      }
      return false;
    }

    // The last waypoint is the oldest kept one; the history must reach back at least maxAge from
    // now, or the estimate is refused.
    long age = waypoints.get (waypoints.size() - 1).getTime().millisUntil (now);
    if (age < maxAge)
    {
      if (log.isDebugEnabled())
      {
        log.debug (messages[3] + age + messages[5] + maxAge + "");
      }
      return false;
    }
    return true;
  }

  public final Double computeBearing(FetchPayload waypoint0,
                                     Context2 now)
  {
    assert waypoint0 != null;
    assert waypoint0.getSourceCount() > 0;

    int minPoints = Clock.minBearingPoints();
    int maxPoints = Clock.maxBearingPoints();

    long oldestTime = horizon + maxPoints * 1000;

    List<FetchPayload> waypoints = new ArrayList<FetchPayload>(maxPoints);
    if (!fillCandidates (minPoints,
                         maxPoints,
                         (minPoints - 1) * 1000,
                         oldestTime,
                         now,
                         waypoints))
    {
      return null;
    }

    // Angles are computed from history only while tracking is on and not paused; otherwise the
    // last fix's own bearing is used.
    boolean objectsTracking = settings.isTrackingEnabled() &&
      !settings.isTrackingPaused();

    boolean lowSpeed = false;
    // Any of the first minPoints waypoints that has no position or is cached sends the code to the
    // fallback bearing; fillCandidates guaranteed at least minPoints entries.
    for (int i = 0; i < minPoints; i++)
    {
      FetchPayload wp = waypoints.get (i);
      if (!wp.hasPosition() ||
          wp.isCached())
      {
        lowSpeed = true;
        break;
      }
    }

    Double bearing = null;
    if (objectsTracking && !lowSpeed)
    {
      List<Double> angles = new ArrayList<Double>(waypoints.size());
      for (int i = 0; i < waypoints.size(); i++)
      {
        // Each angle is the bearing from the new estimate to one history waypoint; null angles are
        // skipped.
        Double angle = GeoMath.bearingBetween (waypoint0,
                                                waypoints.get (i));
        if (angle != null)
        {
          angles.add (angle);
        }
      }
      if (angles.isEmpty())
      {
        return bearing;
      }

      GeoMath.wrapAngles (angles, false);
      for (int i = 0; i < angles.size(); i++)
      {
        // degrees to radians
        angles.set (i, angles.get (i) *
                0.017453292519943295);
      }

      // Larger angle variance means fewer, more recent angles go into the median: above 2.8 uses
      // 2, above 2.5 uses 3, above 2.3 uses 5, otherwise up to 21. For example a variance of 2.6
      // takes the median of the first three.
      int step = 21;
      double variance = (double) MathStats.variance (angles);
      if (variance > 2.8)
      {
        step = 2;
      }
      else if (variance > 2.5)
      {
        step = 3;
      }
      else if (variance > 2.3)
      {
        step = 5;
      }
      // median in radians, converted back to degrees
      bearing = GeoMath.wrapBearing
        (MathStats.median (angles.subList (0, Math.min (step, angles.size()))) *
         57.29577951308232, false);
    }
    else
    {
      FetchPayload wp = provider.getLastFix();
      if (wp != null &&
          wp.hasBearing())
      {
        bearing = wp.getBearing();
      }
    }
    return bearing;
  }

  /**
   * Main function of the class.
   */
  public Pair<RequestKey, FetchPayload> selectRoute(FetchPayload waypoint0,
                                                    List<Item> items,
                                                    List<Signature> signatures,
                                                    Context2 now,
                                                    boolean closeMode)
  {
    // Both lists must be sorted by key, because mergeNeighbors, retainCommon and createRoute pair
    // items with signatures by KEY_ORDER.
    assert waypoint0 == null || waypoint0.getSourceCount() >= 1;
    assert CollectionUtils.isSorted (items, Limits.KEY_ORDER);
    assert CollectionUtils.isSorted (signatures, Limits.KEY_ORDER);

    // Taken before retainCommon shrinks items, to tell "no signals" apart from "signals but no
    // position".
    boolean noData = items.isEmpty();
    mergeNeighbors (signatures);
    FetchPayload route = buildRoute (waypoint0, signatures, now, closeMode);
    // Must follow buildRoute, which may have pruned signatures, so that items line up one-to-one
    // with what is left.
    CollectionUtils.retainCommon (items, signatures, Limits.KEY_ORDER);
    FetchPayload result = createRoute (items, signatures, now, closeMode);

    if (result != null)
    {
      // Speed and bearing are added only to estimates built from signatures; an aged copy of an
      // old result has a source count of 0 and is returned as it is.
      if (result.getSourceCount() > 0)
      {
        Double speed = estimateSpeed (result, now);
        if (speed != null)
        {
          result.setSpeed (speed);
        }
        Double bearing = computeBearing (result, now);
        if (bearing != null)
        {
          result.setBearing (bearing);
        }
        if (route != null)
        {
          result.setFlags (route.getFlags());
        }
      }
      if (log.isDebugEnabled())
      {
        log.debug (messages[2] + result);
      }
      return Pair.of (RequestKey.FOUND, result);
    }
    else
    {
      // A null result reports NO_SIGNALS when the call had no items, and NOT_FOUND otherwise.
      if (noData)
      {
        return Pair.of (RequestKey.NO_SIGNALS, null);
      }
      else
      {
        return Pair.of (RequestKey.NOT_FOUND, null);
      }
    }
  }
}
