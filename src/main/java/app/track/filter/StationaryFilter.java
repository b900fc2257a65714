package app.track.filter;

import geo.fix.LocationFix;

/**
 * Ignores up to ten repeated reports of the same position while not moving.
 */
public class StationaryFilter implements FixFilter {

   public double lastLat;
   public boolean initialized;
   // Number of repeated reports ignored
   public int stillCount;
   public double lastLon;

   public StationaryFilter() {
      this.resetState();
   }

   /**
    * The first fix always passes and becomes the reference. Positions are compared by exact double
    * equality.
    */
   @Override
   public LocationFix filter(LocationFix fix) {
      // Remove redundant reports
      if(this.initialized == false) {
         this.lastLat = fix.getLatitude();
         this.lastLon = fix.getLongitude();
         this.initialized = true;
      }
      else if(((this.lastLat != fix.getLatitude()) || (this.lastLon != fix.getLongitude())) || (fix.hasSpeed() && (fix.getSpeed() > 0))) {
          // Synchronize to starting snapshot
          this.lastLat = fix.getLatitude();
          this.lastLon = fix.getLongitude();
          this.stillCount = 0;
      }
      else if(this.stillCount < 10) {
         this.stillCount++;
         return LocationFix.IGNORED;
      }
      return fix;
   }

   public final void resetState() {
      this.stillCount = 0;
      this.initialized = false;
   }

   @Override
   public void reset() {
      this.resetState();
   }
}
