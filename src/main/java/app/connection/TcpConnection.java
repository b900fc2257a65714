/*
 * A connection whose channel comes from a TcpConnectionFactory for a host and port, defaulting to
 * 5000 ms open and 500 ms wait timeouts.
 */
package app.connection;

import app.connection.transport.ConnectionFactory;

public class TcpConnection extends AbstractConnection implements Connection{

	public TcpConnection(ConnectionFactory connectionFactory, int openTimeout,
			int timeToWaitForMoreData) {
		this.connectionFactory = connectionFactory;
		this.openTimeout = openTimeout;
		this.timeToWaitForMoreData = timeToWaitForMoreData;
	}
	
	public TcpConnection(String host,int port){
		this(host,port, 5000, 500);
	}

	public TcpConnection(String host, int port, int openTimeout,
			int timeToWaitForMoreData) {
		this(new TcpConnectionFactory(host, port), openTimeout,timeToWaitForMoreData);
	}

	/**
	 * Casts the factory, so with a non-TCP factory from the first constructor this and toString
	 * throw ClassCastException.
	 */
	public String getHost() {
		return ((TcpConnectionFactory) this.connectionFactory).getHost();
	}

	public String getPort() {
		return String.valueOf(((TcpConnectionFactory) this.connectionFactory).getPort());
	}
	
	/**
	 * Gives "TCP:host:port", the port formatted by getPort.
	 */
	@Override
	public String toString(){
		return "TCP:" + this.getHost() + ":" + this.getPort();
	}
	
}
