package app.track.filter;

import geo.fix.LocationFix;
import java.util.Vector;

/**
 * Replaces the speed with a weighted average of the most recent fixes.
 */
public class SmoothingFilter2 implements FixFilter {

   // Weights, newest sample first
   public double[] weights;
   // Recent fixes
   public Vector   samples;

   public SmoothingFilter2(double[] w) {
      this.weights = w;
      this.reset();
   }

   @Override
   public LocationFix filter(LocationFix fix) {
      this.samples.addElement(fix);
      // Keeps only the newest weights.length fixes.
      while(this.samples.size() > this.weights.length) {
         this.samples.removeElementAt(0);
      }
      double WTot = 0.0D;
      double speed = 0.0D;
      // Until the window is full, only the weights for the available fixes are used. weights[0]
      // applies to the newest fix. With weights {2,1} and speeds 10 (newest) and 4, the result is
      // (20+4)/3 = 8.
      if(!this.samples.isEmpty()) {
         for(int i = 0; i < this.weights.length && i < this.samples.size(); i++) {
            int j = this.samples.size() - 1 - i;
            speed += this.weights[i] * ((LocationFix)this.samples.elementAt(j)).getSpeed();
            WTot += this.weights[i];
         }
      }
      speed /= WTot;
      // Builds a new fix rather than changing the input. The speed is replaced and the other
      // fields are passed through.
      return LocationFix.create(fix.getLatitude(), fix.getLongitude(), fix.getAltitude(), fix.getLatLonAccuracy(), fix.getSatellites(),
                                fix.getSpeedAccuracy(), fix.getBearingAccuracy(), speed, fix.getBearing(),
                                fix.getTimestamp(), fix.getQuality(), true, fix.hasAltitude(), fix.hasAccuracy(), fix.isMock(), true,
                                fix.getSystemTime());
   }

   @Override
   public void reset() {
      this.samples = new Vector();
   }
}
