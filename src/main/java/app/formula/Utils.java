package app.formula;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import app.core2.FileUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welvavex.urbanforestry.R;

import net.objecthunter.exp4j.ExpressionBuilder;

import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General helpers that the app's screens and data classes share. Written from the calls that
 * the app's files make on it.
 */
public class Utils {

    /** Geometry a map control collects. */
    public enum GeometryType2 {
        Point, Line, Polygon
    }

    /** How a map control takes its position. */
    public enum MapControlMode {
        Manual, Automatic, ManualGml, WayPoint
    }

    /**
     * The text of the first element named tag in a properties XML fragment, such as "dd/MM" for
     * tag "format" in "&lt;format&gt;dd/MM&lt;/format&gt;", with the five XML entities and a
     * CDATA wrapper resolved. "" when the element is absent or empty; null for a null fragment.
     */
    public static String getXmlProperty(String xml, String tag) {
        if (xml == null) {
            return null;
        }
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?(/>|>(.*?)</" + Pattern.quote(tag) + "\\s*>)", Pattern.DOTALL).matcher(xml);
        if (!m.find() || m.group(3) == null) {
            return "";
        }
        String value = m.group(3);
        if (value.trim().startsWith("<![CDATA[") && value.trim().endsWith("]]>")) {
            value = value.trim();
            return value.substring(9, value.length() - 3);
        }
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** Mean earth radius in metres, for the distances and areas below. */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * True for decimal number text such as "12", "-3.5", ".5" or "1.0E-5"; false for null, ""
     * and anything else.
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    }

    /**
     * Replaces the last occurrence of find, taken literally: ("a\"b\"", "\"", "") gives "a\"b".
     */
    public static String replaceLast(String text, String find, String replacement) {
        int index = text.lastIndexOf(find);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + replacement + text.substring(index + find.length());
    }

    /**
     * Turns a doubled quote inside a string literal into an escaped quote, so "a""b" becomes
     * "a\"b". A doubled quote that stands alone between operators or brackets is an empty
     * literal and stays.
     */
    public static String escapeQuotes(String expression) {
        StringBuilder result = new StringBuilder();
        String bounds = " ()=!<>+-*/,&|";
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == '"' && i + 1 < expression.length() && expression.charAt(i + 1) == '"' && i > 0 && i + 2 < expression.length()
                    && bounds.indexOf(expression.charAt(i - 1)) < 0 && bounds.indexOf(expression.charAt(i + 2)) < 0 && expression.charAt(i - 1) != '\\') {
                result.append("\\\"");
                i++;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * The value of an arithmetic expression such as "(2 + 3) * 4"; throws IllegalArgumentException
     * for text that is not one.
     */
    public static double evaluateExpression(String expression) {
        return new ExpressionBuilder(expression.trim()).build().evaluate();
    }

    /**
     * A length in metres shown in the given linear unit (R.string.feet or R.string.meters; any
     * other unit shows metres), rounded to decimals places, e.g. "32.8 ft".
     */
    public static String formatLength(Context context, double meters, String units, int decimals) {
        String unit = "m";
        double value = meters;
        if (units != null && units.equalsIgnoreCase(context.getString(R.string.feet))) {
            unit = "ft";
            value = meters / 0.3048;
        }
        return String.format(Locale.US, "%." + decimals + "f", value) + " " + unit;
    }

    /**
     * An area in square metres shown in the given area unit (R.string.acres, R.string.feet for
     * square feet or R.string.meters; any other unit shows square metres), e.g. "1.2 ac".
     */
    public static String formatArea(Context context, double squareMeters, String units, int decimals) {
        String unit = "m\u00b2";
        double value = squareMeters;
        if (units != null && units.equalsIgnoreCase(context.getString(R.string.acres))) {
            unit = "ac";
            value = squareMeters / 4046.8564224;
        } else if (units != null && units.equalsIgnoreCase(context.getString(R.string.feet))) {
            unit = "ft\u00b2";
            value = squareMeters / (0.3048 * 0.3048);
        }
        return String.format(Locale.US, "%." + decimals + "f", value) + " " + unit;
    }

    /**
     * Metres between two points given in degrees (haversine), with the height difference between
     * the two elevations (metres) taken into account.
     */
    public static double distance(double lat1, double lat2, double lon1, double lon2, double el1, double el2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double flat = EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double height = el1 - el2;
        return Math.sqrt(flat * flat + height * height);
    }

    /**
     * The points of a coordinate text "lat lon lat lon ...", the form map controls store for lines
     * and polygons. An odd trailing number is ignored; null or blank text gives an empty list.
     */
    public static List<GeoPoint> parseCoordinateList(String coordinates) {
        List<GeoPoint> points = new ArrayList<>();
        if (coordinates == null || coordinates.trim().equals("")) {
            return points;
        }
        String[] parts = coordinates.trim().split("[\\s]+");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            points.add(new GeoPoint(Double.parseDouble(parts[i]), Double.parseDouble(parts[i + 1])));
        }
        return points;
    }

