/*
 * Drives the record list activity, and the editor and picker activities it starts, through a
 * RecordsFixture that seeds tree records, opens screens, types, picks dates and moves between
 * activities. The tests check what the list shows and what was stored for each record, keyed by
 * field id and read with FormControllerTest.stored. They also cover the filter panel's value and
 * date-range filters, CSV export through a share chooser, barcode import, and editing an existing
 * record.
 */
package app.datefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.backup.FormControllerTest;
import app.core2.FileUtils;
import app.core2.SettingsManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.DatasetEditorActivity;
import com.welvavex.urbanforestry.activity.DomainValuePickerActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The record list of a layout, as a user works with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = OutdoorsApplication.class)
public class RecordListTest {

    /**
     * Rebuilt before every test.
     */
    RecordsFixture world;

    @Before
    public void setUp() {
        world = new RecordsFixture();
    }

    HashMap<String, String> stored(String recordRef) {
        // Finds the record by its reference and returns its stored values keyed by field id.
        return FormControllerTest.stored(world.db, world.db.getDataSetByRef(recordRef));
    }

    @Test
    public void newRecordIsSavedThroughItsFormAndListed() {
        BaseRecordListActivity list = world.openList(RecordsFixture.TREES);
        ListView records = list.findViewById(R.id.record_list);
        // No records are seeded, so the list starts empty.
        assertEquals(0, records.getCount());

        DatasetEditorActivity editor = world.newRecord(list);
        world.type(editor, "7001", "Oak by the gate");
        world.type(editor, "7002", "12");
        // The month is zero-based, the same as the Calendar.set call used further down to check
        // the stored value.
        world.pickDate(world.field(editor, "7003").findViewById(R.id.tv_value), 2024, 4, 17);
        world.click(world.field(editor, "7004").findViewById(R.id.cb_value));
        world.click(world.field(editor, "7005").findViewById(R.id.tv_value));
        DomainValuePickerActivity picker = world.next(editor);
        RecyclerView values = picker.findViewById(R.id.recycler_view);
        // The RecyclerView has to be measured and laid out before findViewHolderForAdapterPosition
        // can return a holder.
        values.measure(0, 0);
        values.layout(0, 0, 1000, 1000);
        // Picks the second value; the assertion below expects field 7005 to hold 2.
        values.findViewHolderForAdapterPosition(1).itemView.performClick();
        world.finish(picker, editor);
        world.save(editor);
        // A successful save closes the editor.
        assertTrue(editor.isFinishing());
        world.finish(editor, list);

        assertEquals(1, records.getCount());
        assertEquals("Oak by the gate", records.getItemAtPosition(0));
        HashMap<String, String> saved = stored(list.recordIds.get(0));
        assertEquals("Oak by the gate", saved.get("7001"));
        assertEquals("12", saved.get("7002"));
        Calendar planted = Calendar.getInstance();
        planted.set(2024, 4, 17);
        // Only the day is formatted, and startsWith allows the stored value to carry more after
        // it.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(saved.get("7003").startsWith(day.format(planted.getTime())));
        assertEquals("True", saved.get("7004"));
        assertEquals("2", saved.get("7005"));
    }

