package app.track.filter;

import geo.fix.LocationFix;

/**
 * Rejects fixes at latitude and longitude zero.
 */
public class ZeroPositionFilter implements FixFilter {

   @Override
   public LocationFix filter(LocationFix fix) {
      // Reject points at the origin
      if((fix.getLatitude() == 0) && (fix.getLongitude() == 0)) {
         // Both coordinates must be exactly zero. A fix with only one of them at zero passes.
         return LocationFix.REJECTED;
      }
      return fix;
   }

   @Override
   public void reset() {
      // ignore
   }
}
