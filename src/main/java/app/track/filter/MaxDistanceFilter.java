package app.track.filter;

import app.config.Config;
import geo.fix.LocationFix;

/**
 * Ignores fixes whose distance exceeds the configured limit.
 */
public class MaxDistanceFilter implements FixFilter {

   // Max distance threshold (millimeters)
   public int    maxDistance;
   // Unit distance scale factor
   public double unitScale;

   public MaxDistanceFilter() {
      this.unitScale = Config.GpsFilters.percentageAccuracyInMiles.getDouble();
      // Converts one unit to millimetres. For 1 mile per unit: 5280 × 12 = 63360 in, and × 25.4
      // that is 1,609,344 mm.
      double inches = (this.unitScale * 5280 * 12);
      double dmm = (25.4D * inches);
      this.maxDistance = (new Double(dmm)).intValue();
   }

   @Override
   public LocationFix filter(LocationFix fix) {
      // Strictly greater, so a distance equal to the limit passes.
      if(fix.getLatLonAccuracy() > this.maxDistance) {
          return LocationFix.IGNORED;
      }
      return fix;
   }

   @Override
   public void reset() {
      // ignore
   }
}
