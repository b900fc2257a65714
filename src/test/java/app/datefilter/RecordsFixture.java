package app.datefilter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import app.backup.FormController;
import app.backup.FormControllerTest;
import app.core.HostFixture;
import app.core2.DataPusher;
import app.core2.SettingsManager;
import app.dataset.FieldState;
import app.entity.AppSettings;
import app.entity.Attribute;
import app.entity.Feature2;
import app.entity.Picklist;
import app.export.xml.LayoutParser;
import app.formula.Utils;
import app.store2.DatabaseManager;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.DatasetEditorActivity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The records screens' test world: a logged-in user whose device holds the layouts "Street trees"
 * (201: one group of every field kind and a repeating group of visits) and "Pests" (301, a lookup
 * layout of numbered rows), two domains and a barcode import type, stored the way a sync stores
 * them; and the screens created the way Android creates them when one starts another.
 */
public final class RecordsFixture {

    public static final String TREES = "201";
    public static final String PESTS = "301";

    public final Application app = RuntimeEnvironment.getApplication();
    public DatabaseManager db;
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    public RecordsFixture() {
        HostFixture.device();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // FileProvider keeps the file roots of the first application it served; each test has
        // its own files folder.
        try {
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        SettingsManager.setUserName("alice", app);
        db = DatabaseManager.getInstance(app);

        LayoutParser parser = new LayoutParser(app);
        parser.setXmlData(read("layouts.xml"));
        ArrayList<AppSettings> layouts = new ArrayList<>();
        assertTrue(parser.parseLayoutList(layouts));
        db.saveLayouts(layouts, true);
        DataPusher pusher = new DataPusher(app);
        for (String layout : new String[] {TREES, PESTS}) {
            assertTrue(pusher.pushLayoutData(Utils.gzipCompress(new String(read("layout-" + layout + ".xml"), StandardCharsets.UTF_8)), "alice", null));
        }
        for (String domain : new String[] {"1", "2"}) {
            parser.setXmlData(read("domain-" + domain + ".xml"));
            ArrayList<Picklist> domains = new ArrayList<>();
            assertTrue(parser.parseDomainList(domains));
            db.saveDomains(domains, true);
            ArrayList<Attribute> values = new ArrayList<>();
            assertTrue(parser.parseDomainValuesList(values));
            db.replaceDomainValues(domain, values);
        }
        parser.setXmlData(read("importtypes.xml"));
        ArrayList<Feature2> importTypes = new ArrayList<>();
        assertTrue(parser.parseImportTypeList(importTypes));
        db.saveImportTypes(importTypes, true);
    }

    static byte[] read(String name) {
        try (InputStream in = RecordsFixture.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main thread (and the background tasks) until the condition holds. */
    public void waitFor(BooleanSupplier condition) {
        HostFixture.waitFor(condition, Duration.ZERO);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The record list of a layout, as the data set list opens it. */
    public BaseRecordListActivity openList(String layout) {
        Intent intent = new Intent(app, BaseRecordListActivity.class).putExtra("LAYOUT_ID", layout);
        return open(intent);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
            screens.put(screen.get(), screen);
            idle();
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen that from started last, created. */
    public <T extends Activity> T next(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", started != null);
        return open(started);
    }

    /** A screen started for a result hands its result back to the screen that started it. */
    public void finish(Activity screen, Activity caller) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    public void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** A new record of the list's layout, opened with the new-record button, loaded. */
    public DatasetEditorActivity newRecord(BaseRecordListActivity list) {
        click(list.findViewById(R.id.fab));
        DatasetEditorActivity editor = next(list);
        waitFor(() -> !editor.isReadOnly);
        return editor;
    }

    /** The row of a field in the editor's field list of the first group. */
    public View field(DatasetEditorActivity editor, String name) {
        return editor.fieldViews.get(0).getView().findViewWithTag(name);
    }

    /** Types into a text or number field of the editor and leaves it. */
    public void type(DatasetEditorActivity editor, String name, String text) {
        type(field(editor, name), text);
    }

    /** Types into the text or number field of a form row and leaves it. */
    public void type(View row, String text) {
        EditText edit = row.findViewById(R.id.et_value);
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
        idle();
    }

    /** Picks a date in the date picker that a field's value opens. */
    public void pickDate(View value, int year, int month, int day) {
        click(value);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A tree record stored through the form engine, as the editor stores one: name, height,
     * species (domain value id) and planting date ("yyyy-MM-dd", kept in the form's date format).
     */
    public String tree(String name, String height, String species, String planted) {
        String ref = "TEMP_DATA_SET_" + System.nanoTime();
        FormController form = FormControllerTest.form(TREES, ref, null, false);
        ArrayList<FieldState> row = form.getCellsAt(form.getSchema().getGroups().get(0), 1);
        String[][] values = {{"7001", name}, {"7002", height}, {"7005", species}, {"7003", planted + "T10:00:00.000"}};
        for (String[] value : values) {
            for (FieldState cell : row) {
                if (cell.getName().equals(value[0])) {
                    FormControllerTest.enter(form, cell, value[1]);
                }
            }
        }
        return form.save().getNotes();
    }

    /** The save button of a form screen's menu. */
    public void save(Activity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
    }
}
