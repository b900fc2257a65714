package app.cache.location;

import java.nio.ByteBuffer;

/**
 * A run of bytes inside a (memory-mapped) buffer.
 */
public final class ByteSlice {
	public final ByteBuffer buffer;
	public final int offset;
	public final int length;

	public ByteSlice(ByteBuffer buffer, int offset, int length) {
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	/** The number of bytes. */
	public int length() {
		return length;
	}

	public int get(int index) {
		return buffer.get(offset + index) & 0xFF;
	}
}
