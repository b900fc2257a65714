package app.track.filter;

import geo.fix.LocationFix;

/**
 * Rejects fixes with an invalid heading; a zero heading goes through the bearing filter.
 */
public class HeadingFilter extends BearingFilter {

   @Override
   public LocationFix filter(LocationFix fix) {
      int bearing = fix.getBearing();
      if((bearing < 0) || (bearing >= 360)) {
         return LocationFix.REJECTED;
      }
      // Only an exact zero is checked again by BearingFilter. Headings 1 to 359 pass unchanged.
      if(bearing == 0) {
         return super.filter(fix);
      }
      return fix;
   }
}
