// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): date helpers.
package com.esri.arcgisruntime.internal.util;

import java.util.Calendar;

public final class CalendarUtils {
    private CalendarUtils() {
    }

    public static Calendar toCalendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}
