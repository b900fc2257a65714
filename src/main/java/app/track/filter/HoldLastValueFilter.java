package app.track.filter;

import geo.fix.LocationFix;

/**
 * Replaces out-of-range speed, altitude and heading with the last valid value.
 */
public class HoldLastValueFilter implements FixFilter {

   // Last valid altitude
   public int    lastValueD;
   // Last valid speed
   public double lastValueT;
   // Last valid heading
   public int    lastValueP;
   // Last valid altitude missing count
   public short  missD;
   // Last valid speed missing count
   public short  missT;
   // Last valid heading missing count
   public short  missP;

   public HoldLastValueFilter() {
      this.resetState();
   }

   @Override
   public LocationFix filter(LocationFix fix) {
      // Speed
      double t = fix.getSpeed();
      if((t < 0) || (t > 482.8D) || !fix.hasSpeed()) {
         // Six substitutions in a row are allowed. From the seventh on, the fix is rejected until
         // a valid speed resets the count. An early return leaves the altitude and heading
         // counters untouched.
         if(this.missT > 5) {
            return LocationFix.REJECTED;
         }
         // Writes into the caller's fix. Before any valid speed has been seen, this is 0.
         fix.setSpeed(this.lastValueT);
         this.missT++;
      }
      else {
         this.lastValueT = t;
         this.missT = 0;
      }
      // Altitude
      int d = fix.getAltitude();
      // Same rule for altitude in -86..6194, but up to 21 substitutions are allowed.
      if((d < -86) || (d > 6194)) {
         if(this.missD > 20) {
            return LocationFix.REJECTED;
         }
         fix.setAltitude(this.lastValueD);
         this.missD++;
      }
      else {
         this.lastValueD = d;
         this.missD = 0;
      }
      // Heading
      int p = fix.getBearing();
      if((p < 0) || (p >= 360)) {
         if(this.missP > 5) {
            return LocationFix.REJECTED;
         }
         fix.setBearing(this.lastValueP);
         this.missP++;
      }
      else {
         this.lastValueP = p;
         this.missP = 0;
      }
      return fix;
   }

   public final void resetState() {
      this.lastValueD = 0;
      this.lastValueT = 0.0D;
      this.lastValueP = 0;
      this.missD = 0;
      this.missT = 0;
      this.missP = 0;
   }

   @Override
   public void reset() {
      this.resetState();
   }
}
