// Stand-in for the ArcGIS Runtime SDK (not served by any registry): a runtime licence. The
// stand-in can't verify licence info, so fromJson accepts none.
package com.esri.arcgisruntime;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseInfo {
    private final LicenseType licenseType;
    private final String key;

    LicenseInfo(LicenseType licenseType, String key) {
        this.licenseType = licenseType;
        this.key = key;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String toJson() {
        try {
            return new JSONObject().put("licenseType", licenseType.name()).put("key", key).toString();
        } catch (JSONException e) {
            throw new ArcGISRuntimeException(-1, e.getMessage(), e);
        }
    }

    /** Licence info must be signed by a licence server; this stand-in has none, so it refuses all. */
    public static LicenseInfo fromJson(String json) {
        throw new ArcGISRuntimeException(-1, "Licence info can't be verified here", null);
    }
}
