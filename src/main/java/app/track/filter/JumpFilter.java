package app.track.filter;

import geo.fix.LocationFix;

/**
 * Provides the ability to reject points whose altitude changed more than a
 * fixed rate allows in the clock time difference to the last accepted point.
 */
public class JumpFilter implements FixFilter {
    public int lastValue;
    public long lastTime;
    public boolean initialized;
    public int rejectCount;
    
    public JumpFilter() {
        reset();
    }
    
    /**
     * Reset filter state and make no sense of current and previous values.
     */
    public void reset() {
        initialized = false;
        rejectCount = 0;
    }
    
    public LocationFix filter(LocationFix fix) {
        if (!initialized) {
            // The first fix after a reset only sets the reference and always passes.
            lastValue = fix.getAltitude();
            lastTime = fix.getTimestamp();
            initialized = true;
        } else {            
            // Allows 135 altitude units per second of timestamp difference, in integer arithmetic:
            // 2000 ms permits a change of 270.
            if (Math.abs(fix.getAltitude() - lastValue) 
               > ((fix.getTimestamp() - lastTime) * 135 / 1000)) {
                // More than 3 jumps in a row?  Take this point anyway, it's 
                // definitely a change in altitude..
                if (rejectCount >= 3) {
                    // From the fourth jump in a row, the new altitude becomes the reference, but
                    // this fix is still ignored.
                    lastValue = fix.getAltitude();
                    lastTime = fix.getTimestamp();
                } else {
                    rejectCount++;
                }
                    
                return LocationFix.IGNORED;
            } else {
                lastValue = fix.getAltitude();
                lastTime = fix.getTimestamp();
                 
                if (rejectCount != 0) {
                    rejectCount = 0;
                }
            }
        }
        
        return fix;
    }
}
