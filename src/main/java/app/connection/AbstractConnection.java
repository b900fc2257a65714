/*
 * Opens a channel from the factory on connect and keeps its two streams for write and
 * transceiveWithMatcher, so both need a successful connect first. transceiveWithMatcher always
 * sends the data before it reads. close may be called again at any time. transceive passes no
 * matcher, so its reply ends only on silence, the size cap or end of stream.
 */
package app.connection;

import app.connection.transport.ConnectedChannel;
import app.connection.transport.ConnectionFactory;

import com.zebra.sdk.comm.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common part of the TCP and Bluetooth connections: the channel comes from the connection
 * factory on connect. A reply is read until the matcher accepts it, until no more data comes
 * for timeToWaitForMoreData, or until maxBufferSize bytes have come.
 */
public abstract class AbstractConnection implements Connection {

	protected ConnectionFactory connectionFactory;
	protected int openTimeout;
	protected int timeToWaitForMoreData;
	protected boolean connected = false;

	private ConnectedChannel channel;
	private InputStream inputStream;
	private OutputStream outputStream;

	@Override
	public void connect() {
		if (connected) {
			return;
		}
		channel = connectionFactory.create();
		try {
			inputStream = channel.getInputStream();
			outputStream = channel.getOutputStream();
		} catch (IOException e) {
			// Dropping the channel here means a later connect starts over. The checked
			// ConnectionException then leaves this method, which declares none, through
			// sneakyThrow.
			close();
			throw sneakyThrow(new ConnectionException(e.getMessage()));
		}
		connected = true;
	}

	@Override
	public void close() {
		// Cleared before the channel is closed, so write refuses data even when the close fails.
		connected = false;
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			channel = null;
		}
	}

	@Override
	public int getOpenTimeout() {
		return openTimeout;
	}

	@Override
	public int getReadTimeout() {
		return timeToWaitForMoreData;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void write(byte[] data) throws ConnectionException {
		if (!connected) {
			throw new ConnectionException("No connection");
		}
		try {
			outputStream.write(data);
			outputStream.flush();
		} catch (IOException e) {
			throw new ConnectionException("Error writing to connection: " + e.getMessage());
		}
	}

	@Override
	public byte[] transceive(byte[] data, int timeout, int maxBufferSize, String language) throws ConnectionException {
		return transceiveWithMatcher(data, timeout, maxBufferSize, null);
	}

	@Override
	public byte[] transceiveWithMatcher(byte[] data, int timeout, int maxBufferSize, DataMatcher dataMatcher)
			throws ConnectionException {
		write(data);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try {
			// Waits up to timeout for the first byte, then timeToWaitForMoreData for each next one.
			long deadline = System.currentTimeMillis() + timeout;
			while (reply.size() < maxBufferSize && System.currentTimeMillis() < deadline) {
				int available = inputStream.available();
				if (available <= 0) {
					Thread.sleep(10);
					continue;
				}
				// The read is capped so the reply never grows past maxBufferSize. For example,
				// with 1024 bytes held, maxBufferSize 1500 and 3000 available, it reads
				// min(min(3000, 1024), 476) = 476 bytes.
				int read = inputStream.read(buffer, 0, Math.min(Math.min(available, buffer.length), maxBufferSize - reply.size()));
				if (read < 0) {
					break;
				}
				reply.write(buffer, 0, read);
				// The matcher sees the whole reply so far, so a terminator split across two reads
				// is still found.
				if (dataMatcher != null && dataMatcher.matches(reply.toByteArray())) {
					break;
				}
				deadline = System.currentTimeMillis() + timeToWaitForMoreData;
			}
		} catch (IOException e) {
			throw new ConnectionException("Error reading from connection: " + e.getMessage());
		} catch (InterruptedException e) {
			// On interrupt, the bytes read so far are returned and the interrupt flag is set again
			// for the caller.
			Thread.currentThread().interrupt();
		}
		return reply.toByteArray();
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
