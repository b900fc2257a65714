package app.cache.location;

import java.io.EOFException;

/**
 * Reads a byte slice bit by bit, most significant bit first. Keys are 48 bits wide (a MAC
 * address), index spans 16 bits; a varint is a run of bytes holding 7 bits each, lowest first,
 * whose top bit says that another byte follows.
 */
public class BitReader {
	public final ByteSlice slice;
	public int position;

	public BitReader(ByteSlice slice) {
		this.slice = slice;
		this.position = 0;
	}

	/** The bits left to read. */
	public int available() {
		return slice.length() * 8 - position;
	}

	public void reset() {
		position = 0;
	}

	public void skip(int bits) throws EOFException {
		if (bits > available()) {
			throw new EOFException();
		}
		position += bits;
	}

	public long readLong(int bits) throws EOFException {
		if (bits > available()) {
			throw new EOFException();
		}
		long value = 0;
		for (int i = 0; i < bits; i++) {
			int bit = (slice.get(position >>> 3) >>> (7 - (position & 7))) & 1;
			value = (value << 1) | bit;
			position++;
		}
		return value;
	}

	public int readBits(int bits) throws EOFException {
		return (int) readLong(bits);
	}

	public boolean readFlag() throws EOFException {
		return readLong(1) != 0;
	}

	public long readVarint() throws EOFException {
		long value = 0;
		int shift = 0;
		int group;
		do {
			group = readBits(8);
			value |= (long) (group & 0x7F) << shift;
			shift += 7;
		} while ((group & 0x80) != 0 && shift < 64);
		return value;
	}

	public long readLongBits() throws EOFException {
		return readLong(48);
	}

	public int readInt() throws EOFException {
		return readBits(16);
	}
}
