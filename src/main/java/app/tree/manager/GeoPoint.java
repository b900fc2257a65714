/*
 * Holds latitude, longitude and altitude as boxed Double values that stay null until set.
 * MoveTreeController.createTreePoint fills one and passes it to TreeManager.saveGeoPoint for
 * storage in settings.
 */
package app.tree.manager;

public class GeoPoint {
    public Double latitude;
    public Double longitude;
    public Double altitude;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getAltitude() {
        return altitude;
    }

    public void setLatitude(Double val) {
        latitude = val;
    }

    public void setLongitude(Double val) {
        longitude = val;
    }

    public void setAltitude(Double val) {
        altitude = val;
    }

    public void setTimestamp(long currentTime) {

    }
}