    /** Metres along the points in order. */
    public static double calculateLength(List<GeoPoint> points) {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            GeoPoint a = points.get(i - 1);
            GeoPoint b = points.get(i);
            length += distance(a.getLatitudeE6() / 1e6, b.getLatitudeE6() / 1e6, a.getLongitudeE6() / 1e6, b.getLongitudeE6() / 1e6, 0, 0);
        }
        return length;
    }

    /** Square metres inside the polygon the points outline (closed or not), on the sphere. */
    public static double calculateArea(List<GeoPoint> points) {
        if (points.size() < 3) {
            return 0;
        }
        double total = 0;
        for (int i = 0; i < points.size(); i++) {
            GeoPoint a = points.get(i);
            GeoPoint b = points.get((i + 1) % points.size());
            double lat1 = Math.toRadians(a.getLatitudeE6() / 1e6);
            double lat2 = Math.toRadians(b.getLatitudeE6() / 1e6);
            double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1e6);
            total += dLon * (2 + Math.sin(lat1) + Math.sin(lat2));
        }
        return Math.abs(total * EARTH_RADIUS * EARTH_RADIUS / 2);
    }

    /**
     * The location XML of a map control: the point ("lat lon"), line or polygon coordinates in
     * GML, and the accuracy, length and area when given (empty ones are left out), each with the
     * unit. name labels the location.
     */
    public static String buildMapControlXml(Context context, String name, String coordinates, String accuracy, String length, String area, GeometryType2 type, String unit) {
        String uom = TextUtils.htmlEncode(unit == null ? "" : unit);
        StringBuilder xml = new StringBuilder("<MapControlLocation>");
        xml.append("<name>").append(TextUtils.htmlEncode(name == null ? "" : name)).append("</name>");
        if (type == GeometryType2.Point) {
            xml.append("<gml:Point><gml:pos>").append(coordinates).append("</gml:pos></gml:Point>");
        } else if (type == GeometryType2.Line) {
            xml.append("<gml:LineString><gml:posList>").append(coordinates).append("</gml:posList></gml:LineString>");
        } else {
            xml.append("<gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>").append(coordinates)
                    .append("</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon>");
        }
        if (accuracy != null && !accuracy.equals("")) {
            xml.append("<accuracy uom=\"").append(uom).append("\">").append(accuracy).append("</accuracy>");
        }
        if (length != null && !length.equals("")) {
            xml.append("<length uom=\"").append(uom).append("\">").append(length).append("</length>");
        }
        if (area != null && !area.equals("")) {
            xml.append("<area uom=\"").append(uom).append("\">").append(area).append("</area>");
        }
        return xml.append("</MapControlLocation>").toString();
    }

    /** The text of the first element named tag, or null. */
    private static String getElementText(String xml, String tag) {
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(2).trim() : null;
    }

    /** The number in the first element named tag, or -1 when it is missing or not a number. */
    private static double parseNumber(String xml, String tag) {
        String text = getElementText(xml, tag);
        try {
            return text == null || text.equals("") ? -1 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * "lat,lon" from position XML, which holds the longitude in XCoordDD and the latitude in
     * YCoordDD; null when either is missing.
     */
    public static String parseXyCoordinates(String xml) {
        Matcher x = Pattern.compile("name=\"XCoordDD\"\\s+value=\"([^\"]*)\"").matcher(xml);
        Matcher y = Pattern.compile("name=\"YCoordDD\"\\s+value=\"([^\"]*)\"").matcher(xml);
        if (!x.find() || !y.find()) {
            return null;
        }
        return y.group(1) + "," + x.group(1);
    }

    /**
     * The coordinates of map control XML: "lat,lon" for a point, the "lat lon lat lon ..." list
     * for a line or polygon; null when there are none.
     */
    public static String parseGmlPosition(String xml) {
        String pos = getElementText(xml, "gml:pos");
        if (pos != null) {
            return TextUtils.join(",", pos.split("[\\s]+"));
        }
        return getElementText(xml, "gml:posList");
    }

    public static double parseAccuracy(String xml) {
        return parseNumber(xml, "accuracy");
    }

    public static double parseLength(String xml) {
        return parseNumber(xml, "length");
    }

    public static double parseArea(String xml) {
        return parseNumber(xml, "area");
    }

    /** The first unit (uom) the location XML names, "meters" when it names none. */
    public static String getAccuracyUnit(String xml) {
        Matcher m = Pattern.compile("uom=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : "meters";
    }

    /**
     * Writes a QR code of text as a PNG attachment file and returns its path, or null when it
     * cannot be made.
     */
    public static String generateQrCode(Context context, String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            String path = FileUtils.getAttachmentPath(context, System.currentTimeMillis() + ".png");
            new File(path).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return path;
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    /** The app's version name, "" when the package manager does not know it. */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The extension of a file path with its dot, e.g. ".jpg"; "" when it has none. */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static void logException(Exception e) {
        Log.e("Utils", String.valueOf(e.getMessage()), e);
    }

    public static byte[] readFileBytes(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    /**
     * Writes data to the file at path, making its folders, and returns the path; null when the
     * file cannot be written.
     */
    public static String writeBytesToFile(byte[] data, String path) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            return path;
        } catch (IOException e) {
            logException(e);
            return null;
        }
    }
}
