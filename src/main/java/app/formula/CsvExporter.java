/*
 * Turns form records into CSV files and offers them for sending. Both entry points build two
 * parallel lists, one record id and one value list per record, and pass them to export. Export
 * builds one CSV text per form group in memory, writes each group that yields rows to a temporary
 * file, and then calls send. The files list is the state they share: export empties and refills
 * it, and send shares whatever it holds, so send only makes sense after an export.
 */
package app.formula;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.core2.AnalyticsEvents;
import app.core2.FileUtils;
import app.dataset.DataSetManager;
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
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes records as CSV, one file per form group (a header of the field names, then one line per
 * record row), and hands the files to an e-mail app.
 */
public class CsvExporter {

    /**
     * Used for strings, toasts, file paths and starting the chooser; send adds
     * FLAG_ACTIVITY_NEW_TASK, so this need not be an Activity.
     */
    public Context context;
    public DatabaseManager dataStore;
    /**
     * The files written by the last export, in group order; cleared at the start of every export
     * and read by send.
     */
    public ArrayList<File> files = new ArrayList<File>();

    public CsvExporter(Context context) {
        this.context = context;
        this.dataStore = DatabaseManager.getInstance(context);
    }

    /**
     * Exports the records selectedIds (record references) of the layout itemType, chosen on
     * screen currentScreen.
     */
    public void initFromSections(String itemType, ArrayList<String> selectedIds, String currentScreen) {
        // Start time, so the elapsed milliseconds can be logged with the export event.
        long start = System.currentTimeMillis();
        FormController schema = new FormController(context, itemType, null);
        ArrayList<String> recordIds = new ArrayList<String>();
        ArrayList<List<DataSetItem>> records = new ArrayList<List<DataSetItem>>();
        // A null selection exports nothing. An id with no stored record is skipped in both lists
        // together, so recordIds.get(r) always belongs to records.get(r), which export relies on.
        if (selectedIds != null) {
            for (String recordId : selectedIds) {
                DataSet dataSet = dataStore.getDataSetByRef(recordId);
                if (dataSet != null) {
                    recordIds.add(recordId);
                    records.add(dataStore.getDataSetItems(dataSet.getId()));
                }
            }
        }
        // The form title serves as both the file base name and the mail subject.
        export(schema, recordIds, records, schema.getFormTitle());
        AnalyticsEvents.logExport(context, "CSV", currentScreen, System.currentTimeMillis() - start);
    }

    /**
     * Exports the values (records) of the record open in the editor for layout layoutId;
     * exportName names the files (the layout's title when null).
     */
    public void initFromRecords(String layoutId, FormController schema, ArrayList<DataSetItem> records, String exportName) {
        long start = System.currentTimeMillis();
        ArrayList<String> recordIds = new ArrayList<String>();
        // The id column for this single record comes from the notes of the data set that owns the
        // first value; it is "" when there are no values or that data set is not found.
        DataSet dataSet = records.isEmpty() ? null : dataStore.getDataSetById(records.get(0).getDataSetId());
        recordIds.add(dataSet != null ? dataSet.getNotes() : "");
        ArrayList<List<DataSetItem>> values = new ArrayList<List<DataSetItem>>();
        values.add(records);
        export(schema, recordIds, values, exportName != null ? exportName : schema.getFormTitle());
        AnalyticsEvents.logExport(context, "CSV", context.getString(R.string.editor), System.currentTimeMillis() - start);
    }

