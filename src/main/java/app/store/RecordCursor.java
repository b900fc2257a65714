package app.store;

import com.welvavex.mobile.file.InvalidRecordIDException;

/**
 * Walks record ids in turn. Check hasNext before each nextRecordId, and rewind to start again.
 */
public interface RecordCursor {
	/**
	 * returns true if there are more elements in the enumeration.
	 */
	public boolean hasNext();

	/**
	 * reset the enumerator to its initial state.
	 */
	public void rewind();

	/**
	 * retrieves the next record id in the list.
	 */
	public int nextRecordId() throws InvalidRecordIDException;
}
