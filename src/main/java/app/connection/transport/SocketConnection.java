/*
 * Connects a plain TCP socket to the host and port when open() is called; the stream getters read
 * from that socket and so need open() first, while close() does nothing before it.
 */
package app.connection.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP channel to host:port, opened by open().
 */
public class SocketConnection implements ConnectedChannel {

	private final String host;
	private final int port;
	private Socket socket;

	public SocketConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public void open() throws IOException {
		socket = new Socket(host, port);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}
}
