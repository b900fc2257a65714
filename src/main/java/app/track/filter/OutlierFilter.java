/*
 * Screens fixes by how quickly their speed rises against a reference fix. The first three fixes
 * with a usable speed only fill a bootstrap array. The next fix picks the reference from those
 * three and is itself ignored. From then on a fix passes if its speed gain stays within
 * maxAccelRate scaled by the time step; otherwise it becomes the new reference and the reject
 * count grows. Fixes without a speed pass through untouched.
 */
package app.track.filter;

import geo.fix.LocationFix;

/**
 * Ignores fixes whose speed changes faster than the acceleration threshold.
 */
public class OutlierFilter implements FixFilter {

   // Points used to boot up filter
   public LocationFix[] bootstrapFixes;
   // Last bootstrap count
   public int    bootstrapCount;
   // Acceleration threshold
   public static double  maxAccelRate;
   // Reference point
   public LocationFix refFix;
   // Reference reporting outlier point
   public LocationFix acceptedFix;
   // Consecutive rejected outliers count
   public int    rejectCount;

   public OutlierFilter() {
      this.refFix = null;
      this.acceptedFix = null;
      this.rejectCount = 0;
      this.bootstrapFixes = new LocationFix[3];
      this.bootstrapCount = 0;
   }

   @Override
   public LocationFix filter(LocationFix fix) {
      // Fixes without a speed pass through
      if((fix != null) && (!fix.hasSpeed() || Double.isNaN(fix.getSpeed()))) {
         return fix;
      }
      if((fix == null) || (fix.getSpeed() < 0) || (fix.getSpeed() > 321.8688D)) {
         // Bad point recording--clear bootstrap
         if(this.bootstrapCount < (this.bootstrapFixes.length - 1)) {
            // This runs only while fewer than two bootstrap fixes are stored, so two or three
            // stored fixes survive a bad reading.
            this.bootstrapFixes = new LocationFix[3];
            this.bootstrapCount = 0;
         }
         return LocationFix.IGNORED;
      }
      if(this.refFix == null) {
         if(this.bootstrapCount < this.bootstrapFixes.length) {
            this.bootstrapFixes[this.bootstrapCount] = fix;
            this.bootstrapCount++;
            return LocationFix.IGNORED;
         }
         else {
            // Initialize filter from two closest bootstrap points
            double v1 = Math.abs(this.bootstrapFixes[1].getSpeed() - this.bootstrapFixes[0].getSpeed());
            double v2 = Math.abs(this.bootstrapFixes[2].getSpeed() - this.bootstrapFixes[1].getSpeed());
            double v3 = Math.abs(this.bootstrapFixes[0].getSpeed() - this.bootstrapFixes[2].getSpeed());
            // The pair with the smallest speed gap supplies the reference. With speeds 10, 30 and
            // 12, v3=2 is smallest, so the reference is bootstrapFixes[2] at 12.
            if((v1 <= v2) && (v1 <= v3)) {
               // Discard bootstrapFixes[2]
               this.refFix = this.bootstrapFixes[1];
            }
            else {
               // Discard bootstrapFixes[1]
               this.refFix = this.bootstrapFixes[2];
            }
            return LocationFix.IGNORED;
         }
      }
      else if(this.acceptedFix == null) {
         long timeStep = (fix.getTimestamp() - this.refFix.getTimestamp());
         // Only speed increases are limited. With the default rate and a 1000 ms step, the right
         // side is 0.486*1000*36=17496, so a gain of up to 1.7496 passes.
         if((fix.getSpeed() - this.refFix.getSpeed()) * 10000.0D <= maxAccelRate * timeStep * 36.0D) {
            this.refFix = fix;
            this.acceptedFix = fix;
            this.rejectCount = 0;
            return fix;
         }
      }
      else {
         long timeStep = (fix.getTimestamp() - this.acceptedFix.getTimestamp());
         if((fix.getSpeed() - this.acceptedFix.getSpeed()) * 10000.0D <= maxAccelRate * timeStep * 36) {
            this.refFix = fix;
            this.acceptedFix = fix;
            this.rejectCount = 0;
            return fix;
         }
         // After more than five consecutive rejections, the fix is also tested against the
         // previous rejected fix, so a run of steady outliers can become the new accepted level.
         if(this.rejectCount > 5) {
            timeStep = (fix.getTimestamp() - this.refFix.getTimestamp());
            if((fix.getSpeed() - this.refFix.getSpeed()) * 10000.0D <= maxAccelRate * timeStep * 36.0D) {
               this.refFix = fix;
               this.acceptedFix = fix;
               this.rejectCount = 0;
               return fix;
            }
         }
      }
      // Bad point recording
      this.rejectCount++;
      this.refFix = fix;
      return LocationFix.IGNORED;
   }

   @Override
   public void reset() {
      this.refFix = null;
      this.acceptedFix = null;
      this.rejectCount = 0;
      this.bootstrapFixes = new LocationFix[3];
      this.bootstrapCount = 0;
   }

   static {
      OutlierFilter.maxAccelRate = 0.486D;
   }
}
