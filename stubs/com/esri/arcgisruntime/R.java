// Stand-in for the ArcGIS Runtime SDK's resource ids (not served by any registry). The stand-in's
// credential dialogs build their views in code; these ids only tell the three dialogs apart.
package com.esri.arcgisruntime;

public final class R {
    public static final class layout {
        public static final int arcgisruntime_cred_dialog = 1;
        public static final int arcgisruntime_selfsigned_dialog = 2;
        public static final int arcgisruntime_cert_dialog = 3;
    }
}