    /**
     * Writes one CSV per group that holds values and sends them; a toast tells when there is
     * nothing to export or the files can't be written.
     */
    public final void export(FormController schema, List<String> recordIds, List<List<DataSetItem>> records, String name) {
        // Without this clear, files from an earlier export would be offered again.
        files.clear();
        DataSetManager valueHelper = new DataSetManager(context);
        // A null or empty name becomes "export", and each run of characters other than letters,
        // digits, "_" and "-" becomes one "_": "Tree survey #2" gives "Tree_survey_2".
        String baseName = (name == null || name.equals("") ? "export" : name).replaceAll("[^A-Za-z0-9_-]+", "_");
        try {
            for (Property group : schema.getGroups()) {
                List<AttributeDefinition> controls = schema.getControlsInGroup(group);
                StringBuilder csv = new StringBuilder();
                // The header is the record id label, then one column per control of the group,
                // titled with the control's getDataType text (the same text the editor shows as
                // its label).
                csv.append(quote(context.getString(R.string.record_id)));
                for (AttributeDefinition control : controls) {
                    csv.append(',').append(quote(control.getDataType()));
                }
                // CRLF line ends, as RFC 4180 specifies for CSV.
                csv.append("\r\n");
                int lines = 0;
                for (int r = 0; r < records.size(); r++) {
                    ArrayList<DataSetItem> items = valueHelper.filterValuesByGroup(group, records.get(r), true);
                    // Positions are taken as 0-based, with the highest last: if the last item has
                    // position 2, the record gives 3 rows. A record with no values in this group
                    // gives 0 rows.
                    int rows = items.size() == 0 ? 0 : items.get(items.size() - 1).getPosition() + 1;
                    for (int row = 0; row < rows; row++) {
                        // Every row starts with its record's id, so several rows of one record
                        // repeat the same id.
                        csv.append(quote(recordIds.get(r)));
                        for (AttributeDefinition control : controls) {
                            String value = "";
                            // Every item is scanned for every cell. If several items match, the
                            // last non-null one wins; a cell with no match stays "" and becomes an
                            // empty field.
                            for (DataSetItem item : items) {
                                if (item.getPosition() == row && item.getKey().equals(control.getName()) && item.getValue() != null) {
                                    value = item.getValue();
                                }
                            }
                            csv.append(',').append(quote(value));
                        }
                        csv.append("\r\n");
                        lines++;
                    }
                }
                // A group with no rows in any record gets no file, so the number of files can be
                // smaller than the number of groups.
                if (lines > 0) {
                    // The name is the base name, "_", and the group category cleaned the same way,
                    // e.g. "Tree_survey_2_Site.csv". A later export with the same names writes
                    // over the earlier files.
                    File file = new File(FileUtils.getTempPath(context, baseName + "_" + group.getCategory().replaceAll("[^A-Za-z0-9_-]+", "_") + ".csv"));
                    // Try-with-resources closes the writer even when the write fails; the text is
                    // written as UTF-8 whatever the device default is.
                    try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                        out.write(csv.toString());
                    }
                    files.add(file);
                }
            }
        } catch (IOException e) {
            // Any IOException ends the whole export: files already written stay in the list but
            // are not sent, and no chooser opens.
            e.printStackTrace();
            Toast.makeText(context, R.string.sdcard_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        // Either no record had values in any group, or the record lists were empty.
        if (files.isEmpty()) {
            Toast.makeText(context, R.string.msg_no_records_to_export, Toast.LENGTH_LONG).show();
            return;
        }
        // The subject is the name as given, not the cleaned base name, and it can be null.
        send(name);
    }

    /** Offers the written files to an e-mail app. */
    public final void send(String subject) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File file : files) {
            // FileProvider requires this authority to match a provider declared for the app and
            // the temp folder to be among its paths; otherwise getUriForFile throws
            // IllegalArgumentException.
            uris.add(FileProvider.getUriForFile(context, "com.welvavex.urbanforestry.provider", file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Without this grant, the receiving app could not open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.email_csv));
        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** A CSV field: quoted when it holds a comma, quote or line break, quotes doubled. */
    public static String quote(String value) {
        // A null value becomes an empty field; an empty string also comes back as "".
        if (value == null) {
            return "";
        }
        // Only text that holds a separator, quote or line break is wrapped: He said "hi", ok
        // becomes "He said ""hi"", ok" with the outer quotes added.
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
