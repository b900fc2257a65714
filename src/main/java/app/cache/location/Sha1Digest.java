/*
 * Hashes a byte message into a 16-byte digest over a four-word state. Input goes through update or
 * updateRange, which buffers partial 64-byte blocks and passes each full block to processBlock.
 * __getFinalDigest then pads the message, appends its little-endian bit length and writes the
 * state out little-endian. The state, buffer and bitLength fields carry all progress between these
 * calls, so an instance hashes one message and its digest must be taken only once.
 */
package app.cache.location;

import java.util.Arrays;

/**
 * Message digest with the MD4 round structure, producing a 16-byte hash.
 */
public final class Sha1Digest 
{
  /**
   * 0x80 followed by zeros, 64 bytes in all; used to pad the final block.
   */
  public static final byte[] PADDING = {
      (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };

  /** The current hash value. */
  public int[] state = new int[4];

  /** Buffers a partial block. */
  public byte[] buffer = new byte[64];

  /** The length of the input in bits. */
  public long bitLength;

  public Sha1Digest() {
    // Initialize the hash value.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    bitLength = 0;
  }

  /**
   * Circularly rotates x to the left by n bits.
   */
  public static final int rotateLeft(int x, int n) {
    assert n >= 0 && n <= 32;
    // Java masks shift counts to five bits, so an n of 0 or 32 would also give x; the early return
    // only skips the shifts.
    return x == 0 || n == 0 || n == 32 ? x
        : (x << n | x >>> (32 - n)); // use unsigned shift
  }

  public static final int choose(int x, int y, int z) {
    // Takes y's bit where x is 1 and z's bit where x is 0: x=1100, y=1010, z=0101 gives 1001.
    return (x & y) | (~x & z);
  }

  public static final int majority(int x, int y, int z) {
    return (x & y) | (x & z) | (y & z);
  }

  public static final int parity(int x, int y, int z) {
    return x ^ y ^ z;
  }

  public static final int roundStep1(int a, int b, int c, int d, int x, int s) {
    // Adds the mixing function and the message word to a, then rotates; only rounds 2 and 3 also
    // add a constant.
    return rotateLeft(a + choose(b, c, d) + x, s);
  }

  public static final int roundStep2(int a, int b, int c, int d, int x, int s) {
    return rotateLeft(a + majority(b, c, d) + x + 0x5a827999, s);
  }

  public static final int roundStep3(int a, int b, int c, int d, int x, int s) {
    return rotateLeft(a + parity(b, c, d) + x + 0x6ed9eba1, s);
  }

  /**
   * Updates the hash with the whole input message.
   */
  public void update(byte[] input) {
    updateRange(input, input.length);
  }

  /**
   * Updates the hash with the first {@code byteCount} bytes of the input message.
   */
  public void updateRange(byte[] input, int byteCount) {
    boolean flowFlag = TaskRunner.flowFlag;
    // first update pending buffer
    int bufferIndex = (int)((this.bitLength >> 3) & 0x3f);
    // bufferIndex was read before this add, so it marks where the buffered bytes end: 70 bytes so
    // far mean 560 bits and an index of 70 & 63 = 6.
    this.bitLength += byteCount << 3;

    int partLen = 64 - bufferIndex;
    int i = 0;

    // With 6 bytes buffered and 200 new ones, partLen is 58: the buffer is completed and hashed,
    // blocks at 58 and 122 are hashed in place, and the last 14 bytes from 186 are buffered.
    if (byteCount >= partLen) {
      System.arraycopy(input, 0, buffer, bufferIndex, partLen);
      processBlock(buffer, 0);
      // Runs while a whole 64-byte block remains, since partLen + 63 < byteCount means partLen +
      // 64 <= byteCount.
      while (partLen + 63 < byteCount) {
        processBlock(input, partLen);
        partLen += 64;
        if (flowFlag) {
          break;
        }
      }
      if (!flowFlag) {
        i = partLen;
      }
      bufferIndex = 0;
    }

    // buffer remaining input
    System.arraycopy(input, i, buffer, bufferIndex, byteCount - i);
  }

  public byte[] __getFinalDigest() {
    // Add padding followed by the length of the input
    byte[] bitCount = new byte[64 / 8];
    // The length is captured before padding, so the padding bytes are not counted in it.
    writeLongLe(bitCount, bitLength);
    int bufferIndex = (int) ((bitLength >> 3) & 0x3f);
    // Padding brings the count to 56 mod 64, leaving room for the 8 length bytes: index 6 pads 50,
    // index 60 pads 60 to reach 120, and index 56 uses all 64 padding bytes.
    int padLen = (bufferIndex < 56) ? (56 - bufferIndex) : (120 - bufferIndex);
    updateRange(PADDING, padLen);
    updateRange(bitCount, 64 / 8);

    byte digest[] = new byte[16];
    writeIntsLe(digest, state, 16);
    return digest;
  }

  public final void processBlock(byte[] block, int offset) {
    assert block.length >= (offset + 64);
    // The rounds work on local copies; the block's result is added to state only at the end.
    int a = state[0], b = state[1], c = state[2], d = state[3];
    int work[] = new int[16];

    // Copies the 64 bytes at offset and reads them as 16 little-endian words.
    readIntsLe(work, Arrays.copyOfRange(block, offset, offset + 64), 64);

    // Round 1
    a = roundStep1(a, b, c, d, work[0], 3);
    d = roundStep1(d, a, b, c, work[1], 7);
    c = roundStep1(c, d, a, b, work[2], 11);
    b = roundStep1(b, c, d, a, work[3], 19);

    a = roundStep1(a, b, c, d, work[4], 3);
    d = roundStep1(d, a, b, c, work[5], 7);
    c = roundStep1(c, d, a, b, work[6], 11);
    b = roundStep1(b, c, d, a, work[7], 19);

    a = roundStep1(a, b, c, d, work[8], 3);
    d = roundStep1(d, a, b, c, work[9], 7);
    c = roundStep1(c, d, a, b, work[10], 11);
    b = roundStep1(b, c, d, a, work[11], 19);

    a = roundStep1(a, b, c, d, work[12], 3);
    d = roundStep1(d, a, b, c, work[13], 7);
    c = roundStep1(c, d, a, b, work[14], 11);
    b = roundStep1(b, c, d, a, work[15], 19);

    // Round 2
    a = roundStep2(a, b, c, d, work[0], 3);
    // Round 2 takes the words by column: 0, 4, 8, 12, then 1, 5, 9, 13, and so on.
    d = roundStep2(d, a, b, c, work[4], 5);
    c = roundStep2(c, d, a, b, work[8], 9);
    b = roundStep2(b, c, d, a, work[12], 13);

    a = roundStep2(a, b, c, d, work[1], 3);
    d = roundStep2(d, a, b, c, work[5], 5);
    c = roundStep2(c, d, a, b, work[9], 9);
    b = roundStep2(b, c, d, a, work[13], 13);

    a = roundStep2(a, b, c, d, work[2], 3);
    d = roundStep2(d, a, b, c, work[6], 5);
    c = roundStep2(c, d, a, b, work[10], 9);
    b = roundStep2(b, c, d, a, work[14], 13);

    a = roundStep2(a, b, c, d, work[3], 3);
    d = roundStep2(d, a, b, c, work[7], 5);
    c = roundStep2(c, d, a, b, work[11], 9);
    b = roundStep2(b, c, d, a, work[15], 13);

    // Round 3
    a = roundStep3(a, b, c, d, work[0], 3);
    // Round 3 takes the words in the order 0, 8, 4, 12, 2, 10, 6, 14, then the odd ones in the
    // same pattern.
    d = roundStep3(d, a, b, c, work[8], 9);
    c = roundStep3(c, d, a, b, work[4], 11);
    b = roundStep3(b, c, d, a, work[12], 15);

    a = roundStep3(a, b, c, d, work[2], 3);
    d = roundStep3(d, a, b, c, work[10], 9);
    c = roundStep3(c, d, a, b, work[6], 11);
    b = roundStep3(b, c, d, a, work[14], 15);

    a = roundStep3(a, b, c, d, work[1], 3);
    d = roundStep3(d, a, b, c, work[9], 9);
    c = roundStep3(c, d, a, b, work[5], 11);
    b = roundStep3(b, c, d, a, work[13], 15);

    a = roundStep3(a, b, c, d, work[3], 3);
    d = roundStep3(d, a, b, c, work[11], 9);
    c = roundStep3(c, d, a, b, work[7], 11);
    b = roundStep3(b, c, d, a, work[15], 15);

    // Add the working vars back into the state
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
  }

  /**
   * Copies out the first {@code limit} bytes of {@code input} into {@code output}, little-endian.
   */
  public static void writeIntsLe(byte[] output, int[] input, int limit) {
    boolean flowFlag = TaskRunner.flowFlag;
    assert limit % 4 == 0;
    assert input.length >= limit / 4;
    assert output.length >= limit;
    // Each int fills four bytes, lowest first, so 0x12345678 becomes 78 56 34 12; limit counts
    // bytes, not ints.
    for (int i = 0, j = 0; i < limit; i += 4, j++) {
      output[i] = (byte) (input[j] & 0xff);
      output[i + 1] = (byte) ((input[j] >> 8) & 0xff);
      output[i + 2] = (byte) ((input[j] >> 16) & 0xff);
      output[i + 3] = (byte) ((input[j] >> 24) & 0xff);
      if (flowFlag)
        break;
    }
  }

  /**
   * Reads {@code length} bytes of {@code input} into {@code output} as little-endian ints.
   */
  public static void readIntsLe(int[] output, byte[] input, int length) {
    boolean flowFlag = TaskRunner.flowFlag;
    assert length % 4 == 0;
    assert output.length >= length / 4;
    assert input.length >= length;
    for (int i = 0, j = 0; i < length; i += 4, j++) {
      // Bytes are signed, so each one is masked after shifting; otherwise byte 0xFF would widen to
      // -1 and set every higher bit.
      output[j] = (input[i] & 0xFF)
          | ((input[i + 1] << 8) & 0x0000FF00)
          | ((input[i + 2] << 16) & 0x00FF0000)
          | ((input[i + 3] << 24) & 0xFF000000);
      if (flowFlag)
        break;
    }
  }

  /**
   * Writes all eight bytes lowest first; a bit length of 560 (0x230) gives 30 02 followed by six
   * zeros.
   */
  public static void writeLongLe(byte[] output, long input) {
    assert output.length >= 8;
    output[0] = (byte) (input & 0xFF);
    output[1] = (byte) ((input >> 8) & 0xFF);
    output[2] = (byte) ((input >> 16) & 0xFF);
    output[3] = (byte) ((input >> 24) & 0xFF);
    output[4] = (byte) ((input >> 32) & 0xFF);
    output[5] = (byte) ((input >> 40) & 0xFF);
    output[6] = (byte) ((input >> 48) & 0xFF);
    output[7] = (byte) ((input >> 56) & 0xFF);
  }

}
