package app.formula;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.core2.FileUtils;
import app.core2.SettingsManager;
import app.mobile.soap.MobileSoapClient;
import app.store2.DatabaseManager;
import app.taldatro.soap.ByteVector;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.SettingsHelpActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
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

    /** The app's version name, "" when the package manager does not know it. */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** s with the last occurrence of find (plain text, not a pattern) replaced; s itself when there is none. */
    public static String replaceLast(String s, String find, String repl) {
        int index = s.lastIndexOf(find);
        if (index < 0) {
            return s;
        }
        return s.substring(0, index) + repl + s.substring(index + find.length());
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
}
