package app.cache.location;

import app.network.Logger;
import app.network.MacAddress;
import com.fenbetia.wps._sdkc;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A memory-mapped archive whose data block is split into sections,
 * each of them read by its own decoder.
 */
public final class MappedArchive extends Transport {

	public static final String[] STRINGS;

	public final Logger logger = Logger.getLogger(MappedArchive.class);
	public ByteBuffer buffer;
	public final RandomAccessFile file;
	public ArrayList<OrbitDecoder> entries;
	public final String deviceKey;

	static {
		String[] strings = new String[4];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		STRINGS = strings;
	}

	// the strings are stored XOR-encoded with a five-value rolling key
	private static String decode(String source) {
		char[] chars = source.toCharArray();
		int i = 0;
		do {
			int mod = i % 5;
			chars[i] = (char) (chars[i] ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 56 : 36 : 42 : 68 : 38));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	public MappedArchive(String deviceKey, String path) throws IOException {		
		boolean shortCircuit = ControlFlags.shortCircuit;
		
		this.deviceKey = deviceKey;
		
		// open the database file
		this.file = new RandomAccessFile(new File(path), "");
		
		// map the file to memory
		FileChannel ch = this.file.getChannel();
		this.buffer = ch.map(FileChannel.MapMode.READ_ONLY, 0L, (int) ch.size());
				
		// verify the header to see if this is indeed a db file
		// and if it matches the requested key
		verifyHeader();
		((Buffer) this.buffer).rewind();
		
		// the file ends with a 16 byte signature
		int end = this.buffer.capacity() - 16;
		if (end < 2) {
			throw new _sdkc();
		}
		
		// the 2 bytes before the signature hold the amount of sections
		int pos = end - 2;
		
		// find out the amount of sections in the data block		
		int s = slice(pos, 2).readInt(16);

		// read the section lengths
		int sectionsLength = s * 4;
		HeaderReader sections = slice(pos - sectionsLength, sectionsLength);
		
		// initialize all the packet decoders
		this.entries = new ArrayList<OrbitDecoder>();
		
		long offset = STRINGS[0].length();
		for (int i = 0; i < s; i++) {
			long l = sections.readLong(32);
			this.entries.add(new OrbitDecoder(new ByteSlice(buffer, (int) offset, (int) l), this.deviceKey, i));
			offset += l;
			if (shortCircuit) {
				break;
			}
		}
	}

	@Override
	public Transport openConnection(String deviceKey, String TdbLocation) throws IOException {
		return new MappedArchive(deviceKey, TdbLocation);
	}

	@Override
	public Signature request(MacAddress mac) throws _sdkc {
		boolean shortCircuit = ControlFlags.shortCircuit;
		
		for (OrbitDecoder decoder : this.entries) {
			
			Signature fix;
			
			try {
				fix = decoder.decodeFix(mac);
			}
			catch (Exception e) {
				logger.errorThrowable(STRINGS[1] + mac + STRINGS[2] + decoder.getVersion(), e);
				throw new _sdkc(this);
			}
			
			// otherwise the query continues on the next decoder
			if (fix != null) {
				return fix;
			}
			
			if (shortCircuit) {
				break;
			}
		}
		
		// no hit
		return null;
	}

	@Override
	public void close() {
		
		if (this.file == null) {
			return;
		}		
		
		try {
			this.file.close();
		}
		catch (IOException e) {
			this.logger.errorThrowable(STRINGS[3], e);
		}				

		this.buffer = null;
		this.entries = null;
	}

	public final HeaderReader slice(int offset, int length) {
		return new HeaderReader(new ByteSlice(this.buffer, offset, length));
	}

	public final void verifyHeader() throws _sdkc {
		
		// to be a valid file,
		// it must pack at least some content
		
		if (this.buffer.capacity() < STRINGS[0].length() + 16) {
			throw new _sdkc(this);
		}
		
		// verify the magic file signature 
		byte[] data = new byte[4];
		this.buffer.get(data);
		
		if (data[0] != 'W' || data[1] != 'P' || data[2] != 'S' || data[3] != '2') {
			throw new _sdkc(this);
		}
		
		// create a signature based on the requested information
		Sha1Digest sha = new Sha1Digest();
		sha.update((STRINGS[0] + this.deviceKey).getBytes());
		
		// verify this signature with the provided device key
		byte[] sig = sha.__getFinalDigest();
		byte[] fileSig = new byte[16];
		((Buffer) this.buffer).position(this.buffer.capacity() - 16);
		this.buffer.get(fileSig);
				
		if (! Arrays.equals(sig, fileSig)) {
			throw new _sdkc(this);
		}
	}
}
