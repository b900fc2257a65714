package app.cache.location;

import app.network.MacAddress;
import com.fenbetia.wps._sdkc;

import java.io.Closeable;
import java.io.IOException;

public final class Session implements Closeable {
	private static final boolean assertionsOff = true;
	public Transport engine;
	public final String host;
	public final String port;

	public Session(String h, String p) {
		host = h;
		port = p;
	}

	public Signature lookup(MacAddress mac) throws _sdkc {
		if (!assertionsOff && !isOpen()) {
			throw new AssertionError();
		}
		return engine.request(mac);
	}

	@Override
	public void close() {
		if (engine != null) {
			engine.close();
			engine = null;
		}
	}

	public boolean isOpen() {
		return engine != null;
	}

	public void open() throws IOException {
		if (!isOpen()) {
			engine = Transport.open(host, port);
		}
	}

	@Override
	public String toString() {
		return port;
	}
}
