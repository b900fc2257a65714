// Stand-in for the ArcGIS Runtime SDK's native core (not served by any registry): one value handed back by a core task.
package com.esri.arcgisruntime.internal.jni;

public final class CoreElement {
    private final Object value;

    public CoreElement(Object value) {
        this.value = value;
    }

    public CoreRouteParameters getRouteParameters() {
        return (CoreRouteParameters) value;
    }

    public CoreRouteResult getRouteResult() {
        return (CoreRouteResult) value;
    }

    public CoreClosestFacilityParameters getClosestFacilityParameters() {
        return (CoreClosestFacilityParameters) value;
    }

    public CoreClosestFacilityResult getClosestFacilityResult() {
        return (CoreClosestFacilityResult) value;
    }

    public CoreSymbol getSymbol() {
        return (CoreSymbol) value;
    }
}
