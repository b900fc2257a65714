package app.formula;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.core2.FileUtils;
import app.core2.SettingsManager;
import app.dataset.FieldState;
import app.dataset.FormController;
import app.entity.AppSettings;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Property;
import app.geo.GeodeticCoordinate;
import app.map.overlay.GeoPathOverlay;
import app.map.overlay.GeoPolygonOverlay;
import app.mobile.soap.MobileSoapClient;
import app.store2.DatabaseManager;
import app.taldatro.soap.ByteVector;
import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.SettingsHelpActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import net.objecthunter.exp4j.ExpressionBuilder;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * General helpers that the app's screens and data classes share. Written from the calls that
 * the app's files make on it.
 */
public class Utils {

    /** Geometry a map control collects. */
    /** The geometry of a map field, stored by name. */
    /** Geometry kinds of a map field; the names are the values stored in the layout. */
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

    /**
     * The release name of the device's Android version, such as "14".
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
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
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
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

    /** The bitmap scaled to the given width, keeping its aspect ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The device's Android id, sent to the server as the device id.
     */
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Maker and model, e.g. "Google Pixel 7"; the model alone when it already starts with the maker.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The UTF-8 text gzipped, or null when it cannot be compressed.
     */
    public static byte[] gzipCompress(String text) {
        if (text == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws text as a barcode of the given ZXing format name (CODE_128, QR_CODE, CODE_93, PDF_417,
     * DATA_MATRIX) into a PNG among the print attachments, which each print clears. Returns the
     * image's file URI, or "" when the text can't be encoded.
     */
    public static String generateBarcode(Context context, String text, String format) {
        BarcodeFormat barcodeFormat = BarcodeFormat.valueOf(format);
        boolean square = barcodeFormat == BarcodeFormat.QR_CODE || barcodeFormat == BarcodeFormat.DATA_MATRIX;
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(text, barcodeFormat, square ? 300 : 400, square ? 300 : 120);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            File dir = new File(FileUtils.getAttachmentsPath(context), "Print");
            dir.mkdirs();
            File file = File.createTempFile(format + "_", ".png", dir);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return Uri.fromFile(file).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The geometry kind that a map field's description names ("Point", "Line", "Polygon", in any
     * case), or null when it names none.
     */
    public static GeometryType2 getGeometryType(AttributeDefinition field) {
        for (GeometryType2 type : GeometryType2.values()) {
            if (type.name().equalsIgnoreCase(field.getDescription())) {
                return type;
            }
        }
        return null;
    }

    /** "" while a network connection is up, otherwise the reason there is none. */
    public static String checkConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected() ? "" : context.getString(R.string.msg_no_network);
    }

    /**
     * A new random GUID. The argument (the default-value expression that asked for one, or "")
     * does not shape it.
     */
    public static String generateGuid(String expression) {
        return UUID.randomUUID().toString();
    }

    /**
     * The bytes gunzipped, or null when they are null or not gzip data.
     */
    public static byte[] gzipDecompress(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The record's display text: the values of its layout's descriptor items (IS_DESCRIPTOR
     * "true"), in section and display order, joined by ", ". A domain value shows its display
     * text. "" when the record is unknown or has no descriptor value.
     */
    public static String buildRecordDisplayText(Context context, String layoutId, String recordId) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        DataSet record = db.getDataSetByRef(recordId);
        if (record == null) {
            return "";
        }
        List<DataSetItem> values = db.getDataSetItems(record.getId());
        StringBuilder text = new StringBuilder();
        for (Property section : db.getSections(layoutId)) {
            List<AttributeDefinition> items = db.getLayoutItems(section.getTitle());
            if (items == null) {
                continue;
            }
            for (AttributeDefinition item : items) {
                if (!"true".equalsIgnoreCase(item.getSubtitle())) {
                    continue;
                }
                String value = firstValue(values, item.getName());
                if (value == null || value.equals("")) {
                    continue;
                }
                String domainTypeId = item.getIconName();
                if (domainTypeId != null && !domainTypeId.equals("") && !domainTypeId.equals("0")) {
                    app.entity.Attribute domainValue = db.findDomainValue(domainTypeId, value);
                    if (domainValue != null && domainValue.getTitle() != null) {
                        value = domainValue.getTitle();
                    }
                }
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(value);
            }
        }
        return text.toString();
    }

    /** The value of the record's lowest group instance of one layout item, or null. */
    private static String firstValue(List<DataSetItem> values, String key) {
        DataSetItem first = null;
        for (DataSetItem v : values) {
            if (key != null && key.equals(v.getKey()) && (first == null
                    || (v.getPosition() != null && (first.getPosition() == null || v.getPosition() < first.getPosition())))) {
                first = v;
            }
        }
        return first == null ? null : first.getValue();
    }

    /**
     * True when every required item (@required "true") of the record's layout holds a value. A
     * disabled item (@enabled "false") counts only when includeDisabled is set. Items of a
     * repeating section (@hasInst "true") are checked in the instances the record has; a plain
     * section's required item must be present.
     */
    public static boolean isRecordComplete(Context context, DataSet dataSet, boolean includeDisabled) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        List<DataSetItem> values = db.getDataSetItems(dataSet.getId());
        for (Property section : db.getSections(dataSet.getTag())) {
            List<AttributeDefinition> items = db.getLayoutItems(section.getTitle());
            if (items == null) {
                continue;
            }
            boolean repeating = "true".equalsIgnoreCase(section.getGroup());
            for (AttributeDefinition item : items) {
                if (!"true".equalsIgnoreCase(item.getCaption())
                        || (!includeDisabled && "false".equalsIgnoreCase(item.getFooter()))) {
                    continue;
                }
                boolean found = false;
                for (DataSetItem v : values) {
                    if (item.getName() != null && item.getName().equals(v.getKey())) {
                        if (v.getValue() == null || v.getValue().trim().equals("")) {
                            return false;
                        }
                        found = true;
                    }
                }
                if (!found && !repeating) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The device model, stored with each record the device creates (DEVICE_NAME). */
    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    /** A new unique record id: prefix followed by an upper-case random UUID. */
    public static String generateRecordId(String prefix) {
        return (prefix == null ? "" : prefix) + UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * The points of a coordinate text, "lat,lon" or "lat,lon,altitude" pairs separated by spaces
     * or semicolons, or a map screen's list "lat lon lat lon". Parts that are not numbers are
     * skipped.
     */
    public static List<GeoPoint> parseGeoPoints(String text) {
        List<GeoPoint> points = new ArrayList<>();
        if (text == null) {
            return points;
        }
        if (!text.contains(",")) {
            // a coordinate list of the map screens ("lat lon lat lon"): its values pair up
            text = text.trim().replaceAll("(\\S+)\\s+(\\S+)", "$1,$2");
        }
        for (String part : text.trim().split("[\\s;]+")) {
            String[] xyz = part.split(",");
            try {
                if (xyz.length == 2) {
                    points.add(new GeoPoint(Double.parseDouble(xyz[0].trim()), Double.parseDouble(xyz[1].trim())));
                } else if (xyz.length == 3) {
                    points.add(new GeoPoint(Double.parseDouble(xyz[0].trim()), Double.parseDouble(xyz[1].trim()), Double.parseDouble(xyz[2].trim())));
                }
            } catch (NumberFormatException e) {
                // not a coordinate; skipped
            }
        }
        return points;
    }

    /**
     * The map colour of the section at this index: the nine section colours 0-8 repeat; -1 (no
     * section) stays -1. 9 and 99 are kept for the status and selection colours.
     */
    public static int getColorIndex(int index) {
        return index < 0 ? -1 : index % 9;
    }

    /** How many installed apps can open a web page. */
    public static int getBrowserCount(Context context) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        return context.getPackageManager().queryIntentActivities(browse, 0).size();
    }

    /**
     * Asks the server, off the calling thread, for a one-time transfer token for the logged-in
     * user, and broadcasts TRANSFER with the category (a drawer label) and that token; the drawer
     * screens then open the category's web page with it.
     */
    public static void requestTransfer(final Context context, final String category) {
        new Thread() {
            @Override
            public void run() {
                String token = SettingsManager.getLoginToken(SettingsManager.getUserName(context), context);
                Intent transfer = new Intent("com.welvavex.urbanforestry.TRANSFER");
                transfer.putExtra("TRANSFER_CATEGORY", category);
                transfer.putExtra("TRANSFER_TOKEN", new MobileSoapClient(context).getTransferToken(token));
                context.sendBroadcast(transfer);
            }
        }.start();
    }

    /**
     * The reason a logout must wait, "" when there is none: the user's records not yet sent to
     * the server.
     */
    public static String getLogoutMessage(Context context) {
        return DatabaseManager.getInstance(context).getPendingDataSets().isEmpty() ? ""
                : context.getString(R.string.pending_dataset_server_settings_sync_error_2);
    }

    /** The app's version name, then the Android version and the device. */
    public static ArrayList<String> getAboutData(Context context) {
        ArrayList<String> about = new ArrayList<String>();
        about.add(getAppVersionName(context));
        about.add("Android " + Build.VERSION.RELEASE);
        about.add(Build.MANUFACTURER + " " + Build.MODEL);
        return about;
    }

    /** Opens the feedback screen, whose mail carries the about data. */
    public static void sendFeedback(Context context) {
        Intent feedback = new Intent(context, SettingsHelpActivity.class);
        feedback.putExtra("dislayMode", 3);
        feedback.putExtra("arrData", TextUtils.join("\n", getAboutData(context)));
        feedback.putExtra("activityTitle", context.getString(R.string.send_feedback));
        context.startActivity(feedback);
    }

    /** Sends the log files once a sync has finished, when the server asks for them. */
    public static void onSyncComplete(Context context) {
        zipAndSendLogs(context, false);
    }

    /**
     * Zips the files of the logs folder and sends them to the server, when sending them is asked
     * for (SettingsManager.isSendDeviceLogFile); with resetRequest the request is then cleared.
     * Returns "" on success or when nothing is asked for, else the error to show. It blocks.
     */
    public static String zipAndSendLogs(Context context, boolean resetRequest) {
        if (!SettingsManager.isSendDeviceLogFile(context)) {
            return "";
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            File[] logs = new File(FileUtils.getLogsDir(context)).listFiles();
            for (int i = 0; logs != null && i < logs.length; i++) {
                if (logs[i].isFile()) {
                    zip.putNextEntry(new ZipEntry(logs[i].getName()));
                    zip.write(Files.readAllBytes(logs[i].toPath()));
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            return e.getMessage();
        }
        String token = SettingsManager.getLoginToken(SettingsManager.getUserName(context), context);
        if (!new MobileSoapClient(context).sendDeviceLogFile(token, new ByteVector(zipped.toByteArray()))) {
            return context.getString(R.string.msg_send_logs_failed);
        }
        if (resetRequest) {
            SettingsManager.setSendDeviceLogFile(context, "N");
        }
        return "";
    }

    /** A distance in meters given in the units (feet or meters), rounded to decimals. */
    public static double roundLength(Context context, double meters, String units, int decimals) {
        double value = units.equalsIgnoreCase(context.getString(R.string.feet)) ? meters / 0.3048 : meters;
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A distance entered in the display units, in meters (the unit distances are stored in),
     * rounded to decimals: feet are converted, any other unit is taken as meters.
     */
    public static double convertFeetToUnit(Context context, double value, String units, int decimals) {
        double meters = units.equalsIgnoreCase(context.getString(R.string.feet)) ? value * 0.3048 : value;
        return BigDecimal.valueOf(meters).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    /** Device pixels for dp density-independent pixels. */
    public static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Gives a badge or quick-tip text a rounded background in the colour of the style (its entry
     * in R.array.badge_colors), so that tips in turn stand apart.
     */
    public static void setBadgeBackground(int style, TextView view) {
        int[] colors = view.getResources().getIntArray(R.array.badge_colors);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPx(8, view.getContext()));
        background.setColor(colors[style % colors.length]);
        view.setBackground(background);
    }

    /**
     * The coordinates as the map screens' coordinate list: "lat lon lat lon ...", the form that
     * SettingsManager.setGeoPath keeps and parseCoordinateList reads.
     */
    public static String coordinatesToString(List<GeodeticCoordinate> coordinates) {
        StringBuilder text = new StringBuilder();
        for (GeodeticCoordinate coordinate : coordinates) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(coordinate.latitude).append(' ').append(coordinate.longitude);
        }
        return text.toString();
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
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return path;
        } catch (IOException e) {
            logException(e);
            return null;
        }
    }

    /** The map control mode a map field names in its collection method; Manual when it names none. */
    public static MapControlMode getMapControlMode(AttributeDefinition field) {
        for (MapControlMode mode : MapControlMode.values()) {
            if (mode.name().equalsIgnoreCase(field.getCollectionMethod())) {
                return mode;
            }
        }
        return MapControlMode.Manual;
    }

    /** dp in pixels of this screen. */
    public static float scaleFromDpi(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** The colour of section colour index (see getColorIndex) from R.array.map_colors. */
    public static int getTreeColor(Context context, int colorIndex) {
        if (colorIndex < 0) {
            return Color.GRAY;
        }
        if (colorIndex == 99) {
            return Color.CYAN;
        }
        android.content.res.TypedArray colors = context.getResources().obtainTypedArray(R.array.map_colors);
        int color = colors.getColor(colorIndex % colors.length(), Color.GRAY);
        colors.recycle();
        return color;
    }

    /** The outline colour of a shape of section colour index. */
    public static int getSelectedTreeColor(Context context, int colorIndex) {
        return getTreeColor(context, colorIndex);
    }

    /**
     * A new map pin in the colour of section colour index; -1 gives the grey pin of an item without
     * a section, 9 the white pin that a status colour filter tints, 99 the cyan pin of a picked item.
     */
    public static Drawable getPinDrawable(Context context, int colorIndex) {
        Drawable pin = context.getResources().getDrawable(R.drawable.marker_pin).mutate();
        if (colorIndex != 9) {
            pin.setColorFilter(getTreeColor(context, colorIndex), PorterDuff.Mode.MULTIPLY);
        }
        return pin;
    }

    public static void setTreeColor(Context context, GeoPathOverlay line, int colorIndex) {
        line.setColor(getTreeColor(context, colorIndex));
    }

    /** Outline in the section colour, inside in the same colour, a third opaque. */
    public static void setTreeColors(Context context, GeoPolygonOverlay polygon, int colorIndex) {
        int color = getSelectedTreeColor(context, colorIndex);
        polygon.setColor(color);
        polygon.setFillColor((color & 0x00FFFFFF) | 0x55000000);
    }

    /**
     * The status colour of a record: its layout's status_expression names one of its fields, and
     * status_colors lists "value=colour" entries separated by ";", where value is a text or a
     * number range "low-high" and colour a colour name or #RRGGBB. "" when nothing matches.
     */
    public static String lookupRangeValue(Context context, String recordRef) {
        DatabaseManager database = DatabaseManager.getInstance(context);
        DataSet dataSet = database.getDataSetByRef(recordRef);
        AppSettings layout = dataSet == null ? null : database.getLayoutByName(dataSet.getTag());
        if (layout == null || layout.getStatusExpression() == null || layout.getStatusColors() == null) {
            return "";
        }
        String value = null;
        for (DataSetItem item : database.getDataSetItemsByRecordId(recordRef)) {
            if (layout.getStatusExpression().trim().equals(item.getKey())) {
                value = item.getValue();
                break;
            }
        }
        if (value == null) {
            return "";
        }
        for (String entry : layout.getStatusColors().split(";")) {
            int equals = entry.lastIndexOf('=');
            if (equals < 0) {
                continue;
            }
            String key = entry.substring(0, equals).trim();
            String color = entry.substring(equals + 1).trim();
            if (key.equalsIgnoreCase(value.trim())) {
                return color;
            }
            int dash = key.indexOf('-', 1);
            if (dash > 0 && isNumber(value) && isNumber(key.substring(0, dash)) && isNumber(key.substring(dash + 1))) {
                double number = Double.parseDouble(value.trim());
                if (number >= Double.parseDouble(key.substring(0, dash)) && number <= Double.parseDouble(key.substring(dash + 1))) {
                    return color;
                }
            }
        }
        return "";
    }

    private static boolean isNumber(String text) {
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The colour a status colour text names, or null when it names none. */
    private static Integer parseStatusColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void setStatusColor(Context context, GeoPathOverlay line, String color) {
        Integer parsed = parseStatusColor(color);
        if (parsed != null) {
            line.setColor(parsed);
        }
    }

    public static void setStatusColors(Context context, GeoPolygonOverlay polygon, String color) {
        Integer parsed = parseStatusColor(color);
        if (parsed != null) {
            polygon.setColor(parsed);
            polygon.setFillColor((parsed & 0x00FFFFFF) | 0x55000000);
        }
    }

    public static void setStatusColorFilter(Context context, Drawable marker, String color) {
        Integer parsed = parseStatusColor(color);
        if (parsed != null) {
            marker.setColorFilter(parsed, PorterDuff.Mode.MULTIPLY);
        }
    }

    /** Whether the point lies inside the polygon (even-odd rule on the E6 coordinates). */
    public static boolean isPointInPolygon(GeoPoint point, List<GeoPoint> polygon) {
        if (point == null || polygon == null) {
            return false;
        }
        boolean inside = false;
        double x = point.getLongitudeE6(), y = point.getLatitudeE6();
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            GeoPoint a = polygon.get(i), b = polygon.get(j);
            if (a == null || b == null) {
                continue;
            }
            double xa = a.getLongitudeE6(), ya = a.getLatitudeE6(), xb = b.getLongitudeE6(), yb = b.getLatitudeE6();
            if (((ya <= y && y < yb) || (yb <= y && y < ya)) && x < (xb - xa) * (y - ya) / (yb - ya) + xa) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Whether a vertex of the first shape lies inside the second. */
    public static boolean polygonOverlaps(List<GeoPoint> first, List<GeoPoint> second) {
        for (GeoPoint point : first) {
            if (isPointInPolygon(point, second)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the two outlines cross, or one has a vertex inside the other. */
    public static boolean polygonsIntersect(List<GeoPoint> first, List<GeoPoint> second) {
        for (int i = 1; i < first.size(); i++) {
            for (int j = 1; j < second.size(); j++) {
                if (segmentsCross(first.get(i - 1), first.get(i), second.get(j - 1), second.get(j))) {
                    return true;
                }
            }
        }
        return polygonOverlaps(second, first) || polygonOverlaps(first, second);
    }

    private static boolean segmentsCross(GeoPoint a, GeoPoint b, GeoPoint c, GeoPoint d) {
        if (a == null || b == null || c == null || d == null) {
            return false;
        }
        double d1 = side(c, d, a), d2 = side(c, d, b), d3 = side(a, b, c), d4 = side(a, b, d);
        return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0));
    }

    private static double side(GeoPoint from, GeoPoint to, GeoPoint point) {
        return ((double) to.getLongitudeE6() - from.getLongitudeE6()) * ((double) point.getLatitudeE6() - from.getLatitudeE6())
                - ((double) to.getLatitudeE6() - from.getLatitudeE6()) * ((double) point.getLongitudeE6() - from.getLongitudeE6());
    }

    /** Hides the soft keyboard of the activity's focused view. */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Shows the soft keyboard for the activity's focused view. */
    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The title of a record (by reference): its display text, or "unnamed" when it has none, and
     * on a second line the title of its layout.
     */
    public static String buildDisplayValue(Context context, String recordRef) {
        DataSet dataSet = DatabaseManager.getInstance(context).getDataSetByRef(recordRef);
        if (dataSet == null) {
            return context.getString(R.string.unnamed);
        }
        String name = dataSet.getUpdatedBy();
        if (name == null || name.trim().equals("")) {
            name = context.getString(R.string.unnamed);
        }
        return dataSet.getTag() == null || dataSet.getTag().equals("") ? name.trim() : name.trim() + "\n" + dataSet.getTag();
    }

    /**
     * Whether the required fields of row (1-based) of a record of one repeating group hold values.
     */
    public static Boolean validateRecordAt(Context context, DataSet dataSet, int row) {
        app.backup.FormController engine = new app.backup.FormController(context, dataSet.getNotes(),
                new FormController(context, dataSet.getTag(), dataSet.getNotes()));
        return isComplete(engine, row);
    }

    /** No enabled, required cell of the rows (all when row is -1) is empty. */
    private static boolean isComplete(app.backup.FormController engine, int row) {
        engine.resetEnabled();
        for (int group = 0; group < engine.getSchema().getGroups().size(); group++) {
            ArrayList<ArrayList<FieldState>> rows = engine.getRowList(group);
            for (int r = 0; r < rows.size(); r++) {
                if (row != -1 && r != row - 1) {
                    continue;
                }
                for (FieldState cell : rows.get(r)) {
                    String value = engine.getValue(cell);
                    if (cell.isEnabled() && cell.isRequired() && (value == null || value.equals(""))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Whether no field after current in items can still be edited (so the keyboard says Done). */
    public static boolean shouldHideNext(List<FieldState> items, FormController schema, AttributeDefinition current) {
        boolean after = false;
        for (FieldState item : items) {
            if (after && WizardSection.isEditable(schema.findControlByKey(item.getName()), item)) {
                return false;
            }
            if (item.getName().equals(current.getName())) {
                after = true;
            }
        }
        return true;
    }

    /** Whether an app can take a photo. */
    public static boolean hasCameraApp(Context context) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Re-encodes a camera photo as JPEG at the camera quality setting (1 high, 2 medium, 3 low;
     * 0 leaves it alone), halving its sides for medium and quartering them for low.
     */
    public static void compressImage(String path, Context context) {
        int level = SettingsManager.getCamQuality(context);
        if (level <= 0) {
            return;
        }
        int[] quality = {100, 85, 70, 50};
        writeJpeg(path, level >= 3 ? 4 : level, quality[Math.min(level, 3)]);
    }

    /** Shrinks a JPEG photo until it is at most maxMegabytes, halving its sides each step. */
    public static void compressImageToSize(String path, Context context, int maxMegabytes) {
        long limit = maxMegabytes * 1048576L;
        for (int sample = 2; new File(path).length() > limit && sample <= 64; sample *= 2) {
            writeJpeg(path, 2, 85);
        }
    }

    private static void writeJpeg(String path, int sampleSize, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(sampleSize, 1);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