    /** The filter row of a field, in the open filter panel. */
    BaseRecordListActivity.FilterRowHolder filterRow(BaseRecordListActivity list, String field) {
        ListView rows = list.findViewById(R.id.filter_list);
        rows.measure(0, 0);
        // The filter list is laid out so the adapter builds its rows against a sized parent.
        rows.layout(0, 0, 1000, 4000);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A row view is built for each position and wrapped in a holder; the date layout's tag
            // holds the id of the field that row filters.
            View row = rows.getAdapter().getView(i, null, rows);
            BaseRecordListActivity.FilterRowHolder holder = new BaseRecordListActivity.FilterRowHolder(row);
            if (holder.dateLayout.getTag().equals(field)) {
                return holder;
            }
        }
        // Fails with the field id when no row matches.
        throw new AssertionError(field);
    }

    @Test
    public void listIsFilteredByAValueAndByADateRange() {
        // After the name come the 7002 height, the 7005 picklist value and the 7003 planting date.
        world.tree("Oak", "12", "1", "2023-03-10");
        world.tree("Maple", "7", "2", "2024-06-01");
        world.tree("Pine", "20", "3", "2024-07-15");
        BaseRecordListActivity list = world.openList(RecordsFixture.TREES);
        ListView records = list.findViewById(R.id.record_list);
        assertEquals(3, records.getCount());

        world.click(list.findViewById(R.id.btn_filter));
        // Choosing spinner entry 2 for field 7005 leaves only Maple, whose value there is 2.
        filterRow(list, "7005").filterSpinner.setSelection(2);
        world.click(list.findViewById(R.id.btn_apply_filter));
        assertEquals(1, records.getCount());
        assertEquals("Maple", records.getItemAtPosition(0));

        world.click(list.findViewById(R.id.btn_filter));
        world.click(list.findViewById(R.id.btn_clear_filter));
        assertEquals(3, records.getCount());
        world.click(list.findViewById(R.id.btn_filter));
        BaseRecordListActivity.FilterRowHolder planted = filterRow(list, "7003");
        // Only Maple's planting date falls inside this range.
        world.pickDate(planted.fromDateText, 2024, 0, 1);
        world.pickDate(planted.toDateText, 2024, 5, 30);
        world.click(list.findViewById(R.id.btn_apply_filter));
        assertEquals(1, records.getCount());
        assertEquals("Maple", records.getItemAtPosition(0));
    }

    @Test
    public void dateRangeEndingBeforeItStartsIsRefused() {
        BaseRecordListActivity list = world.openList(RecordsFixture.TREES);
        world.click(list.findViewById(R.id.btn_filter));
        BaseRecordListActivity.FilterRowHolder planted = filterRow(list, "7003");
        // The to date is set first, so the from date chosen next lies after it.
        world.pickDate(planted.toDateText, 2024, 2, 1);
        // The stored range is noted here so the check below can show the refusal leaves it
        // unchanged.
        String range = list.filterAdapter.selectedValues.get("7003");
        world.pickDate(planted.fromDateText, 2024, 3, 1);
        assertEquals(list.getString(R.string.filter_invalid_range), ShadowToast.getTextOfLatestToast());
        assertEquals(range, list.filterAdapter.selectedValues.get("7003"));
    }

    /** A cell of the bottom bar's "more" grid, tapped. */
    void moreOption(BaseRecordListActivity list, int label) {
        world.click(list.findViewById(R.id.btn_nav_more));
        GridView more = list.findViewById(R.id.view_bottom_nav_more);
        // The cell is found by its label, so the test does not depend on the grid's order.
        int index = list.moreAdapter.indexOfItem(list.getString(label));
        // performItemClick needs a view, so getView builds one for that position.
        more.performItemClick(more.getAdapter().getView(index, null, more), index, 0);
        world.idle();
    }

    @Test
    public void selectedRecordsAreExportedAsCsv() throws Exception {
        world.tree("Oak", "12", "1", "2023-03-10");
        world.tree("Maple, red", "7", "2", "2024-06-01");
        BaseRecordListActivity list = world.openList(RecordsFixture.TREES);
        ListView records = list.findViewById(R.id.record_list);
        int maple = list.recordNames.indexOf("Maple, red");
        // Tapping a record starts the editor; that intent is taken off the queue so the next
        // started activity checked below is the chooser.
        records.performItemClick(null, maple, 0);
        shadowOf(list).getNextStartedActivity();
        // Checks only Maple, the one record that is expected in the export.
        records.setItemChecked(maple, true);

        moreOption(list, R.string.csv);

        Intent chooser = shadowOf(list).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The shared file is one of the app's temporary files.
        File shared = new File(FileUtils.getTempDir(list), files.get(0).getLastPathSegment());
        String text = new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8);
        // Rows end in CRLF; one header and one data row mean only the checked record was exported.
        String[] lines = text.split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].contains("Name,Height"));
        // The comma in the name makes that cell quoted.
        assertTrue(lines[1].contains("\"Maple, red\",7"));
    }

    @Test
    public void barcodeImportFillsARecord() {
        BaseRecordListActivity list = world.openList(RecordsFixture.TREES);
        // In camera scan mode, import starts the scanner and waits for its result.
        SettingsManager.setImportMode(list.getString(R.string.camera_scan), list);
        moreOption(list, R.string.import_data);

        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("barcode_text", "Elm|7#").putExtra("field_tag", scan.getIntExtra("field_tag", 0)));
        world.idle();

        ListView records = list.findViewById(R.id.record_list);
        assertEquals(1, records.getCount());
        assertEquals("Elm", records.getItemAtPosition(0));
        assertEquals("7", stored(list.recordIds.get(0)).get("7002"));
    }

    @Test
    public void existingRecordOpensFromTheListAndIsEdited() {
        String oak = world.tree("Oak", "12", "1", "2023-03-10");
        BaseRecordListActivity list = world.openList(RecordsFixture.TREES);
        ListView records = list.findViewById(R.id.record_list);
        records.performItemClick(null, 0, 0);
        DatasetEditorActivity editor = world.next(list);
        // Typing waits until the editor is no longer read-only.
        world.waitFor(() -> !editor.isReadOnly);
        world.type(editor, "7001", "Old oak");
        world.save(editor);
        world.finish(editor, list);
        assertEquals("Old oak", records.getItemAtPosition(0));
        assertEquals("Old oak", stored(oak).get("7001"));
        // A field that was not edited keeps its value.
        assertEquals("12", stored(oak).get("7002"));
    }

    @Test
    public void clearingTheToDateKeepsTheFromDate() {
        BaseRecordListActivity list = world.openList(RecordsFixture.TREES);
        world.click(list.findViewById(R.id.btn_filter));
        BaseRecordListActivity.FilterRowHolder planted = filterRow(list, "7003");
        world.pickDate(planted.fromDateText, 2024, 0, 1);
        world.pickDate(planted.toDateText, 2024, 5, 30);
        // The range is stored as from,to, so the part before the comma is the from date.
        String from = list.filterAdapter.selectedValues.get("7003").split(",")[0];

        world.click(planted.toDateText);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        world.idle();
        // The from date stays and the to side after the comma is empty.
        assertEquals(from + ",", list.filterAdapter.selectedValues.get("7003"));
        assertEquals("", planted.toDateText.getText().toString());
    }
}
