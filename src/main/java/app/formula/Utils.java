package app.formula;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.core2.SettingsManager;
import app.dataset.FieldState;
import app.dataset.FormController;
import app.entity.AttributeDefinition;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.entity.Property;
import app.store2.DatabaseManager;

import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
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

    /** Device pixels for dp density-independent pixels. */
    public static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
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
     * The display text of a record (by reference) of layout layoutName: the values of the fields
     * marked as subtitle ("true"), first row, in layout order, lookup ids shown as their titles,
     * joined with ", ". "" for an unknown record or no such values.
     */
    public static String buildRecordDisplayText(Context context, String layoutName, String recordRef) {
        DatabaseManager database = DatabaseManager.getInstance(context);
        DataSet dataSet = database.getDataSetByRef(recordRef);
        if (dataSet == null) {
            return "";
        }
        List<DataSetItem> items = database.getDataSetItems(dataSet.getId());
        StringBuilder text = new StringBuilder();
        for (Property section : database.getSections(layoutName)) {
            for (AttributeDefinition field : database.getLayoutItems(section.getTitle())) {
                if (!"true".equalsIgnoreCase(field.getSubtitle())) {
                    continue;
                }
                for (DataSetItem item : items) {
                    if (item.getKey().equals(field.getName()) && (item.getPosition() == null || item.getPosition() == 0)
                            && item.getValue() != null && !item.getValue().equals("")) {
                        String value = item.getValue();
                        if (field.getType().equals("LookupList")) {
                            value = database.getDomainDisplayValue(field.getIconName(), field.getStyleClass(), value, true);
                        } else if (field.getType().equals("MultiSelectList")) {
                            value = database.getDomainDisplayValues(field.getIconName(), value);
                        }
                        if (text.length() > 0) {
                            text.append(", ");
                        }
                        text.append(value);
                        break;
                    }
                }
            }
        }
        return text.toString();
    }

    /**
     * Whether every required field of the record holds a value, evaluated with the form's
     * conditions; with checkValidation the record must also pass the form's validation.
     */
    public static boolean isRecordComplete(Context context, DataSet dataSet, boolean checkValidation) {
        app.backup.FormController engine = new app.backup.FormController(context, dataSet.getNotes(),
                new FormController(context, dataSet.getTag(), dataSet.getNotes()));
        return isComplete(engine, -1) && (!checkValidation || engine.collectValidationErrors() == null);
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
            writeJpeg(path, sample, 85);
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
