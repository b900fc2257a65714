/*
 * Looks up location records in a bit-packed table by a key derived from a MAC address. The
 * constructor parses the header once and keeps the grid scale, the origins, the field bit widths,
 * the index size and the header length in bytes. Each decodeFix call resets the shared BitReader,
 * walks the index to one block, steps through that block's delta-coded keys and scales the
 * matching record's fields from the origins. Because every call moves the same reader, calls on
 * one instance must not overlap.
 */
package app.cache.location;

import app.network.MacAddress;
import app.network.RuntimeFlags;
import com.fenbetia.wps._sdkc;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

/**
 * Decodes bit-packed location records keyed by MAC address.
 */
public class OrbitDecoder {

	public static final String CHARSET_NAME;
	public static final double LN2 = Math.log(2.0);

	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 111;
				break;
			case 1:
				key = 62;
				break;
			case 2:
				key = 88;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 79;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		CHARSET_NAME = new String(chars).intern();
	}

	public final int version;

	public final BitReader reader;

	public final String suffix;
	/** number of index entries. */
	public final int satCount;
	/** bytes of header before the index. */
	public final int headerBytes;
	public final int blockBits;

	/** size in bits of one record after its key delta. */
	public final int totalBits;

	public final double scale;
	public final double confScale;

	public final byte[] seed;
	public final long originLon;
	public final long originLat;
	public final int lonBits;
	public final int latBits;
	public final int altBits;
	public final int confBits;

	public OrbitDecoder(ByteSlice style, String suffix, int version) throws _sdkc,
			EOFException, UnsupportedEncodingException {
		boolean flowFlag = TaskRunner.flowFlag;
		this.suffix = suffix;
		this.version = version;
		this.reader = new BitReader(style);

		int gridErr = reader.readBits(3);

		if (gridErr == 0) {
			throw new _sdkc();
		}
		// Three bits give 1..7 after the zero check, so the grid exponent is 12..18; a read of 1
		// gives a scale of 2^-12 = 1/4096.
		gridErr += 11;
		this.scale = Math.pow(2, -gridErr);
		// With exponent 12, bitsFor(180, 12) is ceil(7.49 + 12) = 20 bits, and the next read uses
		// bitsFor(360, 12) = 21 bits.
		this.originLon = reader.readLong(bitsFor(180.0, gridErr));
		this.originLat = reader.readLong(bitsFor(360.0, gridErr));
		this.lonBits = reader.readBits(5);
		this.latBits = reader.readBits(5);
		this.altBits = reader.readBits(3);
		this.confBits = reader.readBits(3);
		this.seed = (Long.toString(originLon) + Long.toString(originLat) + suffix).getBytes(CHARSET_NAME);
		this.totalBits = lonBits + latBits + altBits + confBits;
		if (scale == 0 || originLon == 0 || originLat == 0 || lonBits == 0 || latBits == 0 || altBits == 0 || lonBits == 0) {
			throw new _sdkc();
		}
		// With three confidence bits this is 7 * 3 = 21, so decoded confidence runs from 1/6 up to
		// 7/21 + 1/6 = 0.5.
		this.confScale = (Math.pow(2, confBits) - 1) * 3;

		reader.readFlag();
		reader.readVarint();
		this.satCount = (int) reader.readVarint();
		this.blockBits = satCount * 8 - 2;
		// Rounds the consumed bits up to whole bytes: after 83 bits of a 100-byte slice, 717 bits
		// remain, 717 >>> 3 = 89, so headerBytes is 11.
		this.headerBytes = style.length() - (reader.available() >>> 3);
		if (RuntimeFlags.toggleFlow) {
			TaskRunner.flowFlag = !flowFlag;
		}
	}

	/**
	 * Returns ceil(log2(range) + bits), the width that holds range at a resolution of 2^-bits; a
	 * zero, negative or NaN result gives 0.
	 */
	public static int bitsFor(double range, int bits) {
		if (range == 0) {
			return 0;
		}
		double x = Math.log(range) / LN2;
		x += bits;
		return x > 0 ? (int) Math.ceil(x) : 0;
	}

	public int getVersion() {
		return version;
	}

	public Signature decodeFix(MacAddress bb) throws _sdkc, EOFException {
		boolean flowFlag = TaskRunner.flowFlag;
		long key = seedFor(bb);
		reader.reset();
		reader.skip(headerBytes * 8);
		long baseKey = reader.readLongBits();
		int bitOffset = (headerBytes + blockBits) * 8;
		int index = 1;
		int span;
		// a single index entry covers all remaining records
		if (satCount == 1) {
			span = reader.available();
		} else {
			span = 0;
		}
		if (baseKey > key) {
			return null;
		}
		// find the index entry whose key range holds the wanted key
		while (index < satCount) {
			long entryKey = reader.readLongBits();
			// A passed entry's span is added to bitOffset, and the span of the entry that stops
			// the walk bounds the block that holds the key.
			span = reader.readInt();
			if (entryKey > key) {
				break;
			}
			bitOffset += span;
			if (entryKey == key) {
				span = totalBits + 8;
				if (!flowFlag) {
					baseKey = entryKey;
					break;
				}
			}
			index++;
			baseKey = entryKey;
			if (flowFlag) {
				break;
			}
		}
		if (index == satCount && baseKey < key) {
			return null;
		}
		reader.reset();
		reader.skip(bitOffset);
		long uDelta = key - baseKey;
		// Once span bits have been read, the scan has left that block, so the lookup gives up
		// there.
		int limit = reader.available() - span;
		while (true) {
			uDelta -= reader.readVarint();
			if (uDelta <= 0) {
				break;
			}
			reader.skip(totalBits);
			if (flowFlag) {
				break;
			}
			if (reader.available() <= limit) {
				return null;
			}
		}
		// A negative remainder means the key falls between two stored keys.
		if (uDelta < 0) {
			return null;
		}
		double lon = (originLon + reader.readBits(lonBits)) * scale;
		double lat = (originLat + reader.readBits(latBits)) * scale;
		int alt = reader.readBits(altBits) + 18;
		double conf = (reader.readBits(confBits) / confScale + 0.5 / 3);
		return new Signature(bb, lon, lat, alt, conf);
	}

	public final long seedFor(MacAddress bb) {
		if (suffix == null || suffix.length() == 0) {
			return bb.getValue();
		}
		byte[] bytes;
		try {
			bytes = bb.toString().substring(0, 8).getBytes(CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		Sha1Digest digest = new Sha1Digest();
		digest.update(bytes);
		digest.update(seed);
		bytes = digest.__getFinalDigest();
		// Digest bytes 0..3 fill bits 40..16 and the MAC value's low 16 bits fill the rest; the
		// masks drop sign extension, so a digest starting 12 34 56 78 with a MAC ending ABCD gives
		// 0x12345678ABCD.
		return ((long) (bytes[0]) << 40) & 0xFF0000000000L
				| ((long) (bytes[1]) << 32) & 0xFF00000000L
				| ((long) (bytes[2]) << 24) & 0xFF000000L
				| ((long) (bytes[3]) << 16) & 0xFF0000L
				| (bb.getValue() & 0xFFFFL);
	}
}
