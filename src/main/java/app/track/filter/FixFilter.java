/*
 * Contract for one stage in a provider's chain of fix filters.
 */
package app.track.filter;

import geo.fix.LocationFix;

public interface FixFilter {
       public LocationFix filter(LocationFix fix);
       public void reset();
}
