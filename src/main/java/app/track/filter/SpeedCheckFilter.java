package app.track.filter;

import app.geo.GeodeticUtil;
import geo.fix.LocationFix;

/**
 * Ignores fixes implying a speed at or above the permitted maximum.
 */
public class SpeedCheckFilter implements FixFilter {

   /** Maximum permitted speed */
   public static final int MAX_SPEED      = 67;

   // Last received fix
   public LocationFix lastFix;
   // Last accepted fix
   public LocationFix prevFix;

   public SpeedCheckFilter() {
      this.lastFix = null;
      this.prevFix = null;
   }

   @Override
   public LocationFix filter(LocationFix fix) {
      // The first fix always passes and becomes both references.
      if(this.lastFix == null) {
         this.lastFix = fix;
         this.prevFix = fix;
         return fix;
      }
      long distance = GeodeticUtil.distanceRounded(fix, this.prevFix);
      // Whole seconds. Fixes less than a second apart give dt 0 and fail this check. distance / dt is
      // integer division.
      long dt = (fix.getTimestamp() - this.prevFix.getTimestamp()) / 1000L;
      if((dt > 0) && ((distance / dt) < MAX_SPEED)) {
         this.lastFix = fix;
         this.prevFix = fix;
         return fix;
      }
      // Second chance: compare with the last received fix, even if it was ignored.
      distance = GeodeticUtil.distanceRounded(fix, this.lastFix);
      dt = (fix.getTimestamp() - this.lastFix.getTimestamp()) / 1000L;
      if((dt > 0) && ((distance / dt) < MAX_SPEED)) {
         this.lastFix = fix;
         this.prevFix = fix;
         return fix;
      }
      // The ignored fix still becomes lastFix, so a next fix consistent with it can pass.
      this.lastFix = fix;
      return LocationFix.IGNORED;
   }

   @Override
   public void reset() {
      this.lastFix = null;
      this.prevFix = null;
   }
}
