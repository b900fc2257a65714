/*
 * Declares what every transport offers: opening and closing, timeouts, raw writes, and
 * request-reply exchanges. A reply is shaped by either a language string or a DataMatcher. Printer
 * and status connections extend this contract without adding members.
 */
package app.connection;

import com.zebra.sdk.comm.ConnectionException;

/**
 * Transport contract. close, connect, write and both transceive methods report failures as
 * ConnectionException.
 */
public interface Connection {
	public void close() throws ConnectionException;

	public void connect() throws ConnectionException;

	public int getOpenTimeout();

	public int getReadTimeout();

	public boolean isConnected();

	public byte[] transceive(byte[] data, int timeout, int maxBufferSize, String language) throws ConnectionException;
	
	public byte[] transceiveWithMatcher(byte[] data, int timeout, int maxBufferSize, DataMatcher dataMatcher) throws ConnectionException;

	public String toString();

	public void write(byte[] data) throws ConnectionException;
}
