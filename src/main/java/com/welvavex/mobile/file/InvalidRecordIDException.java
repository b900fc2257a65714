package com.welvavex.mobile.file;

/**
 * No record has the given id, or an enumeration has no more ids.
 */
public class InvalidRecordIDException extends RecordStoreException {

	public InvalidRecordIDException(Throwable cause) {
		super(cause);
	}
}
