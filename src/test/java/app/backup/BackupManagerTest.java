/*
 * Runs under Robolectric against a database holding FormControllerTest.TREE_FORM, opening layout
 * "101" for record "TEMP_DATA_SET_1" through FormControllerTest.form. Each test edits a form,
 * calls runBackup, and checks the stored items under id -1, where the assertions look for the
 * backup, or reopens a form with restore on.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.dataset.FieldState;
import app.export.xml.LayoutParserTest;
import app.store2.DatabaseManager;

import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Edits not yet saved are written to the backup record as the form changes, and an editor that
 * restarts from the backup gets them back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    final Context context = RuntimeEnvironment.getApplication();
    DatabaseManager db;

    @Before
    public void setUp() {
        db = LayoutParserTest.databaseWith(FormControllerTest.TREE_FORM);
    }

    FormController open(BackupManager backup, boolean restore) {
        return FormControllerTest.form("101", "TEMP_DATA_SET_1", backup, restore);
    }

    static FieldState cell(FormController form, int index) {
        // Returns the cell at position index in row 1 of the first group; in TREE_FORM, index 0 is
        // HEIGHT.
        return form.getCellsAt(form.getSchema().getGroups().get(0), 1).get(index);
    }

    @Test
    public void unsavedEditsAreBackedUpAndRestored() {
        BackupManager backup = new BackupManager(context);
        FormController form = open(backup, false);
        FieldState height = cell(form, 0);
        form.setCellValue(height, "12");
        // Only the condition and calculation steps run, not validation, before the backup is
        // taken.
        form.runStepsForField(height, EnumSet.of(FormController.EvalStep.COND, FormController.EvalStep.CALC));
        backup.runBackup();

        // A new BackupManager with restore true shows that "12" comes back from the stored backup,
        // not from the first manager's memory.
        FormController restored = open(new BackupManager(context), true);
        assertEquals("12", restored.getValue(cell(restored, 0)));

        // After deleteBackup(true) no items remain under -1, so a restored form has an empty
        // HEIGHT.
        backup.deleteBackup(true);
        assertTrue(db.getDataSetItems(-1L).isEmpty());
        FormController fresh = open(new BackupManager(context), true);
        assertNull(fresh.getValue(cell(fresh, 0)));
    }

    @Test
    public void anEditUndoneBeforeTheBackupRunsIsNotWritten() {
        BackupManager backup = new BackupManager(context);
        FormController form = open(backup, false);
        backup.runBackup();
        // This baseline count comes from a backup taken with no edits.
        int stored = db.getDataSetItems(-1L).size();

        // The row added here is deleted again before the next backup, so the stored count must not
        // change.
        form.addRow(form.getSchema().getGroups().get(0), -1, true, false);
        form.deleteRow(form.getSchema().getGroups().get(0), 2);
        backup.runBackup();

        assertEquals(stored, db.getDataSetItems(-1L).size());
    }
}
