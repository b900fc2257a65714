// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): URL helpers.
package com.esri.arcgisruntime.internal.util;

import java.util.Locale;

public final class UrlUtils {
    private UrlUtils() {
    }

    public static boolean isHttpUrl(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
