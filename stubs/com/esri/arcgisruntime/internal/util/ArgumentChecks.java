// Stand-in for the ArcGIS Runtime SDK's internals (not served by any registry): argument checks.
package com.esri.arcgisruntime.internal.util;

public final class ArgumentChecks {
    private ArgumentChecks() {
    }

    /** Rejects null and the empty string. */
    public static void checkArgument(Object value, String name) {
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            throw new IllegalArgumentException("Parameter " + name + " must not be null or empty");
        }
    }

    public static void checkArgument(double value, String name) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("Parameter " + name + " must be a finite number");
        }
    }

    public static void checkInRange(double value, String name, double min, double max) {
        if (!(value >= min && value <= max)) {
            throw new IllegalArgumentException("Parameter " + name + " must be between " + min + " and " + max);
        }
    }
}
