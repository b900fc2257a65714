/*
 * Walks a cursor of record ids one row at a time, reading each id from the first column.
 */
package app.storage;

import android.database.Cursor;

import app.store.RecordCursor;

import com.welvavex.mobile.file.InvalidRecordIDException;

public class CursorRecordEnumeration implements RecordCursor {

	public Cursor cursor;

	public CursorRecordEnumeration(Cursor cursor, SqliteRecordStore store) {
		super();
		this.cursor = cursor;
	}

	@Override
	public boolean hasNext() {
		// An empty cursor reports no records; otherwise there is a next id until the cursor sits
		// on its last row, which is also true before the first move, at position -1.
		if (cursor.getCount() == 0) {
			return false;
		}
		return !cursor.isLast();
	}

	@Override
	public void rewind() {
		if (cursor != null) {
			// Position -1 puts the cursor before the first row, so the next nextRecordId returns
			// the first id again.
			cursor.moveToPosition(-1);
		}
	}

	@Override
	public int nextRecordId() throws InvalidRecordIDException {
		if (cursor.moveToNext()) {
			return cursor.getInt(0); // first column of rsRecord is always id
		} else {
            throw new InvalidRecordIDException(new Exception());
		}

	}

}
