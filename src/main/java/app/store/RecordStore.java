/*
 * Declares a store of byte records addressed by int ids, with read, add, replace and delete
 * operations, id listing through a RecordCursor whose flag asks for decryption, and closing.
 */
package app.store;

import com.welvavex.mobile.file.InvalidRecordIDException;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;

public interface RecordStore {
	public byte[] getRecord(int idx) throws InvalidRecordIDException;

	public int addRecord(byte[] data, int dataStart, int dataLen) throws RecordStoreFullException;

	public void deleteRecord(int idx) throws InvalidRecordIDException;

	public void closeStore() throws RecordStoreException;

	public RecordCursor enumerateRecords(boolean decrypt);

	public void setRecord(int idx, byte[] data, int dataStart, int dataLen) throws InvalidRecordIDException,
			RecordStoreFullException;

}
