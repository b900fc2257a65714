/*
 * Holds one location value for a GPS or map control and converts between coordinate text, raw
 * latitude and longitude, stored XML and display XML. fromCoordinates, fromCoordinateText and
 * fromLocationXml each derive coordinate text plus measurements and pass them to create, which
 * splits a point into latitude and longitude or keeps the full coordinate list for a line or
 * polygon. toDisplayText and toPositionXml turn the fields back into XML chosen by the control's
 * type and description. A value of -1 marks an accuracy, distance or altitude that is not known.
 */
package app.dataset;

import android.content.Context;

import app.entity.AttributeDefinition;
import app.formula.Utils;

import org.osmdroid.util.GeoPoint;

import java.util.List;

public class GeoLocation {

    public double accuracy;
    public String latitude;
    public String longitude;
    public String coordinateText;
    public String unit;
    /**
     * For lines and polygons, distance holds the length from Utils.calculateLength and altitude
     * holds the area from Utils.calculateArea.
     */
    public double distance;
    public double altitude;

    public GeoLocation(String latitude, String longitude, String coordinateText, double secondaryAccuracy, double accuracy, String unit, double distance, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateText = coordinateText;
        this.accuracy = accuracy;
        this.unit = unit;
        this.distance = distance;
        this.altitude = altitude;
    }

