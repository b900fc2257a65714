package app.formula;

import android.os.Build;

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

    /**
     * The release name of the device's Android version, such as "14".
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
