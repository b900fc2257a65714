package app.formula;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.core2.FileUtils;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Property;
import app.entity.AppSettings;
import app.map.overlay.GeoPathOverlay;
import app.map.overlay.GeoPolygonOverlay;
import app.store2.DatabaseManager;
import com.welvavex.urbanforestry.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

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

    /** s with the last occurrence of find (plain text, not a pattern) replaced; s itself when there is none. */
    public static String replaceLast(String s, String find, String repl) {
        int index = s.lastIndexOf(find);
        if (index < 0) {
            return s;
        }
        return s.substring(0, index) + repl + s.substring(index + find.length());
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
    public static String getRecordType(Context context) {
        return Build.MODEL;
    }

    /** A new unique record id: prefix followed by an upper-case random UUID. */
    public static String generateRecordId(String prefix) {
        return (prefix == null ? "" : prefix) + UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * The points of a coordinate text, "lat,lon" or "lat,lon,altitude" pairs separated by spaces
     * or semicolons. Parts that are not numbers are skipped.
     */
    public static List<GeoPoint> parseGeoPoints(String text) {
        List<GeoPoint> points = new ArrayList<>();
        if (text == null) {
            return points;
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
}