    /**
     * Returns null for empty text. Anything other than a Line or Polygon MapControl is parsed as a
     * single "latitude,longitude" pair; a Line or Polygon keeps its whole coordinate text, and the
     * first space-separated pair fills latitude and longitude.
     */
    public static GeoLocation create(AttributeDefinition control, String coordinateText, double accuracy, double distance, double altitude, double secondaryAccuracy, String unit) {
        if (coordinateText == null || coordinateText.equals("")) {
            return null;
        }
        GeoLocation geo = null;

        if (!control.getType().equalsIgnoreCase("MapControl") || control.getDescription() == null || !(control.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name()) || control.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name()))) {

            // Dots and commas are first made the same so that either decimal style works. For
            // "12.5, 34.7" this gives "12,5, 34,7", and the loop below turns it back into "12.5,
            // 34.7".
            coordinateText = coordinateText.replace(".", ",");
            // Keep only the second comma as separator, the others become decimal points
            if (coordinateText.chars().filter(ch -> ch == ',').count() > 1) {
                StringBuilder builder = new StringBuilder(coordinateText);
                int count = 0;
                for (int i = 0; i < coordinateText.length(); i++) {
                    if (coordinateText.charAt(i) == ',' && ++count != 2) builder.setCharAt(i, '.');
                }
                coordinateText = builder.toString();
            }

            String[] coordinates = coordinateText.split(",");
            // Any other number of parts, such as text with no comma, leaves geo null; distance and
            // altitude are fixed at -1 for a point.
            if (coordinates.length == 2) {
                geo = new GeoLocation(coordinates[0].trim(), coordinates[1].trim(), null, secondaryAccuracy, accuracy, unit, -1, -1);
            }
        } else {

            // Line and polygon text uses spaces between values, so commas are only decimal marks
            // here.
            coordinateText = coordinateText.replace(",", ".");
            geo = new GeoLocation();
            geo.setCoordinateText(coordinateText);
            geo.setLatitude(coordinateText.split(" ")[0].trim());
            geo.setLongitude(coordinateText.split(" ")[1].trim());
            geo.setAccuracy(accuracy);
            geo.setSecondaryAccuracy(secondaryAccuracy);
            geo.setUnit(unit);
            geo.setDistance(distance);
            geo.setAltitude(altitude);
        }
        return geo;
    }

    public static GeoLocation fromCoordinates(AttributeDefinition control, double latitude, double longitude, double accuracy) {

        // A -1 in either coordinate means no fix, and null is returned.
        if (latitude != -1 && longitude != -1) {
            // Rounds to six decimals: 51.12345678 becomes Math.round(51123456.78) = 51123457,
            // divided by 1e6 gives 51.123457.
            String coordinateText = (Math.round(latitude * 1e6) / 1e6) + "," + (Math.round(longitude * 1e6) / 1e6);
            return create(control, coordinateText, accuracy, -1, -1, -1, "meters");
        }
        return null;
    }

    public static GeoLocation fromCoordinateText(AttributeDefinition control, String coordinateList) {
        if (coordinateList == null || coordinateList.equals("")) {
            return null;
        }

        double distance = -1, altitude = -1;

        // For lines and polygons the length and area are computed from the parsed point list;
        // points keep -1 for both.
        if (control.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name()) || control.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name())) {
            List<GeoPoint> geoPointList = Utils.parseCoordinateList(coordinateList);
            distance = Utils.calculateLength(geoPointList);
            altitude = Utils.calculateArea(geoPointList);
        }

        return create(control, coordinateList, -1, distance, altitude, -1, "meters");
    }

    public static GeoLocation fromLocationXml(String xml, AttributeDefinition control) {

        if (xml == null || xml.equals("")) {
            return null;
        }

        // The XML must fit the control: a MapControl needs the MapControlLocation root and the GML
        // element for its geometry, with a null description treated as Point; a ManualGml
        // GpsControl needs a GML point and any other GpsControl needs a position root. Other
        // control types are not checked.
        if (control.getType().equalsIgnoreCase("MapControl")) {
            if (!xml.startsWith("<MapControlLocation>")) {
                return null;
            }
            if (control.getDescription() == null || control.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name())) {
                if (!xml.contains("gml:Point")) {
                    return null;
                }
            } else if (control.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name())) {
                if (!xml.contains("gml:LineString")) {
                    return null;
                }
            } else if (control.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name())) {
                if (!xml.contains("gml:Polygon")) {
                    return null;
                }
            }
        } else if (control.getType().equalsIgnoreCase("GpsControl")) {
            if (control.getDescription() != null && control.getDescription().equalsIgnoreCase(Utils.MapControlMode.ManualGml.name())) {
                if (!(xml.startsWith("<MapControlLocation>") && xml.contains("gml:Point"))) {
                    return null;
                }
            } else if (!xml.startsWith("<position>")) {
                return null;
            }
        }

        // XML with neither root leaves coordinateText null, so create returns null.
        String coordinateText = null;
        if (xml.startsWith("<position>")) {
            coordinateText = Utils.parseXyCoordinates(xml);
        } else if (xml.startsWith("<MapControlLocation>")) {
            coordinateText = Utils.parseGmlPosition(xml);
        }

        double accuracy = Utils.parseAccuracy(xml);
        double distance = Utils.parseLength(xml);
        double altitude = Utils.parseArea(xml);

        return create(control, coordinateText, accuracy, distance, altitude, -1, Utils.getAccuracyUnit(xml));
    }


    public double getAccuracy() {
        return accuracy;
    }

    public String getCoordinateText() {
        return this.coordinateText;
    }


    /**
     * XCoordDD carries the longitude and YCoordDD the latitude.
     */
    public String toPositionXml() {
        return "<position>" +
                "<property name=\"XCoordDD\" value=\"" + this.longitude + "\" />" +
                "<property name=\"YCoordDD\" value=\"" + this.latitude + "\" />" +
                "<accuracy uom=\"" + unit + "\">" + accuracy + "</accuracy>" +
                "</position>";

    }

    /**
     * Returns null for control types other than GpsControl and MapControl, and for a MapControl
     * whose description is not Point, Line or Polygon. Unknown measurements of -1 are sent to
     * Utils.buildMapControlXml as empty strings.
     */
    public String toDisplayText(Context context, AttributeDefinition control) {
        String controlXml = null;
        if (control.getType().equalsIgnoreCase("GpsControl")) {
            if (control.getDescription() != null && control.getDescription().equalsIgnoreCase(Utils.MapControlMode.ManualGml.name())) {
                controlXml = Utils.buildMapControlXml(context, control.getDefaultValue(), getLatitude() + " " + getLongitude(), getAccuracy() != -1 ? Double.toString(getAccuracy()) : "", "", "", Utils.GeometryType2.Point, getUnit());
            } else {
                controlXml = toPositionXml();
            }
        } else if (control.getType().equalsIgnoreCase("MapControl")) {
            if (control.getDescription() == null || control.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name())) {
                controlXml = Utils.buildMapControlXml(context, control.getDefaultValue(), getLatitude() + " " + getLongitude(), getAccuracy() != -1 ? Double.toString(getAccuracy()) : "", "", "", Utils.GeometryType2.Point, getUnit());
            } else if (control.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name())) {
                controlXml = Utils.buildMapControlXml(context, control.getDefaultValue(), getCoordinateText(), "", getDistance() != -1 ? Double.toString(getDistance()) : "", "", Utils.GeometryType2.Line, getUnit());
            } else if (control.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name())) {
                // For polygons, the altitude field carries the area, passed after the distance.
                controlXml = Utils.buildMapControlXml(context, control.getDefaultValue(), getCoordinateText(), "", getDistance() == -1 ? "" : Double.toString(getDistance()), getAltitude() != -1 ? Double.toString(getAltitude()) : "", Utils.GeometryType2.Polygon, getUnit());
            }
        }
        return controlXml;
    }


    public String getLatitude() {
        return this.latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public double getDistance() {
        return distance;
    }

    public String getUnit() {
        return this.unit;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public void setCoordinateText(String coordinateText) {
        this.coordinateText = coordinateText;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public GeoLocation() {

    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Parses the stored coordinate text again on every call.
     */
    public List<GeoPoint> getCoordinateList() {
        return Utils.parseCoordinateList(this.coordinateText);
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    // The secondary accuracy is not stored
    public void setSecondaryAccuracy(double secondaryAccuracy) {
    }
}
