package com.welvavex.mobile.file;

/**
 * The named record store does not exist and was not to be created.
 */
public class RecordStoreNotFoundException extends RecordStoreException {

	public RecordStoreNotFoundException(Throwable cause) {
		super(cause);
	}
}
