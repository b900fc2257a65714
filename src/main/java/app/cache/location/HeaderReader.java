package app.cache.location;

import java.io.EOFException;

/**
 * Reads the numbers of an archive's trailer (section count and lengths), most significant bit
 * first.
 */
public final class HeaderReader extends BitReader {

	public HeaderReader(ByteSlice slice) {
		super(slice);
	}

	public int readInt(int bits) throws EOFException {
		return readBits(bits);
	}
}
