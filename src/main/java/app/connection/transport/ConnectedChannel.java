package app.connection.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open byte link to a printer (a TCP socket or a Bluetooth socket), which AbstractConnection
 * reads and writes.
 */
public interface ConnectedChannel {

	void open() throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;
}
