/*
 * Checks each fix's speed, altitude and heading in that order against fixed ranges, and writes the
 * last in-range value into the fix itself when a reading is out of range. Each quantity has its
 * own count of consecutive substitutions, which an in-range value clears. The constructor and
 * reset both go through resetState, so any value substituted before a valid reading is zero.
 */
package app.track.filter;

import geo.fix.LocationFix;

/**
 * Replaces out-of-range speed, altitude and heading with the last valid value.
 */
public class HoldLastValueFilter implements FixFilter {

   // Last valid altitude
   public int    lastAltitude;
   // Last valid speed
   public double lastSpeed;
   // Last valid heading
   public int    lastBearing;
   // Last valid altitude missing count
   public short  altitudeMisses;
   // Last valid speed missing count
   public short  speedMisses;
   // Last valid heading missing count
   public short  bearingMisses;

   public HoldLastValueFilter() {
      this.resetState();
   }

   @Override
   public LocationFix filter(LocationFix fix) {
      // Speed
      double speed = fix.getSpeed();
      if((speed < 0) || (speed > 482.8D) || !fix.hasSpeed()) {
         // Six consecutive substitutions are allowed and the seventh bad speed is rejected. The
         // counter stays at 6, so rejection continues until a valid speed arrives. Altitude and
         // heading are then left unchecked.
         if(this.speedMisses > 5) {
            return LocationFix.REJECTED;
         }
         fix.setSpeed(this.lastSpeed);
         this.speedMisses++;
      }
      else {
         this.lastSpeed = speed;
         this.speedMisses = 0;
      }
      // Altitude
      int altitude = fix.getAltitude();
      if((altitude < -86) || (altitude > 6194)) {
         // Altitude allows 21 consecutive substitutions before rejecting.
         if(this.altitudeMisses > 20) {
            return LocationFix.REJECTED;
         }
         fix.setAltitude(this.lastAltitude);
         this.altitudeMisses++;
      }
      else {
         this.lastAltitude = altitude;
         this.altitudeMisses = 0;
      }
      // Heading
      int bearing = fix.getBearing();
      if((bearing < 0) || (bearing >= 360)) {
         if(this.bearingMisses > 5) {
            return LocationFix.REJECTED;
         }
         fix.setBearing(this.lastBearing);
         this.bearingMisses++;
      }
      else {
         this.lastBearing = bearing;
         this.bearingMisses = 0;
      }
      return fix;
   }

   public final void resetState() {
      this.lastAltitude = 0;
      this.lastSpeed = 0.0D;
      this.lastBearing = 0;
      this.altitudeMisses = 0;
      this.speedMisses = 0;
      this.bearingMisses = 0;
   }

   @Override
   public void reset() {
      this.resetState();
   }
}
