/*
 * Produces TCP channels for one fixed host and port. Every create call builds a new
 * SocketConnection and opens it before returning. An IOException from opening is rethrown as a
 * ConnectionException that the method doesn't declare, so callers receive the connection layer's
 * exception type.
 */
package app.connection;

import app.connection.transport.ConnectedChannel;
import app.connection.transport.ConnectionFactory;
import app.connection.transport.SocketConnection;

import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;

public class TcpConnectionFactory implements ConnectionFactory{

	public String host;
	public int port;
	
	public TcpConnectionFactory(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	@Override
	public ConnectedChannel create() {
		try {
			ConnectedChannel socketConnection = new SocketConnection(host, port);
			socketConnection.open();
			return socketConnection;
		} catch (IOException e) {
			throw sneakyThrow(new ConnectionException(e.getMessage()));
		}
	}
	
	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure removes the cast, so the checked exception escapes unchanged; callers throw the
		// result to end the branch.
		throw (T) thrown;
	}

}
