/*
 * Drives the pest-list record screen through Robolectric the way a user would: a RecordsFixture
 * opens the record list, a new or existing record is opened from it, and rows are typed into the
 * form and saved. Stored rows are read back from the fixture's database by record id and keyed by
 * position, so the assertions check what was saved rather than what the screen shows. Deletion
 * goes through the options menu followed by a direct call to the screen's result callback, after
 * which the current record is cleared. A new fixture is built before each test.
 */
package com.welvavex.urbanforestry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.datefilter.BaseRecordListActivity;
import app.datefilter.RecordsFixture;
import app.entity.DataSetItem;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.urbanforestry.R;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The record of a lookup layout (the pest list), numbered rows of one repeating group,
 * opened from its record list: rows added, edited and removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = OutdoorsApplication.class)
public class DomainLayoutActivityTest {

    /**
     * Rebuilt in setUp, so each test gets its own fixture.
     */
    RecordsFixture world;

    @Before
    public void setUp() {
        world = new RecordsFixture();
    }

    /** The pest list's record, new or the listed one, opened from the record list. */
    DomainLayoutActivity open(boolean existing) {
        BaseRecordListActivity list = world.openList(RecordsFixture.PESTS);
        // Passing true clicks list position 0, so a record must already be stored; passing false
        // starts a new record from the add button.
        if (existing) {
            ((ListView) list.findViewById(R.id.record_list)).performItemClick(null, 0, 0);
        } else {
            world.click(list.findViewById(R.id.fab));
        }
        return world.next(list);
    }

    void type(DomainLayoutActivity screen, String field, String text) {
        // Fields are found by their key as the view tag, so the key must be one the form table
        // renders.
        world.type(screen.formTable.findViewWithTag(field), text);
    }

    void addRow(DomainLayoutActivity screen, String code, String pest) {
        // Each row goes through the add button, fills 8001 with the code and 8002 with the pest
        // name, then saves; the first test checks the screen is back in main mode after two such
        // calls.
        world.click(screen.findViewById(R.id.fab));
        type(screen, "8001", code);
        type(screen, "8002", pest);
        world.save(screen);
    }

    /** The stored rows of the record: row position to pest name. */
    HashMap<Integer, String> rows(DomainLayoutActivity screen) {
        HashMap<Integer, String> rows = new HashMap<>();
        for (DataSetItem item : world.db.getDataSetItems(screen.recordId)) {
            // Only 8002 items are kept and the 8001 code items are skipped, so there is one entry
            // per row; two items at the same position would collapse into one entry.
            if (item.getKey().equals("8002")) {
                rows.put(item.getPosition(), item.getValue());
            }
        }
        return rows;
    }

    /** Lists all rows through the row count, then opens the row at index of the results. */
    void openRow(DomainLayoutActivity screen, int index) {
        // Clicking the row count in the details panel lists the rows, and the wait makes sure
        // result mode is reached before the table is read.
        TextView count = screen.detailsView.findViewById(R.id.tv_value);
        world.click(count);
        world.waitFor(() -> screen.viewMode == DomainLayoutActivity.MODE_RESULT);
        TableLayout results = screen.findViewById(R.id.resultTableLayout);
        // The +1 skips the result table's first child, so index 0 opens its second child.
        world.click(((TableRow) results.getChildAt(index + 1)));
    }

    @Test
    public void rowsOfTheRepeatingGroupAreAddedEditedAndRemoved() {
        DomainLayoutActivity screen = open(false);
        addRow(screen, "BB", "Bark beetle");
        addRow(screen, "AL", "Aphid");
        assertEquals(DomainLayoutActivity.MODE_MAIN, screen.viewMode);
        HashMap<Integer, String> stored = rows(screen);
        assertEquals(2, stored.size());
        assertTrue(stored.containsValue("Bark beetle"));

        // Index 1 opens the second listed row; the test only checks that the new name is stored
        // and that there are still two rows.
        openRow(screen, 1);
        assertEquals(DomainLayoutActivity.MODE_FORM, screen.viewMode);
        type(screen, "8002", "Woolly aphid");
        world.save(screen);
        assertTrue(rows(screen).containsValue("Woolly aphid"));
        assertEquals(2, rows(screen).size());

        // Delete is chosen from the menu, then onResult(3, 2) is called directly instead of
        // clicking a dialog; idling after each step lets queued work run.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        world.idle();
        screen.onResult(3, 2);
        world.idle();
        assertNull(screen.currentRecord);
        assertEquals(View.VISIBLE, screen.emptyView.getVisibility());
    }

    @Test
    public void aSearchOnADateWithOnlyAStartDateIsAnswered() {
        DomainLayoutActivity screen = open(false);
        addRow(screen, "BB", "Bark beetle");
        HashMap<String, String> filter = new HashMap<>();
        filter.put("7003", "2024-01-01T00:00:00"); // a Date field, which no row of this record holds
        // Filtering on a date field that no row holds must give an empty result rather than fail.
        assertTrue(world.db.filterRecords(screen.recordId, screen.getRecordSet().getTitle(), filter).isEmpty());
    }

    @Test
    public void existingRecordIsEditedAndDeleted() {
        DomainLayoutActivity first = open(false);
        addRow(first, "BB", "Bark beetle");
        // The notes value is kept as the key for getDataSetByRef, to check after deletion that the
        // data set is gone.
        String ref = world.db.getDataSetById(first.recordId).getNotes();

        // Position 0 of the list is the record just created.
        DomainLayoutActivity screen = open(true);
        assertEquals("Bark beetle", rows(screen).get(0));
        openRow(screen, 0);
        type(screen, "8002", "Elm bark beetle");
        world.save(screen);
        assertEquals("Elm bark beetle", rows(screen).get(0));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        world.idle();
        screen.onResult(3, 2);
        world.idle();
        assertNull(world.db.getDataSetByRef(ref));
        // Deleting removes the record's items as well as the data set.
        assertTrue(world.db.getDataSetItems(first.recordId).isEmpty());
    }
}
