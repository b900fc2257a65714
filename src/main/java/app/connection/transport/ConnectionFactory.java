package app.connection.transport;

/**
 * Opens the channel of a connection. A failure is thrown as a ConnectionException.
 */
public interface ConnectionFactory {

	ConnectedChannel create();
}
