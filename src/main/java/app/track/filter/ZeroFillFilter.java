/*
 * Treats an altitude of exactly zero as missing and writes the last non-zero altitude into the fix
 * itself. Before any non-zero altitude is seen, or after reset, a zero stays zero.
 */
package app.track.filter;

import geo.fix.LocationFix;

/**
 * Replaces a zero altitude with the last non-zero one.
 */
public class ZeroFillFilter implements FixFilter {

   public int lastNonZero;

   public ZeroFillFilter() {
      this.resetState();
   }

   @Override
   public LocationFix filter(LocationFix fix) {
      int altitude = fix.getAltitude();
      // zero replacement filter
      if(altitude == 0) {
         fix.setAltitude(this.lastNonZero);
      }
      else {
         this.lastNonZero = altitude;
      }
      return fix;
   }

   public final void resetState() {
      this.lastNonZero = 0;
   }

   @Override
   public void reset() {
      this.resetState();
   }
}
