package app.location;

public interface DistanceListener
{
    /**
     * ArrivalAlert calls this with getDistanceMeters, getBearing and getPointName, in that order.
     */
    void onUpdate(long iDist, double iBearing, String sDir);
}
