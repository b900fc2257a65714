// Stand-in for the ArcGIS Runtime SDK (not served by any registry): keeps the licence that the
// app sets.
package com.esri.arcgisruntime;

public final class ArcGISRuntimeEnvironment {
    private static LicenseInfo license = new LicenseInfo(LicenseType.DEVELOPER, null);

    private ArcGISRuntimeEnvironment() {
    }

    public static synchronized LicenseInfo getLicense() {
        return license;
    }

    public static synchronized void setLicense(String licenseKey) {
        if (licenseKey == null || licenseKey.isEmpty()) {
            throw new ArcGISRuntimeException(-1, "A licence key is required", null);
        }
        license = new LicenseInfo(LicenseType.LICENSE_KEY, licenseKey);
    }

    public static synchronized void setLicense(LicenseInfo licenseInfo) {
        if (licenseInfo == null) {
            throw new ArcGISRuntimeException(-1, "Licence info is required", null);
        }
        license = licenseInfo;
    }
}
