package com.welvavex.mobile.file;

/**
 * A record could not be stored because the store refused the data.
 */
public class RecordStoreFullException extends RecordStoreException {

	public RecordStoreFullException(Throwable cause) {
		super(cause);
	}
}
