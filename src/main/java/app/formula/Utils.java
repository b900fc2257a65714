package app.formula;

import android.content.Context;
import android.os.Build;

import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Property;
import app.store2.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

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
