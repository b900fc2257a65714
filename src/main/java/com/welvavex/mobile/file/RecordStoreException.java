package com.welvavex.mobile.file;

/**
 * A record store could not be opened, read or written; the subclasses name the common causes.
 */
public class RecordStoreException extends Exception {

	public RecordStoreException(Throwable cause) {
		super(cause);
	}
}
