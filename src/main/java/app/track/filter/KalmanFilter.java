package app.track.filter;

import app.logdb.DebugLog;
import java.util.Vector;

/**
 * Kalman filter over position and velocity.
 */
public class KalmanFilter {

   // Process noise for position and velocity
   public static double  posNoise = 0.01D;
   public static double  velNoise = 0.3D;
   // Process noise for acceleration
   public static double  accelNoise = 0.1D;
   // Measurement noise
   public static double  measNoise = 0.1D;
   // Damping factor
   public static double  damping = 0.99D;
   // Velocity decay divisor
   public static double  decay = 1.020408D;

   // Configurable threshold
   public static double  threshold = 0.75D;
   // Elapsed seconds since previous position
   public double  elapsedSec;
   // Current position
   public double  position;
   // Last position correction delta
   public double  lastCorrection;
   // Current velocity
   public double  velocity;
   // Current time (msec)
   public long    timestamp;
   // Position predictive distribution variance
   public double  posVariance;
   // Velocity predictive distribution variance
   public double  velVariance;
   // Position/velocity predictive distribution covariance
   public double  crossCov;
   // Whether the last update applied a correction
   public boolean updated = false;

   /**
    * Splits a '|' terminated list into numbers.
    */
   public static double[] parseDoubles(String src) {
      // Only text followed by a '|' becomes a field, so anything after the last '|' is dropped. A
      // '|' at position zero ends the scan with no fields. An empty field between two '|' makes
      // parseDouble throw.
      String delim = "|";
      double[] nums;
      String s;
      Vector vec = new Vector();
      int start = 0;
      int end;
      while ((end = src.indexOf(delim, start)) > 0) {
         s = src.substring(start, end);
         vec.addElement(s);
         start = end + 1;
      }
      int num = vec.size();
      nums = new double[num];
      for (int i = 0; i < num; i++) {
         s = (String)vec.elementAt(i);
         nums[i] = Double.parseDouble(s);
      }
      return nums;
   }

   public static double getThreshold() {
      return KalmanFilter.threshold;
   }

   /**
    * Sets the filter constants from a '|' terminated list.
    */
   public static void configure(String config) {
      // Fewer than six values throws inside the try. Constants assigned before the failing index
      // keep their new values, and the rest keep their old ones.
      try {
         double[] nums = parseDoubles(config);
         posNoise = nums[0];
         velNoise = nums[1];
         accelNoise = nums[2];
         measNoise = nums[3];
         // Both come from one value n. For n = 0.02, damping is 0.99 and decay is 1.020408, which
         // are the defaults.
         damping = 1.0D - (0.5D * nums[4]);
         decay = 1.0D / (1.0D - nums[4]);
         threshold = nums[5];
      }
      catch(Exception ex) {
         DebugLog.print("KH::SGS ex" + ex);
      }
   }

   /**
    * Truncates toward zero, so 0.0019 s reads as 1 ms.
    */
   public final int getElapsedMillis() {
      return (int)(1000.0D * this.elapsedSec);
   }

   public final double getLastCorrection() {
      return this.lastCorrection;
   }

   public final boolean isUpdated() {
      return this.updated;
   }

   public final double getPosition() {
      return this.position;
   }

   /**
    * Without a velocity, both the velocity and its variance start at zero.
    */
   public final void initialize(long msec, double pos, double vel, boolean hasVel) {
      // Initialize state distribution mean
      this.position = pos;
      this.timestamp = msec;
      // Initialize state distribution variance
      this.posVariance = KalmanFilter.posNoise;
      this.crossCov = 0.0D;
      if(hasVel) {
         this.velVariance = KalmanFilter.velNoise;
         this.velocity = vel;
      }
      else {
         this.velVariance = 0.0D;
         this.velocity = 0.0D;
      }
   }

   /**
    * Without a velocity, the measured velocity and the velocity process noise are both forced to
    * zero. The position innovation is multiplied by scaleFactor, and the correction is divided by
    * it again, so scaleFactor must be non-zero.
    */
   public final void update(long msec, double pos, double scaleFactor, double vel, boolean hasVel, int gpsce90) {
      double posN;
      double velN;
      if(hasVel) {
         posN = KalmanFilter.posNoise;
         velN = KalmanFilter.velNoise;
      }
      else {
         posN = KalmanFilter.posNoise;
         vel = 0.0D;
         velN = 0.0D;
      }
      // Elapsed time (seconds) ( Kalman filter step size - delta t )
      this.elapsedSec = 0.001D * (msec - this.timestamp);
      // *** Predict step ***
      this.updated = false;
      double w = KalmanFilter.damping;
      double w2 = w * w;
      double dt = this.elapsedSec;
      // The predicted move uses the velocity from before the decay on the next lines.
      double delta = w * dt * this.velocity;
      double vc = KalmanFilter.decay;
      double vc2 = vc * vc;
      this.velocity /= vc;
      // Update distribution using matrix algebra...
      this.velVariance += (-2.0D * w * this.crossCov + w2 * this.posVariance * dt) * dt;
      this.velVariance *= vc2;
      this.crossCov = (this.crossCov - w * this.posVariance * dt) * vc;
      double det = (this.posVariance * this.velVariance - this.crossCov * this.crossCov);
      double factor = KalmanFilter.accelNoise * dt * dt;
      double meast = dt * KalmanFilter.measNoise;
      double d = 1.0D + this.velVariance * meast + this.posVariance * factor + factor * meast * det;
      // If d is exactly zero, the normalisation is skipped and the predicted values are kept.
      if(d != 0.0D) {
         this.posVariance = (this.posVariance + meast * det) / d;
         this.crossCov /= d;
         this.velVariance = (this.velVariance + factor * det) / d;
      }
      this.posVariance += posN;
      this.velVariance += velN;
      det = (posVariance * velVariance - crossCov * crossCov);
      // Ill-conditioned covariance: restart from the measurement
      if((det < this.posVariance * this.velVariance * 0.001D) || (det < 0.000001D)) {
         // This restart leaves updated false and lastCorrection unchanged. The velocity variance
         // restarts at velN, which is zero when no velocity was given.
         this.position = pos;
         this.velocity = vel;
         this.timestamp = msec;
         this.posVariance = posNoise;
         this.crossCov = 0.0D;
         this.velVariance = velN;
         return;
      }
      // *** Update step ***
      double dp = ((pos - this.position) * scaleFactor) - delta;
      double np = dp * KalmanFilter.posNoise;
      double nv = (vel - this.velocity) * velN;
      // Position and velocity update
      this.lastCorrection = (this.velVariance * np - this.crossCov * nv) / det;
      this.lastCorrection += delta;
      this.updated = true;
      this.position += this.lastCorrection / scaleFactor;
      this.velocity += (-this.crossCov * np + this.posVariance * nv) / det;
      this.timestamp = msec;
   }
}
