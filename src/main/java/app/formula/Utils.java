package app.formula;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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
}
