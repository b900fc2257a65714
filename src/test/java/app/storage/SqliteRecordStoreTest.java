/*
 * Exercises the record store opened through AppHost's bridge against SQLite: adding, reading,
 * replacing, enumerating and deleting records, the errors for a deleted id or a missing store, and
 * records split across chunks.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.core.AppHost;
import app.core.HostFixture;
import app.store.RecordCursor;
import app.store.RecordStore;

import com.welvavex.mobile.file.InvalidRecordIDException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteRecordStoreTest {

    @Before
    public void startHost() throws Exception {
        HostFixture.start(RuntimeEnvironment.getApplication());
    }

    @Test
    public void addsReadsReplacesAndDeletesRecords() throws Exception {
        // The true flag creates the store if it does not exist.
        RecordStore rs = AppHost.getBridge().openRecordStore("TREES", true);
        byte[] data = "oak=12".getBytes();
        int id = rs.addRecord(data, 0, data.length);
        assertArrayEquals(data, rs.getRecord(id));

        byte[] padded = "..maple=7..".getBytes();
        // Offset 2 and length 7 take "maple=7" from "..maple=7..", so only that slice is stored.
        rs.setRecord(id, padded, 2, 7);
        assertEquals("maple=7", new String(rs.getRecord(id)));

        RecordCursor cursor = rs.enumerateRecords(false);
        assertTrue(cursor.hasNext());
        assertEquals(id, cursor.nextRecordId());
        assertFalse(cursor.hasNext());
        cursor.rewind();
        // A freshly created store lists no records, so records are kept apart by store name.
        assertFalse(AppHost.getBridge().openRecordStore("SHRUBS", true).enumerateRecords(false).hasNext());

        // Both reading and deleting an id that has already been deleted must throw
        // InvalidRecordIDException.
        rs.deleteRecord(id);
        try {
            rs.getRecord(id);
            fail("a deleted record was read");
        } catch (InvalidRecordIDException expected) {
        }
        try {
            rs.deleteRecord(id);
            fail("a deleted record was deleted again");
        } catch (InvalidRecordIDException expected) {
        }
    }

    @Test(expected = RecordStoreNotFoundException.class)
    public void aMissingStoreIsNotFoundUnlessCreated() throws Exception {
        // With false, a store that does not exist is reported as not found rather than created.
        AppHost.getBridge().openRecordStore("NOT_THERE", false);
    }

    @Test
    public void aRecordLongerThanAChunkIsSplitAndJoinedAgain() throws Exception {
        RecordStore rs = AppHost.getBridge().openRecordStore("PHOTOS", true);
        // This gives two full chunks plus 1000 bytes, so three chunks are expected.
        byte[] big = new byte[2 * SqliteRecordStore.CHUNK_SIZE + 1000];
        for (int i = 0; i < big.length; i++) {
            // The varying byte pattern makes any chunk joined out of order show up as a mismatch.
            big[i] = (byte) (i * 31);
        }
        int id = rs.addRecord(big, 0, big.length);
        assertEquals(3, ((SqliteRecordStore) rs).countChunks(id));
        assertArrayEquals(big, rs.getRecord(id));

        byte[] small = "elm".getBytes();
        // Replacing the record with 3 bytes must return exactly those bytes, with no data left
        // from the old chunks.
        rs.setRecord(id, small, 0, small.length);
        assertArrayEquals(small, rs.getRecord(id));
    }
}
