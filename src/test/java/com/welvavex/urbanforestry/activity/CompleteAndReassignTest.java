/*
 * Checks that the Complete and Reassign actions of the "more" grid change a record both locally
 * and on the server. records logs the test user in through UserDriver and walks two grids and a
 * data set list to the record list. pickFirstRecord opens an action and checks rec-0001 in the
 * pick list that action starts. The local value is then read from the database through kept. The
 * server's XML copy is polled through sent until it holds the same value. Reassign additionally
 * asks for a user in an alert dialog after the pick.
 */
package com.welvavex.urbanforestry.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import app.datefilter.BaseRecordListActivity;
import app.entity.DataSetItem;
import app.store2.DatabaseManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.urbanforestry.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Complete and Reassign records of the "more" grid, on the record list and on the map,
 * with layout 101 of the SOAP server stand-in (assigned-status field 5004 with the work status
 * domain 2, assigned-user field 5005).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = OutdoorsApplication.class)
public class CompleteAndReassignTest {

    /**
     * UserDriver supplies the app, the server's storage folder and the helpers that wait and
     * follow activities.
     */
    @Rule
    public final UserDriver user = new UserDriver();

    /** The record list of layout 101 that alice's login reaches. */
    private BaseRecordListActivity records() {
        // Logging in leads to a grid; two onward steps lead to the list of data sets.
        ViewGridItemActivity orgUnits = (ViewGridItemActivity) user.logIn((LoginActivity) user.launch(), "alice", "alice123");
        ViewListItemActivity dataSets = (ViewListItemActivity) user.onward((ViewGridItemActivity) user.onward(orgUnits));
        dataSets.onItemChosen(0);
        BaseRecordListActivity records = user.next(dataSets);
        // The wait ends only when rec-0001, the record the pick list must offer first, is in the
        // list.
        user.waitFor(() -> records.recordIds.contains("rec-0001"));
        return records;
    }

    /** Taps a cell of a screen's "more" grid, checks the first record of the pick list it opens, taps Done. */
    private void pickFirstRecord(BaseRecordListActivity screen, int label) {
        screen.findViewById(R.id.btn_nav_more).performClick();
        GridView more = screen.findViewById(R.id.view_bottom_nav_more);
        // The cell is found by its label text, so this depends on the string resource and not on
        // the cell's position in the grid.
        int index = screen.moreAdapter.indexOfItem(screen.getString(label));
        more.performItemClick(more.getAdapter().getView(index, null, more), index, 0);
        // Running the main looper lets the tap start the pick list before user.next looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        ViewListItemActivity pick = user.next(screen);
        assertEquals("rec-0001", pick.ids.get(0));
        ((ListView) pick.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        pick.findViewById(R.id.btn_done).performClick();
        // Robolectric does not return results by itself, so the pick list's result code and intent
        // are handed back to the screen that started it.
        shadowOf(screen).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server's copy of rec-0001 holds value in field (as the app sends it). */
    private void sent(String field, String value) {
        File record = new File(user.store, "records/rec-0001.xml");
        // field and value are placed in the pattern unescaped. For example, field 5005 and value
        // bob match an items element with itemId="5005" whose text starts with bob.
        Pattern item = Pattern.compile("<items [^>]*itemId=\"" + field + "\"[^>]*>" + value + "<");
        user.waitFor(() -> item.matcher(read(record)).find());
    }

    private static String read(File file) {
        // A missing or unreadable file reads as empty, so waitFor keeps polling until the app's
        // upload lands.
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns the value stored for field in the local copy of rec-0001, or null if the record has
     * no such item.
     */
    private String kept(String field) {
        DatabaseManager db = DatabaseManager.getInstance(user.app);
        for (DataSetItem item : db.getDataSetItems(db.getDataSetByRef("rec-0001").getId())) {
            if (item.getKey().equals(field)) return item.getValue();
        }
        return null;
    }

    @Test
    public void completeOnTheRecordListGivesThePickedRecordTheCompletedStatus() {
        BaseRecordListActivity records = records();
        pickFirstRecord(records, R.string.complete);
        // The stored value is a code in domain 2; its title must be Completed.
        assertEquals("Completed", DatabaseManager.getInstance(user.app).getDomainValue("2", kept("5004")).getTitle());
        // The server must receive the same code that is stored locally, not the title.
        sent("5004", kept("5004"));
    }

    @Test
    public void reassignOnTheMapGivesTheRecordsItShowsTheUserPicked() {
        // The location permission is granted before the map opens.
        shadowOf(user.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaseRecordListActivity records = records();
        records.findViewById(R.id.btn_nav_map).performClick();
        MapActivity map = user.next(records);

        pickFirstRecord(map, R.string.reassign);
        ShadowAlertDialog users = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog lists user names; the index of the one to pick is found by its text, not its
        // position.
        int bob = Arrays.asList(users.getItems()).indexOf("bob");
        users.clickOnItem(bob);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob", kept("5005"));
        sent("5005", "bob");
    }
}
