package app.cache.location;

import java.io.Serializable;

public final class Placeholder implements Serializable {

	public static abstract class Marker {
		
	}

	public double unsupported() {
		// always fails with a NullPointerException
		throw null;
	}
}
