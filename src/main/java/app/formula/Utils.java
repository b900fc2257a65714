package app.formula;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.entity.AttributeDefinition;

import com.welvavex.urbanforestry.R;

import java.util.UUID;

/**
 * General helpers that the app's screens and data classes share. Written from the calls that
 * the app's files make on it.
 */
public class Utils {

    /** Geometry kinds of a map field; the names are the values stored in the layout. */
    public enum GeometryType2 {
        Point, Line, Polygon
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
}
